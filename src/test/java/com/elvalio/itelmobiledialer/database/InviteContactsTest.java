/*
 * Checks invite contacts in DataHelper and a cursor that is still open while one is inserted.
 * setUp registers Alice with 5550199 in PhoneContacts before the DataHelper is obtained, so an
 * insert made from the number alone can find her name there. The second test opens a cursor over
 * two very large messages, inserts an invite contact, and then reads the last row.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InviteContactsTest {
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        PhoneContacts.register().add("Alice", false, "5550199");
        dataHelper = DataHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dataHelper.close();
    }

    @Test
    public void contactInsertedFromANumberTakesTheContactsNameUntilCleared() {
        // Only the number is passed; inviteContactExists with "Alice" passes only if the name was
        // taken from the registered contact.
        dataHelper.insertInviteContactFromNumber("5550199");
        assertTrue(dataHelper.inviteContactExists("Alice", "5550199"));

        dataHelper.clearInviteContacts();
        assertFalse(dataHelper.inviteContactExists("Alice", "5550199"));
    }

    @Test
    public void anOpenConversationStillReadsPastItsFirstWindowAfterAnInviteContactIsInserted() {
        // Each body holds 1100 * 1024 'x' characters behind its index digit, so the two rows are
        // too large for one cursor window and reaching the last row makes the cursor read past its
        // first window.
        String longText = new String(new char[1100 * 1024]).replace('\0', 'x');
        for (int i = 0; i < 2; i++) {
            dataHelper.insertMessage(MessagesTest.message("c" + i, "111", i + longText, 1000 + i));
        }
        Cursor cursor = dataHelper.getRecentMessagesByNumber("111", 50);

        // The insert comes while the cursor is open and has not yet been moved past its start.
        dataHelper.insertInviteContactFromNumber("5550199");
        assertTrue(cursor.moveToLast());
        // The leading digit tells the rows apart: "1" is the message built with i = 1.
        assertEquals("1", cursor.getString(cursor.getColumnIndex("messagecontent")).substring(0, 1));
        cursor.close();
    }
}
