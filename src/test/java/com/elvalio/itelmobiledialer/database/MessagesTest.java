/*
 * Tests DataHelper's one-to-one messages: the newest message of each number, unread counts,
 * delivery status by caller id, deletion by number and date, and opening a version 2 database. The
 * static message builder is also used by GroupsTest and InviteContactsTest. Notification checks
 * either expect one notification per insert or take a baseline before a single write and expect
 * exactly one more.
 */
package com.elvalio.itelmobiledialer.database;

import static com.elvalio.itelmobiledialer.database.DataHelperTestSupport.notifications;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        dataHelper = DataHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dataHelper.close();
    }

    /**
     * Only caller id, number, content and date vary; messageType and deliveryStatus are both fixed
     * at 1, and the tests expect such messages to start out unread.
     */
    static MessageRecord message(String callerId, String number, String content, long date) {
        MessageRecord messageRecord = new MessageRecord();
        messageRecord.callerId = callerId;
        messageRecord.number = number;
        messageRecord.content = content;
        messageRecord.date = date;
        messageRecord.messageType = 1;
        messageRecord.deliveryStatus = 1;
        return messageRecord;
    }

    @Test
    public void latestConversationsGiveEachNumbersNewestMessageNewestFirst() {
        dataHelper.insertMessage(message("c1", "111", "first", 1000));
        dataHelper.insertMessage(message("c2", "111", "second", 3000));
        dataHelper.insertMessage(message("c3", "222", "other", 2000));

        // One row per number, holding its largest date, newest first: 111 with "second" at 3000,
        // then 222 at 2000; "first" at 1000 is not listed.
        Cursor cursor = dataHelper.getLatestConversations();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("111", cursor.getString(cursor.getColumnIndex("number")));
        assertEquals("second", cursor.getString(cursor.getColumnIndex("messagecontent")));
        cursor.moveToNext();
        assertEquals("222", cursor.getString(cursor.getColumnIndex("number")));
        cursor.close();
        // Three inserts, three notifications expected.
        assertEquals(3, notifications(DataHelper.messagesUri));
    }

    @Test
    public void unreadCountClearsWhenMarkedRead() {
        dataHelper.insertMessage(message("c1", "111", "first", 1000));
        dataHelper.insertMessage(message("c2", "111", "second", 2000));
        // Both messages to 111 count as unread right after the inserts.
        assertEquals(2, dataHelper.getUnreadMessageCount("111"));

        dataHelper.markMessagesRead("111");
        assertEquals(0, dataHelper.getUnreadMessageCount("111"));
    }

    @Test
    public void deliveryStatusIsUpdatedByCallerId() {
        dataHelper.insertMessage(message("c1", "111", "first", 1000));
        int before = notifications(DataHelper.messagesUri);

        // The status is written by caller id and read back through the number-based query, which
        // finds the same row.
        dataHelper.updateCallerDeliveryStatus("c1", (short) 2);
        Cursor cursor = dataHelper.getRecentMessagesByNumber("111", 50);
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(cursor.getColumnIndex("deliverystatus")));
        cursor.close();
        assertEquals(before + 1, notifications(DataHelper.messagesUri));
    }

    @Test
    public void deleteByNumberAndDateRemovesOnlyThatMessage() {
        dataHelper.insertMessage(message("c1", "111", "first", 1000));
        dataHelper.insertMessage(message("c2", "111", "second", 2000));
        int before = notifications(DataHelper.messagesUri);

        // Only the row with number 111 and date 1000 is removed; "second" at 2000 stays.
        dataHelper.deleteMessagesByNumberAndDate("111", 1000);
        Cursor cursor = dataHelper.getRecentMessagesByNumber("111", 50);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("second", cursor.getString(cursor.getColumnIndex("messagecontent")));
        cursor.close();
        assertEquals(before + 1, notifications(DataHelper.messagesUri));
    }

    @Test
    public void anUpgradeThatCannotCopyTheMessagesKeepsThem() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is closed before its file is deleted and rebuilt, so the next getInstance
        // opens the new file from scratch.
        dataHelper.close();
        context.deleteDatabase("mobiledialer.db");
        // A version 2 database whose messages table has no notification column to copy.
        SQLiteDatabase old = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
        old.execSQL("create table subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
        // Only callerid, number, date and messagecontent are given in the insert below; the other
        // columns take their defaults.
        old.execSQL("create table messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null)");
        old.execSQL("insert into messages(callerid, number, date, messagecontent) values ('c1', '111', 1000, 'kept')");
        // Recording version 2 makes DataHelper open this file through its upgrade path, as the
        // test name says.
        old.setVersion(2);
        old.close();

        dataHelper = DataHelper.getInstance(context);
        // Queries the table directly through dbHelper, so the check does not depend on any
        // DataHelper query over the new columns.
        Cursor cursor = dataHelper.dbHelper.getReadableDatabase().rawQuery("SELECT messagecontent FROM messages", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("kept", cursor.getString(0));
        cursor.close();
    }
}
