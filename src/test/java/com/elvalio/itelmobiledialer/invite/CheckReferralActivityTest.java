/*
 * Checks the referral screen against the StandInServer: the total credit, the accepted and waiting
 * lists, and the name search. The test signs in as 8801711000001 and waits for the activity's
 * adapter field to be set before it reads anything. Each row is read as its name, status and
 * amount joined by spaces.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CheckReferralActivityTest {

    @Test
    public void showsTotalCreditAcceptedAndWaitingListsAndSearchesByName() throws Exception {
        PhoneContacts.register();
        StandInServer server = StandInServer.start();
        signIn("8801711000001", "4711");
        final CheckReferralActivity activity = Robolectric.buildActivity(CheckReferralActivity.class).setup().get();
        // The adapter field becoming non-null is used as the sign that the data has arrived.
        StandInServer.await(() -> activity.adapter != null);

        // The expected total is the account's referee bonus plus the bonus of every invite it
        // sent, joined to "$ " as a Java double, so a sum of 2.0 shows as "$ 2.0".
        double credit = server.accounts.get("8801711000001").refereeBonus;
        for (StandInServer.Invite invite : server.invites) {
            credit += invite.referrer.equals("8801711000001") ? invite.bonus : 0;
        }
        assertEquals("$ " + credit, ((TextView) activity.findViewById(R.id.total_credit)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.my_referral_listview);
        assertEquals("8801711000002 Accepted $ 1.00", row(list, 0));
        assertEquals("FB Share Accepted $ 1.00", row(list, 1));

        ((EditText) activity.findViewById(R.id.my_referral_searchText)).setText("fb");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("FB Share Accepted $ 1.00", row(list, 0));

        // The waiting tab switches the same list to pending referrals.
        activity.findViewById(R.id.waiting_tab).performClick();
        assertEquals("5551234 Pending $ 0.00", row(list, 0));
    }

    /**
     * Shared with InviteActivityTest: commits the credentials to MobileDialer (mode 0 is
     * MODE_PRIVATE) and then starts SIPProvider.
     */
    static void signIn(String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", user).putString("password", password).commit();
        SIPProvider.getInstance().start(RuntimeEnvironment.getApplication());
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.referral_listview_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.referral_listview_status)).getText() + " "
                + ((TextView) row.findViewById(R.id.referral_listview_amount)).getText();
    }
}
