package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.DialerResources.HoloCircleStyleable;

import java.util.ArrayList;

/**
 * Circular seek bar. position is in degrees clockwise from the top, and angle is the same point in
 * radians as returned by atan2 on screen coordinates. The displayed value is kept as a decimal
 * string in text.
 */
public class RechargeHoloCircleSeekBar extends View {
    /**
     * Static, so every instance shares these fields, and each construction overwrites them.
     */
    public static int segmentCount;
    private static float radiansPerStep;



    private float thumbRadius;
    private int textSize;

    private ArrayList<String> currencyLabels;

    private String text;

    private int textColor;
    private int initPosition = -1;
    /**
     * wrapped pins the thumb at maxAngle - 1 with value max. reachedMin pins it at startAngle with
     * value 0. Both are cleared on ACTION_DOWN or by the move checks.
     */
    private boolean wrapped = false;

    /**
     * Degrees of the press or of the previous move. Together with lastX, it tells which way the
     * finger crossed the top or an end of the arc.
     */
    private int previousAngleIndex = 0;
    private boolean reachedMin = false;

    private int position = 360;
    private float lastX;

    private int startAngle = 270;

    public interface SeekBarChangeListener {
        void onValueChanged(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar, int value, boolean fromUser);

        void onStartTracking(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar);

        void onStopTracking(RechargeHoloCircleSeekBar rechargeHoloCircleSeekBar);
    }


    //centre of the view
    private float center;

    //radius of the arc
    private float radius;

    //thickness of the arc
    private int strokeWidth;

    private int thumbColor;
    private int thumbInnerColor;

    private float angle;

    private RectF textBounds = new RectF();

    //the maxmimum value for the progress
    private int max = 100;

    //colour of the arc up to the current position
    private int arcColor;
    //colour of the full track
    private int progressColor;

    //the x & y co-ordinates for the thumb
    private float[] thumbPosition;

    //paint for the arc up to the current position
    private Paint arcPaint;
    //paint for the full track
    private Paint progressPaint;

    //paint for the thumb
    private Paint thumbPaint;

    private Paint thumbInnerPaint;

    private Paint textPaint;

    private boolean circular = true;

    private SweepGradient gradient;

    //the rect to wrap the progress arc
    private Rect bounds = new Rect();
    private RectF arcBounds = new RectF();

    //we need to know if we are currently being dragged
    private boolean dragging = false;

    //listener for value change updates
    private SeekBarChangeListener listener;
    private int maxAngle;

    public RechargeHoloCircleSeekBar(Context context) {
        super(context);
        initView(null, 0);
    }

