// Stand-in for the PayPal SDK's PaymentActivity: PayPal's payment screen, started for a result with
// the PayPalPayment under EXTRA_PAYMENT. There is no PayPal here, so the screen closes at once, as
// a payment the user did not make (RESULT_CANCELED), unless a test's own call approveNext(id) made
// the next payment go through: then RESULT_OK with its PaymentConfirmation under
// EXTRA_RESULT_CONFIRMATION.
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT";
    public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";

    private static String approvedPaymentId;

    /** Test-only: the next payment is approved under this payment id. */
    public static void approveNext(String paymentId) {
        approvedPaymentId = paymentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayPalPayment payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);
        if (payment != null && approvedPaymentId != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_CONFIRMATION, PaymentConfirmation.approved(approvedPaymentId, payment));
            approvedPaymentId = null;
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
