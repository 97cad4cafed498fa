/*
 * Drives the contact pickers over contacts registered in PhoneContacts. A contact with one number
 * returns it at once; a contact with several numbers opens a dialog to choose one. One test opens
 * SubscriberActivity and then AllContactActivity, waiting each time for the list to hold both
 * contacts, and tearDown closes the DataHelper.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.recharge.SubscriberActivity;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllContactActivityTest {

    @After
    public void tearDown() {
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    /**
     * The list is filled after setup returns, so this waits through StandInServer.await until the
     * adapter is set and holds both registered contacts.
     */
    private static ListView contacts(Activity picker) throws Exception {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        StandInServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void aContactsOnlyNumberIsReturnedAndOneOfSeveralIsAskedFor() throws Exception {
        PhoneContacts phone = PhoneContacts.register();
        phone.add("Alice", false, "5550101");
        // Alice has one number and Zed has two; the test clicks row 0 for Alice and row 1 for Zed.
        phone.add("Zed", false, "5550103", "+1 555-0199");

        Activity picker = Robolectric.buildActivity(SubscriberActivity.class).setup().get();
        ListView list = contacts(picker);
        // A click on the content view of Alice's row finishes the picker with RESULT_OK and her
        // only number in the "number" extra.
        list.getAdapter().getView(0, null, list).findViewById(R.id.content).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("5550101", shadowOf(picker).getResultIntent().getStringExtra("number"));

        picker = Robolectric.buildActivity(AllContactActivity.class).setup().get();
        list = contacts(picker);
        list.getAdapter().getView(1, null, list).findViewById(R.id.content).performClick();
        // Zed's click does not finish the picker; it opens an AlertDialog that lists his two
        // numbers.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        // Picking position 1, "+1 555-0199", is expected to return "15550199", with the plus sign,
        // space and dash removed.
        choices.performItemClick(null, 1, 1);
        // Runs the work posted to the main looper so the result intent is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15550199", shadowOf(picker).getResultIntent().getStringExtra("number"));
    }
}
