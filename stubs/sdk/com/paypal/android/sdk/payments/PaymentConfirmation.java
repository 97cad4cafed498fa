// Stand-in for the PayPal SDK's PaymentConfirmation: what PayPal's payment screen hands back, under
// the extra "com.paypal.android.sdk.paymentConfirmation", for an approved payment. The stand-in
// approves nothing by itself: a confirmation exists only when a test makes one with approved().
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class PaymentConfirmation implements Parcelable {
    private final String paymentId;
    private final PayPalPayment payment;

    private PaymentConfirmation(String paymentId, PayPalPayment payment) {
        this.paymentId = paymentId;
        this.payment = payment;
    }

    /** Test-only: the confirmation of a payment the test approves. */
    public static PaymentConfirmation approved(String paymentId, PayPalPayment payment) {
        return new PaymentConfirmation(paymentId, payment);
    }

    public PayPalPayment getPayment() {
        return payment;
    }

    /**
     * Has no "client" block and no create_time, unlike PayPal's confirmation JSON, which carries
     * both.
     */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("response", new JSONObject()
                            .put("id", paymentId)
                            .put("state", "approved")
                            .put("intent", payment.paymentIntent))
                    .put("response_type", "payment");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(paymentId);
        out.writeString(payment.amount.toPlainString());
        out.writeString(payment.currencyCode);
        out.writeString(payment.shortDescription);
        out.writeString(payment.paymentIntent);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            String paymentId = in.readString();
            return new PaymentConfirmation(paymentId, new PayPalPayment(new BigDecimal(in.readString()),
                    in.readString(), in.readString(), in.readString()));
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