    public RechargeHoloCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public RechargeHoloCircleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr);
    }

    public void setCurrencyLabels(ArrayList<String> lists) {
        currencyLabels = lists;
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {

        // Always 1 step, so radiansPerStep is 360 * 3.14 / 180 = 6.28.
        segmentCount = (360/360);
        radiansPerStep = (float) (((double)360/segmentCount)*3.14/180);
        Log.e("Multi",String.valueOf(radiansPerStep));

        //get all custom values from the layout file
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, HoloCircleStyleable.HoloCircleSeekBar, defStyleAttr, 0);

        //read the attributes from the layout
        readAttributes(typedArray);

        typedArray.recycle();

        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setShader(gradient);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        //paints for the thumb colour & thumb
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(thumbColor);
        thumbPaint.setStrokeWidth(thumbRadius + 10);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);

        thumbInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbInnerPaint.setStrokeWidth(thumbRadius);
        thumbInnerPaint.setColor(thumbInnerColor);


        //the arc will be gray colour by default
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);


        // valueToAngle gives 90 + 360 * value / max, and subtracting 90 leaves degrees. For max
        // 100 and initPosition 25, position is 90; 0 or values at or above max give 0.
        position = (int) valueToAngle(initPosition) - 90;

        if (position > maxAngle) {
            position = maxAngle;
        }
        angle = degreesToRadians(position > maxAngle ? maxAngle : position);

        // text must be set here because getValue parses it.
        setText(String.valueOf(angleToValue(position)));

        invalidate();
    }


    public void setText(String string) {
        this.text = string;
    }

    /**
     * read all given custom attributes, falling back to defaults
     * @param typedArray The attributes to be read
     */
    private void readAttributes(TypedArray typedArray) {

        //how thick the arc should be
        //noinspection ResourceType
        strokeWidth = typedArray.getInteger(HoloCircleStyleable.HoloCircleSeekBar_stroke_width, 6);
        //noinspection ResourceType
        thumbRadius = typedArray.getDimension(HoloCircleStyleable.HoloCircleSeekBar_thumb_radius, 8);
        //noinspection ResourceType
        max = typedArray.getInteger(HoloCircleStyleable.HoloCircleSeekBar_max, 100);
        //noinspection ResourceType
        String arcCol = typedArray.getString(HoloCircleStyleable.HoloCircleSeekBar_arc_color);
        //noinspection ResourceType
        String progressCol = typedArray.getString(HoloCircleStyleable.HoloCircleSeekBar_progress_color);
        //noinspection ResourceType
        String thumbInnerCol = typedArray.getString(HoloCircleStyleable.HoloCircleSeekBar_thumb_inner_color);
        //noinspection ResourceType
        String thumbCol = typedArray.getString(HoloCircleStyleable.HoloCircleSeekBar_thumb_color);
        //noinspection ResourceType
        String textColorCust = typedArray.getString(HoloCircleStyleable.HoloCircleSeekBar_text_color);
        //noinspection ResourceType
        textSize = typedArray.getDimensionPixelSize(HoloCircleStyleable.HoloCircleSeekBar_text_size, 25);

        //noinspection ResourceType
        initPosition = typedArray.getInteger(HoloCircleStyleable.HoloCircleSeekBar_init_position, 0);

        //noinspection ResourceType
        startAngle = typedArray.getInteger(HoloCircleStyleable.HoloCircleSeekBar_start_angle, 0);

        //noinspection ResourceType
        maxAngle = typedArray.getInteger(HoloCircleStyleable.HoloCircleSeekBar_max_angle, 360);

        //noinspection ResourceType
        circular = typedArray.getBoolean(HoloCircleStyleable.HoloCircleSeekBar_circular, true);

        // Each press replaces it with the degrees pressed.
        previousAngleIndex = maxAngle;

        // radiansToValue(startAngle) is max * startAngle / (maxAngle - startAngle). With
        // startAngle 0 the float division gives an infinite divisor and a value of 0, with no
        // exception.
        if (initPosition < startAngle) {
            initPosition = radiansToValue(startAngle);
        }

        // Color strings that are missing or that Color.parseColor rejects fall back to fixed
        // colors. For the thumb, a bad string gives CYAN but a missing one gives DKGRAY.
        if (arcCol != null) {
            try {
                arcColor = Color.parseColor(arcCol);
            } catch (IllegalArgumentException e) {
                arcColor = Color.DKGRAY;
            }
        } else {
            arcColor = Color.DKGRAY;
        }

        if (progressCol != null) {
            try {
                progressColor = Color.parseColor(progressCol);
            } catch (IllegalArgumentException e) {
                progressColor = Color.CYAN;
            }
        } else {
            progressColor = Color.CYAN;
        }

        if (thumbInnerCol != null) {
            try {
                thumbInnerColor = Color.parseColor(thumbInnerCol);
            } catch (IllegalArgumentException e) {
                thumbInnerColor = Color.CYAN;
            }
        } else {
            thumbInnerColor = Color.CYAN;
        }

        if (thumbCol != null) {
            try {
                thumbColor = Color.parseColor(thumbCol);
            } catch (IllegalArgumentException e) {
                thumbColor = Color.CYAN;
            }
        } else {
            thumbColor = Color.DKGRAY;
        }
        if (textColorCust != null) {
            try {
                textColor = Color.parseColor(textColorCust);
            } catch (IllegalArgumentException e) {
                textColor = Color.CYAN;
            }
        } else {
            textColor = Color.CYAN;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // After the translate, arcBounds and thumbPosition are relative to the view centre.
        canvas.translate(center, center);

        // Drawing angles start at 3 o'clock, so adding 270 starts the track at the top when
        // startAngle is 0. The progress arc is clamped to maxAngle like the track.
        canvas.drawArc(arcBounds, startAngle + 270, maxAngle - startAngle, false, progressPaint);
        canvas.drawArc(arcBounds, startAngle + 270, (position > maxAngle ? maxAngle : position) - startAngle, false, arcPaint);

        canvas.drawCircle(thumbPosition[0], thumbPosition[1], thumbRadius, thumbPaint);
        // The inner circle's radius is thumbRadius / 1.2, drawn over the outer thumb.
        canvas.drawCircle(thumbPosition[0], thumbPosition[1], (float) ((double) thumbRadius / 1.2), thumbInnerPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        /*
        The size should be a square
        We are given two values, and it is best practice to use the smallest
        for both the width and height. This will make it so the view is always
        fully circular. (ie height cannot be greater than the width)
        */

        //get sizes from framework
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        //see which size is smallest
        int size = Math.min(width, height);

        //size the view to the smallest length
        setMeasuredDimension(size, size);

        //the view is centred on the centre of available space
        center = size * 0.5f;

        //take off the thumb radius so that the thumb fits in the given space
        radius = center - thumbRadius;


        // The arc and thumb are laid out here. onDraw reads thumbPosition, which is first set by
        // this updateThumb call.
        arcBounds.set(-radius, -radius, radius, radius);
        textBounds.set(-radius / 2, -radius / 2, radius / 2, radius / 2);

        //set the position of the thumb
        updateThumb();
    }

    /**
     * value = max * (angle - startAngle) / (maxAngle - startAngle), truncated. With start 0,
     * maxAngle 360 and max 100, angle 90 gives 25, and angle == startAngle gives 0.
     */
    private int angleToValue(float angle) {
        float r_angle = angle - startAngle;
        float diff = maxAngle - startAngle;

        diff = diff / r_angle;

        float value = max / diff;
        return (int) value;
    }

    /**
     * Same as angleToValue, but angle is not offset by startAngle.
     */
    private int radiansToValue(float angle) {

        float r_angle = angle;

        float diff = maxAngle - startAngle;

        diff = diff / r_angle;

        float val = max / diff;
        return (int) val;
    }

    /**
     * 90 + 360 * value / max. With max 100, a value of 50 gives 270, and 0 or anything at or above
     * max gives 90.
     */
    private double valueToAngle(int value) {

        if (value == 0 || value >= max) {
            return 90;
        } else {
            double diff = (double) max / value;
            diff = 360 / diff;
            diff = 90 + diff;
            return diff;
        }
    }

    /**
     * Maps atan2 output to 0..359 clockwise from the top. 0 rad (3 o'clock) gives 90, and -PI/2
     * (top) gives 0.
     */
    private int radiansToDegrees(float angle) {
        float turns = (float) (angle / (2 * Math.PI));

        int deg = (int) ((turns < 0 ? turns + 1 : turns) * 360 - 270);
        return deg < 0 ? deg + 360 : deg;
    }

    /**
     * Inverse of radiansToDegrees: 0 maps to the top (270 degrees in drawing terms), and 90 maps
     * to 2 PI (3 o'clock).
     */
    private float degreesToRadians(int angle) {

        angle = angle + 270;

        return (float) (angle * (2 * Math.PI) / 360);
    }

    /**
     * Gets the current progress that is selected by the seek bar.
     * @return the currently selected progress
     */
    public int getValue() {
        // Integer.valueOf throws NumberFormatException unless text is an integer string. Every
        // setText call inside this class passes one.
        return Integer.valueOf(text);
    }

    /**
     * Sets the max seek bar value.
     * @param max the maximum value the seek bar can be set to
     */
    public void setMax(int max) {
        // position is kept; only the displayed value is rescaled to the new max.
        this.max = max;
        setText(String.valueOf(angleToValue(position)));
        updateThumb();
        invalidate();
    }

    /**
     * Sets the progress to the specified value.
     * @param progress the progress to set the seek bar to
     */
    public void setValue(float progress) {

        double valueAngle = 360;

        // A progress at or above max leaves the bar unchanged.
        if (progress < max) {
            valueAngle = (progress / max) * valueAngle;
            this.position = (int) valueAngle + 1;

            angle = degreesToRadians(this.position);
            setText(String.valueOf(angleToValue(this.position)));
            updateThumb();
            invalidate();
        }
    }


    private void updateThumb() {
        //find the thumb position
        thumbPosition = polarToPoint(angle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //move the current coordinates back to the centre
        float uX = event.getX() - center;
        float uY = event.getY() - center;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //ok the user's position relative to the centre of the view
                //find out the angle between them and the x axis
                this.angle = (float) Math.atan2(uY, uX);

                //we no longer wish for the progress to go back around the circle
                wrapped = false;
                reachedMin = false;

                //we are being dragged and so this should be true
                dragging = true;

                //update to the new progress
                position = radiansToDegrees(this.angle);
                previousAngleIndex = position;

                // A press beyond maxAngle clamps position and sets wrapped, and the displayed
                // value is not updated.
                if (position > maxAngle) {
                    position = maxAngle;
                    wrapped = true;
                }

                //request the view to redraw itself
                if (!wrapped) {
                    setText(String.valueOf(angleToValue(position)));
                    updateThumb();
                    invalidate();
                }

                //notify the listener that tracking started
                if (listener != null) {
                    listener.onStartTracking(this);

                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    //ok the user's position relative to the centre of the view
                    //find out the angle between them and the x axis
                    this.angle = (float) Math.atan2(uY, uX);



                    int index = radiansToDegrees(angle);
                    // Moving right while the index drops from above 60 to below 60 means the
                    // finger crossed the top clockwise, so the value pins at max.
                    if (previousAngleIndex > index
                            && index < 60
                            && uX > lastX
                            && previousAngleIndex > 60) {
                        if (!wrapped && !reachedMin) {
                            wrapped = true;
                        }

                    } else if (previousAngleIndex >= startAngle && previousAngleIndex <= 90 && index <= 359 && index >= 270 && uX < lastX) {

                        if (!reachedMin && !wrapped) {
                            reachedMin = true;

                        }
                    } else if (index >= maxAngle && reachedMin == false && previousAngleIndex < index ) {
                        wrapped = true;

                    } else if (index < maxAngle && wrapped && previousAngleIndex > maxAngle) {
                        wrapped = false;

                    } else if (index < startAngle && previousAngleIndex > index && wrapped == false) {
                        reachedMin = true;

                    } else if (reachedMin && previousAngleIndex < index && index > startAngle && index < maxAngle) {
                        reachedMin = false;
                    }


                    if (wrapped) {
                        position = maxAngle - 1;
                        setText(String.valueOf(max));
                        angle = degreesToRadians(position);
                        updateThumb();
                    } else if (reachedMin){

                        position = startAngle;
                        angle = degreesToRadians(position);
                        setText(String.valueOf(0));
                        updateThumb();
                    } else {
                        position = radiansToDegrees(this.angle);

                        setText(String.valueOf(angleToValue(position)));
                        updateThumb();
                    }


                    //the progress changed so redraw
                    invalidate();

                    //fire the listener if the seek bar is moved
                    if (listener != null) {
                        // Fired on every move, even while pinned, with the value parsed from text.
                        listener.onValueChanged(this, Integer.parseInt(text), true);
                    }

                    previousAngleIndex = index;


                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (listener != null) {
                    listener.onStopTracking(this);
                }
                break;
        }


        // Stops a scrolling parent from taking over the drag.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            //we'll disallow the parent of the view handling the touch event
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        // Updated on every event, including DOWN, so the first MOVE compares against the press
        // point.
        this.lastX = uX;
        // Consuming DOWN is what lets this view receive the following MOVE and UP events.
        return true;
    }

    /**
     * Converts polar co-ordinates on a circle to cartesian co-ordinates
     * @param theta The angle of the point, in radians
     * @return The cartesian co-ordinates
     */
    private float[] polarToPoint(float theta) {
        return new float[] {
                (float) (radius * Math.cos(theta)),
                (float) (radius * Math.sin(theta))
        };
    }

    /**
     * Used when saving the state of the view
     * @return saved state
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("parent", parcelable);
        // Only angle is saved. position and text are recomputed from it on restore.
        bundle.putFloat("angle", angle);

        return bundle;
    }

    /**
     * Used when restoring the state of the view
     * @param state the saved state
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast only holds for the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;

        super.onRestoreInstanceState((bundle.getParcelable("parent")));

        this.angle = bundle.getFloat("angle");
        position = radiansToDegrees(this.angle);
        setText(String.valueOf(angleToValue(position)));
        updateThumb();
    }

    public void setInitPosition(int position) {
        this.initPosition = position;

        // The argument is a value: it is shown as is, and the thumb goes to its degrees as in
        // initView.
        setText(String.valueOf(this.initPosition));

        angle = degreesToRadians((int) valueToAngle(this.initPosition) - 90);
        this.position = radiansToDegrees(this.angle);

        updateThumb();
        invalidate();
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMaxValue() {
        return max;
    }
}
