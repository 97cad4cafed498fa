/*
 * Builds phonebook rows for a list of User contacts, choosing per row between two layouts.
 * Registered contacts get a presence icon with call and message buttons, and unregistered contacts
 * get a layout that starts an invite. The avatar is resolved in order: a stored profile image
 * keyed by the contact's normalized number, then the device contact photo, then a colored
 * placeholder with initials or a plain default icon. Registration data comes from the
 * ContactViewFragment, which also carries out the call, message and invite actions. A tap on the
 * row content sends the contact's details to the OnContactSelectedListener.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.database.TokenRecord;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.ims.ProfileImageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ListviewAdapter extends BaseAdapter {

    /**
     * Reassigned on every getView; the row's tag holds the User, not this holder.
     */
    ContactRowHolder holder;

    /**
     * Rows currently shown; the same list object that was passed to the constructor.
     */
    public List<User> users;
    Context context;
    /**
     * Copy of the users taken at construction.
     */
    private ArrayList<User> allUsers;
    /**
     * Placeholder bitmap per contact id, so a contact keeps the same colored icon each time its
     * row is drawn.
     */
    private HashMap<Long, Bitmap> bitmapCache;
    /**
     * Icon choice per contact id: 0 to 4 for a colored placeholder, or -1 when the contact photo
     * or the plain default icon is shown.
     */
    private HashMap<Long, Integer> iconIndexes;
    ContactViewFragment fragment;
    private OnContactSelectedListener itemListener;

    public ListviewAdapter(List<User> data, Context context, ContactViewFragment fragment, OnContactSelectedListener itemListener){
        users=data;
        this.context=context;
        // Keep a separate copy of all users
        this.allUsers = new ArrayList<User>();
        this.allUsers.addAll(users);
        bitmapCache = new HashMap<Long, Bitmap>();
        iconIndexes = new HashMap<Long, Integer>();
        this.fragment = fragment;
        this.itemListener = itemListener;
    }
    @Override
    public int getCount() {
        return users.size();
    }
    @Override
    public Object getItem(int position) {
        return users.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // All rows use a single layout.
        return 1;
    }

    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused, but every child view is looked up again below.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.phonebook_contact_row, null);
        }
        holder = new ContactRowHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
        holder.icon = (ImageView) convertView.findViewById(R.id.contact_image);
        holder.initialView = (TextView) convertView.findViewById(R.id.name_initial);
        holder.statusIcon = (ImageView) convertView.findViewById(R.id.status);
        holder.registeredLayout = (LinearLayout) convertView.findViewById(R.id.registered);
        holder.notRegisteredLayout = (LinearLayout) convertView.findViewById(R.id.notRegistered);
        holder.messageButton = (ImageButton) convertView.findViewById(R.id.messageButton);
        holder.callButton = (ImageButton) convertView.findViewById(R.id.callButton);
        holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.content);

        User user = users.get(position);

        final String name = user.getName();
        Log.i("ListviewAdapter", "[ListViewAdapter] name = " + name);
        // Non-alphanumeric characters become spaces and each word is capitalized before the
        // initials are taken, e.g. "ab-cd ef" becomes "Ab Cd Ef".
        String processedName = capitalizeWords(name.replaceAll("[^a-zA-Z0-9]", " ")).trim();
        // The name view shows the unprocessed name.
        holder.nameView.setText(name);
        String initial = ContactViewFragment.initialsOf(processedName);

        final long id = user.id;
        Log.i("ListviewAdapter", "[ListViewAdapter] _id = " + id);

        // A non-null entry marks the contact as registered; its token is the number used to find
        // the profile image.
        TokenRecord subscriberEntry = fragment.getSubscriberEntry(id);
        boolean profileImageFound = false;
        String numberProfileImage = "";

        if (subscriberEntry != null) {
            Log.i("ListviewAdapter", "subscriberEntry != null");
            holder.notRegisteredLayout.setVisibility(View.GONE);
            holder.registeredLayout.setVisibility(View.VISIBLE);
            Log.i("ListviewAdapter", "[ListViewAdapter] name = " + name + " presence state = " + subscriberEntry.productId +
                    " number = " + subscriberEntry.token);
            // productId 4 selects the offline presence icon; any other value shows the online
            // icon.
            if (subscriberEntry.productId == 4) {
                Bitmap offlineIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.offline);
                RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(offlineIcon);
                holder.statusIcon.setImageDrawable(rndDrawable);
            } else {
                Bitmap onlineIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.online);
                RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(onlineIcon);
                holder.statusIcon.setImageDrawable(rndDrawable);
            }
            holder.statusIcon.setVisibility(View.VISIBLE);

            // The token is normalized to digits with a country code so it matches the stored
            // profile image for that number.
            numberProfileImage = getTikkiNumber(subscriberEntry.token);
            File profileImageFile = ProfileImageUtils.getProfileImageFile(context, numberProfileImage);
            // Decoded with 129 by 129 as the requested size. A null result leaves
            // profileImageFound false, so the device contact photo is tried next.
            Bitmap profileBitmap = ProfileImageUtils.decodeSampledBitmap(profileImageFile.getAbsolutePath(), 129, 129);
            if (profileBitmap != null) {
                Log.i("ListviewAdapter", "profileBitmap found for number " + subscriberEntry.token);
                Log.i("ListviewAdapter", "profileBitmap found for numberProfileImage " + numberProfileImage);
                holder.icon.setImageBitmap(profileBitmap);
                RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(profileBitmap);
                holder.icon.setImageDrawable(rndDrawable);
                holder.initialView.setVisibility(View.GONE);
                profileImageFound = true;
            } else {
                Log.i("ListviewAdapter", "profileBitmap NOT found");
            }
        } else {
            Log.i("ListviewAdapter", "subscriberEntry == null");
            // Unregistered contacts show the invite layout and no presence icon.
            holder.notRegisteredLayout.setVisibility(View.VISIBLE);
            holder.registeredLayout.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
        }
        if (profileImageFound == false) {
            Log.i("ListviewAdapter", "profileImageFound==false");
            // Reads the device contact photo by contact id; the stream is closed right after
            // decoding.
            InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
            Bitmap bitmap = BitmapFactory.decodeStream(photoStream);
            if (photoStream != null) {
                try {
                    photoStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                holder.icon.setImageBitmap(bitmap);
                RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(bitmap);
                holder.icon.setImageDrawable(rndDrawable);
                holder.initialView.setVisibility(View.GONE);
                // -1 records that a real photo, not a placeholder, is shown for this id.
                iconIndexes.put(id, -1);
            } else if ((name.charAt(0) >= 'A' && name.charAt(0) <= 'Z') || (name.charAt(0) >= 'a' && name.charAt(0) <= 'z')) {
                // Create colored icon
                if (!bitmapCache.containsKey(id)) {
                    // Placeholders are used only for names starting with an ASCII letter, and a
                    // new one is picked only once per contact id; later draws reuse the cached
                    // bitmap. The index is the absolute value of a random long modulo 4, so it is
                    // 0 to 3.
                    Random random = new Random();
                    int index = (int) Math.abs((random.nextLong() % 4));

                    // A repeat of the previous pick is avoided by adding one, so 2 after 2 becomes
                    // 3, and 3 after 3 becomes 4, which falls to the final branch's icon.
                    if (lastIconIndex == index) {
                        index++;
                    }

                    // lastIconIndex is static, so this comparison spans every adapter instance and
                    // every row drawn.
                    lastIconIndex = index;

                    iconIndexes.put(id, index);

                    // The first draw sets the drawable resource directly; the cached bitmap is
                    // shown as a circular drawable only on later draws.
                    if (index == 0) {
                        holder.icon.setImageResource(R.drawable.unknown_profile_icon_zero);
                        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_profile_icon_zero);
                        bitmapCache.put(id, iconBitmap);
                    } else if (index == 1) {
                        holder.icon.setImageResource(R.drawable.unknown_profile_icon_one);
                        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_profile_icon_one);
                        bitmapCache.put(id, iconBitmap);
                    } else if (index == 2) {
                        holder.icon.setImageResource(R.drawable.unknown_profile_icon_two);
                        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_profile_icon_two);
                        bitmapCache.put(id, iconBitmap);
                    } else if (index == 3) {
                        holder.icon.setImageResource(R.drawable.unknown_profile_icon_three);
                        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_profile_icon_three);
                        bitmapCache.put(id, iconBitmap);
                    } else {
                        // default profile icon
                        holder.icon.setImageResource(R.drawable.png_heder_bg_3);
                        Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.png_heder_bg_3);
                        bitmapCache.put(id, iconBitmap);
                    }
                } else {
                    // Uses the same bitmap chosen on the first draw for this id, now shown through
                    // a circular drawable.
                    Bitmap iconBitmap = bitmapCache.get(Long.valueOf(id));
                    RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(iconBitmap);
                    holder.icon.setImageDrawable(rndDrawable);
                }

                // The initials are drawn over the colored placeholder.
                holder.initialView.setText(initial.toUpperCase());
                holder.initialView.setVisibility(View.VISIBLE);
            } else {
                // default profile icon
                Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_profile_icon);
                // Names starting with a digit or any other non-letter get the plain default icon
                // with no initials, also cached under the id.
                RoundedBitmapDrawable rndDrawable = ContactViewFragment.toCircularDrawable(iconBitmap);
                holder.icon.setImageDrawable(rndDrawable);
                holder.initialView.setVisibility(View.GONE);
                bitmapCache.put(id, iconBitmap);
                iconIndexes.put(id, -1);
            }
        }

        // Tapping the unregistered layout asks the fragment to invite this contact.
        holder.notRegisteredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.performContactAction(context, id, ContactViewFragment.ActionType.INVITE);
            }
        });

        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.performContactAction(context, id, ContactViewFragment.ActionType.CALL);
            }
        });

        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.performContactAction(context, id, ContactViewFragment.ActionType.MESSAGE);
            }
        });

        // Final copy for the click listener; it stays empty when the contact is not registered.
        final String capturedNumber = numberProfileImage;

        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle carries the original name, the contact id under _id and the
                // normalized number under profile_number.
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putLong("_id", id);
                bundle.putString("profile_number", capturedNumber);
                itemListener.onContactSelected(bundle);
            }
        });

        Log.d(user.name, "......" + String.valueOf(user.isRegistered));
        // The tag is this row's User.
        convertView.setTag(user);
        return convertView;
    }

    static class ContactRowHolder {
        TextView initialView;
        ImageView icon;
        TextView nameView;
        ImageView statusIcon;
        LinearLayout registeredLayout;
        LinearLayout notRegisteredLayout;
        ImageButton messageButton;
        ImageButton callButton;
        LinearLayout contentLayout;
    }

    private static enum ActionType {
        CALL, MESSAGE, INVITE
    }

    /**
     * Splits on single spaces and skips the empty pieces that repeated spaces leave. Each word is
     * followed by a space, so callers trim the result, e.g. "aB  cd" gives "Ab Cd ".
     */
    static String capitalizeWords(String string) {
        String words[] = string.split(" ");
        String output = "";

        for (String word : words) {
            if (word.length() < 1) {
                continue;
            }

            output = output + capitalizeFirst(word) + " ";
        }

        return output;
    }

    /**
     * Uppercases the first character and lowercases the rest, e.g. "aBC" gives "Abc"; empty input
     * gives empty output.
     */
    static String capitalizeFirst(String string) {
        if (string.length() < 1) {
            return "";
        }

        return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
    }

    /**
     * Normalizes a phone number to digits with a country code. A number with a 00 or + prefix has
     * the prefix dropped. Any other number that lacks the device's country code loses one leading
     * 0 and gets the code prepended. With code 44, "0123 456" becomes "44123 456", then "44123456"
     * once non-digits are stripped.
     */
    private String getTikkiNumber(String phone) {
        Log.i("ListviewAdapter", "getTikkiNumber phoneNumber = " + phone);
        // A 00 prefix is removed first, then a + if one follows; "0044 12" and "+44 12" both
        // become "44 12".
        if (phone.startsWith("+") || phone.startsWith("00")) {
            if (phone.startsWith("00")) {
                phone = phone.substring(2);
            }
            if (phone.startsWith("+")) {
                phone = phone.substring(1);
            }
        } else {
            String countryCode = ITelMobileDialerGUI.getCountryCode(context);
            if (!phone.startsWith(countryCode)) {
                if (phone.startsWith("0")) {
                    phone = phone.substring(1);
                }
                phone = countryCode + phone;
            }
        }

        Log.i("ListviewAdapter", "getTikkiNumber output phone = " + phone);
        // Spaces, dashes and any other non-digits are removed last.
        return phone.replaceAll("\\D", "");
    }

    /**
     * Static, so it is shared by every adapter instance and kept across lists; it starts at 0.
     */
    public static int lastIconIndex = 0;

}
