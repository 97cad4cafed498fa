/*
 * Feeds a list of referral rows, each built from a ReferralItem. The friend contact is matched
 * against the device contacts to show a name, number and round photo, and then status, bonus
 * amount and event time are filled in. The rows shown come from items, which is the same list
 * object passed to the constructor. allItems is a copy taken at construction. filterByName
 * rebuilds items from that copy and notifies the list, so filtering clears and refills the
 * caller's list in place.
 */
package com.elvalio.itelmobiledialer.invite;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the referral list. It keeps the current, possibly filtered, rows in items and every
 * row in allItems.
 */
public class ReferralListAdapter extends BaseAdapter {

    /**
     * Reassigned on each getView call; each row keeps its own holder through setTag.
     */
    ReferralViewHolder holder;

    public List<ReferralItem> items;
    Context context;
    LayoutInflater inflater;
    /**
     * Copy of the rows taken at construction; filterByName always rebuilds items from this list,
     * never from items itself.
     */
    private ArrayList<ReferralItem> allItems;

    public ReferralListAdapter(List<ReferralItem> data, Context context){
        items=data;
        this.context=context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Keep a separate copy of all items so that filtering can restore them
        this.allItems = new ArrayList<ReferralItem>();
        this.allItems.addAll(items);
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int position, View convertView, ViewGroup parent) {
        ReferralItem item;
        item = items.get(position);
        // A fresh row is inflated on every call and convertView is not reused, so each row gets a
        // new holder.
        convertView=inflater.inflate(R.layout.my_referral_listview_item, null);
        holder = new ReferralViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.referral_listview_name);
        holder.number = (TextView) convertView.findViewById(R.id.referral_listview_number);
        holder.image = (ImageView) convertView.findViewById(R.id.referral_listview_image);
        holder.date = (TextView) convertView.findViewById(R.id.referral_listview_date);
        holder.status = (TextView) convertView.findViewById(R.id.referral_listview_status);
        holder.amount = (TextView) convertView.findViewById(R.id.referral_listview_amount);
        convertView.setTag(holder);

