/*
 * Binds each GroupRecord in the list to a recharge history row. A selected row can also show a
 * button that sends the same payment to the billing server again through RechargeApi. Selection
 * comes from the static array RechargeHistoryActivity.selectedItems, indexed by adapter position.
 * The activity must therefore keep that array at least as long as items, and must notify the
 * adapter after changing it so rows redraw. The username and password given at construction are
 * used by every resubmit.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.GroupRecord;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RechargeApi;
import com.ivoipe.tikki.R;

import java.util.ArrayList;

/**
 * The rows of the recharge history, with RechargeHistoryActivity's mapping of the columns
 * (groupId amount, creator type, member status, groupName date, label PayPal payment id). A row
 * swiped left is selected; a selected pending PayPal recharge can be submitted again.
 */
public class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.HistoryViewHolder> {

    private Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list show here after a
     * notify call.
     */
    private ArrayList<GroupRecord> items;
    /**
     * Credentials sent with every resubmit from this adapter; they are not re-read later.
     */
    private String username, password;

    public RechargeHistoryAdapter(Context context, ArrayList<GroupRecord> items, String username, String password) {
        this.context = context;
        this.items = items;
        this.username = username;
        this.password = password;
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        /** The payment type: 0 PayPal, 1 in-app, 2 card. */
        int type;
        /**
         * These views come from recharge_history_item and are looked up once per holder, then
         * reused when the holder is recycled.
         */
        TextView amount, kind, status, date;
        Button submitAgain;

        HistoryViewHolder(View itemView) {
            super(itemView);
            amount = (TextView) itemView.findViewById(R.id.recharge_amount);
            kind = (TextView) itemView.findViewById(R.id.recharge_kind);
            status = (TextView) itemView.findViewById(R.id.recharge_status);
            date = (TextView) itemView.findViewById(R.id.recharge_date);
            submitAgain = (Button) itemView.findViewById(R.id.recharge_submit_again);
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.recharge_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        final GroupRecord record = items.get(position);
        // creator must be a valid index into R.array.recharge_kinds, and member a valid index into
        // R.array.recharge_statuses; any other value makes the array lookups below throw.
        holder.type = record.creator;
        // groupId holds the amount and is formatted through the credit_amount string.
        holder.amount.setText(context.getString(R.string.credit_amount, record.groupId));
        holder.kind.setText(context.getResources().getStringArray(R.array.recharge_kinds)[record.creator]);
        holder.status.setText(context.getResources().getStringArray(R.array.recharge_statuses)[record.member]);
        holder.date.setText(record.groupName);

        // A null array means nothing has been swiped yet, so every row shows as unselected.
        boolean selected = RechargeHistoryActivity.selectedItems != null && RechargeHistoryActivity.selectedItems[position];
        holder.itemView.setBackgroundResource(selected ? R.color.recharge_selected : android.R.color.transparent);
        // The button shows only when all three hold: the row is selected, its type is PayPal
        // (creator 0) and its status is 2, the pending case. In every other case it is GONE, so a
        // recycled row never keeps a stale button.
        holder.submitAgain.setVisibility(selected && record.creator == 0 && record.member == 2 ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind so that a recycled holder submits this row's
        // record and not the one it showed before.
        holder.submitAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends groupId as the amount and label as the PayPal payment id, always in USD.
                // The URL starts with SIPProvider's billingUrl, which stays empty until
                // SIPProvider.start has run.
                new RechargeApi(context).submitPayment(SIPProvider.getInstance().billingUrl + "api/rechargeByAPI.jsp?",
                        username, password, record.groupId, record.label, "USD");
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
