/*
 * Shows installed share targets as icon-and-label rows and turns a tap into a share action. Each
 * item is a ResolveInfo, and its package name picks the route. Some packages report a channel code
 * back through the ReferralInviteManager callback, and mail-like packages go through shareByEmail.
 * One package uses the PlusShare builder, and the rest get a plain text send intent. The shared
 * text is the app's SMS content string with the app name substituted, followed by a referral link
 * that must already be set on ReferralInviteManager.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.plus.PlusShare;
import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.MyTikkiActivity;

public class ShareAppsAdapter extends BaseAdapter {
    /**
     * Holds ResolveInfo objects; getView casts each one.
     */
    Object[] items;
    LayoutInflater inflater;
    /**
     * Reassigned on each getView; each row keeps its own holder through setTag.
     */
    ShareViewHolder holder;
    /**
     * Receives the channel code for the routes the manager handles itself.
     */
    ReferralInviteManager callback;
    private final Activity activity;

    public ShareAppsAdapter(Activity activity, Object[] items, ReferralInviteManager callback) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated each time; convertView is not reused.
        convertView = inflater.inflate(R.layout.share_tikki_dialog_item, null);
        holder = new ShareViewHolder();
        holder.label = (TextView) convertView.findViewById(R.id.share_tikki_item_name);
        holder.icon = (ImageView) convertView.findViewById(R.id.share_tikki_item_icon);
        convertView.setTag(holder);
        // The label is the application name cut at its first space, e.g. "Foo Messenger" shows as
        // "Foo".
        String applicationName = ((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString();
        if (applicationName.contains(" ")) {
            applicationName = applicationName.substring(0, applicationName.indexOf(" "));
        }
        holder.label.setText(applicationName);
        holder.icon.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));
        // Kept final so the click listener below can capture it.
        final String packageName = ((ResolveInfo) items[position]).activityInfo.packageName;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order and the first match wins. Every route handed to the
                // callback first sets Invite_Activity.isFirstLaunch to true.
                if (packageName.equals("com.facebook.katana")) {
                    Invite_Activity.isFirstLaunch = true;
                    callback.shareChannel("4");
                } else if (packageName.equals("com.facebook.lite")) {
                    Invite_Activity.isFirstLaunch = true;
                    callback.shareChannel("4");
                } else if (packageName.equals("com.twitter.android")) {
                    Invite_Activity.isFirstLaunch = true;
                    callback.shareChannel("3");
                } else if(packageName.equals("com.linkedin.android")){
                    // On SDK versions below 9, a toast is shown and no channel is reported.
                    if(Build.VERSION.SDK_INT < 9){
                        Toast.makeText(activity, "Your OS Version Does not support this feature. Please upgrade to latest version.", Toast.LENGTH_SHORT).show();
                    }else{
                        Invite_Activity.isFirstLaunch = true;
                        callback.shareChannel("5");
                    }
                }else if(packageName.contains("mail") || packageName.contains("gm")){
                    // start gm
                    shareByEmail();
                }else if(packageName.contains("sms") || packageName.contains("SMS") || packageName.contains("mms") || packageName.contains("MMS")) {
                    // Package names containing sms or mms, in either case, report their channel
                    // code. Because the mail test runs first, a name that contains both "gm" or
                    // "mail" and "sms" goes to email instead.
                    Invite_Activity.isFirstLaunch = true;
                    callback.shareChannel("6");
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    // Every match of "name" in the SMS content string is replaced with the app
                    // name, then the email link is appended after a space.
                    String shareTxt = activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)) + " " + ReferralInviteManager.emailLink;
                    Uri uri = Uri.parse(Invite_Activity.PLAY_STORE_URL);
                    Intent shareIntent = new PlusShare.Builder(activity).setType("text/plain").setText(shareTxt).setContentUrl(uri).getIntent();
                    // Started for a result with request code 1000, which comes back to this
                    // activity's onActivityResult.
                    activity.startActivityForResult(shareIntent, 1000);
                } else {
                    // Any other app gets a plain text send aimed at its own package, but only once
                    // the SMS link is non-empty.
                    if (ReferralInviteManager.smsLink.length() > 0) {
                        Intent shareintent = new Intent(Intent.ACTION_SEND);
                        shareintent.setType("text/plain");
                        shareintent.setPackage(packageName);
                        shareintent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)) + " " + ReferralInviteManager.smsLink);
                        shareintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(shareintent);
                    }else{
                        Toast.makeText(activity,"Refer link not ready!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Sends the invite by email once the email link is set. When the mail package checked by
     * isPackageInstalled is present, the intent targets it. Otherwise a toast asks for that app,
     * and an untargeted send with the same subject and text lets the system offer any text
     * handler.
     */
    private void shareByEmail(){
        PackageManager mPackageManager = activity.getPackageManager();
        if (ReferralInviteManager.emailLink.length() > 0) {
            if (MyTikkiActivity.isPackageInstalled("com.google.android.gm", mPackageManager)) {

                Intent shareintent = new Intent(Intent.ACTION_SEND);
                shareintent.setType("text/plain");
                shareintent.setPackage("com.google.android.gm");
                // A single empty recipient leaves the To field blank for the user to fill.
                shareintent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                shareintent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
                shareintent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)) + " " + ReferralInviteManager.emailLink);
                shareintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(shareintent);
            } else {
                Toast.makeText(activity, "Please install Gmail app from google playstore to use this feature.",
                        Toast.LENGTH_SHORT).show();
                final Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                email.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
                email.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.sms_content).replaceAll("name", activity.getString(R.string.app_name)) + " " + ReferralInviteManager.emailLink);
                activity.startActivity(email);
            }
        }else{
            // Without an email link nothing is sent, only a toast is shown.
            Toast.makeText(activity,"Refer link not ready!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Child views of one share row, stored as its tag.
     */
    static class ShareViewHolder {
        TextView label;
        ImageView icon;
    }

}
