/*
 * Checks contact picking for SMS. The picker lists contacts registered through PhoneContacts.
 * Tapping a contact whose numbers have been deleted shows the no-number toast and leaves the
 * screen open. Tapping a contact with two numbers opens a dialog titled with the name, and the
 * chosen number is returned without formatting as the result's "number" extra.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactSelectionActivityTest {

    @Test
    public void aContactWithoutNumbersSaysSoAndOneOfSeveralIsAskedFor() throws Exception {
        PhoneContacts phone = PhoneContacts.register();
        // Alice's id is kept so her numbers can be deleted after the list has loaded.
        long alice = phone.add("Alice", false, "5550101");
        phone.add("Zed", false, "5550103", "+1 555-0199");
        Activity picker = Robolectric.buildActivity(ContactSelectionActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        StandInServer.await(() -> list.getAdapter().getCount() == 2);

        // Deleted after loading, so the row is still shown but no number is found when it is
        // tapped.
        phone.deleteNumbers(alice);
        // getView builds a fresh row for the position, so the click runs through the adapter's own
        // handler.
        list.getAdapter().getView(0, null, list).findViewById(R.id.content).performClick();
        assertEquals(picker.getString(R.string.no_number_found), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        list.getAdapter().getView(1, null, list).findViewById(R.id.content).performClick();
        // Running the main looper lets the dialog be shown before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Zed", shadowOf(choice).getTitle().toString());
        // Item 1 is "+1 555-0199", which must be returned as "+15550199".
        shadowOf(choice).clickOnItem(1);
        assertTrue(picker.isFinishing());
        assertEquals("+15550199", shadowOf(picker).getResultIntent().getStringExtra("number"));
    }
}
