/*
 * Gives the seek bar view the attribute names it reads without the "seek_" prefix, each pointing
 * at the generated R.styleable entry that does have the prefix.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.ivoipe.tikki.R;

/**
 * The declared styleables that the custom views read, under the names they import.
 */
public class DialerResources {

    /**
     * recharge.RechargeHoloCircleSeekBar's attributes (res/values/attrs_credit.xml), in the index
     * order the view reads them.
     */
    public static class HoloCircleStyleable {
        /**
         * The attribute array passed to obtainStyledAttributes; each index below is a position
         * within this array, so it must be used with this array and no other.
         */
        public static final int[] HoloCircleSeekBar = R.styleable.HoloCircleSeekBar;
        /**
         * Each constant only renames a generated index: a view reading HoloCircleSeekBar_max_angle
         * gets the value of the seek_max_angle attribute in layout XML.
         */
        public static final int HoloCircleSeekBar_max_angle = R.styleable.HoloCircleSeekBar_seek_max_angle;
        public static final int HoloCircleSeekBar_init_position = R.styleable.HoloCircleSeekBar_seek_init_position;
        public static final int HoloCircleSeekBar_max = R.styleable.HoloCircleSeekBar_seek_max;
        public static final int HoloCircleSeekBar_thumb_inner_color = R.styleable.HoloCircleSeekBar_seek_thumb_inner_color;
        public static final int HoloCircleSeekBar_thumb_color = R.styleable.HoloCircleSeekBar_seek_thumb_color;
        public static final int HoloCircleSeekBar_thumb_radius = R.styleable.HoloCircleSeekBar_seek_thumb_radius;
        public static final int HoloCircleSeekBar_circular = R.styleable.HoloCircleSeekBar_seek_circular;
        public static final int HoloCircleSeekBar_start_angle = R.styleable.HoloCircleSeekBar_seek_start_angle;
        public static final int HoloCircleSeekBar_text_color = R.styleable.HoloCircleSeekBar_seek_text_color;
        public static final int HoloCircleSeekBar_text_size = R.styleable.HoloCircleSeekBar_seek_text_size;
        public static final int HoloCircleSeekBar_arc_color = R.styleable.HoloCircleSeekBar_seek_arc_color;
        public static final int HoloCircleSeekBar_stroke_width = R.styleable.HoloCircleSeekBar_seek_stroke_width;
        /**
         * A new attribute needs its seek_ entry declared in the styleable before an alias for it
         * can be added here.
         */
        public static final int HoloCircleSeekBar_progress_color = R.styleable.HoloCircleSeekBar_seek_progress_color;
    }
}
