package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.invite.InviteContact;
import com.elvalio.itelmobiledialer.rate.PackageInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Every caller shares the one instance that getInstance builds, so all of them go through the same
 * DatabaseHelper until close clears it.
 */
public class DataHelper {
    /**
     * In this class these URIs are used only as keys for notifyChange after writes and are never
     * queried. messagesUri is notified for the messages, group_messages and group_table tables
     * alike, so an observer on it hears about one-to-one and group changes together.
     */
    public final static Uri callLogUri = Uri.parse("sqlite://com.example.dialer/log");
    public final static Uri smsLogUri = Uri.parse("sqlite://com.example.dialer/sms_log");
    public final static Uri subscriberUri = Uri.parse("sqlite://com.example.dialer/subscriber");
    public final static Uri messagesUri = Uri.parse("sqlite://com.example.dialer/messages");
    public final static Uri topupLogUri = Uri.parse("sqlite://com.example.dialer/topuplog");
    public final static Uri mobileMoneyLogUri = Uri.parse("sqlite://com.example.dialer/mobilemoneylog");
    public final static Uri packageTableUri = Uri.parse("sqlite://com.example.dialer/package_table");
    public final static Uri subscribedPackageUri = Uri.parse("sqlite://com.example.dialer/subscribed_package_table");
    public final static Uri callGroupUri = Uri.parse("sqlite://com.example.dialer/call_group_table");
    public static final Uri blockedContactsUri = Uri.parse("sqlite://com.example.dialer/blocked_contacts_table");
    public static final Uri rechargeHistoryUri = Uri.parse("sqlite://com.example.dialer/recharge_history_table");
    /**
     * Set by getInstance on the first call and reset to null by close, after which the next
     * getInstance builds a fresh instance.
     */
    private static DataHelper instance = null;
    /**
     * Opens mobiledialer.db at schema version 8; each method asks it for a readable or writable
     * database rather than holding one.
     */
    DatabaseHelper dbHelper;
    /**
     * Application context taken from whatever context was passed in, so the long-lived instance
     * does not keep the caller's context alive; it feeds the content resolver and every
     * ContactUtil lookup.
     */
    private Context context;

    private DataHelper(Context context) {
        this.context = context.getApplicationContext();
        dbHelper = new DatabaseHelper(context, "mobiledialer.db", 8);
        // Runs on every construction. That includes the first getInstance after close, which
        // refreshes subscriber details and sets every presencestate to 4. Presence therefore
        // starts unknown on each fresh instance.
        resetPresenceStates();//to reset the presence state at start
    }

