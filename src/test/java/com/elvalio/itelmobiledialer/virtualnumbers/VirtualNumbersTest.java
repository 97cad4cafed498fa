/*
 * Drives the virtual-number, call-forwarding, call-history and caller-ID screens end to end
 * against a local server started by StandInServer. The tests seed its account, number,
 * portal-setting and call tables before a screen opens and read them back after the screen acts.
 * signIn starts that server, stores the credentials in the "MobileDialer" preferences and starts
 * SIPProvider, so it must come before any screen is built. Screens load over the network, so each
 * check goes through await, which runs the main looper in 16 ms frames while real time passes for
 * the requests. itemView forces a layout before a row is read, because RecyclerView creates row
 * views only during layout.
 */
package com.elvalio.itelmobiledialer.virtualnumbers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.DidApi;
import standin.ForwardSettingsApi;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VirtualNumbersTest {

    @Test
    public void manageNumbersShowsTheirForwardingSetsAndClearsItAndTurnsAcceptCallsOff() throws Exception {
        // The account's numbers are taken from the server's own list, so the test can set their
        // state before the screen loads and read it after each action.
        StandInServer server = signIn("8801711000001", "4711");
        final DidApi.Did first = did(server, "12125550177"), second = did(server, "12135550188");
        first.acceptCalls = true;
        MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class).setup().get();
        // The click only records an intent, and building ManageVNActivity from that intent proves
        // the entry leads there.
        account.findViewById(R.id.my_tikki_virtual_numbers).performClick();
        ManageVNActivity activity = Robolectric.buildActivity(ManageVNActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.vnList);
        await(() -> list.getAdapter() != null && switchOf(list, 0, R.id.switch_accept_calls).isChecked());
        // Rows read as number, forwarded-to number and the flag's visibility as an int (VISIBLE is
        // 0, INVISIBLE is 4). A number without forwarding shows "Not set yet" and a hidden flag.
        assertEquals("12125550177 442079460018 " + View.VISIBLE, row(list, 0));
        assertEquals("12135550188 Not set yet " + View.INVISIBLE, row(list, 1));

        itemView(list, 1).findViewById(R.id.forwardCallButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_number)).setText("+1 (510) 555-0123");
        server.dids.endSessions(); // the update is answered 106 and asked again with a new nonce
        // Only the digits of the typed "+1 (510) 555-0123" are kept, giving "15105550123". Setting
        // it also turns accept calls on for that number on the server.
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> row(list, 1).equals("12135550188 15105550123 " + View.VISIBLE) && second.acceptCalls);

        // Turning the forwarding switch off clears the number on the server to "" and turns accept
        // calls off with it.
        switchOf(list, 1, R.id.switch_forwarding).performClick();
        await(() -> row(list, 1).startsWith("12135550188 Not set yet") && !second.acceptCalls);
        assertEquals("", second.forwardedNumber);

        SwitchCompat accept = switchOf(list, 0, R.id.switch_accept_calls);
        // A touch-down is sent before the click, as a finger presses before a tap.
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        accept.performClick();
        await(() -> !first.acceptCalls);
        // The toast text is matched exactly, trailing space included.
        assertEquals("'Accept Call' disabled ", ShadowToast.getTextOfLatestToast());

        itemView(list, 0).findViewById(R.id.call_history).performClick();
        // The call-history button passes the row's number as the "did" extra.
        assertEquals("12125550177", shadowOf(activity).getNextStartedActivity().getStringExtra("did"));
        // The add button opens the buying screen.
        activity.findViewById(R.id.addVN).performClick();
        assertEquals(BuyVirtualNumbersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptCallsNeedAForwardingNumberAndNoNumbersShowNoData() throws Exception {
        StandInServer server = signIn("8801711000001", "4711");
        did(server, "12135550188").forwardedNumber = "";
        final RecyclerView list = (RecyclerView) Robolectric.buildActivity(ManageVNActivity.class).setup().get()
                .findViewById(R.id.vnList);
        await(() -> list.getAdapter() != null);
        SwitchCompat accept = switchOf(list, 1, R.id.switch_accept_calls);
        accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        accept.performClick();
        // The switch goes back to unchecked and a toast asks for a forwarding number.
        assertFalse(accept.isChecked());
        assertEquals("Please Set The Forwarding Number to Enable Accept Calls", ShadowToast.getTextOfLatestToast());

        // A fresh account with no numbers; its password "98" is its last two digits, as newAccount
        // sets it.
        signIn(newAccount(server, "8801711000098", 0), "98");
        final ManageVNActivity empty = Robolectric.buildActivity(ManageVNActivity.class).setup().get();
        await(() -> empty.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scrollingPastAForwardedNumberLeavesItsForwarding() throws Exception {
        StandInServer server = signIn(newAccount(server(), "8801711000058", 0), "58");
        // Twelve numbers, 1646555010 to 1646555021; only the first, at i = 10, is forwarded.
        for (int i = 10; i < 22; i++) {
            DidApi.Did did = new DidApi.Did();
            did.number = "16465550" + i;
            did.owner = "eastlines";
            did.user = "8801711000058";
            did.forwardedNumber = i == 10 ? "442079460018" : "";
            server.dids.numbers.add(did);
        }
        ManageVNActivity activity = Robolectric.buildActivity(ManageVNActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.vnList);
        await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // the first row's view goes on to show numbers without forwarding
        list.scrollBy(0, 10000);
        await(() -> false == settling(activity));
        assertEquals("442079460018", did(server, "1646555010").forwardedNumber);
    }

    @Test
    public void eachStepOfBuyingAsksOnceMoreWithANewNonceWhenTheSessionEnded() throws Exception {
        final StandInServer server = signIn(newAccount(server(), "8801711000056", 5.0), "56");
        BuyVirtualNumbersActivity activity = Robolectric.buildActivity(BuyVirtualNumbersActivity.class).setup().get();
        final Spinner country = (Spinner) activity.findViewById(R.id.countryList);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.vnList);
        await(() -> firstListCame(activity));
        // Ending the sessions before each step makes that step's first request fail as expired.
        // Every step must then fetch a new nonce and ask again to reach its list.
        server.dids.endSessions();
        select(country, 1); // United States: its states, California's cities, Los Angeles' numbers
        await(() -> shows(list, 1, "12135550101"));
        server.dids.endSessions();
        // checkVN lists the chosen country's numbers, here four, the first being 14155550101.
        activity.findViewById(R.id.checkVN).performClick();
        await(() -> shows(list, 4, "14155550101"));
        server.dids.endSessions();
        select((Spinner) activity.findViewById(R.id.stateList), 1); // New York
        await(() -> shows(list, 1, "12125550101"));
        server.dids.endSessions();
        buy(list, 0, "12125550101");
        await(() -> bought());
        // The purchase is recorded on the server against the signed-in account.
        assertEquals("8801711000056", did(server, "12125550101").user);
    }

    @Test
    public void viewMoreWhileAnotherListLoadsLeavesThatListWhole() throws Exception {
        final StandInServer server = signIn(newAccount(server(), "8801711000057", 0), "57");
        for (int i = 10; i < 16; i++) { // six numbers for sale in the United Kingdom outside London
            DidApi.Did did = new DidApi.Did();
            did.number = "4411755501" + i;
            did.owner = "londontel";
            did.country = "United Kingdom";
            did.city = "117";
            server.dids.numbers.add(did);
        }
        BuyVirtualNumbersActivity activity = Robolectric.buildActivity(BuyVirtualNumbersActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.vnList);
        final View more = activity.findViewById(R.id.viewMore);
        await(() -> firstListCame(activity));
        activity.findViewById(R.id.checkVN).performClick(); // the country's numbers: four and "view more"
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && more.isShown());
        final RecyclerView.Adapter<?> before = list.getAdapter();
        // The second check is clicked and the main looper idled while this block holds the server
        // object's monitor.
        synchronized (server) { // they come again once the screen has drawn
            activity.findViewById(R.id.checkVN).performClick();
            ShadowLooper.idleMainLooper();
        }
        // Sleeps while the main looper has nothing queued, so the loop ends once the reply's
        // delivery is posted but before it runs.
        while (shadowOf(android.os.Looper.getMainLooper()).isIdle()) {
            Thread.sleep(10); // until they have come, not yet shown
        }
        // "View more" is pressed while the second list waits to be shown. The await then needs a
        // newer adapter that still holds exactly four rows, with "view more" visible.
        more.performClick();
        await(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 4 && more.isShown());
    }

    @Test
    public void buysANumberByCountryStateAndCityUnlessTheBalanceIsShort() throws Exception {
        // A balance of 1.0 is too little for the number bought below.
        final StandInServer server = signIn(newAccount(server(), "8801711000055", 1.0), "55");
        org.robolectric.android.controller.ActivityController<MyTikkiActivity> account =
                Robolectric.buildActivity(MyTikkiActivity.class).setup();
        BuyVirtualNumbersActivity activity = Robolectric.buildActivity(BuyVirtualNumbersActivity.class).setup().get();
        Spinner country = (Spinner) activity.findViewById(R.id.countryList);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.vnList);
        // the first entry of each list is taken: United Kingdom, England, London
        await(() -> shows(list, 1, "442079460101"));
        assertEquals("United Kingdom United States", country.getItemAtPosition(0) + " " + country.getItemAtPosition(1));
        // Waits for the last progress dialog to close before buying.
        await(() -> false == settling(activity));

        buy(list, 0, "442079460101");
        await(() -> "DID Purchase Failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed purchase leaves the number with no user on the server.
        assertEquals(null, did(server, "442079460101").user);

        server.accounts.get("8801711000055").balance = 2.0;
        buy(list, 0, "442079460101");
        await(() -> bought());
        // Confirming the result dialog opens ManageVNActivity and finishes the purchase screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ManageVNActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("8801711000055", did(server, "442079460101").user);
        assertEquals(0.0, server.accounts.get("8801711000055").balance, 0.001);
        // back on the account screen the balance is the server's after the charge
        account.pause().resume();
        final TextView balance = (TextView) account.get().findViewById(R.id.my_tikki_balance);
        // 0.0 is shown with two decimals and the account's currency.
        await(() -> "Balance: 0.00 USD".equals(balance.getText().toString()));
    }

    /** The numbers of the first country's first city came, or "no data" for it. */
    private static boolean firstListCame(BuyVirtualNumbersActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.vnList)).getAdapter() != null
                || activity.findViewById(R.id.noData).getVisibility() == View.VISIBLE;
    }

    /** The purchase's answer shows (not its progress dialog, which is an AlertDialog too). */
    private static boolean bought() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so without the instanceof check a showing progress
        // dialog would count as the answer.
        return dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** Taps the row's buy icon and confirms. */
    private static void buy(RecyclerView list, int position, String number) {
        View item = itemView(list, position);
        // Checks that the row holds the expected number before buying, so a reordered list fails
        // here rather than buying another number.
        assertEquals(number, ((TextView) item.findViewById(R.id.did)).getText().toString());
        item.findViewById(R.id.buy).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without the dismiss, this still-showing confirm would be the latest AlertDialog and
        // bought() would be true at once. Dismissed, it keeps bought() false until a newer dialog
        // appears.
        confirm.dismiss();
    }

    private static StandInServer server() {
        return StandInServer.start();
    }

    /** An account of this test with its password the last two digits of the number. */
    private static String newAccount(StandInServer server, String user, double balance) {
        // An existing account is kept unchanged, balance included; for example, "8801711000056"
        // gets password "56". The user is returned so it can go straight into signIn.
        if (!server.accounts.containsKey(user)) {
            StandInServer.Account account = new StandInServer.Account();
            account.user = user;
            account.password = user.substring(user.length() - 2);
            account.balance = balance;
            account.currency = "USD";
            server.accounts.put(user, account);
        }
        return user;
    }

    private static DidApi.Did did(StandInServer server, String number) {
        // A linear search of the server's numbers that returns null when the number is not there.
        for (DidApi.Did did : server.dids.numbers) {
            if (did.number.equals(number)) {
                return did;
            }
        }
        return null;
    }

    /** The list has count rows, the first with this number. */
    private static boolean shows(RecyclerView list, int count, String number) {
        // Also needs row 0's view, which itemView lays out first.
        return list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && ((TextView) itemView(list, 0).findViewById(R.id.did)).getText().toString().equals(number);
    }

    private static SwitchCompat switchOf(RecyclerView list, int position, int id) {
        return (SwitchCompat) itemView(list, position).findViewById(id);
    }

    /** A row of the numbers: number, forwarded-to number and the flag's visibility. */
    private static String row(RecyclerView list, int position) {
        View item = itemView(list, position);
        // Appends getVisibility() as an int, which matches the assertions that append View.VISIBLE
        // or View.INVISIBLE.
        return ((TextView) item.findViewById(R.id.vnNumber)).getText() + " "
                + ((TextView) item.findViewById(R.id.forwardedNumber)).getText() + " "
                + item.findViewById(R.id.forwardedFlag).getVisibility();
    }

    /** Signs in 8801711000002, whose calls the portal forwards to the number. */
    private static StandInServer signInForwardedTo(String number) {
        StandInServer server = signIn("8801711000002", "2222");
        // The settings are stored under the signed-in user, which is where the tests read them
        // back.
        ForwardSettingsApi.Settings settings = new ForwardSettingsApi.Settings();
        settings.callForward = true;
        settings.callForwardNumber = number;
        server.portal.settings.put("8801711000002", settings);
        return server;
    }

    @Test
    public void theAccountScreenOpensCallForwardingWhichShowsEnablesAndDisablesIt() throws Exception {
        final StandInServer server = signInForwardedTo("8801711000001");
        MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class).setup().get();
        // As with the numbers entry, the recorded intent is used to build the forwarding screen.
        account.findViewById(R.id.my_tikki_call_forwarding).performClick();
        CallForwardingSettingsActivity activity = Robolectric.buildActivity(CallForwardingSettingsActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        final SwitchCompat forward = (SwitchCompat) activity.findViewById(R.id.forwardTikkiCalls);
        final TextView number = (TextView) activity.findViewById(R.id.forwardedNumber);
        // The switch comes up on once the server's settings have loaded and the number shows.
        await(() -> forward.isChecked());
        assertEquals("8801711000001", number.getText().toString());

        forward.performClick();
        await(() -> number.length() == 0);
        // Turning the switch off clears the shown number and disables forwarding on the server.
        assertFalse(server.portal.settings.get("8801711000002").callForward);

        forward.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_number)).setText("+44 20 7946 0018");
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> number.length() > 0);
        // As on the numbers screen, only the digits of "+44 20 7946 0018" are kept.
        assertEquals("442079460018", number.getText().toString());
        assertEquals("442079460018", server.portal.settings.get("8801711000002").callForwardNumber);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.forwardedFlag).getVisibility());
    }

    /** The SIP forwarding screen: a reported number shows the switch on; a number the dialer refuses leaves it off. */
    @Test
    public void sipCallForwardingShowsAReportedNumberOnAndARefusedOneOff() throws Exception {
        final StandInServer server = signInForwardedTo("8801711000001");
        final com.elvalio.itelmobiledialer.dialer.SIPCallForwardActivity activity =
                Robolectric.buildActivity(com.elvalio.itelmobiledialer.dialer.SIPCallForwardActivity.class).setup().get();
        final SwitchCompat forward = (SwitchCompat) activity.findViewById(R.id.forwardTikkiCalls);
        final TextView number = (TextView) activity.findViewById(R.id.forwardedNumber);
        // The broadcast carries this extra with an empty value; afterwards the screen shows the
        // number with the switch on.
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("get_sip_call_forward_number", ""));
        await(() -> number.length() > 0);
        assertTrue(forward.isChecked());

        forward.performClick();
        await(() -> number.length() == 0);
        forward.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_number)).setText("none");
        // "none" has no digits to keep, so the screen leaves the switch off and forwarding
        // disabled on the server.
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> !settling(activity));
        assertFalse(forward.isChecked() || server.portal.settings.get("8801711000002").callForward);

        // opened again after an enable, the screen shows the switch off: turning it on asks for a new
        // number (Cancel leaves the forwarding as it is) and forwards to the one confirmed
        forward.performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_number)).setText("+44 20 7946 0018");
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> number.length() > 0);
        final com.elvalio.itelmobiledialer.dialer.SIPCallForwardActivity again =
                Robolectric.buildActivity(com.elvalio.itelmobiledialer.dialer.SIPCallForwardActivity.class).setup().get();
        SwitchCompat forwardAgain = (SwitchCompat) again.findViewById(R.id.forwardTikkiCalls);
        forwardAgain.performClick();
        // Cancel closes the dialog without changing the server's forwarding, which stays enabled.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        await(() -> !settling(again));
        assertTrue(server.portal.settings.get("8801711000002").callForward);
        forwardAgain.performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.forward_number)).setText("+880 1711-000001");
        dialog.findViewById(R.id.confirm).performClick();
        await(() -> !settling(again));
        assertEquals("8801711000001", server.portal.settings.get("8801711000002").callForwardNumber);
        assertTrue(forwardAgain.isChecked() && server.portal.settings.get("8801711000002").callForward);
    }

    @Test
    public void theCallHistoryShowsTheLastTenDaysByDayOrNoData() throws Exception {
        StandInServer server = signIn("8801711000001", "4711");
        final RecyclerView list = (RecyclerView) Robolectric.buildActivity(VNCallHistoryActivity.class,
                new Intent().putExtra("did", "12125550177")).setup().get().findViewById(R.id.vnCallList);
        await(() -> list.getAdapter() != null);
        // newest first: the seeded calls 1, 30 and 3000 minutes ago; the one 24000 minutes ago is older than ten days
        assertEquals(3, list.getAdapter().getItemCount());
        // Call times are read from the server's calls to match the rows' newest-first order. Of
        // the calls from 15105550123, the 1-minute one goes to index 0 and the other to index 2,
        // and the 3-minute call goes to index 1.
        long[] times = new long[3];
        for (DidApi.Call call : server.dids.calls) {
            if (call.did.equals("12125550177") && call.originator.equals("15105550123")) {
                times[call.duration == 1 ? 0 : 2] = call.time;
            } else if (call.did.equals("12125550177") && call.duration == 3) {
                times[1] = call.time;
            }
        }
        SimpleDateFormat day = new SimpleDateFormat("dd MMM yyyy");
        String today = day.format(new Date());
        // Row 0 is a minute old, so its header is "Today", or "Yesterday" just after midnight.
        // Cost is 0.02 per minute, so 1, 3 and 12 minutes cost 0.02, 0.06 and 0.24.
        assertEquals((day.format(times[0]).equals(today) ? "Today" : "Yesterday") + " 15105550123 1 min $ 0.02", row(list, 0, true));
        // A row shows a day header only when its day differs from the row above. So row 1 equals
        // its headerless text exactly when it falls on row 0's day.
        assertEquals(day.format(times[1]).equals(day.format(times[0])), row(list, 1, true).equals(row(list, 1, false)));
        assertTrue(row(list, 1, false).endsWith("8801711000002 3 min $ 0.06"));
        // 3000 minutes is over two days back from any time of day, so this header is the formatted
        // date rather than "Today" or "Yesterday".
        assertEquals(day.format(times[2]) + " 15105550123 12 min $ 0.24", row(list, 2, true));

        final VNCallHistoryActivity empty = Robolectric.buildActivity(VNCallHistoryActivity.class,
                new Intent().putExtra("did", "12135550188")).setup().get();
        // A number with no calls in range shows the "no data" view.
        await(() -> empty.findViewById(R.id.noData).getVisibility() == View.VISIBLE);

        // the phone turns while the history loads: the old screen's dialog goes with it
        org.robolectric.android.controller.ActivityController<VNCallHistoryActivity> turned = Robolectric.buildActivity(
                VNCallHistoryActivity.class, new Intent().putExtra("did", "12125550177")).create().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The screen is destroyed while its loading dialog is still up, and the dialog must close
        // with it.
        turned.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }

    @Test
    public void aCallerIdChoiceReRegistersWithIt() throws Exception {
        final StandInServer server = signIn("8801711000001", "4711");
        CallerIDSettings activity = Robolectric.buildActivity(CallerIDSettings.class).setup().get();
        final Spinner spinner = (Spinner) activity.findViewById(R.id.outGoingVnList);
        await(() -> spinner.getAdapter() != null);
        StringBuilder choices = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            choices.append(spinner.getItemAtPosition(i)).append(' ');
        }
        // The choices are the account's own number, "Anonymous", then the account's numbers in the
        // server's order.
        assertEquals("8801711000001 Anonymous 12125550177 12135550188 ", choices.toString());

        select(spinner, 2);
        // Choosing a number sets it as the caller ID on the server and makes SIPProvider register
        // again; the choice is also saved as "phone" in the preferences.
        await(() -> "12125550177".equals(server.dids.callerIds.get("8801711000001")) && SIPProvider.registered);
        assertEquals("12125550177", prefs().getString("phone", ""));
        select(spinner, 1);
        await(() -> "Anonymous".equals(server.dids.callerIds.get("8801711000001")) && SIPProvider.registered);
        MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class).setup().get();
        // The account screen still shows the account's own number, with a leading "+".
        assertEquals("+8801711000001", ((TextView) account.findViewById(R.id.my_tikki_number)).getText().toString());

        // a server that keeps ending the session is asked once more; without the numbers the own one is taken
        prefs().edit().putString("phone", "12125550177").commit();
        server.dids.expiring = 50;
        final Spinner ended = (Spinner) Robolectric.buildActivity(CallerIDSettings.class).setup().get()
                .findViewById(R.id.outGoingVnList);
        await(() -> "8801711000001".equals(server.dids.callerIds.get("8801711000001")) && SIPProvider.registered);
        server.dids.expiring = 0;
        assertEquals(2, ended.getCount());
    }

    static StandInServer signIn(String user, String password) {
        StandInServer server = StandInServer.start();
        // Mode 0 is private mode; the screens read the username and password from these
        // preferences.
        prefs().edit().putString("username", user).putString("password", password).commit();
        // Starting SIPProvider here lets the tests wait on its registered flag.
        SIPProvider.getInstance().start(RuntimeEnvironment.getApplication());
        return server;
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0);
    }

    /** True while a request of the screen still shows its progress dialog. */
    static boolean settling(android.app.Activity activity) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, whichever screen showed it.
        return dialog != null && dialog.isShowing();
    }

    /** Lets the app's requests and the screen's frames run, as the phone would, until done or 10 s pass. */
    static void await(Callable<Boolean> done) throws Exception {
        // Runs at most 1000 rounds. Each round moves the looper's clock 16 ms and lets 10 ms of
        // real time pass for background requests, about 10 s in all. The condition is checked once
        // more after the loop, so a timeout fails with "timed out".
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /** The user picks an entry; the spinner tells its listener at the next layout. */
    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
    }

    /** The row at position after a layout pass: its visible texts, with or without the day header. */
    private static String row(RecyclerView list, int position, boolean withHeader) {
        View item = itemView(list, position);
        String text = "";
        for (int id : new int[]{R.id.header, R.id.contact_name, R.id.duration, R.id.callCost}) {
            TextView view = (TextView) item.findViewById(id);
            // The header counts only when it is visible and was asked for; the texts are joined by
            // single spaces.
            if (view.getVisibility() == View.VISIBLE && (withHeader || id != R.id.header)) {
                text += (text.length() == 0 ? "" : " ") + view.getText();
            }
        }
        return text;
    }

    static View itemView(RecyclerView list, int position) {
        // An exact 480 by 4000 px layout makes the list bind the rows that fit. Only those rows
        // get a holder from findViewHolderForAdapterPosition.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
