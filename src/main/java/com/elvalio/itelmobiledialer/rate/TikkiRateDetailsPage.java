/*
 * Shows one country's call packages and standard rates, and lets the user buy a package from their
 * balance. onCreate reads the country from the intent extras and keeps the entries of
 * RateFragment.packages for that country, sorted by minutes. A row of plan views and a circular
 * picker both set the same selected plan. Standard mobile, landline and SMS rates come from
 * RootActivity's caches keyed by country prefix, or from FetchRateTask reading the billing
 * server's rate page; CurrencyConversionTask then calls onRateReceived to show local-currency
 * amounts. Contacts whose numbers resolve to this country arrive through the loader callbacks, and
 * a confirmed purchase goes through RateService, whose outcome messageHandler shows before
 * finishWithResult closes the page.
 */
package com.elvalio.itelmobiledialer.rate;

import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.elvalio.itelmobiledialer.customview.ConfirmDialog;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.GroupRecord;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookHelper;
import com.elvalio.itelmobiledialer.recharge.BuyCreditActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeHoloCircleSeekBar;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ActivityLogger;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;
import com.elvalio.itelmobiledialer.util.RechargeApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the loader callbacks so the phone-contacts query feeds loadContacts, and
 * CurrencyCallback so a finished currency conversion reaches onRateReceived.
 */
public class TikkiRateDetailsPage extends Activity implements LoaderManager.LoaderCallbacks, CurrencyCallback {

    private Bundle intentExtras;
    private SharedPreferences preferences;
    /**
     * countryName comes from the "name" extra and is later trimmed of any "special" suffix;
     * onCreate lowercases it without a null check, so the launching intent must supply it.
     */
    private String username, rechargeUri, password, countryName = null;
    private Long extrasId = null;

    /**
     * Static so that the static toRoundedBitmap can build its drawable; it is only valid after
     * onCreate has assigned it.
     */
    private static Resources resources;
    private RatePackage selectedPlan;
    /**
     * -1 means no plan has been chosen yet; the first plan click or picker move replaces it with
     * that package's id.
     */
    private long selectedPlanId = -1;
    private double selectedCost;
    /**
     * Static and rebuilt on every onCreate; it holds only this country's packages, in ascending
     * minutes after the sort, and onBackPressed reads its size.
     */
    public static List<RatePackage> plans;
    private RechargeHoloCircleSeekBar planPicker;
    private String rateUrl;
    /**
     * -1 is the "unknown" marker for each rate: every display path turns it into "n/a" and
     * onRateReceived skips conversion for it.
     */
    double mobileRate = -1.00, landlineRate = -1.00, messageRate = -1.00;
    /**
     * One list shared by the contacts adapter and loadContacts, which clears and refills it in
     * place.
     */
    public static ArrayList<ContactItem> contacts;
    public com.elvalio.itelmobiledialer.recharge.CreditPackageAdapter creditsAdapter;
    ArrayList<String> creditItems = new ArrayList<String>();

    Context context;
    RecyclerView creditsList;
    Handler messageHandler;

    LoadingDialog progressDialog;
    RecyclerView contactsList;
    RateContactAdapter contactsAdapter;
    TextView mobileCostInLocal, landlineCostInLocal, messageCostInLocal;
    TextView mobileCurrency, landlineCurrency, messageCurrency;
    LinearLayout buyCreditsLayout, contactsSection, mobileRateLayout, landlineRateLayout, messageRateLayout, standardRatesLayout;
    ScrollView scrollView;
    TextView mobileCostInDollar, landlineCostInDollar, messageCostInDollar;
    Country country;
    LinearLayout planBuilderLayout;
    TextView pickerTotalTime, pickerTotalCost, dollarCost, centCost;
    Dialog dialog = null;
    /**
     * While true, the next payment broadcast is absorbed instead of closing the page.
     */
    public boolean paymentPending = false;

    private String userCountryCode = "";
    private String userCurrency = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Credentials and the signup country code are read from the same "MobileDialer"
        // preferences throughout the class.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        context = this;
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        // Used only when a payment result comes back in onActivityResult, so the recharge endpoint
        // follows whatever billing URL SIPProvider holds at creation time.
        rechargeUri = SIPProvider.getInstance().billingUrl.toString() + "api/rechargeByAPI.jsp?";

        Log.i("TikkiRateDetailsPage", "[TikkiRateDetailsPage] mPaypalRechargeuri = "+ rechargeUri);


        // The user's own country and currency are derived from the username as a phone number; an
        // empty currency turns off every local-currency conversion on this page.
        userCountryCode = ContactNameResolver.getCountryCodeFromNumber(username);
        Log.i("TikkiRateDetailsPage", "mUserCountryCode = "+ userCountryCode);
        userCurrency = new Country().getCurrencyFromCountryCode(userCountryCode);
        Log.i("TikkiRateDetailsPage", "mUserCurrency = "+ userCurrency);

        // Both the name and the serialized Country are needed by the rest of onCreate, which uses
        // country and countryName without further null checks.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            intentExtras = bundle;
            countryName = intentExtras.getString("name");
            extrasId = intentExtras.getLong(BaseColumns._ID, -1);

            country = (Country) intentExtras.getSerializable("countryData");

