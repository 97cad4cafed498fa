/*
 * Tests DataHelper's group operations on the Robolectric application's database: renaming, member
 * counts, the newest message of each group, unread counts and deleting a group's messages. Each
 * test gets a DataHelper in setUp and closes it in tearDown. Group messages are built from
 * MessagesTest.message with a group id added. Notification checks count how often
 * DataHelper.messagesUri shows up among the shadow content resolver's notified Uris, so several of
 * them take a baseline first and then expect exactly one more.
 */
package com.elvalio.itelmobiledialer.database;

import static com.elvalio.itelmobiledialer.database.DataHelperTestSupport.notifications;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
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
     * Reuses MessagesTest.message with number "111" so group rows get the same type, delivery
     * status and dates as one-to-one messages; only groupId is added.
     */
    private static MessageRecord groupMessage(String callerId, String groupId, String content, long date) {
        MessageRecord messageRecord = MessagesTest.message(callerId, "111", content, date);
        messageRecord.groupId = groupId;
        return messageRecord;
    }

    @Test
    public void createdGroupIsRenamedAndCountsItsMembers() {
        // The members are passed as one semicolon-joined string; the test expects getGroupNumbers
        // to give them back as two separate numbers, "111" and "222".
        dataHelper.insertGroup("", "g1", "Friends", "111;222", 1);
        dataHelper.updateGroupName("g1", "Family");
        dataHelper.updateGroupMemberCount("g1", 2);

        assertEquals("Family", dataHelper.getGroupName("g1"));
        assertEquals(2, dataHelper.getGroupMemberCount("g1"));
        assertArrayEquals(new String[]{"111", "222"}, dataHelper.getGroupNumbers("g1"));
        // Three writes on the group (insert, rename, member count) are expected to leave three
        // notifications on messagesUri.
        assertEquals(3, notifications(DataHelper.messagesUri));
    }

    @Test
    public void latestGroupConversationsGiveEachGroupsNewestMessageNewestFirst() {
        dataHelper.insertGroupMessage(groupMessage("c1", "g1", "hello", 1000));
        dataHelper.insertGroupMessage(groupMessage("c2", "g2", "other", 2000));
        // No date is passed for the system message, yet the test expects it to be g1's newest row
        // and to sort g1 ahead of g2, whose message is dated 2000, with "system" in its number
        // column.
        dataHelper.insertGroupSystemMessage("c3", "g1", "222 joined");

        Cursor cursor = dataHelper.getLatestGroupConversations();
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("g1", cursor.getString(cursor.getColumnIndex("groupid")));
        assertEquals("222 joined", cursor.getString(cursor.getColumnIndex("messagecontent")));
        assertEquals("system", cursor.getString(cursor.getColumnIndex("number")));
        cursor.moveToNext();
        assertEquals("g2", cursor.getString(cursor.getColumnIndex("groupid")));
        cursor.close();
    }

    @Test
    public void unreadCountSkipsSystemMessagesAndAReceivedAgainMessageStaysRead() {
        dataHelper.insertGroupMessage(groupMessage("c1", "g1", "hello", 1000));
        dataHelper.insertGroupSystemMessage("c2", "g1", "222 joined");
        // One unread: "hello" counts, while the system message for the same group is left out of
        // the count.
        assertEquals(1, dataHelper.getUnreadGroupMessageCount("g1"));

        dataHelper.markGroupMessagesRead("g1");
        // The same caller id c1 arrives again after the group was marked read, and the count stays
        // 0, so a repeated message does not bring back its unread state.
        dataHelper.insertGroupMessage(groupMessage("c1", "g1", "hello", 1000));
        assertEquals(0, dataHelper.getUnreadGroupMessageCount("g1"));
    }

    @Test
    public void deleteByIdsRemovesOnlyThoseGroupsMessages() {
        dataHelper.insertGroupMessage(groupMessage("c1", "g1", "hello", 1000));
        dataHelper.insertGroupMessage(groupMessage("c2", "g2", "other", 2000));
        // The baseline is taken after both inserts, so the final check counts only the
        // notification from the delete.
        int before = notifications(DataHelper.messagesUri);

        dataHelper.deleteGroupMessagesByIds("g1");
        Cursor cursor = dataHelper.getLatestGroupConversations();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("g2", cursor.getString(cursor.getColumnIndex("groupid")));
        cursor.close();
        assertEquals(before + 1, notifications(DataHelper.messagesUri));
    }
}
