/*
 * Lists the credit amounts held in RootActivity.creditItems through CreditPackageAdapter; because
 * the host is a BuyCreditActivity, a tap goes straight to card payment without offering PayPal.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.ivoipe.tikki.R;

/**
 * Buying credit: the credit amounts on offer; a tap pays the amount.
 */
public class BuyCreditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credit);
        RecyclerView creditsList = (RecyclerView) findViewById(R.id.credits_items);
        creditsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps a reference to the shared list, so rows show what creditItems holds at
        // the moment they bind.
        creditsList.setAdapter(new CreditPackageAdapter(this, RootActivity.creditItems));
        findViewById(R.id.back_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
