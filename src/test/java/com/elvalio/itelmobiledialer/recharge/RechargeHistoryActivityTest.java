/*
 * Checks the recharge history screen. It first shows an empty message, and rows inserted through
 * DataHelper then appear newest first with amount, kind, status and a 12-hour date. Swiping a row
 * left marks it in the static selectedItems array and shows its submit-again button, and swiping
 * right clears the mark. Submitting a pending PayPal row again after CreditApi.approvePayPal turns
 * it to Done and credits the account on the StandInServer. The default time zone is changed during
 * the test, so tearDown restores it and closes the database.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.GroupRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.CreditApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryActivityTest {

    /**
     * Captured when the test instance is created, before the test changes the default zone, so
     * tearDown can put it back.
     */
    private final java.util.TimeZone timeZone = java.util.TimeZone.getDefault();

    @After
    public void tearDown() {
        java.util.TimeZone.setDefault(timeZone);
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * GroupRecord fields carry the history columns: groupId holds the amount, creator the type (2
     * shows as Card, 0 as PayPal), member the status (1 Failed, 2 Pending) and label the payment
     * id.
     */
    private static void recharge(String amount, int type, int status, String paymentId) {
        GroupRecord record = new GroupRecord();
        record.groupId = amount;
        record.creator = type;
        record.member = status;
        record.label = paymentId;
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertRechargeHistory(record);
        // Spaces consecutive inserts apart in time, so the newest-first order the test asserts
        // does not depend on equal timestamps.
        SystemClock.sleep(5);
    }

    /**
     * row is a child index of the RecyclerView, so it counts laid-out views rather than adapter
     * positions.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Presses at the row's centre, moves in ten equal steps of dx/10 at 10 ms intervals, and lifts
     * at x + dx after 110 ms. The main looper then idles for two seconds so any swipe animation
     * and callback can finish before the caller asserts.
     */
    private static void swipe(RecyclerView list, int row, float dx) {
        View item = list.getChildAt(row);
        float x = item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void historyListsNewestFirstSwipesSelectAndAPendingPayPalRechargeIsSubmittedAgain() throws Exception {
        final StandInServer server = StandInServer.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "8801711000001").putString("password", "4711").commit();
        SIPProvider.getInstance().start(RuntimeEnvironment.getApplication());
        final double balance = server.accounts.get("8801711000001").balance;
        final RechargeHistoryActivity screen = Robolectric.buildActivity(RechargeHistoryActivity.class).setup().get();
        StandInServer.await(() -> screen.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_text).getVisibility());

        // a zone where it is now 23 o'clock: the history shows the hour as 11 with PM
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Picks the offset that makes the local hour 23. For example, with a UTC hour of 5: 23 − 5
        // + 12 = 30, floorMod 24 gives 6, and minus 12 gives −6 hours, so 5 − 6 wraps to 23. The
        // +12/−12 keeps the offset within −12..+11 hours.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((Math.floorMod(23 - utcHour + 12, 24) - 12) * 3600000, "23h"));
        // The failed card recharge goes in first and the pending PayPal one second, so the PayPal
        // row is newest and must be shown at row 0.
        recharge("10", 2, 1, "");
        recharge("5", 0, 2, "PAY-1");
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.history_list);
        StandInServer.await(() -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("$5", text(list, 0, R.id.recharge_amount));
        assertEquals("PayPal", text(list, 0, R.id.recharge_kind));
        assertEquals("Pending", text(list, 0, R.id.recharge_status));
        // The pattern accepts 11 or 12 and either AM or PM, so the check still passes if the hour
        // rolls from 23 to midnight before the row is rendered.
        assertTrue(text(list, 0, R.id.recharge_date), text(list, 0, R.id.recharge_date).matches(".*, 1[12]:\\d\\d [AP]M"));
        assertEquals("Card", text(list, 1, R.id.recharge_kind));
        assertEquals("Failed", text(list, 1, R.id.recharge_status));

        // A left swipe across the full row width selects the row.
        swipe(list, 0, -list.getWidth());
        assertEquals(true, RechargeHistoryActivity.selectedItems[0]);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.recharge_submit_again).getVisibility());
        swipe(list, 0, list.getWidth());
        assertEquals(false, RechargeHistoryActivity.selectedItems[0]);

        // The row is selected again because its submit-again button was shown only while it was
        // selected.
        swipe(list, 0, -list.getWidth());
        // Approves payment PAY-1 for 5, so resubmitting the pending row can complete on the
        // server.
        CreditApi.approvePayPal("PAY-1", 5);
        list.getChildAt(0).findViewById(R.id.recharge_submit_again).performClick();
        // Waits until both rows are rebuilt and the top one reads Done, so the assertions do not
        // read the views mid-refresh.
        StandInServer.await(() -> list.getChildCount() == 2 && "Done".equals(text(list, 0, R.id.recharge_status)));
        assertEquals("Done", text(list, 0, R.id.recharge_status));
        assertEquals(balance + 5, server.accounts.get("8801711000001").balance, 0.001);
    }
}
