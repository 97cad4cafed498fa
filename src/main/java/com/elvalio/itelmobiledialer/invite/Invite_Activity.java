package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.GridView;

import com.ivoipe.tikki.R;

import java.util.List;

/**
 * The invite screen: the apps that can share text, each tap sharing the referral link
 * through ShareAppsAdapter.
 */
public class Invite_Activity extends Activity implements ReferralInviteManager.ReferralListener {

    public static String SHARE_IMAGE_URL = "https://example.com/512X512.png";
    public static String APP_IMAGE_URL = "https://example.com/512X512.png";
    public static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.voxa";
    /** Set by ShareAppsAdapter when a tap hands a channel to ReferralInviteManager. */
    public static boolean isFirstLaunch = false;

    ReferralInviteManager inviteManager;
    /**
     * Empty until setShareUrl is called.
     */
    String shareUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        inviteManager = new ReferralInviteManager(getIntent(), this);
        // The e-mail, Google+ and other apps' shares read the links fetched here; the other
        // channels fetch their own link on the tap.
        if (ReferralInviteManager.emailLink.length() == 0) {
            inviteManager.shareChannel("2");
        }
        // Each link is fetched only while it is empty. The links live in static fields, so a
        // reopened screen reuses them.
        if (ReferralInviteManager.smsLink.length() == 0) {
            inviteManager.sendSmsInvite("6", false);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Every app that takes a plain-text ACTION_SEND gets a cell. With no such app, the grid is
        // empty.
        List<ResolveInfo> shareApps = getPackageManager().queryIntentActivities(shareIntent, 0);
        GridView shareAppsView = (GridView) findViewById(R.id.invite_share_apps);
        shareAppsView.setAdapter(new ShareAppsAdapter(this, shareApps.toArray(), inviteManager));
    }

    public void setShareUrl(String url) {
        shareUrl = url;
    }

    /**
     * LinkedIn's link arrives here and is shared to the LinkedIn app. The SMS link that
     * sendSmsInvite reports is already kept by ReferralInviteManager for the next share.
     */
    @Override
    public void onReferralValue(String url, String channel) {
        // Only channel "5" shares from here. Reports for other channels are ignored.
        if ("5".equals(channel)) {
            Intent linkedInIntent = new Intent(Intent.ACTION_SEND);
            linkedInIntent.setType("text/plain");
            // setPackage sends the share straight to the LinkedIn app instead of a chooser.
            linkedInIntent.setPackage("com.linkedin.android");
            // replaceAll takes a regex. Every "name" in the text becomes the app's name, and the
            // link follows after a space.
            linkedInIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + url);
            startActivity(linkedInIntent);
        }
    }
}