        // A null or empty contact shows that value as the name, a blank number and the default
        // icon.
        if(item.getFriendContact()==null||item.getFriendContact().isEmpty()){
            holder.name.setText(item.getFriendContact());
            holder.number.setText("");
            holder.image.setImageResource(R.drawable.unknown_profile_icon);
        }
        else
        {
            // *************** get profile name and image from contacts *****************
            if (item.getFriendContact().contains("Share")) {
                 // Share entries show the text before the first colon plus " Share", e.g.
                 // "Mail:Share" shows as "Mail Share", with no contact lookup.
                 String shareChannel = item.getFriendContact().split(":")[0];
                holder.name.setText(shareChannel + " Share");
                holder.image.setImageResource(R.drawable.unknown_profile_icon);
                holder.number.setText("");
            }
            else {
                // Searches contacts through the filter URI using the friend contact text,
                // restricted to contacts that have a phone number and sorted by localized display
                // name; only the first match is read.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, item.getFriendContact());
                String[] projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.LOOKUP_KEY};
                String selection = "has_phone_number = '1'";
                String sortBy = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                Cursor people = context.getContentResolver().query(uri, projection, selection, null, sortBy);
                // If a matching contact was found, take its details
                if (people.moveToFirst()) {
                    String key;
                    // A value that parses as a number is treated as a phone number: it is shown as
                    // the number, and the display name comes from a lookup by that number, falling
                    // back to the raw value.
                    if (isNumeric(item.getFriendContact())) {
                        holder.number.setText(item.getFriendContact());
                        Long contactID = people.getLong(people.getColumnIndex(ContactsContract.Contacts._ID));
                        key = people.getString(people.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        // *************** get name form contact *****************************
                        String name = ContactPhotoUtil.lookupDisplayName(context, item.getFriendContact());
                        // get user name
                        if(name !=null && name !="" && !name.isEmpty()){
                            holder.name.setText(name);
                        }else{
                            //user not in contact
                            holder.name.setText(item.getFriendContact());
                        }
                        // ****************************************************************
                    } else {
                        // get user name
                        holder.name.setText(people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                        // For a non-numeric contact the matched row supplies the name, and its
                        // contact ID is used to fetch a phone number, shown blank when empty.
                        Long contactID = people.getLong(people.getColumnIndex(ContactsContract.Contacts._ID));
                        key = people.getString(people.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                        String number = ContactPhotoUtil.getPhoneNumber(context, contactID);
                        if (number.length() > 0) {
                            holder.number.setText(number);
                        } else {
                            holder.number.setText("");
                        }
                        // *************************************************************

                    }
                    // get user profile pic
                    Bitmap contactPhoto = ContactPhotoUtil.loadContactPhoto(context, key);
                    // Both branches above set key from the matched row, and that lookup key loads
                    // the photo; with no photo the default icon is shown.
                    if (contactPhoto == null) {
                        // set default avatar for unknown caller
                        holder.image.setImageResource(R.drawable.unknown_profile_icon);
                    } else {
                        // get profile pic
                        RoundedBitmapDrawable rndDrawable = RoundedBitmapDrawableFactory.create(convertView.getResources(), contactPhoto);
                        // The corner radius is half the larger side, e.g. a 96x128 photo gets 64,
                        // which rounds the image.
                        rndDrawable.setCornerRadius(Math.max(contactPhoto.getWidth(), contactPhoto.getHeight()) / 2.0f);
                        holder.image.setImageDrawable(rndDrawable);
                    }
                }else {
                    // With no matching contact, the raw contact value is shown with the default
                    // icon.
                    holder.name.setText(item.getFriendContact());
                    holder.number.setText("");
                    holder.image.setImageResource(R.drawable.unknown_profile_icon);
                }
                // Closed after every read from the cursor, including the photo key taken above.
                people.close();
            }
        }
            // Status 0 shows Pending; any other value shows Accepted.
            if(item.getStatus() == 0){
                    holder.status.setText("Pending");
                }else{
                    holder.status.setText("Accepted");
            }
            // The bonus amount is shown after a dollar sign and a space.
            holder.amount.setText("$ "+ item.getReferrerBonusAmount());
             //convert milli second to date format
             SimpleDateFormat formatter = new SimpleDateFormat("h:mm a dd/MM/yyyy");
             Calendar calendar = Calendar.getInstance();
             calendar.setTimeInMillis(item.getEventTime());
             // The event time in epoch milliseconds is formatted in the default locale as
             // hour:minute, then the AM/PM marker, then day/month/year. Lowercase dotted markers
             // are uppercased so they read A.M. or P.M.
             String dateText = formatter.format(calendar.getTime()).replace("a.m.","A.M.").replace("p.m.","P.M.");
              holder.date.setText(""+dateText);
        return convertView;
    }

    /**
     * Returns true when the text parses as a long after plus signs, spaces and dashes are removed.
     * For example, "+1 555-0100" becomes "15550100" and passes. Letters, an empty result, or more
     * digits than a long can hold make it return false.
     */
    private boolean isNumeric(String str){
        str = str.replace("+","");
        str = str.replaceAll(" ","");
        str = str.replaceAll("-","");
        try{
            Long.parseLong(str);
        }catch(NumberFormatException e){
            return false;
        }
        return true;
    }

    /**
     * Child views of one referral row, stored as that row's tag.
     */
    static class ReferralViewHolder{
        TextView name;
        TextView number;
        ImageView image;
        TextView date;
        TextView status;
        TextView amount;
    }

    /**
     * Function for filtering by name
     * @param charText input text from search view
     */
    public void filterByName(String charText)
    {
        // Matching is a case-insensitive substring test on the friend contact; an empty query
        // restores every row from allItems.
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        if (charText.length() == 0)
        {
            items.addAll(allItems);
        }
        else
        {
            for (ReferralItem referral : allItems)
            {
                if (referral.getFriendContact().toLowerCase(Locale.getDefault()).contains(charText))
                {
                    items.add(referral);
                }
            }
        }
        // Makes the list view redraw from the rebuilt items.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so a row's ID changes when filtering moves it.
        return position;
    }

}
