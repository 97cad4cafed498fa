/*
 * Covers building a call group from contacts who use the app and managing that group on
 * TikkiCallsGroupActivity. setUp registers three phone contacts and marks each number as a
 * subscriber in DataHelper, so AddToGroupActivity lists all three. List contents are awaited, so
 * loaded waits for a given row count before rows are read. Rows are inflated fresh with no
 * recycled view.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.ivoipe.tikki.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TikkiCallsGroupActivityTest {
    /**
     * The DataHelper singleton, used both to seed data and to check group membership after UI
     * actions; it is closed after each test.
     */
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        PhoneContacts contacts = PhoneContacts.register();
        contacts.add("Alice", false, "5550101");
        contacts.add("Bob", false, "5550102");
        contacts.add("Carol", false, "5550103");
        dataHelper = DataHelper.getInstance(RuntimeEnvironment.getApplication());
        dataHelper.addSubscriber("5550101");
        dataHelper.addSubscriber("5550102");
        dataHelper.addSubscriber("5550103");
    }

    @After
    public void tearDown() {
        dataHelper.close();
    }

    /**
     * Waits until the adapter exists and holds exactly count rows, asserts that count and returns
     * the list, so a call can wrap findViewById.
     */
    private static ListView loaded(ListView list, int count) throws Exception {
        StandInServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvName)).getText().toString();
    }

    /** A fresh row each time, as scrolling gives. */
    private static CheckBox check(ListView list, int position) {
        // Each call inflates a new row, so a later call does not get the checkbox object that an
        // earlier call set.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.invite);
    }

    @Test
    public void membersAddedFromTheAppUsersAreListedSearchedAndDeleted() throws Exception {
        AddToGroupActivity add = Robolectric.buildActivity(AddToGroupActivity.class).setup().get();
        ListView users = loaded((ListView) add.findViewById(R.id.contact_list), 3);
        // Two users are selected on separate fresh rows; the group then lists them as Carol, then
        // Bob.
        check(users, 1).setChecked(true);
        check(users, 2).setChecked(true);
        add.findViewById(R.id.add_button).performClick();

        TikkiCallsGroupActivity group = Robolectric.buildActivity(TikkiCallsGroupActivity.class).setup().get();
        ListView members = loaded((ListView) group.findViewById(R.id.call_group_numbers), 2);
        assertEquals("Carol", name(members, 0));
        assertEquals("Bob", name(members, 1));

        ((EditText) group.findViewById(R.id.searchText)).setText("Ca");
        loaded(members, 1);
        members.getAdapter().getView(0, null, members).findViewById(R.id.delete_button).performClick();
        loaded(members, 0);
        assertFalse(dataHelper.isCallGroupMember("5550103"));
    }

    @Test
    public void theListFollowsGroupChangesMadeElsewhereAndTheAcceptSwitchIsKept() throws Exception {
        // A member is inserted straight into DataHelper before the screen opens and deleted while
        // it is open; the list must drop to zero without reopening.
        dataHelper.insertCallGroupMember("5550101", "Alice", 1);
        TikkiCallsGroupActivity group = Robolectric.buildActivity(TikkiCallsGroupActivity.class).setup().get();
        ListView members = loaded((ListView) group.findViewById(R.id.call_group_numbers), 1);
        dataHelper.deleteCallGroupMember("5550101");
        loaded(members, 0);

        ((SwitchCompat) group.findViewById(R.id.switch_accept_call_status)).setChecked(true);
        group = Robolectric.buildActivity(TikkiCallsGroupActivity.class).setup().get();
        assertTrue(((SwitchCompat) group.findViewById(R.id.switch_accept_call_status)).isChecked());
    }

    @Test
    public void aContactUncheckedAfterItsRowWasRedrawnIsNotAdded() throws Exception {
        AddToGroupActivity add = Robolectric.buildActivity(AddToGroupActivity.class).setup().get();
        ListView users = loaded((ListView) add.findViewById(R.id.contact_list), 3);
        // Checking and unchecking happen on two different fresh rows for position 0, so the
        // unchecked state must win even though the row was redrawn in between.
        check(users, 0).setChecked(true);
        check(users, 0).setChecked(false);
        add.findViewById(R.id.add_button).performClick();
        assertFalse(dataHelper.isCallGroupMember("5550101"));
    }
}
