/*
 * Tests the topup and mobile money logs in DataHelper with one pattern: two entries for 111 with
 * different status and date, a newest-first listing, the ids still pending, and a status update
 * that removes an id from pending. Notifications are counted on topupLogUri and on
 * mobileMoneyLogUri.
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
public class TopupsAndMobileMoneyTest {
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
     * Number "111" and amount "5" are fixed; only the id, status and date change between calls.
     */
    private void insertTopup(int topupId, int status, long date) {
        LogRecord topup = new LogRecord();
        topup.topupId = topupId;
        topup.number = "111";
        topup.amount = "5";
        topup.status = status;
        topup.date = date;
        dataHelper.insertTopup(topup);
    }

    /**
     * Same as insertTopup but for a MobileMoneyRecord, with the transaction id as the key.
     */
    private void insertMobileMoney(int transactionId, int status, long date) {
        MobileMoneyRecord moneyRecord = new MobileMoneyRecord();
        moneyRecord.transactionId = transactionId;
        moneyRecord.number = "111";
        moneyRecord.amount = "5";
        moneyRecord.status = status;
        moneyRecord.date = date;
        dataHelper.insertMobileMoney(moneyRecord);
    }

    @Test
    public void topupsAreListedNewestFirstAndLeavePendingWhenTheirStatusIsUpdated() {
        // Topup 7 has status 2 at 1000 and topup 8 status 0 at 2000; 8 is listed first because it
        // is newer, and only 7 is pending, so status 0 does not count as pending.
        insertTopup(7, 2, 1000);
        insertTopup(8, 0, 2000);
        Cursor cursor = dataHelper.getTopupLogs();
        cursor.moveToFirst();
        assertEquals(8, cursor.getInt(cursor.getColumnIndex("topupid")));
        assertEquals(2, cursor.getCount());
        cursor.close();
        assertArrayEquals(new String[]{"7"}, dataHelper.getPendingTopupIds());

        // After 7 is set to 0 nothing is pending; two inserts and one update give three
        // notifications.
        dataHelper.updateTopupStatus(7, 0);
        assertEquals(0, dataHelper.getPendingTopupIds().length);
        assertEquals(3, notifications(DataHelper.topupLogUri));
    }

    @Test
    public void mobileMoneyIsListedNewestFirstAndLeavesPendingWhenItsStatusIsUpdated() {
        // For mobile money, status 5 is pending and 0 is not, so ["7"] is expected, and nothing is
        // pending once 7 is updated to 0.
        insertMobileMoney(7, 5, 1000);
        insertMobileMoney(8, 0, 2000);
        Cursor cursor = dataHelper.getMobileMoneyLogs();
        cursor.moveToFirst();
        assertEquals(8, cursor.getInt(cursor.getColumnIndex("transactionid")));
        assertEquals(2, cursor.getCount());
        cursor.close();
        assertArrayEquals(new String[]{"7"}, dataHelper.getPendingMobileMoneyIds());

        dataHelper.updateMobileMoneyStatus(7, 0);
        assertEquals(0, dataHelper.getPendingMobileMoneyIds().length);
        assertEquals(3, notifications(DataHelper.mobileMoneyLogUri));
    }
}
