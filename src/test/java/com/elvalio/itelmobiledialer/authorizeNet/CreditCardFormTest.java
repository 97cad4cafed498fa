/*
 * Opens CreditCardActivity with amount "10". For each of the seven fields in turn, it fills the
 * other six with valid values and this one with a bad value. It then taps recharge and expects the
 * field's exact error text. A month of 13 is checked last. No progress dialog may appear during
 * any attempt.
 */
package com.elvalio.itelmobiledialer.authorizeNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;

import com.ivoipe.tikki.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CreditCardFormTest {

    @Test
    public void eachMissingOrWrongFieldStopsThePayment() {
        CreditCardActivity screen = Robolectric.buildActivity(CreditCardActivity.class,
                new Intent().putExtra("amount", "10")).setup().get();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int[] fields = {R.id.etCardNumber, R.id.etCvc, R.id.etExpireDate, R.id.etFirstName, R.id.etLastName,
                R.id.etStreet, R.id.etZipCode};
        // Expiry years are relative to the current year, so next year stays valid and last year
        // stays rejected whenever the test runs.
        String[] good = {"4111111111111111", "123", "12/" + (year + 1), "Ann", "Lee", "1 Road", "1200"};
        String[][] bad = {{"", "Enter Card Number"}, {"", "Enter CVC"},
                {"12/" + (year - 1), "Expire Year should be equal or greater than current year"},
                {"", "Enter First Name"}, {"", "Enter Last Name"}, {"", "Enter Address"}, {"", "Enter Zip Code"}};
        for (int wrong = 0; wrong < fields.length; wrong++) {
            for (int i = 0; i < fields.length; i++) {
                EditText field = (EditText) screen.findViewById(fields[i]);
                // Clears the last round's error, so the assertion sees only the error set by this
                // tap.
                field.setError(null);
                field.setText(i == wrong ? bad[i][0] : good[i]);
            }
            screen.findViewById(R.id.btnRechargeAccount).performClick();
            assertEquals(bad[wrong][1], ((EditText) screen.findViewById(fields[wrong])).getError().toString());
        }
        ((EditText) screen.findViewById(R.id.etExpireDate)).setText("13/" + (year + 1));
        screen.findViewById(R.id.btnRechargeAccount).performClick();
        assertEquals("Invalid Month", ((EditText) screen.findViewById(R.id.etExpireDate)).getError().toString());
        assertNull(ShadowProgressDialog.getLatestDialog());
    }
}
