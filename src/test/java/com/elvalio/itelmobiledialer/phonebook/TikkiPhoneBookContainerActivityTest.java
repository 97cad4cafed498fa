/*
 * Exercises the phone-book screen against the test contacts provider and StandInServer. setUp logs
 * in through SIPProvider, waits until Zed's first number is present in DataHelper, then opens the
 * screen and waits for Zed to sort first among three contacts. The tests cover ordering, the
 * online icon and the not-registered marker, reloading after adding a contact, and search. They
 * also check the free or paid call choice, SMS to the app user and the Country table's lookups.
 * The last test covers the SMS and WhatsApp invites carrying referral links that RootActivity
 * fetches. State shared across tests includes the SIPProvider and DataHelper singletons and
 * ReferralInviteManager's static links.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TikkiPhoneBookContainerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneContacts contacts;
    /**
     * Bob's contact id, kept so the invite test can delete his numbers later.
     */
    private long bob;
    private TikkiPhoneBookContainerActivity activity;
    private ListView list;

    /** Zed's first number, as written on the phone, is an online account; registering finds it among the phone's contacts. */
    @Before
    public void setUp() throws Exception {
        // Registered first, so registration and the activity's queries read these contacts.
        contacts = PhoneContacts.register();
        bob = contacts.add("Bob", false, "5550102");
        contacts.add("Alice", false, "5550101");
        // Zed's first number is written with a plus, a space and a hyphen, while the server
        // account below is keyed by digits only; presence is later checked against the number as
        // written.
        contacts.add("Zed", false, "+880 1711-000002", "5550199");
        StandInServer server = StandInServer.start();
        // The registered and online flags on this account are what should turn Zed's presence
        // state to 1.
        server.accounts.get("8801711000002").registered = true;
        server.accounts.get("8801711000002").online = true;
        // These credentials in the "MobileDialer" preferences are the login; the username
        // reappears inside the referral links checked later.
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "8801711000001").putString("password", "4711").commit();
        SIPProvider.getInstance().start(app);
        // This local broadcast with the start_registration extra is how the test starts
        // registration; the await below waits for its outcome.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent")
                .putExtra("start_registration", ""));
        StandInServer.await(() -> DataHelper.getInstance(app).getPresenceState("+880 1711-000002") == 1);

        activity = Robolectric.buildActivity(TikkiPhoneBookContainerActivity.class).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // Both conditions are needed: three rows can show before Zed has moved to the top as an
        // app user.
        StandInServer.await(() -> list.getAdapter().getCount() == 3 && "Zed".equals(name(0)));
    }

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    private View row(int position) {
        // Each call inflates a new row from the adapter, so the returned view reflects current
        // data and no click state carries over.
        return list.getAdapter().getView(position, null, list);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.tvName)).getText().toString();
    }

    /** The newest call log row: number and call type (0 free, 1 paid). */
    private String lastCall() {
        Cursor calls = DataHelper.getInstance(app).getAllCallLogs(1);
        // Null while the call log is empty, which the call test uses as its "nothing logged yet"
        // signal.
        return calls.moveToFirst() ? calls.getString(calls.getColumnIndex("number")) + " " + calls.getInt(calls.getColumnIndex("call_type")) : null;
    }

    @Test
    public void appUsersComeFirstShownOnlineAndSearchFilters() throws Exception {
        // App users sort first, then the others alphabetically: Zed, Alice, Bob.
        assertEquals("Alice", name(1));
        assertEquals("Bob", name(2));
        ImageView status = (ImageView) row(0).findViewById(R.id.status);
        // The class runs with native graphics, so the status drawable is a real bitmap and the
        // pixel at (8, 8) must equal this ARGB value exactly.
        assertEquals(0xFF43A047, ((RoundedBitmapDrawable) status.getDrawable()).getBitmap().getPixel(8, 8));
        // Alice is not an app user, so her row shows the not-registered marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.notRegistered).getVisibility());

        // a contact added from the phone book shows when the list comes back
        activity.findViewById(R.id.add_contact).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        // The contact is added after the add screen is started but before its result returns, so
        // it only shows if the list reloads on return.
        contacts.add("Frank Moss", false, "5550103");
        shadowOf(activity).receiveResult(add, android.app.Activity.RESULT_OK, null);
        StandInServer.await(() -> list.getAdapter().getCount() == 4);
        // Frank is not an app user and sorts after Bob, giving position 3.
        assertEquals("Frank Moss", name(3));

        ((EditText) activity.findViewById(R.id.searchText)).setText("Bo");
        // "Bo" leaves only Bob, so the filter also hides the app user Zed.
        StandInServer.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bob", name(0));
    }

    @Test
    public void callsAreFreeToTheAppUsersNumberPaidToItsOtherOneAndLandInTheCallLog() throws Exception {
        row(0).findViewById(R.id.callButton).performClick();
        // Item 0 of the choice dialog is the free call to the app user's number; the log stores it
        // as "8801711000002" with type 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        StandInServer.await(() -> lastCall() != null);
        assertEquals("8801711000002 0", lastCall());
        row(0).findViewById(R.id.callButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The previous call's row already exists, so the wait has to check for the new number
        // rather than for any row.
        StandInServer.await(() -> lastCall().startsWith("5550199"));
        assertEquals("5550199 1", lastCall());

        row(0).findViewById(R.id.messageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowSMSDetailsActivity.class.getName(), sms.getComponent().getClassName());
        // The SMS screen gets the app user's number in digit-only form, not as written on the
        // phone.
        assertEquals("8801711000002", sms.getStringExtra("number"));
    }

    /** The country table finds each country by its own calling code, with its currency. */
    @Test
    public void eachCountryIsFoundByItsOwnCallingCodeWithItsCurrency() {
        // Codes that share digits are mixed on purpose: "264" must give Namibia and "1264"
        // Anguilla, "268" Swaziland and "1268" Antigua and Barbuda.
        Country table = new Country();
        String found = "";
        for (String code : new String[] {"60", "265", "264", "1264", "268", "1268", "1784", "971", "241", "242"}) {
            // Each code appends "name currency, ", so the expected string ends with a trailing
            // comma and space.
            found += table.getCountryNameFromNumber(code) + " " + table.getCurrencyFromCountryCode(code) + ", ";
        }
        assertEquals("Malaysia MYR, Malawi MWK, Namibia NAD, Anguilla XCD, Swaziland SZL, Antigua and Barbuda XCD, "
                + "Saint Vincent And The Grenadines XCD, United Arab Emirates AED, Gabon XAF, Congo XAF, ", found);
    }

    /** The start with an account fetches the referral links: the first SMS invite opens the SMS app with its link. */
    @Test
    public void inviteBySmsCarriesTheReferralLinkAndByWhatsAppAddressesTheNumber() throws Exception {
        // The static links are reset so the wait below sees a fresh fetch rather than one left
        // over from another test.
        ReferralInviteManager.emailLink = ReferralInviteManager.smsLink = ReferralInviteManager.pendingSmsLink = "";
        Robolectric.buildActivity(RootActivity.class).setup();
        // The wait needs the SMS link filled and RootActivity's referral flag cleared.
        StandInServer.await(() -> ReferralInviteManager.smsLink.length() > 0 && !RootActivity.isGetReferralApiCallFromRootActivity);
        // Row 2 is Bob, who is not an app user; tapping his marker opens the invite dialog.
        row(2).findViewById(R.id.notRegistered).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sms_text).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The SMS is addressed to Bob's number as stored, with the SMS link at the end of the
        // body.
        assertEquals("smsto:5550102", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(" " + ReferralInviteManager.smsLink));
        // The SMS link carries the logged-in username followed by "-6"; the email link checked
        // below carries "-2".
        assertTrue(ReferralInviteManager.smsLink.contains("8801711000001-6"));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package named com.whatsapp lets the WhatsApp option produce a share intent
        // aimed at it.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        row(2).findViewById(R.id.notRegistered).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.whatsapp_text).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        // The jid is Bob's stored number followed by "@s.whatsapp.net", and the message text uses
        // the email link, not the SMS link.
        assertEquals("5550102@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals("Join me on Tikki and call your friends for less. Get it here: " + ReferralInviteManager.emailLink,
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(ReferralInviteManager.emailLink.contains("8801711000001-2"));

        // a contact whose numbers are gone by the time of the tap: nothing opens
        contacts.deleteNumbers(bob);
        Dialog shown = ShadowDialog.getLatestDialog();
        row(2).findViewById(R.id.notRegistered).performClick();
        // The latest dialog is still the earlier one, so this tap opened no new dialog.
        assertSame(shown, ShadowDialog.getLatestDialog());
    }
}
