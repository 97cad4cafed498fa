/*
 * Checks that adding and deleting a recharge-history row each notify
 * DataHelper.rechargeHistoryUri, and that the history is empty after the delete. The entry is
 * carried in a GroupRecord with only groupId, creator and member set.
 */
package com.elvalio.itelmobiledialer.database;

import static com.elvalio.itelmobiledialer.database.DataHelperTestSupport.notifications;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RechargeHistoryTest {
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        dataHelper = DataHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        dataHelper.close();
    }

    @Test
    public void insertAndDeleteNotifyTheOpenHistory() {
        GroupRecord recharge = new GroupRecord();
        recharge.groupId = "10";
        recharge.creator = 2;
        recharge.member = 2;
        // The test relies on this row coming back from getPendingRecharges, because the _id it
        // deletes is read from that cursor.
        dataHelper.insertRechargeHistory(recharge);
        assertEquals(1, notifications(DataHelper.rechargeHistoryUri));

        Cursor cursor = dataHelper.getPendingRecharges();
        cursor.moveToFirst();
        // Deleting by that _id leaves getRechargeHistory with 0 rows, and insert plus delete add
        // up to two notifications.
        dataHelper.deleteRechargeHistory(cursor.getLong(cursor.getColumnIndex("_id")));
        cursor.close();
        cursor = dataHelper.getRechargeHistory();
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertEquals(2, notifications(DataHelper.rechargeHistoryUri));
    }
}
