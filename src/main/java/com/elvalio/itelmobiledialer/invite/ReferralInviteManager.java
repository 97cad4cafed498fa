/*
 * Talks to the billing server's referral API and turns its replies into shareable invite links,
 * credit totals, referral lists and invite or sign-up records. Each public method starts an
 * AsyncTask that sends a GET query carrying the stored username, an MD5 of the static nonce plus
 * username plus password, and the nonce itself. When a reply carries a new nonce, the task stores
 * it and starts a fresh copy of itself; any other reply is parsed. Share replies become Branch
 * short links that go to an SMS intent, a tweet composer, the Facebook sharing screen or the
 * ReferralListener. The summary task chains into two report requests, and their lists end up in
 * CheckReferralActivity.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReferralInviteManager {
    /**
     * Every request except the detailed report starts from this prefix, which is read from
     * SIPProvider once when the manager is built. Query parameters are appended directly after the
     * trailing question mark, without any encoding.
     */
    private String baseUrl = SIPProvider.getInstance().billingUrl.toString() + "api/referralAPI.jsp?";
    private Context context;
    private SharedPreferences prefs;
    private String username = "";
    private String password = "";
    /**
     * Initial value only: every request method overwrites it with md5Hash of the current nonce
     * before building its query.
     */
    private String hashedPassword = "abc";

    /**
     * Shared by every task and every manager instance. A reply containing a nonce stores it here,
     * and the same request is repeated with it. fetchReferralUrl and fetchSummary clear it first.
     * The non-nonce paths of the confirm, summary and status 0 report handlers also clear it, so
     * the next request starts a new round with an empty nonce.
     */
    private static String nonce = "";

    /**
     * Referral ids are cut from the file name of each channel's server URL. They are static so
     * that other screens can read the id of the last share after its task has finished.
     */
    public static String emailReferralId = "";
    public static String smsReferralId = "";
    public static String facebookReferralId = "";
    public static String linkedInReferralId = "";


    /**
     * Report filter sent as the status parameter. fetchReport writes it before starting
     * ReferralReportTask, and parseReport reads it back to choose which list to fill. Two
     * overlapping report tasks would therefore both see the value written last.
     */
    private int status;
    /**
     * Used as both currentTime and toTime in the detailed report query.
     */
    private long requestTime = 0;
    public String playStoreUrl = "https://play.google.com/store/apps/details?id=com.example.voxa";
    String iosUrl = "https://itunes.apple.com/us/app/voxa/id0000000000?mt=8";
    String shareMessage = "";
    String appName = "";
    BranchUniversalObject branchObject;
    LinkProperties linkProperties;

    /**
     * Filled by parseReport: referrals for status 0 and otherReferrals for the follow-up status 1
     * request. Both are handed to CheckReferralActivity together once the second request
     * completes.
     */
    List<ReferralItem> referrals;
    List<ReferralItem> otherReferrals;
    public Intent smsIntent;
    Activity activity;
    private ReferralListener listener;

    /**
     * Minimal constructor: it loads the share text and the saved credentials but sets no listener
     * and starts no Branch session. replaceAll treats "name" as a regex and replaces every
     * occurrence in the SMS text with the app name.
     */
    public ReferralInviteManager(Context context) {
        this.context = context;
        this.shareMessage = context.getString(R.string.sms_content)
                .replaceAll("name", context.getString(R.string.app_name));
        this.appName = context.getString(R.string.app_name);
        this.prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Credentials come from the "MobileDialer" preferences. Missing values become empty
        // strings, and those empty strings are still hashed and sent with each request.
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        System.out.println("from shared pref: username = " + username);

    }

    /**
     * The context must implement ReferralListener, because the cast below throws
     * ClassCastException otherwise. This constructor also starts a Branch session from the
     * intent's data URI before the share text is loaded.
     */
    public ReferralInviteManager(Intent intent, Context context) {
        this.context = context;
        listener = (ReferralListener) context;
        this.prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        System.out.println("from shared pref: username = " + username);

        // The session callback only logs an init error; the referring parameters are not read
        // here.
        Branch.getInstance(context).initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error != null) {
                    Log.i("MyApp", error.getMessage());
                }
            }
        }, intent.getData(), activity);

        this.shareMessage = context.getString(R.string.sms_content)
                .replaceAll("name", context.getString(R.string.app_name));
        this.appName = context.getString(R.string.app_name);
    }


    /**
     * Keeps the Twitter key and secret, which the channel "3" share path needs to build its
     * TweetComposer. Unlike the previous constructor, it does not start a Branch session.
     */
    public ReferralInviteManager(Intent intent, Context context, String key, String secret) {
        this.context = context;
        this.twitterKey = key;
        this.twitterSecret = secret;
        listener = (ReferralListener) context;
        this.prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        System.out.println("from shared pref: username = " + username);
        this.shareMessage = context.getString(R.string.sms_content)
                .replaceAll("name", context.getString(R.string.app_name));
        this.appName = context.getString(R.string.app_name);
    }


    /**
     * Starts a visible share for one channel code. setChannelUrl maps "2" to email, "3" to
     * Twitter, "4" to Facebook, "5" to LinkedIn and "6" to SMS. Any other code still sends a
     * request, but no branch of the reply handler acts on it.
     */
    public void shareChannel(String channel) {
        new ShareLinkTask(channel).execute();
    }

    /**
     * Set by sendSmsInviteFromRoot. A silent SMS share clears it once its link has been created.
     */
    static boolean smsRequestPending;

    /**
     * If no SMS link is cached yet, this starts a silent background share for the given channel.
     * That task runs asynchronously, so pendingSmsLink is still empty for the rest of this call,
     * and only the root branch below can notify on a first call. The listener always receives
     * smsLink, which is the Branch URL stored by the last successful SMS share.
     */
    public void sendSmsInvite(String channel, boolean isFromRoot) {
        if (pendingSmsLink.length() == 0)
            new ShareLinkTask(channel, true).execute();

        // With isFromRoot true and the pending flag set, the listener is told at once. Otherwise
        // it is told only when smsEnabled is true and an SMS link is already cached.
        if (smsRequestPending && isFromRoot) {
            notifyListener(smsLink, "6");
        } else if (smsEnabled) {
            if (pendingSmsLink.length() > 0) {
                notifyListener(smsLink, "6");
            }
        }
    }

    /**
     * Sets the pending flag, then calls sendSmsInvite for channel "6" with isFromRoot false.
     * Notification therefore depends on smsEnabled and on a cached SMS link.
     */
    public void sendSmsInviteFromRoot(String channel, int serverResponseReferralApi) {

        smsRequestPending = true;
        sendSmsInvite("6", false);
    }

    /**
     * pendingPair must hold the contact and the referrer separated by ";;", for example
     * "5550100;;ab12".
     */
    public void confirmInvite(String pendingPair) {
        new ConfirmInviteTask().execute(pendingPair);
    }

    /**
     * Sends the referrer of a newly signed-up user. Apart from a nonce retry, the reply is only
     * logged.
     */
    public void recordSignUp(String referrer) {
        new RecordSignUpTask().execute(referrer);
    }

    /**
     * Clears the shared nonce first, so the first request is hashed with an empty nonce unless an
     * earlier reply left one in place.
     */
    public void fetchReferralUrl() {
        nonce = "";
        new ReferralUrlTask("4").execute();
    }


    /**
     * Runs on the thread pool executor instead of the default serial one. A successful summary
     * chains into fetchReport(0), which in turn chains into fetchReport(1).
     */
    public void fetchSummary() {
        nonce = "";
        new ReferralSummaryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The status is stored on the manager rather than on the task, so parseReport reads whatever
     * value is current when the reply arrives.
     */
    public void fetchReport(int status) {
        this.status = status;
        new ReferralReportTask().execute();
    }

    /**
     * One request for a channel's referral URL, followed by Branch link creation. Silent tasks
     * skip the progress calls, and for SMS they only cache the link instead of opening the
     * messaging app.
     */
    class ShareLinkTask extends AsyncTask<Void, Void, String> {
        private String requestUrl = "";
        private String channel = "";
        private boolean silent = false;

        public ShareLinkTask(String channel) {
            this.channel = channel;
        }

        public ShareLinkTask(String channel, boolean silent) {
            this.channel = channel;
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            // A silent task never touches the progress UI, so a background SMS fetch stays
            // invisible.
            if (!silent)
                showProgress("Please Wait...");
        }


        @Override
        protected String doInBackground(Void... params) {
            return fetchShareLink(params);
        }

        @Override
        protected void onPostExecute(String str) {
            // Runs on the main thread, which is why the handler may start activities, show toasts
            // and start follow-up tasks.
            handleShareResponse(str);

        }


        /**
         * Hashing right before the query is built keeps the password parameter matched to the
         * nonce sent beside it. Any URL or I/O error is logged and turns into null.
         */
        protected String fetchShareLink(Void... params) {
            hashedPassword = md5Hash(username, password, nonce);


            try {
                requestUrl = baseUrl + "mediaID=" + this.channel + "&user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&actionType=GetReferURL";
                System.out.println(requestUrl);

                URL url = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    // Lines are joined with newlines and the result is trimmed, so handlers
                    // receive the body without trailing whitespace. An empty body becomes the
                    // empty string, not null.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        /**
         * A null reply means the request failed, and it only hides progress. A reply containing
         * "nonce=" is treated as a nonce offer. Any other reply must be ";"-separated with at
         * least three fields: the first containing "true" and the third holding the channel's
         * server URL.
         */
        protected void handleShareResponse(String responseOfUrl) {
            if (responseOfUrl == null) {
                if (!silent)
                    hideProgress();
                return;
            }
            responseOfUrl = responseOfUrl.trim();
            if (responseOfUrl.contains("nonce=")) {
                // the server answered with a fresh nonce only; retry with it
                if (!silent)

                    hideProgress();
                String[] elements = responseOfUrl.split("=");
                // Keeps the text after the first "=" minus its first character and its last two.
                // For example, a second part "Xk9f2YZ" yields "k9f2". Any further "=" in the reply
                // splits off more parts, which are ignored.
                nonce = elements[1].substring(1, elements[1].length() - 2);
                System.out.println("nonce = " + nonce);
                hashedPassword = md5Hash(username, password, nonce);

                // The retry is a new task with the same channel and the same silence. Because the
                // nonce is static, the new task's fetchShareLink picks it up and hashes again.
                if (silent)
                    new ShareLinkTask(channel, silent).execute();
                else
                    new ShareLinkTask(channel).execute();
                return;

            } else {
                System.out.println("ResponseOfUrl1 " + responseOfUrl);

                String[] allRows = responseOfUrl.split(";");
                // Fewer than three fields ends handling without hiding progress or notifying
                // anyone.
                if (allRows.length < 3)
                    return;
                allRows[2] = channel + ";" + allRows[2];
                int rowNumber = 1;
                for (String row : allRows) {
                    System.out.println(rowNumber + " zedd" + row);
                    rowNumber++;
                }
                // Only a first field containing "true" leads to a link; every other reply is
                // dropped here.
                if (allRows[0].contains("true")) {
                    if ("2".equals(channel)) {
                        String[] channelAndUrl = allRows[2].split(";");
                        setChannelUrl(channelAndUrl[0], channelAndUrl[1]);


                        System.out.println("emsil " + emailShareUrl);
                        String[] urlParts = emailShareUrl.split("/");
                        // The referral id is the last path segment up to its first dot, so
                        // ".../r/ab12.png" gives "ab12". It is sent to Branch as the referral_Id
                        // metadata.
                        emailReferralId = urlParts[urlParts.length - 1].split("\\.")[0];
                        System.out.println(emailReferralId + " EMAIL58585");
                        System.out.println("zed58 mailREFF" + emailReferralId);

                        // Each channel builds the same content object and differs only in the
                        // referral id and the link's channel name. The iOS and Android store
                        // addresses are passed as control parameters.
                        branchObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/12345")
                                .setTitle(appName)
                                .setContentDescription(shareMessage)
                                .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .addContentMetadata("referral_Id", emailReferralId);
                        linkProperties = new LinkProperties()
                                .setChannel("email")
                                .setFeature("sharing")
                                .addControlParameter("ios_url", iosUrl)
                                .addControlParameter("$android_url", playStoreUrl);

                        branchObject.generateShortUrl(context, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        if (error == null) {
                                            Log.i("MyApp", "got my Branch link to share: " + url);
                                            System.out.println("zed588 " + url);
                                            storeBranchLink(url, "mail");
                                            hideProgress();
                                            // When the root screen drives the flow, a finished
                                            // email link moves on to the SMS step with isFromRoot
                                            // true. That call may notify the listener immediately
                                            // with the current smsLink.
                                            if (RootActivity.isGetReferralApiCallFromRootActivity) {
                                                System.out.println("email_inner_isGetReferralApiCallFromRootActivity = " + RootActivity.isGetReferralApiCallFromRootActivity);
                                                sendSmsInvite("6", true);
                                            }
                                        } else {
                                            hideProgress();
                                            System.out.println("zed588 branch.ioError email " + error.getMessage());
                                        }
                                    }
                                });


                    } else if ("3".equals(channel)) {
                        String[] channelAndUrl = allRows[2].split(";");
                        setChannelUrl(channelAndUrl[0], channelAndUrl[1]);
                        System.out.println("twitter " + twitterShareUrl);
                        String[] urlParts = twitterShareUrl.split("/");

                        String fileName = urlParts[urlParts.length - 1];
                        String[] fileNameParts = fileName.split("\\.");
                        twitterReferralId = fileNameParts[0];

                        System.out.println(twitterReferralId + " TW58585");
                        System.out.println("zed58 twitterREFF" + twitterReferralId);
                        branchObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/12345")
                                .setTitle(appName)
                                .setContentDescription(shareMessage)
                                .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .addContentMetadata("referral_Id", twitterReferralId);

                        linkProperties = new LinkProperties()
                                .setChannel("twitter")
                                .setFeature("sharing")
                                .addControlParameter("ios_url", iosUrl)
                                .addControlParameter("$android_url", playStoreUrl);
                        branchObject.generateShortUrl(context, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        if (error == null) {
                                            Log.i("MyApp", "got my Branch link to share: " + url);
                                            System.out.println("zed588 " + url);

                                            // Fabric is initialised with the stored key and secret
                                            // on each tweet. Any failure, including a malformed
                                            // link URL, is swallowed, and only the progress hide
                                            // still runs. The Twitter link is not cached.
                                            try {
                                                final URL linkUrl = new URL(url);
                                                TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterKey, twitterSecret);
                                                Fabric.with(context, new Twitter(authConfig));
                                                tweetComposer = new TweetComposer.Builder(context)
                                                        .url(linkUrl)
                                                        .image(Uri.parse(Invite_Activity.SHARE_IMAGE_URL))
                                                        .text(context.getString(R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)));
                                                tweetComposer.show();

                                            } catch (Exception ignored) {
                                            }

                                            hideProgress();
                                        } else {
                                            System.out.println("zed588 branch.ioError twitter " + error.getMessage());
                                            hideProgress();
                                        }
                                    }
                                });

                    } else if ("4".equals(channel)) {
                        String[] channelAndUrl = allRows[2].split(";");
                        setChannelUrl(channelAndUrl[0], channelAndUrl[1]);
                        System.out.println("facebook " + facebookShareUrl);
                        String[] urlParts = facebookShareUrl.split("/");

                        facebookReferralId = urlParts[urlParts.length - 1].split("\\.")[0];
                        System.out.println(facebookReferralId + " FB58585");
                        System.out.println("facebookReferarID= " + facebookReferralId);
                        branchObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/12345")
                                .setTitle(appName)
                                .setContentDescription(shareMessage)
                                .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .addContentMetadata("referral_Id", facebookReferralId);

                        linkProperties = new LinkProperties()
                                .setChannel("facebook")
                                .setFeature("sharing")
                                .addControlParameter("ios_url", iosUrl)
                                .addControlParameter("$android_url", playStoreUrl);

                        branchObject.generateShortUrl(context, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        if (error == null) {
                                            Log.i("MyApp", "got my Branch link to share: " + url);
                                            System.out.println("zed588 " + url);
                                            storeBranchLink(url, "facebook");

                                            // The Facebook screen receives the short link as the
                                            // "branchLink" extra and does the posting itself.
                                            Intent intent = new Intent(context, FacebookSharingActivity.class);
                                            intent.putExtra("branchLink", url);
                                            context.startActivity(intent);
                                            hideProgress();
                                        } else {
                                            hideProgress();
                                            System.out.println("zed588 branch.ioError " + error.getMessage());
                                        }
                                    }
                                });

                    } else if ("5".equals(channel)) {
                        String[] channelAndUrl = allRows[2].split(";");
                        setChannelUrl(channelAndUrl[0], channelAndUrl[1]);
                        System.out.println("linkedIN " + linkedInShareUrl);
                        String[] urlParts = linkedInShareUrl.split("/");

                        linkedInReferralId = urlParts[urlParts.length - 1].split("\\.")[0];
                        System.out.println(linkedInReferralId + " LN58585");
                        System.out.println("zed58 LNREFF" + linkedInReferralId);
                        branchObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/12345")
                                .setTitle(appName)
                                .setContentDescription(shareMessage)
                                .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .addContentMetadata("referral_Id", linkedInReferralId);

                        linkProperties = new LinkProperties()
                                .setChannel("LinkedIn")
                                .setFeature("sharing")
                                .addControlParameter("ios_url", iosUrl)
                                .addControlParameter("$android_url", playStoreUrl);

                        branchObject.generateShortUrl(context, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        if (error == null) {
                                            Log.i("MyApp", "got my Branch link to share: " + url);
                                            System.out.println("zed588 " + url);
                                            storeBranchLink(url, "ln");

                                            hideProgress();
                                            // Below API level 9 only a toast is shown. Otherwise
                                            // the link goes to the ReferralListener with channel
                                            // "5".
                                            if (Build.VERSION.SDK_INT < 9)
                                                Toast.makeText(context, "Your OS Version Does not support this feature. Please upgrade to latest version.", Toast.LENGTH_SHORT).show();
                                            else
                                                notifyListener(url, "5");

                                        } else {
                                            System.out.println("zed588 branch.ioError linkedin " + error.getMessage());
                                            hideProgress();
                                        }
                                    }
                                });

                    } else if ("6".equals(channel)) {
                        String[] channelAndUrl = allRows[2].split(";");
                        setChannelUrl(channelAndUrl[0], channelAndUrl[1]);
                        System.out.println("sms " + smsShareUrl);
                        String[] urlParts = smsShareUrl.split("/");

                        smsReferralId = urlParts[urlParts.length - 1].split("\\.")[0];
                        System.out.println(smsReferralId + " SMS58585");
                        System.out.println("zed58 smsREFF" + smsReferralId);
                        branchObject = new BranchUniversalObject()
                                .setCanonicalIdentifier("item/12345")
                                .setTitle(appName)
                                .setContentDescription(shareMessage)
                                .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .addContentMetadata("referral_Id", smsReferralId);

                        linkProperties = new LinkProperties()
                                .setChannel("SMS")
                                .setFeature("sharing")
                                .addControlParameter("ios_url", iosUrl)
                                .addControlParameter("$android_url", playStoreUrl);

                        branchObject.generateShortUrl(context, linkProperties,
                                new Branch.BranchLinkCreateListener() {
                                    @Override
                                    public void onLinkCreate(String url, BranchError error) {
                                        if (error == null) {
                                            Log.i("MyApp", "got my Branch link to share: " + url);
                                            System.out.println("zed588 " + url);
                                            storeBranchLink(url, "sms");
                                            // A link requested from the root screen is only stored
                                            // in smsLink, and the root flag is cleared. This ends
                                            // the email-then-SMS chain that the email callback
                                            // continues.
                                            if (RootActivity.isGetReferralApiCallFromRootActivity) {
                                                hideProgress();
                                                System.out.println("sms_last_step_isGetReferralApiCallFromRootActivity = " + RootActivity.isGetReferralApiCallFromRootActivity);
                                                RootActivity.isGetReferralApiCallFromRootActivity = false;

                                            } else {

                                                System.out.println("sms_isGetReferralApiCallFromRootActivity = " + RootActivity.isGetReferralApiCallFromRootActivity);

                                                // sendSmsInvite checks this cache, so once it is
                                                // set, later calls skip the background request.
                                                pendingSmsLink = url;

                                                if (!silent)
                                                    hideProgress();
                                                // A silent fetch ends by clearing smsRequestPending.
                                                // A visible one opens the messaging app through
                                                // ACTION_SENDTO with an empty address and a body
                                                // made of the share text, a space and the link.
                                                if (silent)
                                                    smsRequestPending = false;
                                                else {
                                                    smsIntent = new Intent(Intent.ACTION_SENDTO);
                                                    smsIntent.putExtra("address", "");

                                                    smsIntent.putExtra("sms_body", context.getString(R.string.sms_content).replaceAll("name", context.getString(R.string.app_name)) + " " + url);
                                                    smsIntent.setData(Uri.parse("smsto:"));

                                                    context.startActivity(smsIntent);
                                                }
                                            }
                                        } else {
                                            hideProgress();
                                            System.out.println("zed588 branch.ioError sms " + error.getMessage());
                                        }
                                    }
                                });

                    }
                }
            }
        }

    }

    /**
     * Confirms one invited contact for a referrer. Like the other tasks, it retries when the reply
     * offers a nonce, and it clears the nonce after any other reply.
     */
    class ConfirmInviteTask extends AsyncTask<String, Void, String> {
        private String requestUrl = "";
        private String pendingPair = "";

        @Override
        protected String doInBackground(String... params) {
            return confirmInvite(params);
        }

        @Override
        protected void onPostExecute(String str) {
            handleConfirmResponse(str);

        }


        protected String confirmInvite(String... params) {
            System.out.println("zed58 " + params[0]);

            pendingPair = params[0];
            // The split runs before the try, but the indexing happens inside it. A pair without
            // ";;" therefore makes pairs[1] throw inside the try, the request returns null, and
            // nothing is sent.
            String[] pairs = pendingPair.split(";;");
            hashedPassword = md5Hash(username, password, nonce);

            try {

                requestUrl = baseUrl + "contact=" + pairs[0] + "&referrer=" + pairs[1] + "&user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&actionType=ConfirmInvite";
                System.out.println(requestUrl);

                URL url = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        /**
         * pendingPair is kept on this task so that the retry can send the same contact and
         * referrer.
         */
        protected void handleConfirmResponse(String responseOfUrl) {
            if (responseOfUrl != null) {
                responseOfUrl = responseOfUrl.trim();
                try {
                    if (responseOfUrl.contains("nonce=")) {
                        // the server answered with a fresh nonce only; retry with it
                        String[] elements = responseOfUrl.split("=");
                        nonce = elements[1].substring(1, elements[1].length() - 2);
                        System.out.println("nonce = " + nonce);
                        hashedPassword = md5Hash(username, password, nonce);

                        // The retry hashes again in its own background step, so the hash computed
                        // just above is replaced before it is used.
                        new ConfirmInviteTask().execute(pendingPair);
                        return;

                    } else {
                        System.out.println("APIResponseActual" + responseOfUrl);
                        // Any non-nonce reply ends the round, so the next request starts with an
                        // empty nonce.
                        nonce = "";
                    }
                } catch (Exception ex) {
                    System.out.println("exceptionATPostExecute " + ex.toString());
                }
            }

        }


    }

    class RecordSignUpTask extends AsyncTask<String, Void, String> {
        private String apiUrl = "";
        String referrer = "";

        @Override
        protected String doInBackground(String... params) {
            return recordSignUp(params);
        }

        @Override
        protected void onPostExecute(String str) {
            handleSignUpResponse(str);

        }


        protected String recordSignUp(String... params) {
            System.out.println("zed58 " + params[0]);

            this.referrer = params[0];
            try {
                hashedPassword = md5Hash(username, password, nonce);
                // skipGetURLEvents=1 is sent with the sign-up, summary and report queries, but not
                // with the share URL requests.
                apiUrl = baseUrl + "referrer=" + referrer + "&user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&skipGetURLEvents=1" + "&actionType=RecordReferredSignUp";
                System.out.println(apiUrl);

                URL url = new URL(apiUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        protected void handleSignUpResponse(String responseOfUrl) {
            if (responseOfUrl != null) {
                responseOfUrl = responseOfUrl.trim();
                try {
                    if (responseOfUrl.contains("nonce=")) {
                        // the server answered with a fresh nonce only; retry with it
                        String[] elements = responseOfUrl.split("=");
                        nonce = elements[1].substring(1, elements[1].length() - 2);
                        System.out.println("nonce = " + nonce);
                        hashedPassword = md5Hash(username, password, nonce);

                        // The referrer kept on this task is sent again with the new nonce. Unlike
                        // ConfirmInviteTask, a normal reply here leaves the nonce as it is.
                        new RecordSignUpTask().execute(referrer);
                        return;

                    } else {
                        System.out.println("APIResponseActual from Record Referral" + responseOfUrl);
                    }
                } catch (Exception ex) {
                    System.out.println("exceptionATPostExecute " + ex.toString());
                }
            }

        }


    }

    /**
     * Fetches the Facebook referral URL without showing progress and passes the resulting Branch
     * link to Invite_Activity.setShareUrl, so the context must be that activity.
     */
    class ReferralUrlTask extends AsyncTask<Void, Void, String> {
        private String requestUrl = "";
        private String mediaId = "";

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected String doInBackground(Void... params) {
            return requestReferralUrl(params);
        }

        @Override
        protected void onPostExecute(String str) {
            handleReferralUrlResponse(str);
        }

        public ReferralUrlTask(String mediaId) {
            this.mediaId = mediaId;
        }

        protected String requestReferralUrl(Void... params) {
            hashedPassword = md5Hash(username, password, nonce);

            try {
                // The query always asks for media 4, while mediaId only decides how the reply is
                // handled. fetchReferralUrl passes "4", so the two agree.
                requestUrl = baseUrl + "mediaID=4&user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&actionType=GetReferURL";
                System.out.println(requestUrl);

                URL url = new URL(requestUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        protected void handleReferralUrlResponse(String responseOfUrl) {
            if (responseOfUrl != null) {
                responseOfUrl = responseOfUrl.trim();
                if (responseOfUrl.contains("nonce=")) {
                    // the server answered with a fresh nonce only; retry with it

                    String[] elements = responseOfUrl.split("=");
                    nonce = elements[1].substring(1, elements[1].length() - 2);
                    System.out.println("nonce = " + nonce);
                    hashedPassword = md5Hash(username, password, nonce);

                    // The retry keeps the same mediaId, so the reply is handled by the same
                    // branch.
                    new ReferralUrlTask(mediaId).execute();
                    return;

                } else {
                    System.out.println("ResponseOfUrl1 " + responseOfUrl);

                    String[] allRows = responseOfUrl.split(";");
                    if (allRows.length < 3)
                        return;
                    // Same channel prefix as in the share handler: it lets the following split
                    // yield exactly two parts, the media code and the server URL.
                    allRows[2] = this.mediaId + ";" + allRows[2];
                    int rowNumber = 1;
                    for (String row : allRows) {

                        System.out.println(rowNumber + " zedd" + row);
                        rowNumber++;
                    }
                    if (allRows[0].contains("true")) {
                        if ("4".equals(this.mediaId)) {
                            String[] channelAndUrl = allRows[2].split(";");
                            setChannelUrl(channelAndUrl[0], channelAndUrl[1]);
                            System.out.println("facebook " + facebookShareUrl);
                            String[] urlParts = facebookShareUrl.split("/");

                            facebookReferralId = urlParts[urlParts.length - 1].split("\\.")[0];
                            System.out.println(facebookReferralId + " FB58585");
                            System.out.println("facebookReferarID= " + facebookReferralId);
                            branchObject = new BranchUniversalObject()
                                    .setCanonicalIdentifier("item/12345")
                                    .setTitle(appName)
                                    .setContentDescription(shareMessage)
                                    .setContentImageUrl(Invite_Activity.SHARE_IMAGE_URL)
                                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                    .addContentMetadata("referral_Id", facebookReferralId);

                            linkProperties = new LinkProperties()
                                    .setChannel("facebook")
                                    .setFeature("sharing")
                                    .addControlParameter("ios_url", iosUrl)
                                    .addControlParameter("$android_url", playStoreUrl);

                            branchObject.generateShortUrl(context, linkProperties,
                                    new Branch.BranchLinkCreateListener() {
                                        @Override
                                        public void onLinkCreate(String url, BranchError error) {
                                            if (error == null) {
                                                Log.i("MyApp", "got my Branch link to share: " + url);
                                                System.out.println("zed588 " + url);
                                                ((Invite_Activity) context).setShareUrl(url);
                                            } else {
                                                // On a Branch error the invite screen receives no
                                                // URL; the error is only printed.
                                                System.out.println("zed588 branch.ioError " + error.getMessage());
                                            }
                                        }
                                    });


                        }

                    }
                }
            }

        }
    }

    /**
     * Reads the credit totals from the referral report, shows their sum, and then starts the
     * detailed report chain.
     */
    class ReferralSummaryTask extends AsyncTask<Void, Void, String> {
        private String apiUrl = "";
        String result = "";

        @Override
        protected String doInBackground(Void... params) {
            return fetchSummary(params);
        }

        @Override
        protected void onPostExecute(String str) {
            handleSummaryResponse(str);

        }


        protected String fetchSummary(Void... params) {
            hashedPassword = md5Hash(username, password, nonce);

            try {
                apiUrl = baseUrl + "user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&skipGetURLEvents=1&actionType=GetReferralReport";
                System.out.println(apiUrl);

                URL url = new URL(apiUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        protected void handleSummaryResponse(String responseOfUrl) {
            if (responseOfUrl != null) {
                responseOfUrl = responseOfUrl.trim();
                try {
                    if (responseOfUrl.contains("nonce=")) {
                        // the server answered with a fresh nonce only; retry with it

                        String[] elements = responseOfUrl.split("=");
                        nonce = elements[1].substring(1, elements[1].length() - 2);
                        System.out.println("nonce = " + nonce);
                        hashedPassword = md5Hash(username, password, nonce);

                        // The retry is started on the default serial executor, unlike the first
                        // summary request.
                        new ReferralSummaryTask().execute();
                        return;

                    } else {
                        System.out.println("APIResponseActual from Record Referral" + responseOfUrl);
                        // The reply is split on "<br>". The sixth and seventh lines are read as
                        // the referrer and referee rows, and the second ";" field of each is an
                        // amount. With "2.5" and "1.0", the label becomes "$ 3.5". A short or
                        // non-numeric reply throws, and the catch below only logs it.
                        String[] reportLines = responseOfUrl.split("<br>");
                        String[] referrerFields = reportLines[5].split(";");//referrer
                        String[] refereeFields = reportLines[6].split(";");//referee
                        System.out.println("Referrer amount : " + "$" + referrerFields[1]);
                        System.out.println("Referee amount : " + "$" + refereeFields[1]);
                        double total = Double.parseDouble(referrerFields[1]) + Double.parseDouble(refereeFields[1]);
                        CheckReferralActivity.setTotalCredit("$ " + total);
                        // Clearing the nonce before fetchReport(0) makes the report chain start a
                        // new round.
                        nonce = "";
                        fetchReport(0);
                    }
                } catch (Exception ex) {
                    System.out.println("exceptionATPostExecute " + ex.toString());
                }
            }

        }
    }

    /**
     * Fetches the detailed report for the current status field. A status 0 reply fills referrals
     * and then triggers status 1. The status 1 reply fills otherReferrals and delivers both lists.
     */
    class ReferralReportTask extends AsyncTask<Void, Void, String> {
        private String apiUrl = "";
        String result = "";

        @Override
        protected String doInBackground(Void... params) {
            return fetchReport(params);
        }

        @Override
        protected void onPostExecute(String str) {
            parseReport(str);

        }


        protected String fetchReport(Void... params) {

            try {
                // Builds its own prefix from billingUrl at request time instead of using the field
                // read in the constructor.
                String baseUrl = SIPProvider.getInstance().billingUrl + "api/referralAPI.jsp?";
                hashedPassword = md5Hash(username, password, nonce);
                // The time is refreshed only when the nonce is empty, so the retry after a nonce
                // reply asks for the same window as the first attempt.
                if (nonce == null || nonce.isEmpty() || nonce == "") {
                    requestTime = new Date().getTime();
                }
                apiUrl = baseUrl + "user=" + username + "&password=" + hashedPassword + "&nonce=" + nonce + "&skipGetURLEvents=1&actionType=GetDetailedReport&currentTime=" + requestTime + "&fromTime=0&toTime=" + requestTime + "&status=" + status;


                Log.i("Voxa-Billing", "[ReferralAsyncTasks] apiURL1 = " + apiUrl);

                System.out.println(apiUrl);

                URL url = new URL(apiUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    reader.close();
                    System.out.println(stringBuilder.toString());
                    return stringBuilder.toString().trim();


                } finally {
                    urlConnection.disconnect();
                }

            } catch (Exception e) {
                Log.v("ERROR at doInBackground", e.getMessage(), e);
                return null;
            }
        }

        protected void parseReport(String responseOfUrl) {
            if (responseOfUrl != null) {
                responseOfUrl = responseOfUrl.trim();
                try {
                    // This handler checks for "nonce" without "=". It reads the reply as
                    // comma-separated fields whose third field is "key:value", and the value loses
                    // its first character and its last two. For example, a third field "n:Xk9f2YZ"
                    // gives "k9f2".
                    if (responseOfUrl.contains("nonce")) {
                        // the server answered with a fresh nonce only; retry with it

                        String[] fields = responseOfUrl.split(",");
                        String[] nonceField = fields[2].split(":");
                        System.out.println(nonceField[1]);
                        nonce = nonceField[1].substring(1, nonceField[1].length() - 2);
                        System.out.println("nonce = " + nonce);
                        hashedPassword = md5Hash(username, password, nonce);

                        new ReferralReportTask().execute();
                        return;

                    } else {
                        // The list for the current status is recreated, so a repeated report
                        // replaces the earlier entries instead of adding to them.
                        if (status == 0)
                            referrals = new ArrayList<ReferralItem>();
                        else
                            otherReferrals = new ArrayList<ReferralItem>();

                        // Expects a JSON object with a "data" array. eventTime arrives as a string
                        // and is parsed to a long, so one non-numeric value throws and aborts the
                        // whole list.
                        JSONObject object = (JSONObject) new JSONTokener(responseOfUrl).nextValue();
                        JSONArray array = object.getJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            ReferralItem item = new ReferralItem();

                            item.setFriendContact(jsonObject.getString("friendContact"));
                            item.setEventTime(Long.parseLong(jsonObject.getString("eventTime")));
                            item.setReferrerBonusAmount(jsonObject.getString("referrerBonusAmount"));
                            item.setStatus(status);

                            if (status == 0)
                                referrals.add(item);
                            else
                                otherReferrals.add(item);
                        }
                        // Status 0 chains into status 1 with a cleared nonce. Only the status 1
                        // reply delivers both lists, and it casts the context to
                        // CheckReferralActivity.
                        if (status == 0) {
                            nonce = "";
                            ReferralInviteManager.this.fetchReport(1);
                        } else {
                            ((CheckReferralActivity) context).setReferralLists(referrals, otherReferrals);
                        }

                    }
                } catch (Exception ex) {
                    System.out.println("exceptionATPostExecute " + ex.toString());
                }
            }

        }
    }

    /**
     * Forwards to the listener captured by the intent-based constructors.
     */
    public void notifyListener(String notifLink, String channel) {
        listener.onReferralValue(notifLink, channel);
    }

    /**
     * Hex MD5 of the nonce, username and password concatenated in that order, encoded with the
     * platform default charset. With an empty nonce, the digest covers only username plus
     * password.
     */
    public static String md5Hash(String username, String password, String nonce) {
        final String value = nonce + username + password;
        final byte[] uniqueKey = value.getBytes();
        String hash = new String();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(uniqueKey);
            final byte[] resultByte = md.digest();

            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < resultByte.length; ++i) {
                // Each byte is masked to 0..255 and padded to two digits, so 0x0A becomes "0a" and
                // the result always has 32 characters. If MD5 is unavailable, the empty string is
                // returned instead.
                final String tmpStr = Integer.toHexString(0xFF & resultByte[i]);
                if (tmpStr.length() == 1) {
                    sb.append('0');
                }
                sb.append(tmpStr);
            }

            hash = sb.toString();
        } catch (Exception e) {
        }
        return hash;
    }

    /**
     * Called with the channel code that the handlers prefixed themselves. Unknown codes leave
     * every URL unchanged.
     */
    public void setChannelUrl(String channel, String url) {
        switch (channel) {
            case "2":
                emailShareUrl = url;
                break;
            case "3":
                twitterShareUrl = url;
                break;
            case "4":
                facebookShareUrl = url;
                break;
            case "5":
                linkedInShareUrl = url;
                break;
            case "6":
                smsShareUrl = url;
                break;
        }
    }

    /**
     * Static caches shared by all instances and readable from other screens. The *Link fields hold
     * Branch short links, and the *ShareUrl fields hold the server URLs those links were made
     * from.
     */
    public static String pendingSmsLink = "";
    private static String facebookShareUrl = "";
    public static String facebookLink = "";

    public static String smsLink = "";
    public static String linkedInLink = "";
    public static String emailLink = "";
    public static String emailShareUrl = "";
    public static String linkedInShareUrl = "";
    public static String smsShareUrl = "";
    private String twitterShareUrl = "";
    private String twitterReferralId = "";
    /**
     * Builder kept from the last tweet; it is replaced on every Twitter share.
     */
    TweetComposer.Builder tweetComposer;
    String twitterKey = "";
    String twitterSecret = "";
    /**
     * When false, sendSmsInvite notifies only for root requests with the pending flag set.
     */
    public static boolean smsEnabled = true;

    /**
     * Maps the short names used by the link callbacks to the static caches. "twitter" is only
     * logged and stores nothing, and unknown names are ignored.
     */
    public void storeBranchLink(String url, String channelName) {
        switch (channelName) {
            case "mail":
                System.out.println("zed58 email branchlink " + url);
                emailLink = url;
                break;
            case "facebook":
                System.out.println("zed58 facebook branchlink " + url);
                facebookLink = url;
                break;
            case "ln":
                System.out.println("zed58 ln branchlink " + url);
                linkedInLink = url;
                break;
            case "twitter":
                try {
                    System.out.println("zed58 twitter branchlink " + url);

                } catch (Exception ex) {
                    System.out.println("zed58 twitter malinformed link " + ex.toString());
                }

                break;
            case "sms":
                System.out.println("zed58 sms branchlink " + url);
                smsLink = url;
                break;
        }

    }

    // No progress UI is shown.
    private void showProgress(String message) {
    }

    /**
     * Called on most share endings, including silent ones, but it does nothing.
     */
    private void hideProgress() {

    }

    /**
     * Implemented by the context passed to the intent-based constructors. It receives a Branch
     * link together with its channel code: "5" for LinkedIn or "6" for SMS.
     */
    public interface ReferralListener {
        public void onReferralValue(String url, String channel);
    }
}
