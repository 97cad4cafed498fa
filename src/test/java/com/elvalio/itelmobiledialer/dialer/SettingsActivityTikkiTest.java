/*
 * Drives the settings screen and the screens it leads to under Robolectric, checking results both
 * in the UI and in the StandInServer's account records. Each test starts a StandInServer, starts
 * the SIPProvider singleton and commits credentials for account 8801711000002 to the MobileDialer
 * preferences. The static SIPProvider.registered flag is shared state that tests either set
 * directly or wait on. Waits go through StandInServer.await with a condition, and an assertion of
 * the same condition follows. Started screens are taken from the shadow's queue of started
 * intents, each call removing the one it returns, and are fed back into Robolectric.buildActivity
 * to follow a path across screens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.TikkiBlockedContactsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.virtualnumbers.CallerIDSettings;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the settings screen, opened from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTikkiTest {

    /**
     * JUnit creates a new instance for each test method, so the application and the MobileDialer
     * preferences are looked up again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    /**
     * Assigned in setUp by StandInServer.start(); tests read its accounts and the messages it sent
     * from it.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        SIPProvider.getInstance().start(app);
        // commit is synchronous, so these values are in place before any activity of the test is
        // built; tests that call startApp overwrite username and password first.
        prefs.edit().putString("username", "8801711000002").putString("password", "2222")
                .putString("phone", "8801711000002").commit();
    }

    @After
    public void tearDown() {
        // Closes the DataHelper instance from getInstance, which the last test uses for
        // subscribers and blocked contacts.
        DataHelper.getInstance(app).close();
    }

    @Test
    public void theSwitchesKeepTheirStateAndTheOnlineStatusIsPublished() throws Exception {
        // Set offline first so the await below can only succeed once opening the screen publishes
        // the status as online.
        final StandInServer.Account account = server.accounts.get("8801711000002");
        account.online = false;
        SettingsActivityTikki settings = Robolectric.buildActivity(SettingsActivityTikki.class).setup().get();
        awaitOnline(account, true);
        ((SwitchCompat) settings.findViewById(R.id.switch_share_online_status)).performClick();
        // Clicking the share switch turns it off, and the server must then see the account go
        // offline.
        awaitOnline(account, false);
        ((SwitchCompat) settings.findViewById(R.id.switch_push_notify)).performClick();

        // A second instance of the screen shows whether both switch states were saved; the push
        // setting is checked through its view and its preference key, and the default true makes a
        // missing key fail the assertion.
        settings = Robolectric.buildActivity(SettingsActivityTikki.class).setup().get();
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_push_notify)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_share_online_status)).isChecked());
        assertFalse(prefs.getBoolean("push_notification_status_key", true));
        ((SwitchCompat) settings.findViewById(R.id.switch_share_online_status)).performClick();
        // Turning sharing back on must publish online again.
        awaitOnline(account, true);
    }

    @Test
    public void callerIdOpensOnlyWhenRegistered() {
        SettingsActivityTikki settings = Robolectric.buildActivity(SettingsActivityTikki.class).setup().get();
        // The static registration flag is set directly instead of waiting for a real registration;
        // while it is false, tapping Caller ID shows a toast and starts nothing, so
        // getNextStartedActivity returns null.
        SIPProvider.registered = false;
        settings.findViewById(R.id.caller_id_layout).performClick();
        assertEquals(settings.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        SIPProvider.registered = true;
        settings.findViewById(R.id.caller_id_layout).performClick();
        assertEquals(CallerIDSettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAccountScreenOpensSettingsWhichOpenProfileAndBlockedContacts() {
        MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class).setup().get();
        account.findViewById(R.id.my_tikki_settings).performClick();
        // The intent from the account screen is passed to buildActivity, so the settings screen
        // starts with that intent's extras.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(SettingsActivityTikki.class.getName(), next.getComponent().getClassName());

        SettingsActivityTikki settings = Robolectric.buildActivity(SettingsActivityTikki.class, next).setup().get();
        settings.findViewById(R.id.button_profile_layout).performClick();
        next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The profile screen gets its heading through the title extra.
        assertEquals("Edit Profile", next.getStringExtra("title"));
        // Each getNextStartedActivity call removes the intent it returns, so the next one sees
        // only the start caused by the blocked-contacts click.
        settings.findViewById(R.id.button_block_contact_layout).performClick();
        assertEquals(TikkiBlockedContactsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChangedNumberBecomesTheAccountOpensTheProfileAndRegistersAgain() throws Exception {
        // The credentials are replaced before startApp, so the app registers as 8801711000001
        // rather than the account setUp wrote; the changed number must later replace it.
        prefs.edit().putString("username", "8801711000001").putString("password", "4711").commit();
        startApp();
        SettingsActivityTikki settings = Robolectric.buildActivity(SettingsActivityTikki.class).setup().get();
        settings.findViewById(R.id.button_change_number_layout).performClick();
        final ChangeNumberActivity change = Robolectric.buildActivity(ChangeNumberActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The picker result is delivered by hand with the country name extra, without running the
        // picker screen.
        change.findViewById(R.id.button_select_country).performClick();
        Intent picker = shadowOf(change).getNextStartedActivity();
        shadowOf(change).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("CountryName", "Bangladesh"));

        ((EditText) change.findViewById(R.id.numberfield)).setText("01900000095");
        change.findViewById(R.id.signup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_yes).performClick();
        // Waits until the server has sent a message to the full number, in which the leading 0 of
        // 01900000095 is replaced by 880.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastMessageTo("8801900000095") != null;
            }
        });
        // Advances the main looper clock by 31 seconds, so any task posted with a delay up to that
        // length runs before the PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ((EditText) change.findViewById(R.id.numberfield)).setText(server.lastMessageTo("8801900000095").replaceAll("\\D", ""));
        // The field holds only the digits of the server's message, so a text like "PIN: 1234"
        // gives 1234.
        change.findViewById(R.id.signup2).performClick();
        // Success needs both the change screen finishing and a registration; either one alone does
        // not end the wait.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return change.isFinishing() && SIPProvider.registered;
            }
        });
        assertEquals("8801900000095", prefs.getString("username", ""));
        assertEquals(ProfileActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.accounts.get("8801900000095").registered);
    }

    @Test
    public void deletingTheAccountWipesItClosesTheAppAndRelaunchesOnTheWelcomeScreen() throws Exception {
        // The app is started and registered first, so the deletion has a running RootActivity to
        // close and a registration to drop.
        RootActivity root = startApp();
        // A subscriber and a blocked contact are added so the test can check that deleting the
        // account removes them.
        DataHelper.getInstance(app).addSubscriber("8801711000001");
        DataHelper.getInstance(app).insertBlockedContact("8801711000009", "Spam", 9);
        SettingsActivityTikki settings = Robolectric.buildActivity(SettingsActivityTikki.class).setup().get();

        // Answering no must leave the account and the screen as they are.
        settings.findViewById(R.id.click_delete_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_no).performClick();
        assertEquals("8801711000002", prefs.getString("username", ""));
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.click_delete_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_yes).performClick();
        // Runs the main-looper work posted by the yes click before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The default "" means these assertions hold whether the keys are removed or blanked.
        assertEquals("", prefs.getString("username", ""));
        assertEquals("", prefs.getString("password", ""));
        assertFalse(SIPProvider.registered);
        assertFalse(DataHelper.getInstance(app).isSubscriber("8801711000001"));
        assertFalse(DataHelper.getInstance(app).isBlockedContact("8801711000009"));
        assertTrue(settings.isFinishing());
        assertTrue(root.isFinishing());

        // The relaunch is scheduled as an RTC alarm; firing it by hand runs its pending intent
        // without waiting for its time, and that intent must start RootActivity.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm relaunch = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, relaunch.getType());
        alarms.fireAlarm(relaunch);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        // With the credentials wiped, the relaunched RootActivity must send the user to
        // WelcomeActivity.
        root = Robolectric.buildActivity(RootActivity.class, next).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Polls the account's online flag through StandInServer.await, then asserts it so a mismatch
     * is reported with expected and actual values.
     */
    private void awaitOnline(final StandInServer.Account account, final boolean online) throws Exception {
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.online == online;
            }
        });
        assertEquals(online, account.online);
    }

    /** Starts the app with the account of the preferences and waits for its registration. */
    private RootActivity startApp() throws Exception {
        // Clearing the flag first keeps a true left by an earlier test or by setUp's provider
        // start from satisfying the wait at once.
        SIPProvider.registered = false;
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // With credentials present, RootActivity must go straight to ITelMobileDialerGUI.
        assertEquals(ITelMobileDialerGUI.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SIPProvider.registered;
            }
        });
        assertTrue(SIPProvider.registered);
        return root;
    }
}
