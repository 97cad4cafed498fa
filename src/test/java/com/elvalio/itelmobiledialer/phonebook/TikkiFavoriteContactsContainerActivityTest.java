/*
 * Checks that the favorites screen lists only starred contacts that have a phone number, and that
 * tapping one opens the dial pad with that number. The three contacts cover the cases: Alice is
 * starred and has a number, Bob has a number but is not starred, and Carol is starred with no
 * number.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TikkiFavoriteContactsContainerActivityTest {

    @Test
    public void starredContactsWithANumberAreListedAndATapDials() throws Exception {
        PhoneContacts contacts = PhoneContacts.register();
        contacts.add("Alice", true, "5550101");
        contacts.add("Bob", false, "5550102");
        contacts.add("Carol", true);
        TikkiFavoriteContactsContainerActivity activity = Robolectric.buildActivity(TikkiFavoriteContactsContainerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.favorite_list);
        // The wait only ensures the first load arrived; the exact count of 1 below is what fails
        // if Bob or Carol is shown.
        StandInServer.await(() -> list.getAdapter().getCount() > 0);

        assertEquals(1, list.getAdapter().getCount());
        // Here the row view itself is the TextView holding the name.
        assertEquals("Alice", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(ITelMobileDialerGUI.class.getName(), dial.getComponent().getClassName());
        // The number is passed exactly as stored in the contact.
        assertEquals("5550101", dial.getStringExtra("dialnumber"));
    }
}
