/*
 * Checks that subscriber lookup matches by suffix: a stored 5550199 is found for a longer number
 * that ends with it. setUp registers Alice with that number in PhoneContacts before the DataHelper
 * is obtained.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribersTest {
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
    public void aNumberEndingWithAStoredSubscriberNumberFindsThatSubscriber() {
        dataHelper.addSubscriber("5550199");

        // 15550199 is 5550199 with a leading 1; both calls treat it as the stored subscriber, and
        // findSubscriberNumber returns the stored short form.
        assertTrue(dataHelper.isSubscriber("15550199"));
        assertEquals("5550199", dataHelper.findSubscriberNumber("15550199"));
    }
}
