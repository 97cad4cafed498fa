/*
 * Logs in a server account with one missed call and starts SIPProvider. It then opens
 * TikkiCallsTabActivity and checks which screen each of the four tab tags opens. The call-log
 * tab's badge must stay hidden until a registration is triggered, then show "1". Opening
 * CallLogActivity must hide the badge again and store 0 unseen missed calls. The dial-pad button
 * must open ITelMobileDialerGUI.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.TikkiCallsGroupActivity;
import com.elvalio.itelmobiledialer.phonebook.TikkiFavoriteContactsContainerActivity;
import com.elvalio.itelmobiledialer.phonebook.TikkiPhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TikkiCallsTabActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void fourTabsAMissedCallBadgeThatRecentCallsClearAndTheDialPad() throws Exception {
        StandInServer server = StandInServer.start();
        // The missed call is stored on the server side before login, so it can only reach the app
        // through registration.
        server.accounts.get("8801711000001").missedCalls.add(new String[]{"8801711000002", "1000"});
        SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
        // Same prefs file and keys that VirtualNumberTask reads for the user and password.
        prefs.edit().putString("username", "8801711000001").putString("password", "4711").commit();
        SIPProvider.getInstance().start(app);
        TikkiCallsTabActivity activity = Robolectric.buildActivity(TikkiCallsTabActivity.class).setup().get();
        ShadowTabHost tabs = shadowOf((TabHost) activity.findViewById(android.R.id.tabhost));
        Class<?>[] screens = {CallLogActivity.class, TikkiFavoriteContactsContainerActivity.class,
                TikkiPhoneBookContainerActivity.class, TikkiCallsGroupActivity.class};
        // The tags as the activity sets them, including "tide1" for the call-log tab.
        String[] tags = {"tide1", "tid2", "tid3", "tid4"};
        for (int i = 0; i < 4; i++) {
            assertEquals(screens[i].getName(), shadowOf(tabs.getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
        }

        TextView badge = (TextView) shadowOf(tabs.getSpecByTag("tide1")).getIndicatorAsView().findViewById(R.id.notification);
        assertEquals(View.GONE, badge.getVisibility());
        // The same intent as RechargeApi.registerAgain sends, which asks for a new registration.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("start_registration", ""));
        StandInServer.await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        Robolectric.buildActivity(CallLogActivity.class).setup();
        // Runs the work queued on the main thread, so the badge update is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        // A default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, prefs.getInt("unseen_missed_call_count", -1));

        // The dial-pad button belongs to the tab activity, not to any tab's screen.
        activity.findViewById(R.id.dial_pad).performClick();
        assertEquals(ITelMobileDialerGUI.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