    /**
     * After this the next getInstance call builds a new DataHelper, and that construction runs the
     * subscriber refresh and presence reset again.
     */
    public void close() {
        dbHelper.close();
        instance = null;
    }

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test under the class lock stops two threads that both saw null from each building
     * one. Only the context given on the creating call is used; later calls ignore their argument.
     */
    public static DataHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DataHelper.class) {
                if (instance == null)
                    instance = new DataHelper(context);
            }
        }
        return instance;
    }

    /**
     * Stores one call record and notifies callLogUri. Any exception, including a null number, is
     * caught and logged, so the caller cannot tell whether the row was written.
     */
    public void insertCallLog(CallLogEntry callLogEntry) {
        Log.i("jdoe-dialer-test", "[DataHelper] createCallLog ++");
        try {
            ContentValues values = new ContentValues();
            // Every non-digit is removed before storing, so "+1 (555) 0199" is saved as
            // "15550199". Searches in getCallLogsForNumbers and searchCallLogs strip their input
            // to digits the same way so that it can match.
            values.put("number", callLogEntry.number.replaceAll("\\D", ""));

            Log.i("jdoe-dialer-test", "callLogEntry.number = " + callLogEntry.number);

            values.put("type", callLogEntry.type);
            values.put("date", callLogEntry.date);
            values.put("duration", callLogEntry.duration);
            values.put("call_type", callLogEntry.callType);
            values.put("cost", callLogEntry.cost);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("log", null, values);
            context.getContentResolver().notifyChange(callLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("jdoe-dialer-test", "[DataHelper] createCallLog exception");
        }
        Log.i("jdoe-dialer-test", "[DataHelper] createCallLog --");
    }

    /**
     * Returns at most maxRows rows, one per number, because the query groups by number. Columns
     * other than number are bare columns in a grouped query, so SQLite takes them from one row of
     * the group that it picks itself. Returns null on error; the caller closes the cursor.
     */
    public Cursor getSmsLogs(int maxRows) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("sms_log", new String[]{"_id", "number", "date", "type", "content", "cost"}, null,
                    null, "number", null, "date desc", "" + maxRows);
            if (cursor != null) {
                // Calling getCount makes the cursor run its query here, inside the try, so a
                // failing query is caught in this method instead of surfacing later at the caller.
                // The same call appears in the other cursor-returning methods for this reason.
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Adds an SMS row only when no row already carries its message_id, then notifies smsLogUri.
     */
    public void insertSms(SmsRecord message) {
        //if same sms message_id exists, don't insert.
        if (hasSmsMessageId(message.messageId)) {
            return;
        }

        // The duplicate check and this insert are separate statements and no transaction wraps
        // them.
        try {
            ContentValues values = new ContentValues();
            values.put("number", message.number);
            values.put("date", message.date);
            values.put("type", message.type);
            values.put("content", message.content);
            values.put("cost", message.cost);
            values.put("message_id", message.messageId);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("sms_log", null, values);
            context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * True when at least one sms_log row has this message_id. A failing query, such as a null id
     * passed as a bind argument, leaves the result false, and insertSms then goes ahead with the
     * insert.
     */
    public boolean hasSmsMessageId(String message_id) {
        Cursor cursor = null;
        boolean result = false;
        try {
            String query = "SELECT message_id FROM sms_log where message_id = ?";
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery(query, new String[]{message_id});
            Log.i("jdoe-sms-test", "[DataHelper] isSmsMessageIdExists cursor.getCount() = " + cursor.getCount());
            result = (cursor.getCount() > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Changes the type of every sms_log row with this message_id; when no row matches the update
     * touches nothing and observers are still notified.
     */
    public void updateSmsType(String messageId, short type) {
        try {
            ContentValues values = new ContentValues();
            values.put("type", type);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("sms_log", values, "message_id=?", new String[]{messageId});
            context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the largest sms_log _id, or 0 when the table is empty or the query fails.
     */
    public int getMaxSmsId() {
        Cursor cursor = null;
        int id = 0;
        try {
            // An aggregate without GROUP BY always yields exactly one row; on an empty table its
            // value is NULL, which getInt reads as 0.
            String query = "SELECT max(_id) FROM sms_log";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                cursor.getCount();
            }
            cursor.moveToFirst();
            id = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.moveToFirst();
                id = cursor.getInt(0);
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Finds SMS whose content contains filterString anywhere, one row per number, newest first.
     * Percent and underscore signs in filterString act as LIKE wildcards, and a null filterString
     * becomes the literal text "%null%". Returns null on error.
     */
    public Cursor searchSmsLogs(String filterString) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(true, "sms_log", new String[]{"_id", "number", "date", "type", "content", "cost"},
                    "content LIKE ?", new String[]{"%" + filterString + "%"}, "number", null, "date desc", null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Lists every subscriber sorted first by presencestate ascending and then by name without
     * regard to case. A failing query leaves the result null; a returned cursor must be closed by
     * the caller.
     */
    public Cursor getSubscribers() {
        String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC";
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query,
                    null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Counts subscriber rows by fetching their ids and reading the cursor size; returns 0 when the
     * query fails.
     */
    public int getSubscriberCount() {
        String query = "SELECT _id from subscriber";
        int count = 0;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery(query,
                    null);
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Walks every subscriber row and calls updateSubscriberDetails for its number, so each row's
     * _id, name and lookup_key are reloaded from the device contacts and two notifications go out
     * per row. resetPresenceStates calls this, which makes it part of every DataHelper
     * construction.
     */
    public void refreshSubscriberNames() {
        Cursor cursor = getSubscribers();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String contactName = com.elvalio.itelmobiledialer.util.ContactUtil.getContactName(context, number);
                    if (name != null) {
                        name.equalsIgnoreCase(contactName);
                    }
                    updateSubscriberDetails(number);


                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Collects every stored subscriber number in table order. The result is an empty list, never
     * null, when the table is empty or the query fails.
     */
    public ArrayList<String> getSubscriberNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT _id, number from subscriber", null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    numbers.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return numbers;
    }

    /**
     * Adds a subscriber for a number that has a contact name and is not yet stored under exactly
     * that number, then notifies subscriberUri.
     */
    public void addSubscriber(String number) {
        if(subscriberNumberExists(number)){
            //exists. Do not add again
            return;

        }
        try {
            // A number with no contact name is not stored at all, so only numbers found in the
            // device contacts become subscribers.
            String name = com.elvalio.itelmobiledialer.util.ContactUtil.getContactName(context, number);


            if (name != null) {
                ContentValues values = new ContentValues();
                values.put("number", number);
                // The row's _id is the contact id, which is what getSubscriberPresenceById and
                // subscriberIdExists look up later.
                values.put("_id", com.elvalio.itelmobiledialer.util.ContactUtil.getContactId(context, number));
                values.put("name", name);
                values.put("presencenote", " ");
                values.put("lookup_key", com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, number));

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.insert("subscriber", null, values);
                context.getContentResolver().notifyChange(subscriberUri, null);
                Log.i("datahelper", "subsciber added " + number);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every subscriber row in one statement and notifies subscriberUri.
     */
    public void clearSubscribers() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from subscriber";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates or replaces a group_table row with a member count of 1 and notifies messagesUri.
     * groupName is read before the try, so a null name throws to the caller, while an empty name
     * is stored as "Group".
     */
    public void insertGroup(String content, String groupId, String groupName, String number, int creator) {
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", 1);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // replace inserts the row, or, when it conflicts with a unique constraint on
            // group_table, deletes the conflicting row first and inserts this one in its place.
            db.replace("group_table", null, values);
            context.getContentResolver().notifyChange(messagesUri, null);
            Log.i("datahelper", "group added " + groupName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites number, name, creator and member count of the group_table rows with this groupId.
     * Unlike insertGroup it never inserts, so an unknown groupId changes nothing. An empty name is
     * stored as "Group", and a null name throws before the try.
     */
    public void updateGroup(String content, String groupId, String groupName, String number, int creator, int count) {
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", count);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_table", values, "groupid=?", new String[]{groupId});
            context.getContentResolver().notifyChange(messagesUri, null);
            Log.i("datahelper", "group added " + groupName);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a group notice as a message from the number "system" with message type 2, the
     * current time and notification set to 1. Because the unread counts only take rows whose
     * notification is 0, these notices are stored as already read. insertGroupMessage drops it
     * when an identical callerId, number and content row already exists.
     */
    public void insertGroupSystemMessage(String callerId, String groupId, String systemMessage) {
        MessageRecord messageRecord = new MessageRecord();


        messageRecord.number = "system";
        messageRecord.groupId = groupId;
        messageRecord.messageType = 2;
        messageRecord.date = System.currentTimeMillis();
        messageRecord.content = systemMessage;
        messageRecord.callerId = callerId;
        messageRecord.notification = 1;

        insertGroupMessage(messageRecord);

    }

    /**
     * Sets the member count for this groupId; an unknown groupId updates no row.
     */
    public void updateGroupMemberCount(String groupId, int count) {
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("member", count);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_table", values, "groupid = ?", new String[]{groupId});
            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the group name as given. Unlike insertGroup and updateGroup, an empty name is stored
     * empty, not replaced with "Group".
     */
    public void updateGroupName(String groupId, String groupName) {
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("groupname", groupName);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_table", values, "groupid = ?", new String[]{groupId});
            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored number text for the group and returns how many rows changed. The result
     * is 0 both when no row has this groupId and when the update fails.
     */
    public int updateGroupNumber(String groupId, String number) {
        int rowsEffected = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            values.put("number", number);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            rowsEffected = db.update("group_table", values, "groupid = ?", new String[]{groupId});
            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsEffected;
    }

    /**
     * Returns the name from the first group_table row with this groupId, or null when there is
     * none or the query fails.
     */
    public String getGroupName(String groupId) {
        String groupName = null;
        Cursor cursor = null;
        try {
            String query = "SELECT groupname FROM group_table where groupid = ?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count > 0) {
                groupName = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.moveToFirst();

            if (cursor != null)
                cursor.close();

        }
        return groupName;
    }

    /**
     * Returns the creator value of the first matching group_table row. When no row matches, or the
     * query throws, the method falls back to 1. The finally block still closes the cursor after
     * the return inside the try.
     */
    public int getGroupCreator(String groupId) {
        Cursor cursor = null;
        try {
            String query = "SELECT creator FROM group_table where groupid = ?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count == 0) {
                return 1;
            } else {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.moveToFirst();

            if (cursor != null)
                cursor.close();
        }
        return 1;
    }

    /**
     * Returns the stored member count, or 0 when no row matches or the query fails.
     */
    public int getGroupMemberCount(String groupId) {
        Cursor cursor = null;
        try {
            String query = "SELECT member FROM group_table where groupid = ?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query, new String[]{String.valueOf(groupId)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            cursor.moveToFirst();

            if (count == 0) {
                return count;
            } else {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.moveToFirst();

            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * The number column holds several numbers joined by semicolons, and this splits them. For
     * example "111;222;333" gives ["111", "222", "333"]; a trailing semicolon adds no empty entry,
     * because String.split drops trailing empty strings. Returns null when no row matches, when
     * the stored value is null or on any error.
     */
    public String[] getGroupNumbers(String groupId) {
        Cursor cursor = null;

        try {
            String query = "SELECT number FROM group_table where groupid = ?";
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(query,
                    new String[]{groupId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String numbers = cursor.getString(0);
                return numbers.split(";");

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;

    }

    /**
     * Stores a one-to-one message unless messageExists finds a row with the same callerid, number
     * and content, then notifies both messagesUri and subscriberUri so conversation lists and
     * subscriber views refresh.
     */
    public void insertMessage(MessageRecord messageRecord) {

        try {
            if (messageExists(messageRecord)) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("number", messageRecord.number);
            values.put("date", messageRecord.date);
            values.put("notification", messageRecord.notification);
            values.put("messagecontent", messageRecord.content);
            values.put("messagetype", messageRecord.messageType);
            values.put("callerid", messageRecord.callerId);
            values.put("deliverystatus", messageRecord.deliveryStatus);
            // received is stamped with the current time at storage, separate from the message's
            // own date; getRecentMessagesByNumber uses it to put the chosen rows in display order.
            values.put("received", System.currentTimeMillis());

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // replace rather than insert, so a row that conflicts with a unique constraint on
            // messages is overwritten instead of making the insert fail.
            long id = db.replace("messages", null, values);
            Log.d("message inserted", "" + id);
            context.getContentResolver().notifyChange(messagesUri, null);
            context.getContentResolver().notifyChange(subscriberUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores a group message in group_messages. Returns without writing when group_messages
     * already has the same callerid, number and content.
     */
    public void insertGroupMessage(MessageRecord messageRecord) {

        try {
            // The duplicate test looks at callerid, number and content in group_messages only;
            // groupId takes no part in it.
            if (messageExists("group_messages", messageRecord)) {
                return;
            }

            ContentValues values = new ContentValues();
            values.put("number", messageRecord.number);
            values.put("date", messageRecord.date);
            values.put("notification", messageRecord.notification);
            values.put("messagecontent", messageRecord.content);
            values.put("messagetype", messageRecord.messageType);
            values.put("groupid", messageRecord.groupId);
            values.put("callerid", messageRecord.callerId);
            values.put("deliverystatus", messageRecord.deliveryStatus);
            // As in insertMessage, received records when the row was stored and drives the order
            // of getRecentGroupMessages.
            values.put("received", System.currentTimeMillis());


            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.replace("group_messages", null, values);

            Log.d("message inserted", "" + id);
            context.getContentResolver().notifyChange(messagesUri, null);
            context.getContentResolver().notifyChange(subscriberUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives one row per one-to-one number and one row per group, newest first, for a conversation
     * list. Rows from messages carry a NULL groupid, which lets a reader tell them apart from
     * group rows. Returns null when the query fails; the caller closes the cursor.
     */
    public Cursor getLatestConversations() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // In each half, _id is the largest id in the group and date the latest date; HAVING
            // keeps a group only when date equals its maximum. The other columns are bare columns,
            // taken from a row SQLite chooses. UNION merges both halves, drops identical rows, and
            // the final ORDER BY sorts the union by date.
            String LATEST_MESSAGES_SQL = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus,  Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date) UNION SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC";
            cursor = db.rawQuery(LATEST_MESSAGES_SQL, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same as the group half of getLatestConversations but without deliverystatus: one row per
     * groupid with its largest _id and latest date, newest group first.
     */
    public Cursor getLatestGroupConversations() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String LATEST_GROUP_MESSAGES_SQL = "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) ORDER BY date DESC";
            cursor = db.rawQuery(LATEST_GROUP_MESSAGES_SQL, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Matches messages whose number or content contains filterString, one row per number. The date
     * column here is the earliest date in each group, so results are sorted by when each
     * conversation's first matching message was dated, newest first. Returns null on error.
     */
    public Cursor searchMessages(String filterString) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String SEARCH_MESSAGES_SQL = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM messages where messages.number like ? OR messages.messagecontent like ? GROUP BY number ORDER BY date DESC";
            cursor = db.rawQuery(SEARCH_MESSAGES_SQL, new String[]{"%" + filterString + "%", "%" + filterString + "%"});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Returns the limit newest messages for one number, ordered oldest-received first for display.
     * With 50 stored messages and a limit of 20, the inner query keeps the 20 with the latest date
     * and the outer query sorts those 20 by received ascending. A negative limit means no limit in
     * SQLite, so every message for the number comes back.
     */
    public Cursor getRecentMessagesByNumber(String number, int limit) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // limit is an int, so only a number can be spliced into the SQL; the number itself is
            // bound through the placeholder.
            String RECENT_MESSAGES_SQL = "select * from (select * from messages where number=? order by date desc limit " + limit + ") as t order by received asc";
            cursor = db.rawQuery(RECENT_MESSAGES_SQL,
                    new String[]{number});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Group version of getRecentMessagesByNumber: the limit newest rows by date for one groupId,
     * returned in ascending received order. Returns null on error.
     */
    public Cursor getRecentGroupMessages(String groupId, int limit) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String RECENT_GROUP_MESSAGES_SQL = "select * from (select * from group_messages where groupid=? order by date desc limit " + limit + ") as t order by received asc";
            cursor = db.rawQuery(RECENT_GROUP_MESSAGES_SQL,
                    new String[]{groupId});
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Returns the number of the newest call log row, or an empty string when the log is empty.
     * This method has no catch, so a database error reaches the caller, and the finally block
     * still closes the cursor.
     */
    public String getLastCallNumber() {
        String number = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The limit is carried inside the orderBy text, so the generated SQL ends with ORDER
            // BY date desc limit 1.
            cursor = db.query("log", new String[]{"number"}, null, null, null, null, "date desc limit 1");
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst())
                    number = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * Duplicate test used by insertMessage, limited to the messages table.
     */
    public boolean messageExists(MessageRecord messageRecord) {
        return messageExists("messages", messageRecord);
    }

    /**
     * True when the table already has a row whose callerid, number and content all equal the
     * record's. Each value is converted with String.valueOf before it is bound; a query error
     * leaves the result false, which lets the caller insert.
     */
    private boolean messageExists(String table, MessageRecord messageRecord) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query(table, new String[]{"_id"}, "callerid = ? and number = ? and messagecontent = ?",
                    new String[]{String.valueOf(messageRecord.callerId), String.valueOf(messageRecord.number),
                            String.valueOf(messageRecord.content)}, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Decides whether a number belongs to a subscriber that is linked to the same contact. An
     * empty number returns false at once, and a null number throws before the try, because its
     * length is read first.
     */
    public boolean isSubscriberContact(String number) {
        if (number.length() == 0) {
            return false;
        }
        Cursor cursor = null;
        boolean exists = false;
        String lookupkey = com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, number);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A row matches when lookup_key equals the contact's lookup key for this number and
            // one number ends with the other. For example, "5550199" matches a stored "15550199",
            // and "15550199" matches a stored "5550199".
            cursor = db.query("subscriber", new String[]{"_id"}, "lookup_key = ? and (number like ? OR ? like '%' || number)",
                    new String[]{String.valueOf(lookupkey), "%" + number, number}, null, null, null);

            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Same result as isSubscriberContact, including its empty-number and null-number behaviour.
     */
    public boolean isSubscriber(String number) {

        return isSubscriberContact(number);

    }

    /**
     * True when any subscriber row carries this lookup key. A null key cannot be bound, so the
     * query throws, the exception is caught, and the result is false.
     */
    public boolean hasSubscriberLookupKey(String lookupKey) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("subscriber", new String[]{"_id"}, "lookup_key = ?", new String[]{lookupKey}, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Maps a number to the form stored for the subscriber linked to the same contact, using the
     * same suffix match as isSubscriberContact. For example, input "5550199" with a stored
     * "15550199" under that contact's lookup key returns "15550199". Without a match, or on error,
     * the input comes back unchanged.
     */
    public String findSubscriberNumber(String number) {
        String existingNumber=null;
        String lookupKey = com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, number);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("subscriber", new String[]{"_id", "number"}, "lookup_key = ? and (number like ? OR ? like '%' || number)",
                    new String[]{String.valueOf(lookupKey), "%" + number, number}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                existingNumber=cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return existingNumber==null?number:existingNumber;
    }

    /**
     * True when any group_table row has this groupId; false on no match or error.
     */
    public boolean groupExists(String groupId) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("group_table", new String[]{"groupid"}, "groupid = ?", new String[]{groupId}, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Exact comparison: unlike isSubscriberContact, "5550199" does not match a stored "15550199".
     * addSubscriber relies on this, so the same person entered under two spellings of a number can
     * get two rows.
     */
    public boolean subscriberNumberExists(String number) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("subscriber", new String[]{"_id"}, "number = ?", new String[]{number}, null, null, null);
            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Writes presence state and note for the subscriber with exactly this number; an unstored
     * number changes nothing. callLogUri is notified too because getAllCallLogs and searchCallLogs
     * join presencestate from subscriber into their rows.
     */
    public void updateSubscriberPresence(String number, int state, String presenceNote) {

        Log.i("publish-test", "updateSubscriber ++");
        Log.i("publish-test", "number = " + number);
        Log.i("publish-test", "state = " + state);
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("presencestate", state);
            values.put("presencenote", presenceNote);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("subscriber", values, "number=?", new String[]{number});
            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("publish-test", "updateSubscriber --");
    }

    /**
     * Reloads _id, name and lookup_key from the device contacts for the rows with this number. A
     * contact without a name stores an empty string rather than null. Both subscriberUri and
     * messagesUri are notified, since conversation views also show subscriber details.
     */
    private void updateSubscriberDetails(String number) {

        try {
            ContentValues values = new ContentValues();
            values.put("_id", com.elvalio.itelmobiledialer.util.ContactUtil.getContactId(context, number));
            String name = com.elvalio.itelmobiledialer.util.ContactUtil.getContactName(context, number);
            if (name == null)
                name = "";
            values.put("name", name);
            values.put("lookup_key", com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, number));
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("subscriber", values, "number=?", new String[]{number});
            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the image hash and refreshes _id and lookup_key from the contacts for an existing
     * subscriber. It only updates, so for an unknown number rows is 0 and nothing is written.
     */
    public void updateSubscriberImage(String subscriber, String hash) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", subscriber);
            values.put("_id", com.elvalio.itelmobiledialer.util.ContactUtil.getContactId(context, subscriber));
            values.put("lookup_key", com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, subscriber));
            values.put("subscriberimagehash", hash);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rows = db.update("subscriber", values, "number = ?", new String[]{subscriber});
            context.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("rlee", "subsciber updated " + subscriber + " rows affected " + rows);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored image hash for the exact number, or null when there is no row, the value
     * is null, or the query fails.
     */
    public String getSubscriberImageHash(String subscriber) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("subscriber", new String[]{"subscriberimagehash"}, "number=?", new String[]{subscriber}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Runs refreshSubscriberNames first, so every subscriber row is refreshed from the contacts
     * before the bulk presence write. Called from the constructor, which puts this work on the
     * thread that first calls getInstance.
     */
    public void resetPresenceStates() {

        Log.i("database", "hello there");
        try {
            refreshSubscriberNames();
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The 1=1 selection matches every row; the number of rows changed is logged.
            Log.i("database", "hello there" + db.update("subscriber", values, "1=1", null));
            context.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when a subscriber row has exactly this number and 0 when it has none or the query
     * fails.
     */
    public int hasSubscriberRecord(String number) {
        Cursor cursor = null;
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(
                    "select presencestate from subscriber where number=?", new String[]{number});

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns the presencestate stored for the exact number. Both a missing row and a failed query
     * give 0, unlike getSubscriberPresenceById, which gives 4 for a missing row.
     */
    public int getPresenceState(String number) {
        Cursor cursor = null;
        int state = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            cursor = db.rawQuery(
                    "select presencestate from subscriber where number=?", new String[]{number});

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    state = cursor.getInt(cursor.getColumnIndex("presencestate"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return state;
    }

    /**
     * Sets notification to 1 on every messages row for the number, sent and received alike; after
     * this getUnreadMessageCount returns 0 for that number.
     */
    public void markMessagesRead(String number) {

        try {
            ContentValues values = new ContentValues();

            values.put("notification", (short) 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("messages", values, "number=?", new String[]{number});

            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets notification to 1 on every group_messages row of the group, which brings
     * getUnreadGroupMessageCount to 0 for it.
     */
    public void markGroupMessagesRead(String groupid) {
        try {
            ContentValues values = new ContentValues();

            values.put("notification", (short) 1);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_messages", values, "groupid=?", new String[]{groupid});

            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts messages for the number with messagetype 1 and notification 0. count() always yields
     * one row, so a number with no such messages gives 0, and rows whose notification is NULL are
     * not counted.
     */
    public int getUnreadMessageCount(String number) {
        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "select count(notification) as cnt from messages where number=? and messagetype =1 and notification =0";

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{number});

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Counts group messages of any messagetype other than 0 that still have notification 0. System
     * notices from insertGroupSystemMessage have type 2 but are stored with notification 1, so
     * they add nothing.
     */
    public int getUnreadGroupMessageCount(String groupId) {
        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "select count(notification) as cnt from group_messages where groupid=? and messagetype <>0 and notification =0";

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{groupId});

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex("cnt"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Lists every top-up row, newest date first; returns null on error.
     */
    public Cursor getTopupLogs() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("topuplog", new String[]{"_id", "topupid", "number", "amount", "status", "date"}, null,
                    null, null, null, "date desc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Inserts a top-up row as given, without a duplicate check, then notifies topupLogUri.
     */
    public void insertTopup(LogRecord topupObject) {

        try {

            ContentValues values = new ContentValues();
            values.put("topupid", topupObject.topupId);
            values.put("number", topupObject.number);
            values.put("amount", topupObject.amount);
            values.put("date", topupObject.date);
            values.put("status", topupObject.status);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("topuplog", null, values);
            context.getContentResolver().notifyChange(topupLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Collects the topupid of every row whose status is 2 or 3. The array is sized from the cursor
     * count, so it is empty when nothing matches; it stays null if the query fails before it is
     * allocated.
     */
    public String[] getPendingTopupIds() {
        Cursor cursor = null;
        String[] ids = null;

        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT topupid from topuplog WHERE status=2 or status=3";

            cursor = db.rawQuery(query, null);

            ids = new String[cursor.getCount()];

            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    ids[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Sets the status of every row with this topupId; topupid itself is written back with the same
     * value. topupId is an int, so only digits reach the spliced WHERE clause.
     */
    public void updateTopupStatus(int topupId, int topupStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", topupId);
            values.put("status", topupStatus);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("topuplog", values, "topupid=" + topupId, null);
            context.getContentResolver().notifyChange(topupLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Newest call log rows whose type is anything other than 3, at most maxRows of them; returns
     * null on error.
     */
    public Cursor getCallLogs(int maxRows) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("log", new String[]{"_id", "number", "type", "date", "duration"}, "type != 3",
                    null, null, null, "date desc", "" + maxRows);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Newest call log rows whose type is 3, at most maxRows; the complement of getCallLogs.
     */
    public Cursor getType3CallLogs(int maxRows) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("log", new String[]{"_id", "number", "type", "date", "duration"}, "type = 3",
                    null, null, null, "date desc", "" + maxRows);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Sets the delivery status on every one-to-one message with this callerId; group messages are
     * handled by updateGroupDeliveryStatus.
     */
    public void updateCallerDeliveryStatus(String callerId, short deliveryStatus) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", deliveryStatus);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("messages", values, "callerid=?", new String[]{callerId});

            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the one-to-one messages matching both number and callerId, then notifies subscriber
     * and message observers.
     */
    public void deleteFailedMessage(String number, String callerId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("messages", "number=? and callerid = ?", new String[]{number, callerId});
            Log.d("DataHelper", "Deleted file entry for failed file for callid:" + callerId);

            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the number's file messages with messagetype 0 and deliverystatus 404, newest first,
     * with every column. Returns null on error.
     */
    public Cursor getFailedFileMessages(String number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // In LIKE the square brackets are ordinary characters, so content must start with the
            // text "[file]:"; SQLite's LIKE ignores ASCII case, so "[FILE]:" also matches.
            cursor = db.query("messages", null, "messagecontent like '[file]:%' and number=? and deliverystatus = 404 and messagetype=" + 0, new String[]{number}, null, null, "date desc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Sets the delivery status on every group_messages row with this callerId.
     */
    public void updateGroupDeliveryStatus(String callerId, short deliveryStatus) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", deliveryStatus);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_messages", values, "callerid=?", new String[]{callerId});

            context.getContentResolver().notifyChange(subscriberUri, null);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists subscribers whose number is not in the given array, sorted by presencestate and then
     * name. For three numbers the list becomes "(?, ?, ?)" and the array supplies the bound
     * values. An empty array gives "()", which SQLite accepts, so every subscriber is returned. A
     * null element cannot be bound, and the method then returns null.
     */
    public Cursor getNonMemberSubscribers(String[] numbers) {
        Cursor cursor = null;

        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("(");

            // one placeholder per number, bound below
            for (int i = 0; i < numbers.length; i++) {
                if (i == 0) {
                    strBuilder.append("?");
                } else {
                    strBuilder.append(", ");
                    strBuilder.append("?");
                }
            }
            strBuilder.append(")");

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number NOT IN " + strBuilder.toString() + " ORDER BY presencestate ASC, name ASC";
            cursor = db.rawQuery(query,
                    numbers);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cursor;
    }

    /**
     * Returns one row for each given number: the stored subscriber rows first, then a placeholder
     * row for each number with no subscriber row. For ["111", "222"] where only "111" is stored,
     * the cursor holds the real "111" row followed by a placeholder for "222". Returns null on
     * error.
     */
    public Cursor getSubscribersInNumbers(String[] numbers) {

        Cursor cursor = null;

        try {

            ArrayList<String> numberList = new ArrayList<String>();
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("(");
            // one placeholder per number, bound below
            for (int i = 0; i < numbers.length; i++) {
                numberList.add(numbers[i]);
                if (i == 0) {
                    strBuilder.append("?");
                } else {
                    strBuilder.append(", ");
                    strBuilder.append("?");
                }
            }
            strBuilder.append(")");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber WHERE number IN " + strBuilder.toString() + " ORDER BY presencestate ASC, name ASC";
            // The caller must close the returned cursor; it wraps this one, and a MergeCursor
            // closes the cursors it holds when it is closed itself.
            Cursor realSubs = db.rawQuery(query, numbers);
            String COL_ID = "_id";

            String COL_LOOKUPKEY = "lookup_key";
            String COL_NUMBER = "number";
            String COL_NAME = "name";

            String COL_PRESENCESTATE = "presencestate";
            String COL_PRESENCENOTE = "presencenote";
            String COL_MESSAGE_ADD1 = "s_id";
            String COL_MESSAGE_ADD2 = "_id";
            // The placeholder columns start with s_id and put _id second, while the real rows
            // start with _id, so a column position means different things in the two parts of the
            // merged cursor.
            MatrixCursor placeholderRows = new MatrixCursor(
                    new String[]{COL_MESSAGE_ADD1, COL_MESSAGE_ADD2, COL_NUMBER, COL_NAME, COL_LOOKUPKEY,
                            COL_PRESENCESTATE, COL_PRESENCENOTE});

            if (realSubs != null) {
                if (realSubs.moveToFirst()) {
                    do {
                        String number = realSubs.getString(realSubs.getColumnIndex("number"));
                        // remove takes out one occurrence per stored row. If a number appears
                        // twice in the input but is stored once, one copy stays in the list and
                        // also gets a placeholder.
                        if (numberList.contains(number)) {
                            numberList.remove(number);
                        }

                    } while (realSubs.moveToNext());
                }
                // numbers without a subscriber row get a placeholder row
                for (String missingNumber : numberList) {

                    // Placeholder rows use the number itself as lookup_key, an empty name and
                    // note, and fixed values for the two id columns and presencestate.
                    placeholderRows.addRow(new Object[]{1001, 1001, missingNumber, "", missingNumber, 4, ""});

                }

                // The real rows come first and the placeholders after them, so the subscriber sort
                // order holds only within the first part.
                Cursor[] cursors = {realSubs, placeholderRows};
                cursor = new MergeCursor(cursors);
            } else {
                for (String missingNumber : numberList) {

                    placeholderRows.addRow(new Object[]{1001, 1001, missingNumber, "", missingNumber, 4, ""});

                }
                Cursor[] cursors = {placeholderRows};
                cursor = new MergeCursor(cursors);
            }

            if (cursor != null) {
                cursor.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }


    public void deleteSmsLogsById(String smsLogIds) {
        //smsLogIds contains sms id's of _id's which are delimited with comma. e.g., 1,2,3 ...
        //SMS logs for corresponding _ids to be deleted.

        List<String> smsLogIdList = Arrays.asList(smsLogIds.split(","));
        // Each id is deleted by its own statement and no transaction wraps them. If one fails, the
        // earlier deletes stay and the notification is skipped. An id that matches no row deletes
        // nothing.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < smsLogIdList.size(); i++) {
                db.delete("sms_log", "_id = ?", new String[]{smsLogIdList.get(i)});
            }

            context.getContentResolver().notifyChange(smsLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes every SMS row for exactly this number and notifies smsLogUri.
     */
    public void deleteSmsLogsByNumber(String number) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("sms_log", "number = ?", new String[]{number});
            context.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the whole SMS thread for one number, oldest first, without the cost column; returns
     * null on error.
     */
    public Cursor getSmsLogsByNumber(String number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("sms_log", new String[]{"_id", "number", "date", "type", "content"}, "number=?",
                    new String[]{number}, null, null, "date asc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Removes one-to-one messages whose number and date both match exactly; date is a long spliced
     * into the clause, so only digits and a sign can appear there.
     */
    public void deleteMessagesByNumberAndDate(String number, long date) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("messages", "number = ? and date =" + date, new String[]{number});
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes call log rows matching both number and date. Numbers are stored digit-only by
     * insertCallLog, so the number passed here must be in that form to match.
     */
    public void deleteCallLogByNumberAndDate(String number, long date) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("log", "number = ? and date =" + date, new String[]{number});
            context.getContentResolver().notifyChange(callLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes call log rows one id at a time without a transaction and notifies once at the end; a
     * failure part way leaves earlier deletions in place and skips the notification.
     */
    public void deleteCallLogsByIds(String callLogIds) {
        //callLogIds contains call id's of _id's which are delimited with comma. e.g., 1,2,3 ...
        //call logs for corresponding _ids to be deleted.

        List<String> callLogIdList = Arrays.asList(callLogIds.split(","));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < callLogIdList.size(); i++) {
                db.delete("log", "_id = ?", new String[]{callLogIdList.get(i)});
            }

            context.getContentResolver().notifyChange(callLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the whole call log, both the rows with type 3 and the others.
     */
    public void clearCallLogs() {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from log";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(callLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only type 3 rows; the counterpart of deleteType3CallLogs.
     */
    public void deleteCallLogsExceptType3() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("log", "type != '3'", null);
            context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only type 3 rows, leaving what getCallLogs shows.
     */
    public void deleteType3CallLogs() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("log", "type = '3'", null);
            context.getContentResolver().notifyChange(callLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The numbers string is split on commas and each part deleted separately; "111,222" removes
     * both threads. Spaces after commas stay in the parts, so "111, 222" looks for " 222".
     */
    public void deleteMessagesByNumbers(String numbers) {

        List<String> numberList = Arrays.asList(numbers.split(","));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < numberList.size(); i++) {
                db.delete("messages", "number = ?", new String[]{numberList.get(i)});
            }

            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the one-to-one messages table; group_messages is left as it is.
     */
    public void clearMessages() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from messages";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties group_messages; clearAllGroupMessages runs the same statement.
     */
    public void clearGroupMessages() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from group_messages";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The groupIds string is split on commas, and each group's messages are deleted separately;
     * the group_table rows themselves stay.
     */
    public void deleteGroupMessagesByIds(String groupIds) {

        List<String> groupIdList = Arrays.asList(groupIds.split(","));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < groupIdList.size(); i++) {
                db.delete("group_messages", "groupid = ?", new String[]{groupIdList.get(i)});
            }

            context.getContentResolver().notifyChange(messagesUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same statement and notification as clearGroupMessages.
     */
    public void clearAllGroupMessages() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from group_messages";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a group's messages whose date equals the given value exactly.
     */
    public void deleteGroupMessagesByGroupAndDate(String groupid, long date) {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("group_messages", "groupid = ? and date =" + date, new String[]{groupid});
            context.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the SMS log and notifies smsLogUri.
     */
    public void clearSmsLogs() {

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from sms_log";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(smsLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits the comma-separated numbers and deletes each number's SMS rows in turn; a failure
     * part way keeps earlier deletions and skips the notification.
     */
    public void deleteSmsLogsByNumbers(String numbers) {

        List<String> numberList = Arrays.asList(numbers.split(","));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            for (int i = 0; i < numberList.size(); i++) {
                db.delete("sms_log", "number = ?", new String[]{numberList.get(i)});
            }

            context.getContentResolver().notifyChange(smsLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists every mobile money row, newest date first; returns null on error.
     */
    public Cursor getMobileMoneyLogs() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("mobilemoneylog", new String[]{"_id", "transactionid", "number", "amount", "status", "date"}, null,
                    null, null, null, "date desc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Sets the status of each row with this transactionId; the id is an int, so only digits reach
     * the spliced clause.
     */
    public void updateMobileMoneyStatus(int transactionId, int transactionStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", transactionId);
            values.put("status", transactionStatus);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("mobilemoneylog", values, "transactionid=" + transactionId, null);
            context.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like getPendingTopupIds, but it collects transaction ids whose status is 2, 3 or 5; the
     * result is empty when none match and null if the query fails first.
     */
    public String[] getPendingMobileMoneyIds() {
        Cursor cursor = null;
        String[] ids = null;

        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT transactionid from mobilemoneylog WHERE status=2 or status=3 or status=5";

            cursor = db.rawQuery(query, null);

            ids = new String[cursor.getCount()];

            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    ids[i++] = cursor.getString(0);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Inserts a mobile money row as given, with no duplicate check, then notifies
     * mobileMoneyLogUri.
     */
    public void insertMobileMoney(MobileMoneyRecord moneyObject) {

        try {

            ContentValues values = new ContentValues();
            values.put("transactionid", moneyObject.transactionId);
            values.put("number", moneyObject.number);
            values.put("amount", moneyObject.amount);
            values.put("date", moneyObject.date);
            values.put("status", moneyObject.status);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("mobilemoneylog", null, values);
            context.getContentResolver().notifyChange(mobileMoneyLogUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps PackageInfo onto package_table: package_min takes the package duration,
     * package_registration_value the total value and period the validity. No duplicate check is
     * made, so storing the same package twice gives two rows.
     */
    public void insertPackage(PackageInfo packageInfo) {
        Log.i("package-test", "[DataHelper] createPackage ++");
        try {

            ContentValues values = new ContentValues();
            values.put("package_id", packageInfo.getPackageId());
            values.put("package_name", packageInfo.getPackageName());
            values.put("package_min", packageInfo.getPackageDuration());
            values.put("package_registration_value", packageInfo.getTotalPackageValue());
            values.put("package_value", packageInfo.getPackageValue());
            values.put("auto_renew", packageInfo.getAutoRenew());
            values.put("activation_date", packageInfo.getActivationTime());
            values.put("deactivation_date", packageInfo.getDeactivationTime());
            values.put("period", packageInfo.getValidity());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("package_table", null, values);
            context.getContentResolver().notifyChange(packageTableUri, null);
            Log.e("datahelper", "package added " + packageInfo.getPackageName());


        } catch (Exception e) {
            e.printStackTrace();
            Log.i("package-test", "Exception while inserting package");
        }

        Log.i("package-test", "[DataHelper] createPackage --");

    }

    /**
     * Lists every stored package with the highest package_id first; returns null on error.
     */
    public Cursor getPackages() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("package_table", new String[]{"package_id", "package_name",
                            "package_min", "package_registration_value", "package_value", "auto_renew", "activation_date", "deactivation_date", "period"}, null,
                    null, null, null, "package_id desc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Empties package_table and notifies packageTableUri.
     */
    public void clearPackages() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from package_table";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(packageTableUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds an invite row for the number, using the contact name and storing the contact lookup key
     * in the avatar column. There is no try block, no duplicate check and no notification, so
     * database errors reach the caller.
     */
    public void insertInviteContactFromNumber(String number) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", com.elvalio.itelmobiledialer.util.ContactUtil.getContactName(context, number));
        values.put("phone", number);
        values.put("avatar", com.elvalio.itelmobiledialer.util.ContactUtil.getLookupKey(context, number));
        // The date is stored as text in the form hour:minute, AM/PM marker, then day/month/year,
        // using the device's default locale.
        DateFormat df = new SimpleDateFormat("h:mm a dd/MM/yyyy");
        String date = df.format(Calendar.getInstance().getTime());
        values.put("date", date);
        db.insert("invite_contacts", null, values);

    }

    /**
     * Adds the contact only when no row has the same name and phone, so the same phone under a
     * different name is added again. A null name or phone throws from the existence query to the
     * caller.
     */
    public void insertInviteContact(InviteContact contact) {

        if (!inviteContactExists(contact.getName(), contact.getPhone())) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("name", contact.getName());
            values.put("phone", contact.getPhone());
            values.put("avatar", contact.getAvatar());
            DateFormat df = new SimpleDateFormat("h:mm a dd/MM/yyyy");
            String date = df.format(Calendar.getInstance().getTime());
            values.put("date", date);
            db.insert("invite_contacts", null, values);
        }
    }

    /**
     * moveToFirst succeeds only when at least one row matches, so it serves as the existence test.
     * This method has no catch either.
     */
    public boolean inviteContactExists(String name, String phone) {

        String[] columns = {"_id", "name", "phone", "avatar", "date"};
        String selection = " name = ? and phone = ?";
        String[] selectionArgs = {name, phone};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("invite_contacts",
                columns,
                selection,
                selectionArgs, null, null, null, null);

        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes every invite row without notifying any observer.
     */
    public void clearInviteContacts() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("invite_contacts", null, null);
    }

    /**
     * Inserts a call-group member under the given _id and notifies callGroupUri.
     */
    public void insertCallGroupMember(String number, String name, long id) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("name", name);
            values.put("_id", id);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("call_group_table", null, values);
            context.getContentResolver().notifyChange(callGroupUri, null);
            Log.e("datahelper", "Number Added in Call Group " + number);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every call-group member and notifies callGroupUri.
     */
    public void clearCallGroups() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from call_group_table";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(callGroupUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the call-group rows with exactly this number; the number is passed as a bind
     * argument.
     */
    public void deleteCallGroupMember(String number) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from call_group_table where number = ?";
            db.execSQL(sql, new Object[]{number});
            context.getContentResolver().notifyChange(callGroupUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any call-group row has exactly this number.
     */
    public boolean isCallGroupMember(String number) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("call_group_table", new String[]{"number"}, "number = ?", new String[]{number}, null, null, null);

            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Looks up presence by the subscriber _id, which addSubscriber sets to the contact id. A
     * failed query leaves the result at 0.
     */
    public int getSubscriberPresenceById(String id) {

        Cursor cursor = null;
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("subscriber", new String[]{"presencestate"}, "_id = ?", new String[]{id}, null, null, null);

            // 4 when no subscriber row matches
            result = cursor.getCount() > 0 && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndex("presencestate")) : 4;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * True when a subscriber row has this _id; false on no match or error.
     */
    public boolean subscriberIdExists(String id) {
        Cursor cursor = null;
        boolean exists = false;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("subscriber", new String[]{"_id"}, "_id = ?", new String[]{id}, null, null, null);

            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * Inserts a blocked contact under the given _id and notifies blockedContactsUri.
     */
    public void insertBlockedContact(String number, String name, long id) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("name", name);
            values.put("_id", id);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("blocked_contacts_table", null, values);
            context.getContentResolver().notifyChange(blockedContactsUri, null);
            Log.e("datahelper", "Number Added in Blocked List " + number);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every blocked contact and notifies blockedContactsUri.
     */
    public void clearBlockedContacts() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from blocked_contacts_table";
            db.execSQL(sql);
            context.getContentResolver().notifyChange(blockedContactsUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unblocks by deleting the rows with exactly this number.
     */
    public void deleteBlockedContact(String number) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String sql = "delete from blocked_contacts_table where number = ?";
            db.execSQL(sql, new Object[]{number});
            context.getContentResolver().notifyChange(blockedContactsUri, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a blocked row has exactly this number.
     */
    public boolean isBlockedContact(String number) {
        Cursor cursor = null;
        boolean exists = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.query("blocked_contacts_table", new String[]{"number"}, "number = ?", new String[]{number}, null, null, null);

            if (cursor.getCount() > 0) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return exists;
    }

    /**
     * A null filter lists every blocked contact; any other filter keeps the names that contain it,
     * and the number is not searched. Results are sorted by name in descending order; null is
     * returned on error.
     */
    public Cursor getBlockedContacts(String filter) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (filter != null)
                cursor = db.query("blocked_contacts_table", new String[]{"_id", "number", "name"}, "name LIKE ?",
                        new String[]{"%" + filter + "%"}, null, null, "name desc");
            else
                cursor = db.query("blocked_contacts_table", new String[]{"_id", "number", "name"}, null,
                        null, null, null, "name desc");

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Builds one sub-select per number, each taking the newest maxRows log rows whose number
     * contains that number's digits, and joins them with UNION. For ["+1 555-0199", "0200"] and
     * maxRows 5, the SQL holds two sub-selects with LIKE '%15550199%' and LIKE '%0200%', each
     * limited to 5. UNION drops a row that matches both, and with no outer ORDER BY the combined
     * rows come in no set order. Returns null if the query throws.
     */
    public Cursor getCallLogsForNumbers(String[] numbers, int maxRows) {
        Cursor cursor = null;
        StringBuilder strBuilder = new StringBuilder();

        // numbers are reduced to digits before they go into the query
        for (int i = 0; i < numbers.length; i++) {
            // An entry with no digits becomes empty and produces LIKE '%%', which matches every
            // log row.
            String number = numbers[i].replaceAll("[^0-9]", "").trim();
            Log.e("Number", number);
            strBuilder.append("SELECT * from (");
            strBuilder.append("SELECT * from log where ");
            strBuilder.append("number");
            strBuilder.append(" like '%");
            strBuilder.append(number);
            strBuilder.append("%'");
            strBuilder.append(" ORDER BY date desc limit ");
            strBuilder.append(maxRows);
            strBuilder.append(")");
            if (i != numbers.length - 1) {
                strBuilder.append(" UNION ");
            }
        }

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery(strBuilder.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Finds call log rows whose number contains the digits of filter, newest first, each with the
     * presencestate of the matching subscriber or NULL when there is none. A filter with no digits
     * matches every row, and a null filter throws to the caller because it is read before the try.
     */
    public Cursor searchCallLogs(String filter) {
        Cursor cursor = null;

        String filteredNumber = filter.replaceAll("[^0-9]", "").trim();
        Log.e("ContactNumber", "" + filteredNumber);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The join compares log numbers, which insertCallLog stores as digits only, with
            // subscriber numbers as they were stored, so presence is found only where both are
            // written the same way.
            String query = "SELECT log._id,log.number,type,date,duration,call_type," +
                    "cost,presencestate " +
                    "FROM log LEFT OUTER JOIN subscriber ON log.number=subscriber.number WHERE " +
                    " log.number LIKE '%" + filteredNumber + "%' ORDER BY date DESC";
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                Log.e("column", String.valueOf(cursor.getColumnCount()));
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Returns every call log row, newest first, each with the presencestate of the subscriber
     * whose number equals it, or NULL. Returns null on error.
     */
    public Cursor getAllCallLogs(int maxRows) {
        Cursor cursor = null;
        String query;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            query = "SELECT log._id,log.number,type,date,duration,call_type," +
                    "cost,presencestate " +
                    "FROM log LEFT JOIN subscriber ON log.number=subscriber.number ORDER BY date DESC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Lists subscribers whose number is neither in call_group_table nor in blocked_contacts_table,
     * sorted by name. The first query returns all of them; the second keeps those whose name or
     * number contains filter. Returns null on error.
     */
    public Cursor getNonGroupSubscribers(String filter) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (filter == "") {
                String query = "SELECT * from subscriber WHERE  subscriber.number NOT IN ( SELECT number from " +
                        " call_group_table union SELECT number from  blocked_contacts_table ) order by " +
                        " subscriber.name  ASC ";
                cursor = db.rawQuery(query, null);
            } else {
                String query = "SELECT * from (SELECT * from subscriber WHERE subscriber.number NOT IN ( " +
                        "SELECT number from  call_group_table union SELECT number from " +
                        " blocked_contacts_table )) AS temp where temp.name LIKE ? OR temp.number LIKE ? " +
                        " order by  temp.name  ASC ";
                cursor = db.rawQuery(query, new String[]{"%" + filter + "%", "%" + filter + "%"});
            }
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Runs the same two queries, chosen the same way, as getNonGroupSubscribers and returns the
     * same rows.
     */
    public Cursor getNonGroupSubscribersFiltered(String filter) {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            if (filter == "") {
                String query = "SELECT * from subscriber WHERE  subscriber.number NOT IN ( SELECT number from " +
                        " call_group_table union SELECT number from  blocked_contacts_table ) order by " +
                        " subscriber.name  ASC ";
                cursor = db.rawQuery(query, null);
            } else {
                String query = "SELECT * from (SELECT * from subscriber WHERE subscriber.number NOT IN ( " +
                        "SELECT number from  call_group_table union SELECT number from " +
                        " blocked_contacts_table )) AS temp where temp.name LIKE ? OR temp.number LIKE ? " +
                        " order by  temp.name  ASC ";
                cursor = db.rawQuery(query, new String[]{"%" + filter + "%", "%" + filter + "%"});
            }
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * A null filter lists every call-group member; otherwise name or number must contain the
     * filter. Results are sorted by name in descending order; null is returned on error.
     */
    public Cursor searchCallGroupMembers(String filter) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (filter != null)
                cursor = db.query("call_group_table", new String[]{"_id", "number", "name"}, "name LIKE ? OR number LIKE ?",
                        new String[]{"%" + filter + "%","%" + filter + "%"}, null, null, "name desc");
            else
                cursor = db.query("call_group_table", new String[]{"_id", "number", "name"}, null,
                        null, null, null, "name desc");

            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Deletes purchase rows for the product id. No URI is notified.
     */
    public void deletePaypalPurchase(String productId) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("paypal_purchase_table", "product_id = ?", new String[]{productId});
            Log.d("DataHelper", "Deleted file entry for failed file for product id: " + productId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a recharge using a GroupRecord as its carrier: groupId fills amount, content
     * inapp_product_id, number inapp_token, label paypal_product_id, creator type and member
     * status. The date is the moment of insertion. The finally block logs even when the insert
     * failed.
     */
    public void insertRechargeHistory(GroupRecord rechargeObject) {
        try {
            ContentValues values = new ContentValues();
            values.put("amount", rechargeObject.groupId);
            values.put("inapp_product_id", rechargeObject.content);
            values.put("inapp_token", rechargeObject.number);
            values.put("paypal_product_id", rechargeObject.label);
            values.put("type", rechargeObject.creator);
            values.put("status", rechargeObject.member);
            values.put("date", System.currentTimeMillis());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.insert("recharge_history_table", null, values);
            context.getContentResolver().notifyChange(rechargeHistoryUri, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("asmith", "entry created!");
        }
    }

    /**
     * Deletes the recharge row whose _id equals id, which is spliced into the clause as a quoted
     * value.
     */
    public void deleteRechargeHistory(long id) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("recharge_history_table", "_id = '" + id + "'", null);
            context.getContentResolver().notifyChange(rechargeHistoryUri, null);
            Log.d("DataHelper", "Deleted file entry for failed file for product id: " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every recharge row with status 2 and logs how many there are. Returns null if the
     * query throws; the caller closes the cursor.
     */
    public Cursor getPendingRecharges() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            cursor = db.rawQuery("SELECT * from recharge_history_table WHERE status=2", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if(cursor!=null)
            Log.e("asmith"," count "+cursor.getCount());
        return cursor;

    }

    /**
     * Returns the whole recharge history, newest date first; returns null on error.
     */
    public Cursor getRechargeHistory() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT  * FROM recharge_history_table ORDER BY date desc", null);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return cursor;
    }

    /**
     * Sets the status of the in-app recharge rows matching token, product id and type. Token and
     * product id are written back with the values they are matched on, so only status changes.
     * type is an int spliced into the clause, and no row changes when nothing matches.
     */
    public void updateInAppRecharge(String inAppToken,String inAppProductId, int status, int type){
        try {
            ContentValues values = new ContentValues();
            values.put("inapp_token", inAppToken);
            values.put("inapp_product_id", inAppProductId);
            values.put("status", status);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("recharge_history_table", values, "inapp_token=? and " +
                    "inapp_product_id = ? and type="+type, new String[]{inAppToken, inAppProductId});
            context.getContentResolver().notifyChange(rechargeHistoryUri, null);
            Log.e("asmith","In app entry updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status of the rows with this PayPal product id and type; the id is written back
     * unchanged, so only status changes.
     */
    public void updatePaypalRecharge(String paypalProductID, int status, int type) {
        try {
            ContentValues values = new ContentValues();
            values.put("paypal_product_id", paypalProductID);
            values.put("status", status);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("recharge_history_table", values, "paypal_product_id = ? and type="+type, new String[]{paypalProductID});
            context.getContentResolver().notifyChange(rechargeHistoryUri, null);
            Log.e("asmith","paypal entry updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
