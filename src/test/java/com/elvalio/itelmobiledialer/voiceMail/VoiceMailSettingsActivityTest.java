/*
 * Drives VoiceMailSettingsActivity under Robolectric against StandInServer. The server's portal
 * keeps a map from account to forward settings. Each test seeds that map through settings(), then
 * opens the screen with open(), which stores credentials and waits for the loading dialog to
 * close. It then clicks switches and submit, and checks both the views and what the portal stored.
 * The password "4711" is accepted by the portal, while "wrong" is refused.
 */
package com.elvalio.itelmobiledialer.voiceMail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.ivoipe.tikki.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.ForwardSettingsApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceMailSettingsActivityTest {

    /**
     * The username written to the preferences, and also the key under which the portal's map holds
     * this account's settings.
     */
    static final String USER = "8801711000001";
    StandInServer server;
    VoiceMailSettingsActivity activity;

    @Before
    public void startServer() {
        server = StandInServer.start();
        // The map is emptied so each test starts with no stored settings for any account.
        server.portal.settings.clear();
    }

    @Test
    public void opensWithTheAccountsSettingsFromThePortal() throws Exception {
        ForwardSettingsApi.Settings s = settings();
        s.conditions.addAll(Arrays.asList("BUSY", "UNAVAILABLE"));
        s.voiceEmail = "ann@example.com";
        s.voicePassword = "9876";
        s.callForwardNumber = "8801711999999";
        open("4711");
        // The stored conditions BUSY and UNAVAILABLE show as the busy and unavailable switches.
        // NO_ANSWER and ALWAYS were not given, so their switches stay off (next line).
        assertTrue(isChecked(R.id.switch_voicemail_enabled) && isChecked(R.id.switch_when_busy) && isChecked(R.id.switch_on_unavailable));
        assertFalse(isChecked(R.id.switch_forward_all_calls) || isChecked(R.id.switch_on_no_answer) || isChecked(R.id.switch_forward_all_calls_to_voicemail));
        // The three fields are joined with spaces so one assert checks email, password and
        // forwarded number in that order.
        assertEquals("ann@example.com 9876 8801711999999", text(R.id.email_address) + " " + text(R.id.voicemail_password) + " " + text(R.id.forwardedNumber));
    }

    @Test
    public void forwardsAllCallsToANumberWithThePickedCountry() throws Exception {
        settings().conditions.add("BUSY");
        open("4711");
        activity.findViewById(R.id.switch_forward_all_calls).performClick();
        // Forwarding all calls excludes voicemail: turning it on clears the voicemail switch and
        // the busy switch, even though the portal had BUSY stored.
        assertFalse(isChecked(R.id.switch_voicemail_enabled) || isChecked(R.id.switch_when_busy));
        activity.findViewById(R.id.flag_layout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled country pick must leave the number field untouched.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        assertEquals("", text(R.id.forwardedNumber));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CountryName", "Bangladesh"));
        ((EditText) activity.findViewById(R.id.forwardedNumber)).append("1711999999");
        activity.findViewById(R.id.submit).performClick();
        // The save goes to the portal and its toast comes later, so the test waits for the toast
        // before asserting.
        StandInServer.await(() -> "Call Forward Settings Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Call Forward Settings Updated Successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(settings().callForward && settings().conditions.isEmpty());
        assertEquals("8801711999999", settings().callForwardNumber);
        // The exclusion works both ways: turning voicemail on clears forward-all.
        activity.findViewById(R.id.switch_voicemail_enabled).performClick();
        assertFalse(isChecked(R.id.switch_forward_all_calls));
    }

    @Test
    public void savesVoicemailOnConditionsAndAlwaysLocksTheOthers() throws Exception {
        open("4711");
        activity.findViewById(R.id.switch_voicemail_enabled).performClick();
        activity.findViewById(R.id.switch_when_busy).performClick();
        activity.findViewById(R.id.switch_on_no_answer).performClick();
        ((EditText) activity.findViewById(R.id.email_address)).setText("ann@example.com");
        activity.findViewById(R.id.submit).performClick();
        StandInServer.await(() -> "Voice Call Settings Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Voice Call Settings Updated Successfully!", ShadowToast.getTextOfLatestToast());
        // The conditions are stored in the order the switches were turned on, busy then no answer,
        // and the list's toString adds the brackets.
        assertEquals("[BUSY, NO_ANSWER] ann@example.com", settings().conditions + " " + settings().voiceEmail);

        // Forwarding everything to voicemail unchecks the three condition switches and makes them
        // unclickable. The save that follows then stores ALWAYS alone.
        activity.findViewById(R.id.switch_forward_all_calls_to_voicemail).performClick();
        assertFalse(isChecked(R.id.switch_when_busy) || isChecked(R.id.switch_on_no_answer) || isChecked(R.id.switch_on_unavailable));
        assertFalse(activity.findViewById(R.id.switch_when_busy).isClickable() || activity.findViewById(R.id.switch_on_unavailable).isClickable());
        activity.findViewById(R.id.submit).performClick();
        StandInServer.await(() -> settings().conditions.equals(Arrays.asList("ALWAYS")));
        assertEquals("[ALWAYS]", settings().conditions.toString());
        // Waits for the progress dialog to close, so nothing is still pending when the test ends.
        StandInServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPortalThatRefusesGivesNoSuccessMessage() throws Exception {
        // The portal refuses the password "wrong", so the save below must fail.
        open("wrong");
        activity.findViewById(R.id.switch_forward_all_calls).performClick();
        ((EditText) activity.findViewById(R.id.forwardedNumber)).setText("8801711999999");
        activity.findViewById(R.id.submit).performClick();
        StandInServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No toast at all: neither success message is shown for a refused save.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(settings().callForward);
    }

    /**
     * Creates USER's entry on first use, so a test can fill in fields before open() and the
     * activity then loads them. Later calls return whatever the map holds for USER.
     */
    private ForwardSettingsApi.Settings settings() {
        if (!server.portal.settings.containsKey(USER)) {
            server.portal.settings.put(USER, new ForwardSettingsApi.Settings());
        }
        return server.portal.settings.get(USER);
    }

    private void open(String password) throws Exception {
        // commit() writes at once, so the activity built next finds the username and password when
        // it loads settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", USER).putString("password", password).commit();
        activity = Robolectric.buildActivity(VoiceMailSettingsActivity.class).setup().get();
        // Setup starts loading the settings behind a dialog. The views are only checked once that
        // dialog has closed.
        StandInServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private boolean isChecked(int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