            Log.i("TikkiRateDetailsPage","name = " + countryName);
            Log.i("TikkiRateDetailsPage","countryData.getCurrancy() = " + country.getCurrancy());
        }


        // Packages match when their stored countryName equals the page name lowercased, before any
        // "special" suffix is cut, so a special page matches packages filed under its full
        // lowercased name.
        plans = new ArrayList<>();
        if (RateFragment.packages != null) {
            int max = 0;
            for (int i = 0; i < RateFragment.packages.size(); i++) {
                RatePackage p = RateFragment.packages.get(i);
                if (p.countryName.equals(countryName.toLowerCase())) {
                    int minutes = p.minutes;
                    Double cost = Double.valueOf(p.cost);
                    plans.add(p);
                    if (minutes > max) {
                        max = minutes;
                    }

                }
            }


        }

        setContentView(R.layout.activity_tikki_rate_details_page);
        TextView countryNameView = (TextView) findViewById(R.id.country_name);
        ImageView countryFlagView = (ImageView) findViewById(R.id.country_flag);
        // A name such as "Bangladesh Special" has "special" at index 11, so substring(0, 10) keeps
        // "Bangladesh"; the header shows that text and countryName is then trimmed for the rate
        // URL and contact matching.
        if(countryName.toLowerCase().contains("special")){
            int specialIndex = countryName.toLowerCase().indexOf("special");
            countryName = countryName.substring(0,(specialIndex-1));
            countryNameView.setText(countryName);
            countryName = countryName.trim();
        }else {
            countryNameView.setText(countryName);

        }

        // Builds a drawable name of the form flag_ plus the lowercased words joined by
        // underscores, using Locale.US so the result does not depend on the device language.
        String flag_name;
        if (country.getFlag_name() != null){
            flag_name = country.getFlag_name();
        }else {
            flag_name = country.getCountryName();
        }
        // Example: "United States" splits into two words and yields "flag_united_states", and
        // "Bangladesh Special" stops before the word "special" and yields "flag_bangladesh".
        String[] country_array = flag_name.split(" ");
        String flagString = "flag_";
        if(flag_name.toLowerCase().contains("special")){
            // If "special" appears only inside a longer word, no word equals it, specialIndex
            // stays 0 and the name stays just "flag_".
            int specialIndex = 0;
            for(int i=0;i<country_array.length;i++){
                if (country_array[i].trim().toLowerCase().equals("special")){
                    specialIndex = i;
                    break;
                }
            }
            Log.e("TikkiRateDetailsPage","flag_name " + flag_name + " s_index " + specialIndex);
            for (int j = 0;j<specialIndex;j++){
                if(j == specialIndex - 1){
                    flagString = flagString +country_array[j].trim().toLowerCase(Locale.US);
                }else {
                    flagString = flagString +country_array[j].trim().toLowerCase(Locale.US)+ "_";
                }

            }
        }else if (country_array.length < 2 ){
            flagString = "flag_"+country_array[0].trim().toLowerCase(Locale.US) ;
        }
        else{
            for (int i = 0; i < country_array.length; i++) {
                if (i == country_array.length - 1) {
                    flagString = flagString + country_array[i].trim().toLowerCase(Locale.US);

                } else {
                    flagString = flagString + country_array[i].trim().toLowerCase(Locale.US) + "_";

                }
            }

        }

        // An unknown name gives no usable resource; when no bitmap is decoded the flag view keeps
        // its layout default.
        int flagId = getResources().getIdentifier(flagString, "drawable", getPackageName());
        // Must be assigned before toRoundedBitmap runs, because that static method reads this
        // field.
        resources = getResources();
        Bitmap flagBitmap = BitmapFactory.decodeResource(resources, flagId);
        if(flagBitmap!=null) {
            countryFlagView.setImageDrawable(toRoundedBitmap(flagBitmap));
        }


        // The plan builder section appears only when this country has at least one package; the
        // views below are looked up once and reused by every listener.
        planBuilderLayout = (LinearLayout) findViewById(R.id.predefineplan_and_plan_builder);
        final LinearLayout predefinedPlansLayout = (LinearLayout) findViewById(R.id.predefined_plans);
        planPicker = (RechargeHoloCircleSeekBar) findViewById(R.id.picker);
        mobileRateLayout = (LinearLayout) findViewById(R.id.mobile_rate);
        landlineRateLayout = (LinearLayout) findViewById(R.id.landline_rate);
        messageRateLayout = (LinearLayout) findViewById(R.id.message_rate);
        standardRatesLayout = (LinearLayout) findViewById(R.id.standard_rates);
        pickerTotalTime = (TextView) findViewById(R.id.picker_total_time);
        pickerTotalCost = (TextView) findViewById(R.id.picker_total_cost);
        dollarCost = (TextView) findViewById(R.id.dolllar_cost);
        centCost = (TextView) findViewById(R.id.cent_cost);
        mobileCostInLocal = (TextView) findViewById(R.id.mobile_cost_in_local);
        landlineCostInLocal = (TextView) findViewById(R.id.landline_cost_in_local);
        messageCostInLocal = (TextView) findViewById(R.id.message_cost_in_local);
        mobileCurrency = (TextView) findViewById(R.id.local_currancy_mobile);
        landlineCurrency = (TextView) findViewById(R.id.local_currancy_landline);
        messageCurrency = (TextView) findViewById(R.id.local_currancy_message);
        mobileCostInDollar = (TextView) findViewById(R.id.mobile_cost_in_dollar);
        landlineCostInDollar = (TextView) findViewById(R.id.landline_cost_in_dollar);
        messageCostInDollar = (TextView) findViewById(R.id.message_cost_in_dollar);

        if (plans.size() > 0) {
            planBuilderLayout.setVisibility(View.VISIBLE);
            // Orders by minutes ascending and never returns 0, so equal-minute plans keep no
            // defined order; after sorting, picker position k (1-based) stands for plans.get(k -
            // 1).
            Comparator comparator = new Comparator() {
                public int compare(Object obj, Object obj2) {
                    return comparePlans((RatePackage) obj, (RatePackage) obj2);
                }

                public int comparePlans(RatePackage value, RatePackage value2) {
                    if (value.minutes < value2.minutes) return -1;
                    else return 1;
                }
            };


            Collections.sort(plans, comparator);

            // The picker range covers one step per plan, and starting at 1 preselects the
            // cheapest-minute plan so the buy button works without any interaction.
            planPicker.setMax(plans.size());

            RatePackage plan = plans.get(0);
            int minutes = plan.minutes;
            double cost = Double.valueOf(plan.cost);
            long id = plan.id;
            planPicker.setValue(1);
            pickerTotalTime.setText(String.valueOf(minutes) + " minutes");
            pickerTotalCost.setText(String.valueOf(cost) + " $");
            // For a cost of 4.5 the header shows "4" and ".50".
            Pair<String, String> cost_parts = splitCostParts(cost);
            String dollar_value = cost_parts.first;
            String cent_value = cost_parts.second;
            dollarCost.setText(dollar_value);
            centCost.setText(cent_value);
            selectedPlanId = id;
            selectedPlan = plan;

            // Inflates one tappable row per plan, in sorted order, into the predefined plans
            // layout.
            for (int i = 0; i < plans.size(); i++) {
                RatePackage plan2 = plans.get(i);
                View view_layout = getLayoutInflater().inflate(R.layout.tikki_rate_details_page_plan_item, null);
                TextView total_time = (TextView) view_layout.findViewById(R.id.total_time);
                TextView total_cost = (TextView) view_layout.findViewById(R.id.total_cost);
                TextView cost_per_min = (TextView) view_layout.findViewById(R.id.cost_per_min);
                int minutes2 = plan2.minutes;
                double cost_value = Double.valueOf(plan2.cost);
                Log.e("alex","cost " + cost_value);
                Log.e("alex","cost_value " + cost_value);

                // Whole costs drop the fraction: 5.0 prints "$5", while 4.5 prints "$4.5".
                if (cost_value == (int)cost_value){
                    total_cost.setText("$" + String.valueOf((int)cost_value));
                }else {
                    total_cost.setText("$" + String.valueOf(cost_value));
                }

                total_time.setText(String.valueOf(minutes2));
                // Price per minute, for example 5.0 over 100 minutes gives "0.05$/min".
                double cost_per_min_value = cost_value / minutes2;
                Log.e("cost per min",String.valueOf(cost_per_min_value));
                cost_per_min.setText(String.format("%.2f",cost_per_min_value) + "$/min");
                predefinedPlansLayout.addView(view_layout);



                long id2 = plan2.id;
                // Captured per row so each click moves the picker to its own 1-based position and
                // selects the same plan the picker would.
                final int index = i;

                view_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        planPicker.setValue(index + 1);
                        pickerTotalTime.setText(String.valueOf(minutes2) + " minutes");
                        pickerTotalCost.setText(String.valueOf(cost_value) + " $");
                        Pair<String, String> cost_parts = splitCostParts(cost_value);
                        String dollar_value = cost_parts.first;
                        String cent_value = cost_parts.second;
                        dollarCost.setText(dollar_value);
                        centCost.setText(cent_value);
                        selectedPlanId = id2;
                        selectedPlan = plan2;
                    }
                });
            }

        } else {
            planBuilderLayout.setVisibility(View.GONE);
        }


        // Credit packages are shared from RootActivity; the credits section below is shown only
        // when that list has items.
        creditItems = RootActivity.creditItems;


        scrollView = (ScrollView) findViewById(R.id.main_view);

        // Starts the phone-contacts query; its rows come back through onLoadFinished, which calls
        // loadContacts.
        getLoaderManager().initLoader(0, null, this);


        creditsList = (RecyclerView) findViewById(R.id.credits_items);
        contactsList = (RecyclerView) findViewById(R.id.contact_items);
        creditsList.setHasFixedSize(true);
        contactsList.setHasFixedSize(true);

        // The adapter is attached in onResume and replaced in loadContacts, both over this same
        // list.
        contacts = new ArrayList<>();

        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        layoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        buyCreditsLayout = (LinearLayout) findViewById(R.id.buy_credits);


        // Uses RootActivity.creditItems directly rather than the copied field; the
        // non-short-circuit & evaluates both sides, with the same result as && here.
        boolean creditFlag = false;
        if (RootActivity.creditItems.size() > 0)
            creditFlag = true;

        if (creditFlag & (creditsList != null)) {
            buyCreditsLayout.setVisibility(View.VISIBLE);
            creditsAdapter = new com.elvalio.itelmobiledialer.recharge.CreditPackageAdapter(this, RootActivity.creditItems);
            creditsList.setAdapter(creditsAdapter);
        } else {
            buyCreditsLayout.setVisibility(View.GONE);
        }

        creditsList.setLayoutManager(layoutManager1);
        contactsList.setLayoutManager(layoutManager2);
        contactsSection = (LinearLayout) findViewById(R.id.contacts_in_this_country);


        // Turns the picker position into a plan, updates the header and the selected plan, then
        // snaps the picker to the plan's 1-based step.
        planPicker.setOnSeekBarChangeListener(new RechargeHoloCircleSeekBar.SeekBarChangeListener() {
            @Override
            public void onValueChanged(RechargeHoloCircleSeekBar picker, int value, boolean fromUser) {

                Log.e("Progress", "" + value);
                int min = 0, calc = 0;
                double selected_cost = 0;
                // With one plan any position selects it.
                if (plans.size() == 1) {
                    calc = 0 + 1;
                    RatePackage plan3 = plans.get(0);
                    min = plan3.minutes;
                    selected_cost = Double.valueOf(plan3.cost);
                    selectedPlanId = plan3.id;
                    selectedPlan = plan3;
                } else if (plans.size() == 2) {
                    RatePackage plan = plans.get(0);
                    RatePackage plan2 = plans.get(1);
                    int min1 = plan.minutes;
                    int min2 = plan2.minutes;
                    if (value >= 1) {
                        calc = 1 + 1;
                        min = min2;
                        selected_cost = Double.valueOf(plan2.cost);
                        selectedPlanId = plan2.id;
                        selectedPlan = plan2;

                    } else if (value == 0) {
                        calc = 0 + 1;
                        min = min1;
                        selected_cost = Double.valueOf(plan.cost);
                        selectedPlanId = plan.id;
                        selectedPlan = plan;
                    }
                } else if (plans.size() >= 3) {
                    for (int i = 0; i < plans.size(); i++) {
                        RatePackage plan3 = plans.get(i);
                        int min4 = plan3.minutes;
                        if ((value >= i) && (value < (i + 1) || i == plans.size() - 1)) {
                            calc = i + 1;
                            min = min4;
                            selected_cost = Double.valueOf(plan3.cost);
                            selectedPlanId = plan3.id;
                            selectedPlan = plan3;
                            break;
                        }
                    }

                }

                // If no branch matched, such as a negative position, calc, minutes and cost stay 0
                // and the header shows them while selectedPlan keeps its earlier value.
                picker.setValue(calc);
                pickerTotalTime.setText(String.valueOf(min) + " minutes");
                pickerTotalCost.setText(String.valueOf(selected_cost) + " $");
                Pair<String, String> cost_parts = splitCostParts(selected_cost);
                String dollar_value = cost_parts.first;
                String cent_value = cost_parts.second;
                dollarCost.setText(dollar_value);
                centCost.setText(cent_value);
            }

            @Override
            public void onStartTracking(RechargeHoloCircleSeekBar picker) {

            }

            @Override
            public void onStopTracking(RechargeHoloCircleSeekBar picker) {

            }
        });

        // A cached mobile rate means the page was filled before for this prefix, so the network
        // fetch is skipped and all three rates come from the caches.
        Double rate = RootActivity.mobileRateCache.get(country.getPrefix());

         if (rate == null) {
            String currentCountry = countryName;
            String countryName = currentCountry;
            // The rate endpoint is queried with "USA" for the United States and with the page name
            // otherwise, URL-encoded so spaces and accents survive.
            if (currentCountry.equals("United States")) countryName = "USA";

            rateUrl = SIPProvider.getInstance().billingUrl.toString() + "api/checkRate.jsp?username=" +
                    preferences.getString("username", "") + "&country=" + Uri.encode(countryName);
             Log.i("TikkiRateDetailsPage", "[TikkiRateDetailsPage] url = "+ rateUrl);

            // Runs on the thread pool; FetchRateTask shows a progress dialog until deliverResult
            // or showRateError dismisses it.
            new FetchRateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rateUrl);


        } else{
             String countryCode = preferences.getString("signup_country_code", "");
             if(countryCode!=null) {
                 if (countryCode.startsWith("+")) countryCode = countryCode.substring(1);
             }


             mobileRate = rate;

             // Message and landline caches may lack this prefix; those rates then stay -1 and show
             // as "n/a".
             Double cachedMessageRate = RootActivity.messageRateCache.get(country.getPrefix());
             if (cachedMessageRate != null) {
                 messageRate = RootActivity.messageRateCache.get(country.getPrefix());
             }
             Double cachedLandlineRate = RootActivity.landlineRateCache.get(country.getPrefix());
             if (cachedLandlineRate != null) {
                 landlineRate = RootActivity.landlineRateCache.get(country.getPrefix());
             }

                 if (mobileRate != -1) {
                     mobileCostInDollar.setText(String.valueOf(mobileRate));
                     mobileRateLayout.setVisibility(View.VISIBLE);
                 } else {
                     mobileCostInDollar.setText("n/a");
                     mobileRateLayout.setVisibility(View.VISIBLE);
                 }
                 if (messageRate != -1) {
                     messageCostInDollar.setText(String.valueOf(messageRate));
                     messageRateLayout.setVisibility(View.VISIBLE);
                 } else {
                     messageCostInDollar.setText("n/a");
                     messageRateLayout.setVisibility(View.VISIBLE);
                 }
                 if (landlineRate != -1) {
                     landlineCostInDollar.setText(String.valueOf(landlineRate));
                     landlineRateLayout.setVisibility(View.VISIBLE);
                 } else {
                     landlineCostInDollar.setText("n/a");
                     landlineRateLayout.setVisibility(View.VISIBLE);
                 }

             // Converts the cached dollar rates to the user's currency; the result arrives in
             // onRateReceived.
             if(userCurrency.length() > 0) {
                new CurrencyConversionTask(this, this, userCurrency).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

            // Keeps the view at the top after the rate rows change height.
            scrollView.scrollTo(0, 0);
        }


        // The icon goes through onBackPressed, which updates RateFragment.selectedTab, while the
        // surrounding layout calls finish() directly and leaves that tab untouched.
        ImageButton back = (ImageButton) findViewById(R.id.backIcon);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }

        });
        LinearLayout back_button_layout = (LinearLayout) findViewById(R.id.back_button_layout);
        back_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });


        TextView buyPlan = (TextView) findViewById(R.id.buy_plan);
        // shows the result of a package purchase on the main thread
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(final Message msg) {
                // The text is both the dialog body and the success test below, so it must match
                // the string sent on a return code of 31 exactly.
                String message = (String) msg.obj;
                Log.i("robin-test-package", "message = "+ message);
                ConfirmDialog dialog = new ConfirmDialog(TikkiRateDetailsPage.this, getString(R.string.contact_delete_title), message);
                dialog.setTitleVisibility(View.GONE);
                dialog.setMessageVisibility(View.GONE);
                dialog.setCancelVisibility(View.GONE);
                dialog.setOkVisibility(View.VISIBLE);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Only a successful purchase closes the page with RESULT_OK; a failure
                        // message just dismisses the dialog.
                        if (message.equals("You Have purchased the Package Successfully!")) {
                            Log.i("robin-test-package", "TODO: finish the activity");
                            finishWithResult();
                        }

                    }
                });
                dialog.show();

            }
        };

        // Asks for confirmation with the plan name and cost, then checks the cached balance before
        // subscribing.
        buyPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPlan != null) {
                    final ConfirmDialog dialog = new ConfirmDialog(TikkiRateDetailsPage.this, "", selectedPlan.planName + " for " + selectedPlan.cost + " $. " + getString(R.string.tikki_rate_dialog_title));
                    dialog.setTitleVisibility(View.GONE);
                    dialog.setMessageVisibility(View.GONE);

                    dialog.setButtonTexts(getString(R.string.yes_button), getString(R.string.no_button));
                    dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                            // The balance is held as a string; null or empty counts as invalid and
                            // shows an error instead of attempting the purchase.
                            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                                Double balance = Double.valueOf(SIPProvider.balance);
                                final double planCost = Double.valueOf(selectedPlan.cost);
                                selectedCost = planCost;
                                // Example: a balance of 3.00 against a 4.50 plan offers to buy
                                // credits, while 5.00 goes on to subscribe.
                                if (balance >= planCost) {

                                    String userID = preferences.getString("username", "");
                                    String passwd = preferences.getString("password", "");
                                    ArrayList<PackageInfo> result = new ArrayList<>();

                                    ItemSelectionListener listener = new ItemSelectionListener() {
                                        @Override
                                        public void onItemSelected(int value) {

                                            Log.e("Return Code", " " + value);
                                            // The code treats return code 31 as success; on
                                            // success it also flags MyTikkiActivity to refresh its
                                            // plans and logs the purchase amount.
                                            if (value == 31) {
                                                // The listener may run off the main thread, so
                                                // results go through messageHandler, which shows
                                                // them on the main looper.
                                                Message message = messageHandler.obtainMessage();
                                                message.obj = "You Have purchased the Package Successfully!";
                                                messageHandler.sendMessage(message);
                                                MyTikkiActivity.planRefreshPending = true;
                                                ActivityLogger.logPackagePurchase(TikkiRateDetailsPage.this, username, planCost);
                                            } else {
                                                Message message = messageHandler.obtainMessage();
                                                message.obj = "Package Subscription Failed! Try Again Later.";
                                                messageHandler.sendMessage(message);
                                            }

                                        }

                                        @Override
                                        public void onItemSelected(int index, String bundle) {

                                        }
                                    };

                                    RateService rateService = new RateService(TikkiRateDetailsPage.this, messageHandler, userID, passwd, result, listener, true);

                                    // The package id is narrowed from long to int for the
                                    // subscription call.
                                    rateService.subscribePackageAsync((int) (selectedPlan.id));

                                } else {
                                    showInsufficientCredits();
                                }
                            } else {
                                final ConfirmDialog dialog3 = new ConfirmDialog(TikkiRateDetailsPage.this, getString(R.string.contact_delete_title), "Invalid Balance");
                                dialog3.setTitleVisibility(View.GONE);
                                dialog3.setMessageVisibility(View.GONE);
                                dialog3.setCancelVisibility(View.GONE);
                                dialog3.setOkVisibility(View.VISIBLE);
                                dialog3.getOkButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog3.dismiss();
                                    }
                                });
                                dialog3.show();
                            }
                        }
                    });
                    dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    Toast.makeText(TikkiRateDetailsPage.this, "Please Choose a plan", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ActivityLogger.logScreenOpen(this, username);
    }

    /**
     * Offers to open BuyCreditActivity on top of this page; declining only closes the dialog.
     */
    private void showInsufficientCredits(){
        final ConfirmDialog dialog = new ConfirmDialog(TikkiRateDetailsPage.this, "", "You Don't have enough credits to buy this Plan. Do you wish to add credits now?");
        dialog.setTitleVisibility(View.GONE);
        dialog.setMessageVisibility(View.GONE);

        dialog.setButtonTexts(getString(R.string.yes_button), getString(R.string.no_button));
        dialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(TikkiRateDetailsPage.this, BuyCreditActivity.class));
            }
        });
        dialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Rebuilds the contacts list's layout manager and adapter over the shared contacts list, and
     * registers the payment receiver that onPause unregisters.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        contactsList.setLayoutManager(layoutManager2);
        contactsAdapter = new RateContactAdapter(this, contacts);

        contactsList.setAdapter(contactsAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("online_payment_successful");
        registerReceiver(paymentReceiver, filter);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (scrollView != null) scrollView.scrollTo(0, 0);
    }

    @Override
    public void onBackPressed() {
        // When this country has packages, RateFragment is told to show tab 1 on return.
        if (plans.size() > 0) RateFragment.selectedTab = 1;
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught so a pause without a matching register does not crash.
        try {
            unregisterReceiver(paymentReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the loading dialog from the display dimensions; the new dialog replaces the reference
     * that dismissProgress clears.
     */
    private void showProgress(String message) {
        Point point = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(point);
        progressDialog = new LoadingDialog(this, message, point);
        progressDialog.show();
    }

    /**
     * Clearing the reference makes repeated dismissals harmless, since deliverResult and
     * showRateError both call this.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        final String projects[] = {
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID
        };


        return new CursorLoader(this,
                CONTENT_URI, projects, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


    }

    @Override
    public void onLoadFinished(Loader loader, Object obj) {
       loadContacts(loader,(Cursor)obj);
    }

    /**
     * Shows a progress dialog, reads the rates page in the background, and hands the outcome to
     * deliverResult on the main thread.
     */
    private class FetchRateTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Please wait...");
        }

        @Override
        protected String doInBackground(String... argUrlString) {
            return fetchRate(argUrlString);
        }

        @Override
        protected void onPostExecute(String s) {
            deliverResult(s);
        }

        /**
         * Reads the rate page with a 20-second timeout, splits its body at each "<br />" and
         * parses the text after the last comma of each line as a rate.
         */
        protected String fetchRate(String... rateUrls) {
            Document doc = null;
            StringBuffer text = new StringBuffer();
            String rateText = null;
            try {
                rateUrl = rateUrls[0];

                //Connect to the website
                doc = Jsoup.connect(rateUrl).timeout(20 * 1000).get();
                Log.e("Rate JSwa", "Connected to [" + rateUrl + "]");

                //Get the title of the website
                String title = doc.title();
                Log.e("Rate JSwA", "Title [" + title + "]");

                text.append("Title: " + title + "rn");
                String list = doc.body().toString();
                list = list.replace("</body>", "").replace("<body>", "").trim();



                Log.e("Elements", String.valueOf(list.length()));
                String[] elements = list.split("<br />");
                Log.e("Elements", String.valueOf(elements.length));
                Log.e(".", list);
                // 999999 stands for "no line of this kind seen"; a rate is only written to its
                // field when a lower real value replaced it, otherwise the field keeps -1.
                double minMobileRate = 999999;
                double minMessageRate = 999999;
                double minOtherRate = 999999;
                // Lines mentioning "Mobile" feed the mobile minimum and "SMS" the message minimum;
                // all other lines feed the landline minimum. For example, "Mobile,0.02" and
                // "Mobile Robi,0.015" leave mobileRate at 0.015.
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i].contains("Mobile")) {
                        Log.e(".", elements[i]);
                        int start = elements[i].lastIndexOf(',');
                        Log.e("Index", String.valueOf(start));
                        // A line whose tail is not a number throws here, and the catch below then
                        // skips all three field updates.
                        double rate = Double.valueOf(elements[i].substring(start + 1));
                        if (rate < minMobileRate) {
                            minMobileRate = rate;
                        }
                        Log.e("rate", String.valueOf(rate));
                    } else if (elements[i].contains("SMS")) {
                        int start = elements[i].lastIndexOf(',');
                        Log.e("Index", String.valueOf(start));
                        double rate = Double.valueOf(elements[i].substring(start + 1));
                        if (rate < minMessageRate) {
                            minMessageRate = rate;
                        }
                        Log.e("rate", String.valueOf(rate));
                    } else if (elements[i].contains("Landline") || elements[i].contains("Fixed")) {
                        int start = elements[i].lastIndexOf(',');
                        Log.e("Index", String.valueOf(start));
                        double rate = Double.valueOf(elements[i].substring(start + 1));
                        if (rate < minOtherRate) {
                            minOtherRate = rate;
                        }
                        Log.e("rate", String.valueOf(rate));
                    } else {
                        int start = elements[i].lastIndexOf(',');
                        Log.e("Index", String.valueOf(start));
                        double rate = Double.valueOf(elements[i].substring(start + 1));
                        if (rate < minOtherRate) {
                            minOtherRate = rate;
                        }
                        Log.e("rate", String.valueOf(rate));
                    }
                }

                Log.e("min rate", String.valueOf(minMobileRate));
                Log.e("min rate", String.valueOf(minMessageRate));
                Log.e("min rate", String.valueOf(minOtherRate));
                if (minOtherRate != 999999) {
                    landlineRate = minOtherRate;
                }
                if (minMobileRate != 999999) {
                    mobileRate = minMobileRate;
                }
                if (minMessageRate != 999999) {
                    messageRate = minMessageRate;
                }

                // The returned value is the text of the last br element; it stays null when the
                // page has no br element or an exception occurs first, and deliverResult only
                // checks it for null.
                Elements elements2 = doc.select("br");

                text.append("Topic listrn");
                for (Element element : elements2) {
                    rateText = element.text();
                    Log.e("Response from url: ", rateText);

                }

            } catch (Throwable localThrowable) {
                localThrowable.printStackTrace();
            }
            return rateText;
        }

        /**
         * A non-null result stores all three rates, including any -1 values, in RootActivity's
         * caches under the trimmed prefix, so the next open of this country reads them instead of
         * fetching.
         */
        protected void deliverResult(String result) {
            dismissProgress();
            String countryCode = preferences.getString("signup_country_code", "");
            if(countryCode!=null) {
                if (countryCode.startsWith("+")) countryCode = countryCode.substring(1);
            }

            if (result != null) {
                Log.e("TikkiRateDetailsPage", "get rate s!=null ");
                RootActivity.mobileRateCache.put(country.getPrefix().trim(), mobileRate);
                RootActivity.messageRateCache.put(country.getPrefix().trim(), messageRate);
                RootActivity.landlineRateCache.put(country.getPrefix().trim(), landlineRate);

                updateView();

                // Starts the local-currency conversion only after the dollar rates are set, since
                // onRateReceived multiplies those fields.
                if(userCurrency.length() > 0) {
                    new CurrencyConversionTask(TikkiRateDetailsPage.this, TikkiRateDetailsPage.this, userCurrency).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            } else {
                Log.e("TikkiRateDetailsPage", "get rate s==null ");
                showRateError();
            }

        }

    }

    public void onLoaderReset(Loader mLoader) {

    }

    /**
     * Crops the bitmap to a square of its shorter side and returns a drawable whose corner radius
     * is half that side, which draws as a circle.
     */
    public static RoundedBitmapDrawable toRoundedBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cornerRadius = Math.min(width, height) / 2;
        int smallerCenter = 0;
        int diameter = Math.min(width, height);
        diameter += smallerCenter * 2;
        Bitmap output = Bitmap.createBitmap(
                diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        // The offsets align the source's bottom-right corner with the square: a 120x80 bitmap
        // gives diameter 80 and left -40, so its rightmost 80 columns are kept.
        int left = diameter - width;
        int top = diameter - height;
        canvas.drawBitmap(bitmap, left, top, null);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.TRANSPARENT);
        // The stroke is transparent and zero-width, so the visible rounding comes from the corner
        // radius set below.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, (diameter) / 2, paint);

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, output);
        drawable.setCornerRadius(cornerRadius);
        drawable.setAntiAlias(true);
        return drawable;
    }

    /**
     * Holds one matching phone row from loadContacts for the contacts adapter; inner and
     * non-static, so items are created through this activity.
     */
    public class ContactItem {
        public long contactId;
        public String photoId;
        public String displayName;
        public String phoneNumber;

        ContactItem() {

        }
    }


    /**
     * Shows the standard-rates block and a row for each kind of rate, using "n/a" for any that is
     * still -1, then scrolls back to the top.
     */
    public void updateView() {
        Log.e("TikkiRateDetailsPage", "upDateView");
        standardRatesLayout.setVisibility(View.VISIBLE);
        if (mobileRate != -1) {
            mobileCostInDollar.setText(String.valueOf(mobileRate));
            mobileRateLayout.setVisibility(View.VISIBLE);
        } else {
            mobileCostInDollar.setText("n/a");
            mobileRateLayout.setVisibility(View.VISIBLE);
        }
        if (messageRate != -1) {
            messageCostInDollar.setText(String.valueOf(messageRate));
            messageRateLayout.setVisibility(View.VISIBLE);
        } else {
            messageCostInDollar.setText("n/a");
            messageRateLayout.setVisibility(View.VISIBLE);
        }
        if (landlineRate != -1) {
            landlineCostInDollar.setText(String.valueOf(landlineRate));
            landlineRateLayout.setVisibility(View.VISIBLE);
        } else {
            landlineCostInDollar.setText("n/a");
            landlineRateLayout.setVisibility(View.VISIBLE);
            landlineRateLayout.setVisibility(View.VISIBLE);
        }

        scrollView.scrollTo(0, 0);

    }

    /**
     * Used when the rate page could not be read: local amounts become "n/a", unknown dollar rates
     * hide their currency label, and the progress dialog is closed.
     */
    public void showRateError() {
        standardRatesLayout.setVisibility(View.VISIBLE);
        mobileCostInLocal.setText("n/a");
        landlineCostInLocal.setText("n/a");
        messageCostInLocal.setText("n/a");
        if (mobileRate != -1) {
            mobileCostInDollar.setText(String.valueOf(mobileRate));
            mobileRateLayout.setVisibility(View.VISIBLE);
        } else {
            mobileCostInDollar.setText("n/a");
            mobileRateLayout.setVisibility(View.VISIBLE);
            mobileCurrency.setVisibility(View.GONE);
        }
        if (messageRate != -1) {
            messageCostInDollar.setText(String.valueOf(messageRate));
            messageRateLayout.setVisibility(View.VISIBLE);
        } else {
            messageCostInDollar.setText("n/a");
            messageRateLayout.setVisibility(View.VISIBLE);
            messageCurrency.setVisibility(View.GONE);
        }
        if (landlineRate != -1) {
            landlineCostInDollar.setText(String.valueOf(landlineRate));
            landlineRateLayout.setVisibility(View.VISIBLE);
        } else {
            landlineCostInDollar.setText("n/a");
            landlineRateLayout.setVisibility(View.VISIBLE);
            landlineRateLayout.setVisibility(View.VISIBLE);
            landlineCurrency.setVisibility(View.GONE);
        }

        scrollView.scrollTo(0, 0);
        dismissProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 carries the payment SDK's result; request code 3 goes to the credit
        // package adapter's in-app purchase handling.
        if (requestCode == 1) {

            // If the result is OK, the user successfully completed the payment on PayPal
            if (resultCode == RESULT_OK) {
                PaymentConfirmation confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirmation != null) {
                    try {
                        Log.e("TikkiRateDetailsPage", "HERE I am! ");
                        Log.e("TikkiRateDetailsPage", confirmation.toJSONObject().toString(4));
                        Log.e("TikkiRateDetailsPage", confirmation.getPayment().toJSONObject().toString(4));
                        JSONObject object = confirmation.toJSONObject();
                        Log.e("TikkiRateDetailsPage", confirmation.getPayment().toJSONObject().getString("amount"));
                        // The amount comes from the payment JSON and the payment id from the
                        // confirmation's "response" object; both must be present, or JSONException
                        // skips recording and submission.
                        String amount = confirmation.getPayment().toJSONObject().getString("amount");
                        String paymentId = object.getJSONObject("response").getString("id");
                        // The recharge history reuses GroupRecord fields: groupId holds the
                        // amount, label the payment id, and groupName the current time in
                        // milliseconds.
                        GroupRecord record = new GroupRecord();
                        record.groupId = amount;
                        record.label = paymentId;
                        record.creator = 0;
                        record.member = 2;
                        record.groupName = String.valueOf(System.currentTimeMillis());
                        DataHelper.getInstance(context).insertRechargeHistory(record);

                        // Reports the payment to the recharge endpoint built in onCreate, always
                        // in "USD".
                        new RechargeApi(this).submitPayment(rechargeUri, username, password, amount, object.getJSONObject("response").getString("id"), "USD");

                    } catch (JSONException e) {
                        Log.e("TikkiRateDetailsPage", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("TikkiRateDetailsPage", "The user canceled.");
                Toast.makeText(this, "Payment procedure canceled", Toast.LENGTH_SHORT).show();
            } else if (resultCode == 2) {
                Log.i("TikkiRateDetailsPage",
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }
        else if(requestCode ==3) {

            Log.e("InAppPurchase","Result Code " + resultCode);


            Log.e("InAppPurchase","Result Code " + resultCode);


            // Without a credits adapter, which exists only when credit items were available, the
            // result goes to the default handling.
            if (creditsAdapter != null) {
                creditsAdapter.handleActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so it only reacts while the page is in front.
     */
    private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("alex","Rate details BroadcastReceived for action  : " + intent.getAction());
            if (intent.getAction().equals("online_payment_successful")) {
                Log.e("alex","online payment Action Received!");
                // A pending flag absorbs exactly one broadcast; any later broadcast closes the
                // page with RESULT_OK.
                if(paymentPending){
                    paymentPending = false;
                }else{
                    finishWithResult();
                }
            }
        }
    };

    /**
     * Returns RESULT_OK with an empty intent to the caller and closes the page; used after a
     * successful package purchase or a payment broadcast.
     */
    public void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onRateReceived(double rate) {
        Log.i("TikkiRateDetailsPage","onGetResponse " + rate);

        String local_mobile_rate_str = "", local_landline_rate_str = "", local_message_rate_str = "";
        try {
            local_mobile_rate_str = mobileRate != -1 ? String.format("%.2f",mobileRate * rate) : "n/a";
            local_landline_rate_str = landlineRate != -1 ? String.format("%.2f",landlineRate * rate) : "n/a";
            local_message_rate_str = messageRate != -1 ? String.format("%.2f",messageRate * rate) : "n/a";
        } catch (NumberFormatException e) {
            Log.e("TikkiRateDetailsPage", "Double conversion error " + e.toString());
        }

        mobileCostInLocal.setText(local_mobile_rate_str);
        landlineCostInLocal.setText(local_landline_rate_str);
        messageCostInLocal.setText(local_message_rate_str);

        // All three rows, including the message row, are labelled in the user's currency per
        // minute.
        mobileCurrency.setText(userCurrency+"/min");
        messageCurrency.setText(userCurrency+"/min");
        landlineCurrency.setText(userCurrency+"/min");
    }

    /**
     * Rebuilds contacts from the cursor, keeping only rows whose number resolves to a country name
     * equal to this page's trimmed countryName.
     */
    public void loadContacts(Loader<Cursor> loader, Cursor cursor) {
        Log.e("Load Finished start", "Hello...");
        contacts.clear();
        if (cursor != null
                && cursor.getCount() > 0) {


            while (cursor.moveToNext()) {
                String contactCountry;
                String cname, phoneNumber, photoIdKey;
                long cid;
                cname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Normalized before the country lookup, so formatting characters do not affect the
                // derived country code.
                phoneNumber = PhoneBookHelper.normalizeNumber(phoneNumber);

                // A number that normalizes to empty is attributed to the device's own country
                // code; a lookup that finds no country gives an empty name, which never matches.
                if (phoneNumber.length() != 0) {
                    Country c = new Country();
                    contactCountry = c.getCountryNamefromCode(ContactNameResolver.getCountryCodeFromNumber(phoneNumber));
                    if(contactCountry==null) contactCountry = "";
                } else {
                    Country c = new Country();
                    contactCountry = c.getCountryNamefromCode(ITelMobileDialerGUI.getCountryCode(this));
                }
                ContactItem item = new ContactItem();
                // Matching is exact and case-sensitive, and a contact with several numbers in this
                // country appears once per number.
                if (countryName.equals(contactCountry)) {

                    photoIdKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    cid = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    item.contactId = cid;
                    item.photoId = photoIdKey;
                    item.displayName = cname;
                    item.phoneNumber = phoneNumber;


                    contacts.add(item);

                }


            }

        }
        Log.e("Load Finished End", "Bye...");
        Log.e("USER size", String.valueOf(contacts.size()));
        // The section is hidden when nothing matched; otherwise a fresh adapter is attached so the
        // list shows the refilled data.
        if(contacts.size()==0){
            contactsSection.setVisibility(View.GONE);
        }else{
            contactsAdapter = new RateContactAdapter(this, contacts);
            contactsList.setAdapter(contactsAdapter);
            contactsSection.setVisibility(View.VISIBLE);
        }
    }

    // splits the formatted cost into the whole part and the "."-prefixed fraction
    public Pair<String, String> splitCostParts(double costValue) {
        String cent_value;
        // Any non-digit ends the whole part, so a locale that formats 4.5 as "4,50" still gives
        // "4" and ".50".
        String costInString = String.format("%.2f",costValue);
        String dollar_value = "";
        cent_value = ".";
        boolean isDollar = true;

        for(int i =0;i<costInString.length();i++){
            if(costInString.charAt(i)>='0'&&costInString.charAt(i)<='9'){
                Log.e("iTh char"," " + costInString.charAt(i));
                if(isDollar) dollar_value = dollar_value + costInString.charAt(i);
                else{cent_value = cent_value + costInString.charAt(i);}
            }else{
                isDollar = false;
            }
        }
        return Pair.create(dollar_value, cent_value);
    }

}
