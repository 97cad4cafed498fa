/*
 * Binds each credit amount string to a button. A tap either starts card payment directly (hosted
 * by BuyCreditActivity) or first asks in a dialog whether to pay by card or by PayPal. Both ways
 * launch a screen for result through the host activity, so results return to the host's
 * onActivityResult; handleActivityResult only logs what it is given.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvalio.itelmobiledialer.authorizeNet.CreditCardActivity;
import com.ivoipe.tikki.R;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The credit amounts on offer; a tap pays the amount by card (CreditCardActivity, request code 3)
 * or by PayPal (PayPal's payment screen, request code 1). PayPal's result is handled by the rate
 * page that hosts this list; on the buy-credit screen the amount is paid by card.
 */
public class CreditPackageAdapter extends RecyclerView.Adapter<CreditPackageAdapter.CreditViewHolder> {

    /**
     * The host activity: it inflates the rows, supplies the strings and receives the results of
     * the screens launched here.
     */
    private Activity activity;
    private ArrayList<String> items;

    public CreditPackageAdapter(Activity activity, ArrayList<String> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Holds the amount button so rebinding a recycled row skips findViewById.
     */
    static class CreditViewHolder extends RecyclerView.ViewHolder {
        Button amount;

        CreditViewHolder(View itemView) {
            super(itemView);
            amount = (Button) itemView.findViewById(R.id.credit_amount);
        }
    }

    @Override
    public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CreditViewHolder(LayoutInflater.from(activity).inflate(R.layout.credit_package_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CreditViewHolder holder, int position) {
        // The same string serves as the label, the card screen's "amount" extra and PayPal's
        // BigDecimal, so it must parse as a decimal number: "10" works, "$10" makes new BigDecimal
        // throw NumberFormatException.
        final String amount = items.get(position);
        holder.amount.setText(activity.getString(R.string.credit_amount, amount));
        holder.amount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the buy-credit screen the dialog is skipped and card is the only way.
                if (activity instanceof BuyCreditActivity) {
                    payByCard(amount);
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.credit_amount, amount))
                        .setItems(R.array.credit_payment_ways, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 of credit_payment_ways is card and any other index means
                                // PayPal, so the array's order must match this check.
                                if (which == 0) {
                                    payByCard(amount);
                                } else {
                                    payByPayPal(amount);
                                }
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void payByCard(String amount) {
        Intent intent = new Intent(activity, CreditCardActivity.class);
        intent.putExtra("amount", amount);
        // Request code 3 tells the host's onActivityResult that the card screen closed.
        activity.startActivityForResult(intent, 3);
    }

    private void payByPayPal(String amount) {
        // A sale of the tapped amount in US dollars.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD",
                activity.getString(R.string.credit_paypal_description), PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // Request code 1 tells the host that PayPal's screen closed.
        activity.startActivityForResult(intent, 1);
    }

    /**
     * The card screen (request code 3) has closed. Its payment was recorded in the history, and
     * the account registered again, when the payment server answered.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs: a card screen closed with RESULT_OK (-1) logs "request 3 closed with result
        // -1".
        Log.i("CreditPackageAdapter", "request " + requestCode + " closed with result " + resultCode);
    }
}
