/*
 * Exercises the share-credit screen. Typing a number shows a country flag, and the amount is
 * chosen on the circular RechargeHoloCircleSeekBar with synthetic touches. Confirm rejects zero
 * and amounts above the balance with toasts. A valid amount moves credit from the first account to
 * the second on the StandInServer, and SIPProvider.balance then follows. SIPProvider.balance is
 * seeded from the server beforehand, so the screen's balance check has the real figure to compare
 * against.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareCreditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    /**
     * Presses the circular picker at the first of these degrees clockwise from the top, moves to
     * each of the others (or stays at the one) and lets go at the last.
     */
    private static void pick(View picker, double... degrees) {
        // Half the width is used as the radius and as both centre coordinates, so the picker is
        // taken to be square.
        float r = picker.getWidth() / 2f, x = 0, y = 0;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < degrees.length; i++) {
            // Points lie on a circle of 0.8 r, with 0° at the top and 90° at the right. For
            // example, with r = 100, 90° gives x = 180, y = 100, and 0° gives x = 100, y = 20.
            x = (float) (r + r * 0.8 * Math.sin(Math.toRadians(degrees[i])));
            y = (float) (r - r * 0.8 * Math.cos(Math.toRadians(degrees[i])));
            if (i == 0) {
                picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            }
            // A single angle still gets a MOVE at the pressed point, so every pick is seen as a
            // drag before the release.
            if (i > 0 || degrees.length == 1) {
                picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        // Event times increase from the DOWN through each MOVE to the UP, keeping the gesture in
        // order.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 + degrees.length, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void shareRefusesZeroAndMoreThanTheBalanceAndMovesTheBalanceOnTheServer() throws Exception {
        final StandInServer server = StandInServer.start();
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "8801711000001").putString("password", "4711").commit();
        SIPProvider.getInstance().start(app);
        // Both balances are captured first so the transfer can be checked as a change on each
        // side.
        final double from = server.accounts.get("8801711000001").balance, to = server.accounts.get("8801711000002").balance;
        SIPProvider.balance = String.format("%.2f", from);

        RechargeShareCreditActivity screen = Robolectric.buildActivity(RechargeShareCreditActivity.class).setup().get();
        // The flag stays hidden until a number is entered; the formatted number typed next must be
        // enough to make it visible.
        assertEquals(View.GONE, screen.findViewById(R.id.country_flag).getVisibility());
        ((EditText) screen.findViewById(R.id.contact_number)).setText("+880 1711-000002");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.country_flag).getVisibility());

        RechargeHoloCircleSeekBar seekBar = (RechargeHoloCircleSeekBar) screen.findViewById(R.id.picker);
        // the first drag, from near the top a little to the right, follows the finger
        pick(seekBar, 5, 12);
        // The amount field shows the value followed by " $".
        assertEquals("3 $", ((EditText) screen.findViewById(R.id.amount)).getText().toString());
        // a start value keeps its place on the dial when the dial's state comes back
        seekBar.setInitPosition(50);
        seekBar.onRestoreInstanceState(seekBar.onSaveInstanceState());
        assertEquals(50, seekBar.getValue());

        // The top of the dial gives zero, which the confirm button must refuse.
        pick(seekBar, 0);
        screen.findViewById(R.id.confirm).performClick();
        assertEquals("Amount must be greater than 0", ShadowToast.getTextOfLatestToast());
        // The test relies on the first account holding less than 25, so this amount exceeds the
        // balance.
        pick(seekBar, 90);
        assertEquals("25 $", ((EditText) screen.findViewById(R.id.amount)).getText().toString());
        screen.findViewById(R.id.confirm).performClick();
        assertEquals("You can not transfer more than your balance", ShadowToast.getTextOfLatestToast());

        // 12° gives 3, the value the first drag produced, which fits within the balance.
        pick(seekBar, 12);
        screen.findViewById(R.id.confirm).performClick();
        // The receiving account is polled first; once it changes, both sides must have moved by
        // exactly 3.
        StandInServer.await(() -> server.accounts.get("8801711000002").balance != to);
        assertEquals(from - 3, server.accounts.get("8801711000001").balance, 0.001);
        assertEquals(to + 3, server.accounts.get("8801711000002").balance, 0.001);
        StandInServer.await(() -> String.format("%.2f", from - 3).equals(SIPProvider.balance));
        assertEquals(String.format("%.2f", from - 3), SIPProvider.balance);
    }
}
