/*
 * Binds TikkiRateDetailsPage.ContactItem entries to RecyclerView rows showing the contact's name
 * and one of three images: a circular photo, a generic profile icon, or a background with the
 * name's initials. The photo is read from the contacts provider on each bind, using a URI built
 * from the item's contactId. Tapping a row opens ITelMobileDialerGUI with the phone number
 * resolved through ContactNameResolver at bind time.
 */
package com.elvalio.itelmobiledialer.rate;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.phonebook.ContactViewFragment;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;

import java.io.InputStream;
import java.util.ArrayList;

public class RateContactAdapter extends RecyclerView.Adapter<RateContactAdapter.ContactViewHolder> {
    /**
     * Held by reference, so changes made by the caller show after the usual RecyclerView notify
     * call.
     */
    private ArrayList<TikkiRateDetailsPage.ContactItem> contacts;
    Context context;

    public RateContactAdapter(Context context, ArrayList<TikkiRateDetailsPage.ContactItem> contacts) {
        this.contacts = contacts;
        this.context = context;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tikki_rate_details_page_contact_items, parent, false);
        Log.e("on create Holder", ".......");
        ContactViewHolder holder = new ContactViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int i) {
        String initials = this.contacts.get(i).displayName;
        contactViewHolder.nameView.setText(this.contacts.get(i).displayName);

        //Getting initial Letter
        initials = initials.replaceAll("[^a-zA-Z0-9]", " ");
        initials = ContactViewFragment.toTitleCase(initials).trim();
        Log.e(initials, "..After.....................");
        initials = ContactViewFragment.initialsOf(initials);
        String photoId = this.contacts.get(i).photoId;
        long id = this.contacts.get(i).contactId;
        final Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // Opened and decoded on the main thread for every bind; when no image can be decoded,
        // photoBitmap is null.
        InputStream photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        Bitmap photoBitmap = null;
        photoBitmap = BitmapFactory.decodeStream(photoStream);
        // Both a photoId and a decoded bitmap are needed to show the photo; a missing photoId
        // falls back even when the stream held an image.
        if (photoId == null || photoBitmap == null) {
            // Names that are empty or do not start with a letter get the generic profile icon.
            if (this.contacts.get(i).displayName.length() == 0 || !Character.isLetter(this.contacts.get(i).displayName.charAt(0))) {
                RoundedBitmapDrawable drawable = ContactViewFragment.toCircularDrawable(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.unknown_profile_icon));
                contactViewHolder.photoView.setImageDrawable(drawable);
                contactViewHolder.initialView.setVisibility(View.GONE);
            } else {
                contactViewHolder.photoView.setImageResource(R.drawable.png_heder_bg_3);
                // Initials are shown uppercased over a fixed background image.
                contactViewHolder.initialView.setText(initials.toUpperCase());
                contactViewHolder.initialView.setVisibility(View.VISIBLE);
            }
        } else {
            contactViewHolder.photoView.setImageBitmap(photoBitmap);
            // The plain bitmap set above is replaced at once by its circular version.
            RoundedBitmapDrawable drawable = ContactViewFragment.toCircularDrawable(photoBitmap);
            contactViewHolder.photoView.setImageDrawable(drawable);
            contactViewHolder.initialView.setVisibility(View.GONE);
        }
        final String dial = this.contacts.get(i).phoneNumber;
        // Resolved once per bind and captured by the click listener, so a tap dials the number
        // computed here.
        final String number = ContactNameResolver.getDialNumber(context, dial);
        contactViewHolder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, ITelMobileDialerGUI.class);
                i.putExtra("dialnumber", number);
                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Looks up the row's four views once, when the row is inflated.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout contentLayout;
        public TextView nameView;
        public ImageView photoView;
        public TextView initialView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content);
            nameView = (TextView) itemView.findViewById(R.id.name);
            photoView = (ImageView) itemView.findViewById(R.id.profile_pic);
            initialView = (TextView) itemView.findViewById(R.id.name_initial);
        }
    }
}
