package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

    /** The phone's contacts, none of which matches a referral. */
    public static class NoContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void showsTotalCreditAcceptedAndWaitingListsAndSearchesByName() throws Exception {
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        StandInServer server = StandInServer.start();
        signIn("8801711000001", "4711");
        final CheckReferralActivity activity = Robolectric.buildActivity(CheckReferralActivity.class).setup().get();
        StandInServer.await(() -> activity.adapter != null);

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

        activity.findViewById(R.id.waiting_tab).performClick();
        assertEquals("5551234 Pending $ 0.00", row(list, 0));
    }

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
