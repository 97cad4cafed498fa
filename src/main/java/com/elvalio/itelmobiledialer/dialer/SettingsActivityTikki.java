/*
 * Settings screen that binds two switches to boolean preferences in the "MobileDialer" shared
 * preferences, sends taps on its rows to other screens, and can delete the account. The
 * online-status switch also sends a publish or unpublish request as a local broadcast on the
 * dialer GUI action. Deleting the account wipes local tables and stored credentials, broadcasts an
 * exit on "splash_intent" and finishes. It then has AlarmManager relaunch RootActivity about one
 * second later, so the app starts again from its entry activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ConfirmDialog;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.invite.ReferralInviteManager;
import com.elvalio.itelmobiledialer.phonebook.TikkiBlockedContactsActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.virtualnumbers.CallerIDSettings;
import com.elvalio.itelmobiledialer.voiceMail.VoiceMailSettingsActivity;

public class SettingsActivityTikki extends Activity {

    SwitchCompat pushSwitch;
    SwitchCompat shareStatusSwitch;
    /**
     * Preferences opened through the application context under the name "MobileDialer";
     * TikkiCallsGroupActivity opens the same file, so keys written there and here live side by
     * side.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_tikki);

        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // The call-forwarding row and its separator are hidden on this screen, although onClick
        // still has a branch for their ids.
        View callForwardingButton = findViewById(R.id.button_callforwarding_layout);
        callForwardingButton.setVisibility(View.GONE);

        View callForwardingSeparator = findViewById(R.id.callforwarding_separator);
        callForwardingSeparator.setVisibility(View.GONE);

        pushSwitch = (SwitchCompat)findViewById(R.id.switch_push_notify);
        shareStatusSwitch = (SwitchCompat)findViewById(R.id.switch_share_online_status);

        // Each toggle writes the new state with apply(), which returns at once and writes to disk
        // in the background.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("push_notification_status_key", true).apply();
                } else {
                    prefs.edit().putBoolean("push_notification_status_key", false).apply();
                }
            }
        });

        // Besides saving the choice, toggling on sends a publish request and toggling off sends an
        // unpublish request, so the local receiver of the dialer GUI action can update the
        // published status.
        shareStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("share_online_status_key", true).apply();
                    sendPublishStatus();
                } else {
                    prefs.edit().putBoolean("share_online_status_key", false).apply();
                    sendUnpublishStatus();
                }
            }
        });

        // Both keys default to true when absent. The listeners are attached above, so setChecked
        // fires them whenever the stored value differs from the switch's current state: the same
        // value is written back and, for the status switch, a publish or unpublish broadcast goes
        // out while the screen opens.
        if (prefs.getBoolean("push_notification_status_key", true)) {
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }

        if (prefs.getBoolean("share_online_status_key", true)) {
            shareStatusSwitch.setChecked(true);
        } else {
            shareStatusSwitch.setChecked(false);
        }

        LinearLayout backLayout = (LinearLayout) findViewById(R.id.back_button_layout);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsActivityTikki.this.finish();
            }
        });
    }

    /**
     * Builds the managed dialog for id 0: a yes/no confirmation whose yes button runs
     * deleteAccount and whose no button just closes it. Any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0: {
                AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivityTikki.this).setIcon(R.drawable.icon)
                        .setMessage(R.string.delete_account_message).setTitle(R.string.app_name)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteAccount();
                            }
                        }).setNegativeButton(R.string.no_button, null).create();
                return alertDialog;
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Shows the same deletion question in the custom ConfirmDialog. The yes handler dismisses the
     * dialog before calling deleteAccount, because deleteAccount finishes this activity and the
     * dialog would otherwise be left open on a finishing window.
     */
    private void showDeleteConfirmation() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(SettingsActivityTikki.this, getString(R.string.app_name), getString(R.string.delete_account_message));
        confirmDialog.setButtonTexts(getString(R.string.yes_button), getString(R.string.no_button));
        confirmDialog.getYesButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
                deleteAccount();
            }
        });
        confirmDialog.getNoButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Order matters: local data and credentials are cleared first, then the exit broadcast closes
     * the screens and a delayed launch of RootActivity is scheduled, so the restarted app finds no
     * stored account.
     */
    private void deleteAccount() {
        // Removes the app-private STUN_INFO.txt; deleteFile just returns false when the file is
        // not there.
        deleteFile("STUN_INFO.txt");
        SIPProvider.getInstance().reset();
        DataHelper.getInstance(SettingsActivityTikki.this).clearPackages();
        DataHelper.getInstance(SettingsActivityTikki.this).clearBlockedContacts();
        DataHelper.getInstance(SettingsActivityTikki.this).clearCallGroups();
        DataHelper.getInstance(SettingsActivityTikki.this).clearCallLogs();
        DataHelper.getInstance(SettingsActivityTikki.this).clearSmsLogs();
        DataHelper.getInstance(SettingsActivityTikki.this).clearInviteContacts();
        DataHelper.getInstance(SettingsActivityTikki.this).clearSubscribers();
        // The referral links are static, so they are blanked here to keep the old account's links
        // out of the rest of this process.
        ReferralInviteManager.emailLink = "";
        ReferralInviteManager.smsLink = "";
        // commit() writes synchronously, so the emptied username, password and phone and the
        // cleared profile flag are on disk before the exit broadcast and the restart.
        prefs.edit().putString("username", "").putString("password", "")
                .putString("phone", "").putBoolean("is_profile_set", false).commit();
        sendExitBroadcast();
        Intent in = new Intent(SettingsActivityTikki.this, RootActivity.class);
        // FLAG_CANCEL_CURRENT cancels an earlier pending intent with this request code and target,
        // so repeated deletions leave only the newest launch. AlarmManager.RTC fires on wall-clock
        // time, current time plus 1000 ms, and does not wake a sleeping device.
        PendingIntent intent = PendingIntent.getActivity(SettingsActivityTikki.this, 123456, in, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) SettingsActivityTikki.this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        SIPProvider.getInstance().reset();
    }

    /**
     * Sends the "exit" request to any receiver registered locally for "splash_intent", then
     * finishes this activity. Only the key of the extra carries meaning; its value is empty.
     */
    private void sendExitBroadcast() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(SettingsActivityTikki.this).sendBroadcast(intent);
        finish();
    }

    /**
     * Dispatches on the clicked view's id. Most rows have two ids, the layout and its inner
     * button, so a tap on either one opens the same screen.
     */
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.caller_id_layout:
            case R.id.callerIdSettings:
                // Caller-ID settings need a registered SIP connection; while the static flag is
                // false, a toast is shown and nothing is opened.
                if (!SIPProvider.registered) {
                    Toast.makeText(this, R.string.dialer_not_registered,
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    i = new Intent(this, CallerIDSettings.class);
                    startActivity(i);
                }
                break;

            case R.id.button_callforwarding_layout:
            case R.id.button_callforwarding:
                i = new Intent(this, VoiceMailSettingsActivity.class);
                startActivity(i);

                break;

            case R.id.button_change_number_layout:
            case R.id.button_change_number:
                startActivity(new Intent(this, ChangeNumberActivity.class));
                break;

            // The profile screen is opened with a "title" extra of "Edit Profile".
            case R.id.button_profile_layout:
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("title", "Edit Profile");
                startActivity(intent);
                break;

            case R.id.button_block_contact:
            case R.id.button_block_contact_layout:
                startActivity(new Intent(this, TikkiBlockedContactsActivity.class));
                break;

            // This id starts the account-deletion confirmation, not a contact deletion.
            case R.id.click_delete_contact: {
                showDeleteConfirmation();
                break;
            }

            case R.id.settings_back_btn:
                finish();
                break;
        }
    }

    /**
     * Both status senders are synchronized on the activity and differ only in the extra key,
     * "send_unpublish" or "send_publish". The receiver tells the two requests apart by that key;
     * the value is empty.
     */
    private synchronized void sendUnpublishStatus(){
        Intent sendSignalingStatus = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendSignalingStatus.putExtra("send_unpublish", "");
        LocalBroadcastManager.getInstance(SettingsActivityTikki.this).sendBroadcast(sendSignalingStatus);
    }

    private synchronized void sendPublishStatus(){
        Intent sendSignalingStatus = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        sendSignalingStatus.putExtra("send_publish", "");
        LocalBroadcastManager.getInstance(SettingsActivityTikki.this).sendBroadcast(sendSignalingStatus);
    }
}
