/*
 * Creates and upgrades the app's SQLite schema on top of SQLiteOpenHelper. onCreate issues
 * create-if-missing statements for the base tables. While the stored version is still 0, it then
 * calls onUpgrade from 0 up to the target version. onUpgrade steps through each intermediate
 * version, and migrateToVersion dispatches to the matching per-version migration. Migrations share
 * helpers: recreateTable and recreateTableReplacingColumn rebuild a table by renaming it to its
 * name plus _temp, creating the new layout, copying rows and dropping the copy, while addColumn
 * and dropTable log SQL errors instead of throwing, so most failed steps leave the upgrade
 * running.
 */
package com.elvalio.itelmobiledialer.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Target schema version given to the constructor; onCreate passes it to onUpgrade so a new
     * database runs every migration up to it.
     */
    private int version;

    /**
     * Used only by the getDatabaseName fallback on API levels below 14.
     */
    private String databaseName;
    private String TAG = "DataBaseOpenHelper";

    /**
     * The null factory selects the default cursor factory, and SQLiteOpenHelper rejects a version
     * below 1.
     */
    public DatabaseHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this.version = version;
        this.databaseName = databaseName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These are the base tables. Columns and tables added by later migrations are not listed
        // here, such as log's call_type and cost from version 5 and the tables of versions 7 and
        // 8. They reach a new database only through the onUpgrade call below.
        db.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        db.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        db.execSQL("create table if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");
        db.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        db.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
        db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
        db.execSQL("create table if not exists mobilemoneylog(_id integer primary key autoincrement, transactionid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");
        db.execSQL("create table if not exists package_table(package_id integer primary key not null,package_name text,package_min text, package_registration_value text,package_value text, auto_renew text,activation_date Text,deactivation_date text,period text)");
        db.execSQL("create table if not exists subscribed_package_table(package_id integer primary key not null,package_name text,package_value text,package_type text,package_mins text,thumbnail text,groupid text, un_used_min text,available_mins text,subtitle text,activation_date Text,deactivation_date text,period text,un_used_balance text)");
        db.execSQL("create table if not exists call_group_table(_id integer,number text primary key not null, name text)");
        db.execSQL("create table if not exists blocked_contacts_table(_id integer,number text primary key not null, name text)");
        db.execSQL("create table if not exists invited_table(number text primary key not null)");
        db.execSQL("create table if not exists vn_table("
                + "country_name text not null, "
                + "vn_number text primary key, "
                + "exp_date integer not null)");

        db.execSQL("create table if not exists invite_contacts ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phone TEXT, avatar TEXT, date TEXT )");

        // SQLiteOpenHelper calls onCreate only while the stored version is 0 and sets the new
        // version afterwards, so on that path this check holds and each migration up to version
        // then runs against the tables just created; the framework does not call onUpgrade itself
        // after onCreate.
        if (db.getVersion() == 0) {
            Log.i(TAG, "onCreate user is using a very old version... he needs to upgrade to the latest version");
            onUpgrade(db, 0, version);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("db-upgrade-test", "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
        // Runs the steps in order, one version at a time: for oldVersion 3 and newVersion 6 it
        // calls migrateToVersion with 4, 5 and 6. An equal or lower newVersion does nothing here.
        if (newVersion > oldVersion) {
            for (int i = oldVersion; i < newVersion; i++)
                migrateToVersion(db, i + 1);
        }
    }

    private void migrateToVersion(SQLiteDatabase db, int version) {
        // Target version 1 and any version above 8 fall to default and change nothing; version 6's
        // migration only logs.
        switch (version) {
            case 2:
                migrateToVersion2(db);
                break;
            case 3:
                migrateToVersion3(db);
                break;
            case 4:
                migrateToVersion4(db);
                break;
            case 5:
                migrateToVersion5(db);
                break;
            case 6:
                migrateToVersion6(db);
                break;
            case 7:
                migrateToVersion7(db);
                break;
            case 8:
                migrateToVersion8(db);
                break;
            default:
                break;
        }
    }

    /**
     * The only place recreate_history_table is created, so a new database gets it only when the
     * target version is at least 8.
     */
    private void migrateToVersion8(SQLiteDatabase db) {
        Log.e("db-upgrade-test", "migrating to version 8");
        db.execSQL("create table if not exists recharge_history_table(_id integer primary key autoincrement," +
                " amount text,  inapp_token text, inapp_product_id text, paypal_product_id text, type integer not null," +
                " status integer not null, date text not null)");
    }

    /**
     * Creates inapp_purchase_table and paypal_purchase_table, which onCreate does not list; both
     * use if not exists, so on a database that already has them this step changes nothing.
     */
    private void migrateToVersion7(SQLiteDatabase db) {
        Log.e("db-upgrade-test", "migrating to version 7");
        db.execSQL("create table if not exists inapp_purchase_table(_id integer primary key autoincrement," +
                " amount text not null,  token text not null, product_id text not null)");
        db.execSQL("create table if not exists paypal_purchase_table(_id integer primary key autoincrement," +
                " amount text not null, product_id text not null)");
    }

    /**
     * Four rebuilds in order, then the old contacts table is dropped. Each rebuild copies only the
     * listed columns, so the old table must already have every one of them; if the copy fails the
     * helper restores the old table and the migration moves on.
     */
    private void migrateToVersion2(SQLiteDatabase db) {
        Log.i(TAG, "migrating to version 2");

        ArrayList<String> col_names = new ArrayList<>();
        ArrayList<String> col_type = new ArrayList<>();

        col_names.add("_id");
        col_type.add("integer primary key autoincrement");
        col_names.add("number");
        col_type.add("text not null");
        col_names.add("type");
        col_type.add("integer not null");
        col_names.add("time");
        col_type.add("integer not null");
        col_names.add("duration");
        col_type.add("integer not null");


        // Rebuilding log with exactly these five columns discards any other columns it had; time
        // keeps its old name here and is renamed by the second log rebuild below.
        recreateTable(db, "log", col_names, col_type);

        // Added before the sms_log rebuild below, whose copy selects type; if type already exists
        // this call only logs an error. The literal 0 fills existing rows.
        addColumn(db, "sms_log", "type", "integer not null", "0");

        // rename the time column of log, sms_log and topuplog to date
        col_names.clear();
        col_type.clear();

        col_names.add("_id");
        col_type.add("integer primary key autoincrement");
        col_names.add("number");
        col_type.add("text not null");
        col_names.add("type");
        col_type.add("integer not null");
        col_names.add("time");
        col_type.add("integer not null");
        col_names.add("duration");
        col_type.add("integer not null");

        // Index 3 is time, so the new log table names that column date and the copy runs INSERT
        // INTO log(_id, number, type, date, duration) SELECT _id, number, type, time, duration
        // FROM log_temp.
        recreateTableReplacingColumn(db, "log", col_names, col_type, 3, "date");


        col_names.clear();
        col_type.clear();

        col_names.add("_id");
        col_type.add("integer primary key autoincrement");
        col_names.add("number");
        col_type.add("text not null");
        col_names.add("time");
        col_type.add("integer not null");
        col_names.add("content");
        col_type.add("text not null");
        col_names.add("type");
        col_type.add("integer not null");

        // Index 2 picks time here, so its values move into date while type, added above, stays
        // last.
        recreateTableReplacingColumn(db, "sms_log", col_names, col_type, 2, "date");


        col_names.clear();
        col_type.clear();

        col_names.add("_id");
        col_type.add("integer primary key autoincrement");
        col_names.add("topupid");
        col_type.add("integer not null");
        col_names.add("number");
        col_type.add("text not null");
        col_names.add("amount");
        col_type.add("text not null default 0");

        col_names.add("status");
        col_type.add("integer not null");
        col_names.add("time");
        col_type.add("integer not null");

        // Index 5 is the last entry, time, which becomes date; topupid, amount and status keep
        // their names.
        recreateTableReplacingColumn(db, "topuplog", col_names, col_type, 5, "date");

        dropTable(db, "contacts");
    }

    private void migrateToVersion3(SQLiteDatabase db) {
        Log.i(TAG, "migrating to version 3");

        addColumn(db, "subscriber", "name", "text", "''");
        // Both statements share one try, so if received already exists the ALTER fails and the
        // UPDATE is skipped too; otherwise every existing row gets received equal to its date.
        try {
            db.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
            db.execSQL("UPDATE messages SET received = date;");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ArrayList<String> col_names = new ArrayList<>();
        ArrayList<String> col_type = new ArrayList<>();

        col_names.add("callerid");
        col_type.add("text primary key");
        col_names.add("_id");
        col_type.add("integer default 100");
        col_names.add("number");
        col_type.add("text not null");
        col_names.add("messagetype");
        col_type.add("integer not null default 2");
        col_names.add("deliverystatus");
        col_type.add("integer not null default 1");
        col_names.add("date");
        col_type.add("integer not null");
        col_names.add("messagecontent");
        col_type.add("text not null");
        col_names.add("notification");
        col_type.add("integer");
        col_names.add("received");
        col_type.add("integer not null");


        // Rebuilds messages with these nine columns in this order; the copy needs the received
        // column added above, otherwise the helper restores the old table.
        recreateTable(db, "messages", col_names, col_type);


    }

    private void migrateToVersion4(SQLiteDatabase db) {
        Log.i(TAG, "migrating to version 4");
        db.execSQL("create table if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1)");
        db.execSQL("create table if not exists group_messages(callerid text  primary key, _id integer default 100, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");

        // These four statements have no catch, so an SQL error here leaves the upgrade; when
        // SQLiteOpenHelper runs it, its transaction then rolls the whole upgrade back. The copy
        // below omits subscriberimagehash, so that column starts as null in every row.
        db.execSQL("create table temp_sub(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text,subscriberimagehash text)");

        db.execSQL("INSERT INTO temp_sub (_id, number, name, lookup_key, presencestate, presencenote) SELECT _id, number, name, lookup_key, presencestate, presencenote from subscriber");
        db.execSQL("DROP TABLE subscriber");
        db.execSQL("ALTER TABLE temp_sub RENAME TO subscriber");

        ArrayList<String> col_names = new ArrayList<>();
        ArrayList<String> col_types = new ArrayList<>();

        col_names.add("_id");
        col_types.add("integer");
        col_names.add("number");
        col_types.add("text primary key not null");
        col_names.add("name");
        col_types.add("text");
        col_names.add("lookup_key");
        col_types.add("text not null");
        col_names.add("presencestate");
        col_types.add("integer not null default 4");
        col_names.add("presencenote");
        col_types.add("text");
        col_names.add("subscriberimagehash");
        col_types.add("text");

        // Rebuilds subscriber again through the generic helper, via subscriber_temp, with the same
        // seven-column layout created above.
        recreateTable(db, "subscriber", col_names, col_types);
    }

    private void migrateToVersion5(SQLiteDatabase db) {
        Log.e("db-upgrade-test", "migrating to version 5");
        // Each new column gets the SQL literal '' as its default, so existing rows read an empty
        // string in it, including the integer call_type.
        addColumn(db, "log", "call_type", "integer not null", "''");
        addColumn(db, "log", "cost", "text", "''");
        addColumn(db, "sms_log", "cost", "text", "''");
        addColumn(db, "sms_log", "message_id", "text", "''");
    }

    private void migrateToVersion6(SQLiteDatabase db) {
        Log.e("db-upgrade-test", "migrating to version 6");
    }

    /**
     * SQLiteOpenHelper.getDatabaseName exists from API 14, which the SuppressLint covers; older
     * devices get the name kept by the constructor.
     */
    @Override
    @SuppressLint("NewApi")
    public String getDatabaseName() {
        if (Build.VERSION.SDK_INT >= 14)
            return super.getDatabaseName();
        else {
            return databaseName;
        }
    }

    /**
     * Builds three comma-separated lists in step: the new column definitions with replaced_col
     * naming the column at index_replaced_col, the matching destination list, and the source list
     * of old names. col_type needs an entry for every name; an index outside the list replaces
     * nothing and gives a plain rebuild. Names are inserted unquoted, so they must be plain SQL
     * identifiers.
     */
    public void recreateTableReplacingColumn(SQLiteDatabase db, String tableName, ArrayList<String> col_names, ArrayList<String> col_type, int index_replaced_col, String replaced_col) {
        String tableCreationString = "";
        String recreatedColumns = "";
        String oldCols = "";
        String tempTableName = tableName + "_temp";
        for (int i = 0; i < col_names.size(); i++) {
            if (i != 0) {
                tableCreationString += ",";
                recreatedColumns += ", ";
                oldCols += ", ";
            }

            if (i == index_replaced_col) {
                tableCreationString += replaced_col + " " + col_type.get(i);
                recreatedColumns += replaced_col;
                oldCols += col_names.get(i);
            } else {
                tableCreationString += col_names.get(i) + " " + col_type.get(i);
                recreatedColumns += col_names.get(i);
                oldCols += col_names.get(i);
            }
        }
        // On an SQL failure the original table takes its name and rows back, and the upgrade goes
        // on. The finally block drops the temp table, which is left only after a good copy.
        try {
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tempTableName + ";");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableCreationString + ");");
            db.execSQL("INSERT INTO " + tableName + "(" + recreatedColumns + ") SELECT " + oldCols + " FROM " + tempTableName + ";");
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
            restoreTable(db, tableName, tempTableName);
        } finally {
            try {
                db.execSQL("DROP TABLE " + tempTableName + ";");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }

    /**
     * Same rename, create and copy sequence as recreateTableReplacingColumn, with the same failure
     * handling, but the source and destination lists are identical, so each listed column keeps
     * its name and any unlisted column of the old table is lost. Each statement is logged before
     * it runs.
     */
    public void recreateTable(SQLiteDatabase db, String tableName, ArrayList<String> col_names, ArrayList<String> col_type) {
        String tableCreationString = "";
        String recreatedColumns = "";
        String tempTableName = tableName + "_temp";
        for (int i = 0; i < col_names.size(); i++) {
            if (i != 0) {
                tableCreationString += ",";
                recreatedColumns += ", ";
            }
            tableCreationString += col_names.get(i) + " " + col_type.get(i);
            recreatedColumns += col_names.get(i);
        }
        try {
            String sql1 = "ALTER TABLE " + tableName + " RENAME TO " + tempTableName + ";";
            Log.i(TAG, "recreateTable- SQl: " + sql1);
            db.execSQL(sql1);
            String sql2 = "CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableCreationString + ");";
            Log.i(TAG, "recreateTable- SQl: " + sql2);

            db.execSQL(sql2);

            String sql3 = "INSERT INTO " + tableName + "(" + recreatedColumns + ") SELECT " + recreatedColumns + " FROM " + tempTableName + ";";
            Log.i(TAG, "recreateTable- SQl: " + sql3);

            db.execSQL(sql3);
        } catch (SQLiteException se) {
            Log.e(TAG, "Could not create or Open the database");
            restoreTable(db, tableName, tempTableName);
        } finally {
            try {
                db.execSQL("DROP TABLE " + tempTableName + ";");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }

    /**
     * After a failed copy, drops the new table and gives the original, renamed to tempTableName,
     * its name back, so its rows stay. A failure, such as a table that was never renamed, is
     * logged.
     */
    private void restoreTable(SQLiteDatabase db, String tableName, String tempTableName) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
            db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + tableName + ";");
        } catch (SQLiteException se) {
            Log.e(TAG, se.getMessage());
        }
    }

    /**
     * defaultVal is spliced into the statement as raw SQL, so text defaults need their own quotes,
     * as in "''", while numbers pass bare, as in "0". An error such as a column that already
     * exists is logged and not thrown, so a repeated step does not stop the migration.
     */
    public void addColumn(SQLiteDatabase db, String tableName, String name, String type, String defaultVal) {
        try {
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + name + " " + type + " DEFAULT " + defaultVal + ";");
        } catch (SQLiteException se) {
            Log.e(TAG, se.getMessage());
            se.printStackTrace();
        }
    }

    /**
     * Unlike restoreTable it has no IF EXISTS, so a missing table, such as contacts in version 2,
     * ends in a logged SQLiteException.
     */
    public void dropTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("DROP TABLE " + tableName + ";");
        } catch (SQLiteException se) {
            Log.e(TAG, se.getMessage());
        }
    }
}
