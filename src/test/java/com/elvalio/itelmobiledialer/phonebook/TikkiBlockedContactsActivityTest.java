/*
 * Drives the blocked-contacts screen through a whole round trip. A phone contact whose number is
 * recorded as a subscriber in the app's database is picked through AddToGroupActivity and shows up
 * by name in the blocked list. Its delete button then empties that list. Each StandInServer.await
 * call is given the adapter count that the next step depends on, because the lists fill after the
 * activities are set up.
 */
package com.elvalio.itelmobiledialer.phonebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.AddToGroupActivity;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TikkiBlockedContactsActivityTest {

    @After
    public void tearDown() {
        // The DataHelper singleton outlives the test, so it is closed here after each run.
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).close();
    }

    @Test
    public void anAppUserIsBlockedListedAndRemoved() throws Exception {
        // Registered before the activity is built, so the screen's contact queries reach this
        // provider.
        PhoneContacts.register().add("Alice", false, "5550101");
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).addSubscriber("5550101");
        TikkiBlockedContactsActivity activity = Robolectric.buildActivity(TikkiBlockedContactsActivity.class).setup().get();
        ListView blocked = (ListView) activity.findViewById(R.id.blocked_list);

        activity.findViewById(R.id.blocked_add).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddToGroupActivity.class.getName(), pick.getComponent().getClassName());
        // The captured intent is fed to a new AddToGroupActivity, so the picker gets whatever
        // extras the blocked screen put on it.
        AddToGroupActivity add = Robolectric.buildActivity(AddToGroupActivity.class, pick).setup().get();
        ListView users = (ListView) add.findViewById(R.id.contact_list);
        StandInServer.await(() -> users.getAdapter().getCount() == 1);
        ((CheckBox) users.getAdapter().getView(0, null, users).findViewById(R.id.invite)).setChecked(true);
        add.findViewById(R.id.add_button).performClick();

        StandInServer.await(() -> blocked.getAdapter().getCount() == 1);
        assertEquals("Alice", ((TextView) blocked.getAdapter().getView(0, null, blocked).findViewById(R.id.tvName)).getText().toString());
        // The delete button is clicked on a newly inflated row for position 0, the row just
        // checked by name.
        blocked.getAdapter().getView(0, null, blocked).findViewById(R.id.delete_button).performClick();
        StandInServer.await(() -> blocked.getAdapter().getCount() == 0);
        assertEquals(0, blocked.getAdapter().getCount());
    }
}
