/*
 * Saves placed calls through DataHelper and registers one phone contact. It then opens
 * CallLogActivity and saves a second call while the screen is showing. The list must pick up that
 * later call on its own. It must show the newer call first, with the bare number for the unknown
 * caller and the contact's name for the known one. A tap must open ITelMobileDialerGUI with the
 * row's number in "dialnumber".
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.CallLogEntry;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallLogActivityTest {

    @After
    public void tearDown() {
        // Closes the shared DataHelper instance after each test, so its database is not left open
        // into the next test.
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    private static void call(String number, long date) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = number;
        // Type 2 is what this test uses for a placed call.
        entry.type = 2;
        entry.date = date;
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(entry);
    }

    private static String name(ListView list, int position) {
        // Builds the row view straight from the adapter and reads its name field.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.call_log_name)).getText().toString();
    }

    @Test
    public void placedCallsShowNewestFirstWithTheContactsNameAndATapDials() throws Exception {
        PhoneContacts.register().add("Alice", false, "5550101");
        call("5550101", 1000);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.call_log_list);
        // This call is saved after the screen opened, so the count reaches 2 only if the list
        // refreshes by itself.
        call("5550102", 2000);
        StandInServer.await(() -> list.getAdapter().getCount() == 2);

        // Date 2000 is newer than 1000, so it comes first. No contact has that number, so the
        // number itself is shown.
        assertEquals("5550102", name(list, 0));
        assertEquals("Alice", name(list, 1));
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(ITelMobileDialerGUI.class.getName(), dial.getComponent().getClassName());
        assertEquals("5550101", dial.getStringExtra("dialnumber"));
    }
}
