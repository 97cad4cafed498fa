/*
 * Drives a card top-up from end to end under Robolectric. The credit screen lists the amounts from
 * the credit_items array, a tap on the first row opens the card form for a result, and the form is
 * filled and submitted twice. The server declines the first submission and the balance stays the
 * same. After CardPaymentServer.approveNext, the second submission is credited. Both attempts are
 * read back from the recharge history through DataHelper, and tearDown closes that singleton's
 * database after each test.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.authorizeNet.CreditCardActivity;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import standin.CardPaymentServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BuyCreditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void cardPaymentIsDeclinedUnlessApprovedThenCreditedAndRecorded() throws Exception {
        final StandInServer server = StandInServer.start();
        SIPProvider.getInstance().start(app);
        // commit() writes the credentials synchronously, so they are in place before any screen
        // reads them.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "8801711000001").putString("password", "4711").commit();
        // The buy screen builds its rows from this static list, so the test fills it from the same
        // resource array it later counts against.
        RootActivity.creditItems = new ArrayList<String>(Arrays.asList(app.getResources().getStringArray(R.array.credit_items)));
        // Baseline taken before any payment, so the declined and approved attempts can each be
        // checked against it.
        final double balance = server.accounts.get("8801711000001").balance;

        BuyCreditActivity buy = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        RecyclerView amounts = (RecyclerView) buy.findViewById(R.id.credits_items);
        // One child view per credit item; this holds only while every row is laid out at once.
        assertEquals(RootActivity.creditItems.size(), amounts.getChildCount());
        amounts.getChildAt(0).performClick();
        // The first row must start the card form for a result with request code 3, carrying its
        // amount as the string extra "amount".
        ShadowActivity.IntentForResult card = shadowOf(buy).getNextStartedActivityForResult();
        assertEquals(3, card.requestCode);
        assertEquals("5", card.intent.getStringExtra("amount"));

        // The form is built from the captured intent, so it receives the same amount extra that
        // the buy screen sent.
        CreditCardActivity form = Robolectric.buildActivity(CreditCardActivity.class, card.intent).setup().get();
        pay(form);
        // A recorded history row marks the end of the first attempt, so the toast and balance are
        // checked only after it.
        StandInServer.await(() -> recharges().getCount() == 1);
        assertEquals("Sorry! Pay With Card has failed!", ShadowToast.getTextOfLatestToast());
        assertEquals(balance, server.accounts.get("8801711000001").balance, 0.001);

        // Only the next payment with this card number is approved, so the second pay() succeeds on
        // the same form.
        CardPaymentServer.approveNext("4111111111111111");
        pay(form);
        // SIPProvider.balance is a two-decimal string, e.g. a balance of 12.5 is expected to
        // become "17.50".
        StandInServer.await(() -> String.format("%.2f", balance + 5).equals(SIPProvider.balance));
        assertEquals(String.format("%.2f", balance + 5), SIPProvider.balance);
        Cursor history = recharges();
        // The cursor yields status 0 first and status 1 next. Status 1 is the failed state in the
        // history screen, so the later, approved attempt comes first.
        history.moveToFirst();
        assertEquals("5", history.getString(history.getColumnIndex("amount")));
        assertEquals(0, history.getInt(history.getColumnIndex("status")));
        history.moveToNext();
        assertEquals(1, history.getInt(history.getColumnIndex("status")));
    }

    private Cursor recharges() {
        return DataHelper.getInstance(app).getRechargeHistory();
    }

    private static void pay(CreditCardActivity form) {
        // fields and values are parallel arrays: entry i of values is typed into the view with id
        // fields[i].
        int[] fields = {R.id.etCardNumber, R.id.etCvc, R.id.etExpireDate, R.id.etFirstName, R.id.etLastName,
                R.id.etStreet, R.id.etZipCode};
        String[] values = {"4111111111111111", "123", "12/2099", "Ann", "Lee", "1 Road", "1200"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        form.findViewById(R.id.btnRechargeAccount).performClick();
    }
}
