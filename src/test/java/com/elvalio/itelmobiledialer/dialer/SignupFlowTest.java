/*
 * Runs the signup screen end to end against a StandInServer: a number is entered and confirmed,
 * the server sends a PIN message, and the PIN comes back either as a received SMS or typed into
 * the field. setUp starts the server and SIPProvider, opens SignupActivity and returns Bangladesh
 * from the country picker, so every test that uses the shared screen starts with the +880 prefix.
 * Success is judged by the screen finishing, by the MobileDialer preferences holding the full
 * number and the PIN, and by the profile screen being started. requestPin reads the PIN from the
 * server's last message to the number, and deliverSms builds a raw SMS broadcast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2, job 2: signing up with a number and the PIN the stand-in sends. */
@RunWith(RobolectricTestRunner.class)
public class SignupFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    private StandInServer server;
    private SignupActivity signup;

    @Before
    public void setUp() {
        server = StandInServer.start();
        SIPProvider.getInstance().start(app);
        // Clicking the country button must launch CountrySelectionActivity; its result is then
        // delivered by hand with the country name extra.
        signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.button_select_country).performClick();
        Intent picker = shadowOf(signup).getNextStartedActivity();
        assertEquals(CountrySelectionActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(signup).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("CountryName", "Bangladesh"));
    }

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void thePinSentBySmsCompletesSignupAndOpensTheProfile() throws Exception {
        // The picked country shows as the +880 calling code.
        assertEquals("+880", ((TextView) signup.findViewById(R.id.text_country_code)).getText().toString());
        String pin = requestPin("01900000088");

        // The received SMS alone must complete signup, without signup2 being pressed.
        deliverSms("Your password is " + pin);
        awaitSuccess();
        assertEquals("8801900000088", prefs.getString("username", ""));
        assertEquals(pin, prefs.getString("password", ""));
        assertEquals(ProfileActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signup.isFinishing());
        // the new account registers and publishes its online status
        StandInServer.await(() -> server.accounts.get("8801900000088").online);
        assertTrue(server.accounts.get("8801900000088").online);
    }

    @Test
    public void aTypedPinIsCheckedAndAnEmptyNumberIsRefused() throws Exception {
        // With the number field still empty, the first click must be refused with a toast.
        signup.findViewById(R.id.signup).performClick();
        assertEquals(signup.getString(R.string.empty_number_alert), ShadowToast.getTextOfLatestToast());

        String pin = requestPin("01900000089");
        // Advances the main looper clock by 31 seconds, so tasks posted with delays up to that
        // length run before the PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        EditText field = (EditText) signup.findViewById(R.id.numberfield);
        // Appending a digit makes the PIN wrong whatever its value, e.g. 1234 becomes 12349.
        field.setText(pin + "9");
        signup.findViewById(R.id.signup2).performClick();
        // The failure shows as a toast, and an empty username shows that no account was saved.
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signup.getString(R.string.changed_number_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("", prefs.getString("username", ""));

        // The same screen then accepts the right PIN, so a failed attempt leaves signup open for
        // another try.
        field.setText(pin);
        signup.findViewById(R.id.signup2).performClick();
        awaitSuccess();
        assertEquals("8801900000089", prefs.getString("username", ""));
    }

    @Test
    public void theSimCountryIsPresetAndOneOfSeveralSimNumbersIsPicked() {
        // The SIM reports country bd and two active subscriptions, so the screen presets +880
        // without the picker and offers a choice of numbers.
        android.telephony.TelephonyManager telephony = (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso("bd");
        android.telephony.SubscriptionManager subscriptions = (android.telephony.SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+8801911000001").buildSubscriptionInfo(),
                org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("+8801911000002").buildSubscriptionInfo());
        SignupActivity screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
        assertEquals("+880", ((TextView) screen.findViewById(R.id.text_country_code)).getText().toString());

        // The screen starts ConfirmDialogue to pick a number; built from that intent, its list has
        // three entries for the two SIM numbers, and position 2 is the second number.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue dialogue = Robolectric.buildActivity(
                com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue.class, picker).setup().get();
        assertEquals(3, dialogue.getListAdapter().getCount());
        shadowOf(dialogue.getListView()).performItemClick(2);
        // The dialogue's result intent is passed back as the activity result; the field shows the
        // number without +880, so +8801911000002 becomes 1911000002.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, shadowOf(dialogue).getResultIntent());
        assertEquals("1911000002", ((EditText) screen.findViewById(R.id.numberfield)).getText().toString());
    }

    /** Enters the number, confirms, and returns the PIN the stand-in sent to it. */
    private String requestPin(String number) throws Exception {
        ((EditText) signup.findViewById(R.id.numberfield)).setText(number);
        signup.findViewById(R.id.signup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_yes).performClick();
        // The server addresses the full number, in which the leading 0 is replaced by 880, so
        // 01900000088 becomes 8801900000088.
        final String fullNumber = "880" + number.substring(1);
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.lastMessageTo(fullNumber) != null;
            }
        });
        // Keeps only the digits of the message, which the tests use as the PIN.
        return server.lastMessageTo(fullNumber).replaceAll("\\D", "");
    }

    private void awaitSuccess() throws Exception {
        StandInServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen finishing is taken as success; callers then check the saved account.
                return signup.isFinishing();
            }
        });
    }

    /** Plays the phone receiving an SMS: a GSM SMS-DELIVER PDU with the text in the 7-bit alphabet. */
    private void deliverSms(String text) {
        // The fixed header hex is followed by the user-data length, which for 7-bit text counts
        // characters, not bytes.
        StringBuilder pdu = new StringBuilder("00040A812143658709000062121200000000");
        pdu.append(String.format("%02X", text.length()));
        // Packs each 7-bit character into a running bit buffer, low bits first, and writes a byte
        // whenever 8 bits are ready; for "Yo", Y (0x59) waits alone, then o (0x6F) shifted by 7
        // gives 0x37D9, so D9 is written and 0x37 stays with 6 bits.
        int bits = 0, carry = 0;
        for (char c : text.toCharArray()) {
            carry |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.append(String.format("%02X", carry & 0xFF));
                carry >>= 8;
                bits -= 8;
            }
        }
        // Flushes the last partial byte; for "Yo" this writes 37, giving D9 37.
        if (bits > 0) {
            pdu.append(String.format("%02X", carry & 0xFF));
        }
        // Turns each pair of hex digits into one byte.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        // Sends the platform's incoming-SMS broadcast with the PDU in the pdus array, then idles
        // the main looper so receivers run before this returns.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{bytes});
        signup.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
