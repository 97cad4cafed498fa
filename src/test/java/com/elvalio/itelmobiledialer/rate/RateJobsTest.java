/*
 * Follows the rate features through the app's own screens against StandInServer. The path runs
 * from the dial pad to RateActivity and its all-countries and plan tabs, then into one country's
 * TikkiRateDetailsPage with its rates, plans, contacts and PayPal credit. Further tests cover
 * buying a plan and seeing it in MyTikkiActivity, plus the dial pad's rate line. setUp starts the
 * server and SIPProvider, clears static caches, registers two phone contacts and logs in. login
 * copies the server's balance into SIPProvider.balance, which some tests overwrite so that the app
 * and the server disagree. The helpers at the end open screens as a user would and wait with
 * awaitTrue until loads finish.
 */
package com.elvalio.itelmobiledialer.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.customview.ConfirmDialog;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.recharge.BuyCreditActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.CreditApi;
import standin.StandInServer;

/** Real graphics: a contact without a photo decodes a null stream, which gives no bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RateJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private PhoneContacts contacts;

    @Before
    public void setUp() throws Exception {
        // Started before login, which reads the account's balance from it.
        server = StandInServer.start();
        SIPProvider.getInstance().start(app);
        // These static lists, the selected tab and the rate cache persist between tests in one
        // run; clearing them makes openRates' wait for exactly five packages count only this
        // test's load.
        RateFragment.packages.clear();
        RateFragment.countryNames.clear();
        RateFragment.selectedTab = 0;
        RootActivity.mobileRateCache.clear();
        // The credit choices are restored from resources; the rate page's credit list shows four
        // of them.
        RootActivity.creditItems = new ArrayList<String>(Arrays.asList(app.getResources().getStringArray(R.array.credit_items)));
        contacts = PhoneContacts.register();
        // One Bangladeshi and one UK contact, so the Bangladesh page lists one contact until
        // another is added.
        contacts.add("Rahim Uddin", false, "+880 1711-111111");
        contacts.add("John Smith", false, "+44 7700 900123");
        login("8801711000001", "4711");
    }

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void ratesListAllCountriesSearchableAndThoseWithPlansOnThePlanTab() throws Exception {
        RateActivity rates = openRates();
        AllCountryFragment all = (AllCountryFragment) tabs(rates).get(0);
        PlanCountryFragment plan = (PlanCountryFragment) tabs(rates).get(1);

        // Besides countries, the plan tab lists a plan name, "Bangladesh special 1000", first.
        assertEquals(Arrays.asList("Bangladesh special 1000", "Bangladesh", "India", "Pakistan"), names(plan.adapter));
        assertEquals(Country.getAll().size(), all.adapter.getCount());
        // Only countries with plans show the plan icon in the all-countries tab.
        assertEquals(View.VISIBLE, row(all, "Bangladesh").findViewById(R.id.plan_icon).getVisibility());
        assertEquals(View.GONE, row(all, "Albania").findViewById(R.id.plan_icon).getVisibility());
        // The upper-case "DESH" still finds Bangladesh, and no wait is needed before reading the
        // filtered list.
        all.searchText.setText("DESH");
        assertEquals(Arrays.asList("Bangladesh"), names(all.adapter));
    }

    @Test
    public void aCountrysPageShowsItsRatesInLocalCurrencyItsPlansAndItsContacts() throws Exception {
        TikkiRateDetailsPage page = openCountry(openRates(), "Bangladesh");
        // the lowest of the country's mobile rates, and each rate in taka for a user in Bangladesh
        assertEquals("0.019", text(page, R.id.mobile_cost_in_dollar));
        assertEquals("0.025", text(page, R.id.landline_cost_in_dollar));
        assertEquals("0.03", text(page, R.id.message_cost_in_dollar));
        // The user's own number is Bangladeshi, so the local amount is in BDT.
        assertEquals("2.23", text(page, R.id.mobile_cost_in_local));
        assertEquals("BDT/min", text(page, R.id.local_currancy_mobile));
        assertEquals(2, ((android.view.ViewGroup) page.findViewById(R.id.predefined_plans)).getChildCount());
        assertEquals("100 minutes", text(page, R.id.picker_total_time));

        RecyclerView contacts = (RecyclerView) page.findViewById(R.id.contact_items);
        assertEquals(1, contacts.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = contacts.getAdapter().createViewHolder(contacts, 0);
        contacts.getAdapter().bindViewHolder(holder, 0);
        // The initials come from the first letters of the two name words: "Rahim Uddin" gives
        // "RU".
        assertEquals("RU", ((TextView) holder.itemView.findViewById(R.id.name_initial)).getText().toString());
        holder.itemView.performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(ITelMobileDialerGUI.class.getName(), dial.getComponent().getClassName());
        // The dialed number is the stored "+880 1711-111111" without spaces and hyphens, with the
        // plus kept.
        assertEquals("+8801711111111", dial.getStringExtra("dialnumber"));
    }

    @Test
    public void aContactWithoutANameShowsTheProfileIcon() throws Exception {
        // A second Bangladeshi contact with an empty display name.
        contacts.add("", false, "+880 1711-222222");
        TikkiRateDetailsPage page = openCountry(openRates(), "Bangladesh");
        RecyclerView list = (RecyclerView) page.findViewById(R.id.contact_items);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        // Position 0 is now the unnamed contact: its name is empty and its initial view is hidden.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.name_initial).getVisibility());
    }

    @Test
    public void aCountryChosenAheadIsReturnedToTheCountryPicker() {
        // The static choice is set before the picker starts, which then finishes at once with it;
        // the finally block resets it so later tests start with none.
        AllCountryFragment.selectedCountry = "India";
        try {
            CountryPickActivity pick = Robolectric.buildActivity(CountryPickActivity.class).setup().get();
            assertTrue(pick.isFinishing());
            assertEquals("India", shadowOf(pick).getResultIntent().getStringExtra("name"));
        } finally {
            AllCountryFragment.selectedCountry = "";
        }
    }

    @Test
    public void aCountryWithoutRatesShowsThemAsNotAvailable() throws Exception {
        TikkiRateDetailsPage page = openCountry(openRates(), "Tuvalu");
        for (int id : new int[]{R.id.mobile_cost_in_dollar, R.id.landline_cost_in_dollar, R.id.message_cost_in_dollar,
                R.id.mobile_cost_in_local}) {
            // All four rate fields fall back to "n/a" for a country with no rates.
            assertEquals("n/a", text(page, id));
        }
    }

    @Test
    public void aPlanTheBalanceCoversIsBoughtAndTheAccountScreenListsIt() throws Exception {
        final double before = server.accounts.get("8801711000001").balance;
        RateActivity rates = openRates();
        TikkiRateDetailsPage page = openCountry(rates, "Bangladesh");
        page.findViewById(R.id.buy_plan).performClick();
        ConfirmDialog result = answer();
        assertEquals("You Have purchased the Package Successfully!", message(result));
        // The server charged 2.0 for the plan.
        assertEquals(before - 2.0, server.accounts.get("8801711000001").balance, 0.001);

        result.getOkButton().performClick();
        ShadowActivity shadow = shadowOf(page);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The page's result is passed back to RateActivity through the intent openCountry
        // captured, the same path a real return takes.
        shadowOf(rates).receiveResult(detailsIntent, Activity.RESULT_OK, shadow.getResultIntent());
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app's balance string is the new balance with two decimals; for example, a
                // start of 10 would give "8.00".
                return String.format("%.2f", before - 2.0).equals(SIPProvider.balance);
            }
        });
        // RateActivity's next started activity, built with its intent, is the account screen.
        final MyTikkiActivity account = Robolectric.buildActivity(MyTikkiActivity.class,
                shadowOf(rates).getNextStartedActivity()).setup().get();
        await(account, R.id.my_tikki_plans);
        assertEquals("Bangladesh 100: 100 min left", text(account, R.id.my_tikki_plans));
    }

    @Test
    public void aPlanTheBalanceDoesNotCoverIsRefused() throws Exception {
        // the balance the app knows is short: it offers to buy credit
        SIPProvider.balance = "1.50";
        TikkiRateDetailsPage page = openCountry(openRates(), "Bangladesh");
        page.findViewById(R.id.buy_plan).performClick();
        answer().getYesButton().performClick();
        assertEquals(BuyCreditActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // a balance the app knows too late: the server refuses and the page stays
        login("8801711000002", "2222");
        SIPProvider.balance = "5.00";
        page.findViewById(R.id.buy_plan).performClick();
        assertEquals("Package Subscription Failed! Try Again Later.", message(answer()));
        assertEquals(1.5, server.accounts.get("8801711000002").balance, 0.001);
    }

    @Test
    public void creditBoughtWithPayPalOnTheRatePageIsHandledByThePage() throws Exception {
        final double before = server.accounts.get("8801711000001").balance;
        final TikkiRateDetailsPage page = openCountry(openRates(), "Saudi Arabia");
        assertEquals("0.11", text(page, R.id.mobile_cost_in_dollar));
        RecyclerView credits = (RecyclerView) page.findViewById(R.id.credits_items);
        assertEquals(4, credits.getAdapter().getItemCount());
        RecyclerView.ViewHolder holder = credits.getAdapter().createViewHolder(credits, 0);
        // A holder created for view type 0 is bound to position 1, so the click picks the second
        // credit item.
        credits.getAdapter().bindViewHolder(holder, 1);
        holder.itemView.performClick();
        // Item 1 of the payment dialog starts PayPal's PaymentActivity for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // Unpaid (the stand-in's default): the page reports the cancel and nothing is credited
        Intent unpaid = shadowOf(page).getNextStartedActivityForResult().intent;
        PaymentActivity declined = Robolectric.buildActivity(PaymentActivity.class, unpaid).setup().get();
        shadowOf(page).receiveResult(unpaid, shadowOf(declined).getResultCode(), shadowOf(declined).getResultIntent());
        assertEquals("Payment procedure canceled", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.accounts.get("8801711000001").balance, 0.001);
        holder.itemView.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // PayPal takes 10 USD: the page records the payment and hands it to the server, which credits it
        PaymentActivity.approveNext("PAY-7");
        CreditApi.approvePayPal("PAY-7", 10);
        Intent payPal = shadowOf(page).getNextStartedActivityForResult().intent;
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, payPal).setup().get();
        shadowOf(page).receiveResult(payPal, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page finishes itself once the credit is confirmed, which is what this waits
                // for.
                return page.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(before + 10, server.accounts.get("8801711000001").balance, 0.001);
        Cursor history = DataHelper.getInstance(app).getRechargeHistory();
        assertTrue(history.moveToFirst());
        assertEquals("PAY-7", history.getString(history.getColumnIndex("paypal_product_id")));
        // The newest recharge row records the PayPal id and the amount as the text "10".
        assertEquals("10", history.getString(history.getColumnIndex("amount")));
        history.close();
    }

    @Test
    public void theDialPadShowsTheRateOfTheTypedNumber() throws Exception {
        ITelMobileDialerGUI dialPad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        ((EditText) dialPad.findViewById(R.id.dial_number)).setText("8801812345678");
        await(dialPad, R.id.dial_rate);
        // The rate line names the country, the number type and operator, and the rate in USD per
        // minute.
        assertEquals("Bangladesh Mobile Robi: 0.021 USD/min", text(dialPad, R.id.dial_rate));
    }

    // ---- the way the app goes there

    private Intent detailsIntent;

    /** The rates screen from the dial pad, once the plans on offer are in its lists. */
    private RateActivity openRates() throws Exception {
        ITelMobileDialerGUI dialPad = Robolectric.buildActivity(ITelMobileDialerGUI.class).setup().get();
        dialPad.findViewById(R.id.dial_rates).performClick();
        RateActivity rates = Robolectric.buildActivity(RateActivity.class, shadowOf(dialPad).getNextStartedActivity())
                .setup().get();
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The lists are ready once exactly five packages are loaded into the static list.
                return RateFragment.packages.size() == 5;
            }
        });
        return rates;
    }

    /** A tap on the country in the list of all countries; the page once its rates show. */
    private TikkiRateDetailsPage openCountry(RateActivity rates, String name) throws Exception {
        AllCountryFragment all = (AllCountryFragment) tabs(rates).get(0);
        // The same index serves as both position and row id; the name must be in the displayed
        // list.
        int position = names(all.adapter).indexOf(name);
        all.countryList.performItemClick(row(all, name), position, position);
        // Captured as a for-result start so the page's result can later be returned to
        // RateActivity.
        detailsIntent = shadowOf(rates).getNextStartedActivityForResult().intent;
        TikkiRateDetailsPage page = Robolectric.buildActivity(TikkiRateDetailsPage.class, detailsIntent).setup().get();
        // The local cost text is filled only when the rates arrive, so a non-empty value marks the
        // page as ready.
        await(page, R.id.mobile_cost_in_local);
        return page;
    }

    private static List<android.support.v4.app.Fragment> tabs(RateActivity rates) {
        RateFragment rateFragment = (RateFragment) rates.getSupportFragmentManager().findFragmentById(R.id.rate_container);
        // The child fragments are in tab order: all countries first, plans second.
        return rateFragment.getChildFragmentManager().getFragments();
    }

    private static List<String> names(CountryListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        // displayedCountries follows the current search, so names reflect the filtered list.
        for (Country country : adapter.displayedCountries) {
            names.add(country.getCountryName());
        }
        return names;
    }

    private static View row(AllCountryFragment all, String name) {
        // indexOf gives -1 for a name that is not displayed, so callers must pass a shown country.
        return all.adapter.getView(names(all.adapter).indexOf(name), null, all.countryList);
    }

    /** Says yes to the plan's confirmation, and returns the next dialog once it shows. */
    private ConfirmDialog answer() throws Exception {
        // The latest dialog must be the plan's confirmation; the wait then looks for a different
        // ConfirmDialog, the server's answer.
        final ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.getYesButton().performClick();
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog() != confirm;
            }
        });
        return (ConfirmDialog) ShadowDialog.getLatestDialog();
    }

    /** The text the dialog shows. */
    private static String message(ConfirmDialog dialog) {
        TextView text = (TextView) dialog.findViewById(R.id.confirm_dialog_message);
        // A hidden message counts as empty text.
        return text.getVisibility() == android.view.View.VISIBLE ? text.getText().toString() : "";
    }

    private void login(String username, String password) {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("password", password).commit();
        // The username must have a server account; its balance becomes the app's known balance,
        // formatted to two decimals.
        SIPProvider.balance = String.format("%.2f", server.accounts.get(username).balance);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void await(final Activity activity, final int id) throws Exception {
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, id).length() > 0;
            }
        });
    }

    private static void awaitTrue(Callable<Boolean> done) throws Exception {
        StandInServer.await(done);
        // Checking the condition again makes the test fail here if the wait ended without it
        // holding.
        assertTrue(done.call());
    }
}
