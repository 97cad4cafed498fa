/*
 * Runs the start with a stored account: RootActivity passes to the dial pad, which registers with
 * SIPProvider, shows the balance from StandInServer, and puts a dialled call into the call log. A
 * second test checks the account screen's number and balance and which screens its buttons start.
 * setUp starts StandInServer, stores username, password and phone in the "MobileDialer"
 * preferences, and resets the static SIPProvider.registered flag, so the first test sees only its
 * own registration.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.invite.CheckReferralActivity;
import com.elvalio.itelmobiledialer.invite.Invite_Activity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppInfo;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, jobs 4 and 5: the start with an account, the dial pad and the account screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // commit() writes synchronously, so the activities built right after see these values.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "8801711000001").putString("password", "4711")
                .putString("phone", "8801711000001").commit();
        // A static flag can carry over from an earlier test; the first test expects it to become
        // true.
        SIPProvider.registered = false;
    }

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void startWithAccountRegistersShowsTheBalanceAndACallLandsInTheCallLog() throws Exception {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // With an account stored, RootActivity starts the dial pad as its next activity.
        Intent next = shadowOf(root).getNextStartedActivity();
        assertEquals(ITelMobileDialerGUI.class.getName(), next.getComponent().getClassName());
        // The started intent is reused with a "dialnumber" extra, which the dial pad puts into its
        // number field.
        final ITelMobileDialerGUI dialPad = Robolectric.buildActivity(ITelMobileDialerGUI.class,
                next.putExtra("dialnumber", "8801711000002")).setup().get();
        // The balance arrives asynchronously, so this waits until the label contains the currency.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) dialPad.findViewById(R.id.dial_balance)).getText().toString().contains("USD");
            }
        });
        assertTrue(SIPProvider.registered);
        // The expected text formats the server account's balance with two decimals, e.g. a balance
        // of 5 gives "Balance: 5.00 USD".
        assertEquals(String.format("Balance: %.2f USD", server.accounts.get("8801711000001").balance),
                ((TextView) dialPad.findViewById(R.id.dial_balance)).getText().toString());

        EditText number = (EditText) dialPad.findViewById(R.id.dial_number);
        assertEquals("8801711000002", number.getText().toString());
        // The prefilled number is cleared so the typed digits make up the whole number.
        number.setText("");
        for (char digit : "88017110003".toCharArray()) {
            java.util.ArrayList<android.view.View> keys = new java.util.ArrayList<android.view.View>();
            // findViewsWithText gathers every view whose text matches the digit; the last match is
            // the one clicked as the key.
            dialPad.getWindow().getDecorView().findViewsWithText(keys, String.valueOf(digit), android.view.View.FIND_VIEWS_WITH_TEXT);
            keys.get(keys.size() - 1).performClick();
        }
        dialPad.findViewById(R.id.dial_call).performClick();
        // Waits until the call shows up in the log; getCallLogs(1) then gives the newest entry,
        // which must hold the typed number.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DataHelper.getInstance(app).getCallLogs(100).getCount() > 0;
            }
        });
        Cursor calls = DataHelper.getInstance(app).getCallLogs(1);
        calls.moveToFirst();
        assertEquals("88017110003", calls.getString(calls.getColumnIndex("number")));
    }

    @Test
    public void accountScreenShowsNumberAndBalanceAndOpensItsScreens() {
        // The account screen reads balance and currency from these static SIPProvider fields, so
        // the expected text is "Balance: 5.00 USD".
        SIPProvider.balance = "5.00";
        SIPProvider.currencyCode = "USD";
        MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class).setup().get();
        // The screen shows the stored phone with a leading plus.
        assertEquals("+8801711000001", ((TextView) account.findViewById(R.id.my_tikki_number)).getText().toString());
        assertEquals("Balance: 5.00 USD", ((TextView) account.findViewById(R.id.my_tikki_balance)).getText().toString());

        account.findViewById(R.id.my_tikki_profile).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        account.findViewById(R.id.my_tikki_referral).performClick();
        Intent referral = shadowOf(account).getNextStartedActivity();
        assertEquals(CheckReferralActivity.class.getName(), referral.getComponent().getClassName());
        // The referral screen is started with "from_my_tikki" set to true.
        assertTrue(referral.getBooleanExtra("from_my_tikki", false));
        account.findViewById(R.id.my_tikki_invite).performClick();
        assertEquals(Invite_Activity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        account.findViewById(R.id.my_tikki_about).performClick();
        Intent about = shadowOf(account).getNextStartedActivity();
        // The About intent is used to build AboutTikki, whose version label is "Version " followed
        // by AppInfo.versionNumber.
        AboutTikki aboutScreen = Robolectric.buildActivity(AboutTikki.class, about).setup().get();
        assertEquals("Version " + AppInfo.versionNumber,
                ((TextView) aboutScreen.findViewById(R.id.aboutAppVersion)).getText().toString());
    }
}
