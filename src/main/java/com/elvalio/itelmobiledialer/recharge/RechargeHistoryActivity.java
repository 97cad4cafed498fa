/*
 * Loads recharge history rows from the database on a background loader, turns each row into a
 * GroupRecord and shows them in a RecyclerView, or shows an empty-state text when there are none.
 * onCreate reads the stored credentials, sets up the list and its swipe helper, then posts
 * initLoader so the loading starts after creation. The loader's loadCursor queries DataHelper and
 * registers a content observer on the recharge history URI, and onLoadFinished passes the cursor
 * to showHistory. showHistory rebuilds historyItems, the adapter and the public static
 * selectedItems array together, and the swipe callback indexes both lists by adapter position.
 * Swipes therefore depend on a load having produced at least one row.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.GroupRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Implements LoaderCallbacks without a type argument, so onLoadFinished receives an Object that it
 * casts to Cursor.
 */
public class RechargeHistoryActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks, View.OnClickListener {

    private RecyclerView recyclerView;
    private SharedPreferences preferences;
    String username, password;

    private Context context;
    Handler handler;
    private Cursor cursor = null;
    private int cursorCount = 0;
    /**
     * One flag per history row, set by the swipe callback; it is replaced, with every flag false,
     * each time a load yields rows, and stays null until the first such load.
     */
    public static boolean selectedItems[];
    RechargeHistoryAdapter adapter;
    private TextView emptyText;


    /**
     * Reused across loads: showHistory clears it before refilling it, and the same list is handed
     * to each new adapter.
     */
    ArrayList<GroupRecord> historyItems;

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // showHistory reads the cursor it is handed, not the field that a later load replaces.
        showHistory(loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_history);

        // Credentials come from the "MobileDialer" preferences and default to empty strings; they
        // are only passed on to the adapter.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        context = this;

        emptyText = (TextView) findViewById(R.id.empty_text);

        username = preferences.getString("username", "");
        password = preferences.getString("password", "");

        historyItems = new ArrayList<>();

        LinearLayout backButton = (LinearLayout) findViewById(R.id.back_button_layout);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.history_list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // vertical orientation
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // Attaching the helper lets a left or right swipe act on a row.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(createSwipeCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);

        handler = new Handler();
        startLoader();

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * initLoader is posted to the main thread's handler, so it runs after onCreate returns; loader
     * id 0 takes no arguments.
     */
    private void startLoader() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().initLoader(0, null, RechargeHistoryActivity.this);
            }
        });

    }

    private ItemTouchHelper.Callback createSwipeCallback() {
        // Up and down drags are declared, but onMove returns false, so rows never reorder.
        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                RechargeHistoryAdapter.HistoryViewHolder holder = (RechargeHistoryAdapter.HistoryViewHolder) viewHolder;
                Log.e("RechargeHistory", " type " + holder.type);
                // type 2 rows are never selected
                if (direction == ItemTouchHelper.LEFT) {
                    Arrays.fill(selectedItems, false);

                    if (holder.type != 2) {
                        selectedItems[viewHolder.getAdapterPosition()] = true;
                    }
                } else if (direction == ItemTouchHelper.RIGHT) {

                    if (holder.type != 2) {
                        selectedItems[viewHolder.getAdapterPosition()] = false;
                    }
                }
                // Rebinds every row so that the changed flags are drawn.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                          int actionState, boolean isCurrentlyActive) {
                // While the row slides, any rightward offset clears notified and the flag. A
                // leftward offset of up to 350 px sets them, and dX of 0 also falls into this
                // branch because -0 <= 350. For example, dX = -200 selects the row, while dX =
                // -400 changes nothing.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    if (dX > 0) {
                        historyItems.get(viewHolder.getAdapterPosition()).notified = false;
                        selectedItems[viewHolder.getAdapterPosition()] = false;
                    } else if (-dX <= 350F) {
                        historyItems.get(viewHolder.getAdapterPosition()).notified = true;
                        selectedItems[viewHolder.getAdapterPosition()] = true;
                    }
                }
                // The parent call still draws the row at its swiped offset.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                return false;
            }
        };

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader's work is done in loadCursor, which loadInBackground calls on the loader's
        // thread.
        return new ContactCursorLoader(RechargeHistoryActivity.this.context) {
            @Override
            public Object loadInBackground() {
                return loadCursor();
            }

            @Override
            public Cursor loadCursor() {
                try {
                    // If the query throws, the field keeps the cursor of the previous load, or
                    // null on the first load, and that cursor is returned.
                    RechargeHistoryActivity.this.cursor = DataHelper.getInstance(RechargeHistoryActivity.this.context)
                            .getRechargeHistory();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (RechargeHistoryActivity.this.cursor != null) {
                    RechargeHistoryActivity.this.cursorCount = RechargeHistoryActivity.this.cursor.getCount();
                    // The observer on DataHelper.rechargeHistoryUri ties this cursor to later
                    // changes in recharge history.
                    registerContentObserver(RechargeHistoryActivity.this.cursor, DataHelper.rechargeHistoryUri);
                }
                return RechargeHistoryActivity.this.cursor;
            }
        };
    }

    /**
     * Walks the cursor from the first row to the last and builds one record per row. With no rows,
     * it only switches to the empty view.
     */
    public void showHistory(Loader<Cursor> loader, Cursor cursor) {
        historyItems.clear();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                GroupRecord record = new GroupRecord();

                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long dateMillis = cursor.getLong(cursor.getColumnIndex("date"));

                // Uses a 12-hour clock with an AM/PM marker, day first; for example, 14:05
                // displays as "02:05 PM" after the day/month/year part.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, hh:mm a");

                String formattedDate = dateFormat.format(new Date(dateMillis));

                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                String inappToken = cursor.getString(cursor.getColumnIndex("inapp_token"));
                String productID = cursor.getString(cursor.getColumnIndex("inapp_product_id"));
                String paypalProductID = cursor.getString(cursor.getColumnIndex("paypal_product_id"));

                int paymentType = cursor.getInt(cursor.getColumnIndex("type"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));

                // The GroupRecord fields are reused for recharge data: date holds the row _id,
                // groupId the amount, groupName the formatted date, content the in-app product id,
                // number the in-app token, label the PayPal product id, creator the type and
                // member the status.
                record.date = id;
                record.groupId = amount;
                record.groupName = formattedDate;

                record.content = productID;
                record.number = inappToken;
                record.label = paypalProductID;
                record.creator = paymentType;
                record.member = status;

                historyItems.add(record);
                cursor.moveToNext();
            }
        }
        // Each non-empty load builds a new adapter and a fresh flag array, so earlier selections
        // are dropped. An empty load only hides the list and leaves the old adapter and array in
        // place.
        if (historyItems.size() > 0) {

            adapter = new RechargeHistoryAdapter(context, historyItems, username, password);
            recyclerView.setAdapter(adapter);
            selectedItems = new boolean[historyItems.size()];
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }
}
