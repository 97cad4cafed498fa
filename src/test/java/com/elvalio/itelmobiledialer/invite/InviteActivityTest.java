/*
 * Checks that the invite screen offers each installed share app and sends each one a referral link
 * tagged with the referrer, a per-channel number and the channel name. Five share targets are
 * registered with the package manager for plain-text ACTION_SEND, and the grid shows them in that
 * order. SMS, email, LinkedIn and Twitter are checked from the intents they start. Facebook goes
 * through FacebookSharingActivity, and a confirmed post there must add a new invite record on the
 * server.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    @Test
    public void sharesTheReferralLinkToEachChannelAndConfirmsTheFacebookPost() throws Exception {
        StandInServer server = StandInServer.start();
        CheckReferralActivityTest.signIn("8801711000001", "4711");
        // The invites are counted first so the one added by the Facebook post can be found at that
        // index.
        int invites = server.invites.size();
        // Both static links are cleared so the wait below sees a link fetched for this screen, not
        // one left by an earlier test.
        ReferralInviteManager.emailLink = ReferralInviteManager.smsLink = "";
        for (String app : new String[]{"com.android.mms", "com.android.email", "com.facebook.katana", "com.linkedin.android", "com.twitter.android"}) {
            addShareTarget(app);
        }
        Invite_Activity activity = Robolectric.buildActivity(Invite_Activity.class).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        GridView grid = (GridView) activity.findViewById(R.id.invite_share_apps);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals("Messaging", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.share_tikki_item_name)).getText());
        StandInServer.await(() -> ReferralInviteManager.emailLink.length() > 0);
        // The common start of every shared text; each channel then appends its own number and
        // channel tag, such as 6 for SMS and 2 for email.
        String invite = "Join me on Tikki and call your friends for less. Get it here: https://link.example.com/item/12345?referral_Id=8801711000001-";

        grid.getAdapter().getView(0, null, grid).performClick();
        // A one-element array lets the lambdas store the started intent, since captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        // The SMS intent is polled for; it uses ACTION_SENDTO and carries the text in sms_body.
        StandInServer.await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SENDTO, started[0].getAction());
        assertTrue(started[0].getStringExtra("sms_body").startsWith(invite + "6&~channel=SMS"));

        grid.getAdapter().getView(1, null, grid).performClick();
        // The email intent is read at once without waiting; its text is in EXTRA_TEXT.
        assertTrue(shadow.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith(invite + "2&~channel=email"));

        // Positions 3 and 4 are LinkedIn and Twitter, each awaited and tagged with 5 and 3.
        for (int position = 3; position < 5; position++) {
            grid.getAdapter().getView(position, null, grid).performClick();
            StandInServer.await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
            assertTrue(started[0].getStringExtra(Intent.EXTRA_TEXT).contains(position == 3 ? "-5&~channel=LinkedIn" : "-3&~channel=twitter"));
        }

        grid.getAdapter().getView(2, null, grid).performClick();
        StandInServer.await(() -> (started[0] = shadow.getNextStartedActivity()) != null);
        FacebookSharingActivity facebook = Robolectric.buildActivity(FacebookSharingActivity.class, started[0]).setup().get();
        facebook.findViewById(R.id.imageButtonFBShare).performClick();
        // The share button starts the post for a result; its text carries the facebook tag with
        // the number 4.
        Intent post = shadowOf(facebook).getNextStartedActivityForResult().intent;
        assertTrue(post.getStringExtra(Intent.EXTRA_TEXT).contains("referral_Id=8801711000001-4&~channel=facebook"));
        // Returning RESULT_OK with no data counts as a posted share and must add an invite with
        // contact FB:Share and status 0.
        shadowOf(facebook).receiveResult(post, Activity.RESULT_OK, null);
        StandInServer.await(() -> server.invites.size() > invites);
        StandInServer.Invite sent = server.invites.get(invites);
        assertEquals("8801711000001 FB:Share 0", sent.referrer + " " + sent.contact + " " + sent.status);
    }

    /**
     * Builds a resolvable activity for the package; the mms package is labelled Messaging and the
     * others show their package name, which matches the first grid label.
     */
    private static void addShareTarget(String packageName) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = packageName;
        target.activityInfo.name = packageName + ".Share";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = packageName;
        target.activityInfo.applicationInfo.nonLocalizedLabel = packageName.endsWith("mms") ? "Messaging" : packageName;
        // Registered so that a query for plain-text ACTION_SEND resolves to this target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }
}
