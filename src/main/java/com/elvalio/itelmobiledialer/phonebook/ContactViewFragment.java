/*
 * Shows the device's phonebook contacts that have a phone number as a searchable list and lets the
 * user call, message or invite a contact. Two loaders work together: loader 0 queries the contacts
 * provider, filtered by the search box text. Loader 1 reads the app's subscriber rows from
 * DataHelper into subscriberEntries. Each subscriber delivery sets resetPending and restarts
 * loader 0, so onCursorLoaded rebuilds the list with matched contacts on top. Row buttons go
 * through performContactAction, which resolves the contact's numbers, asks the user to pick one
 * when there are several, then sends a local broadcast to start a call, opens the SMS screen, or
 * shows the SMS/WhatsApp invite dialog.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.calllog.CallLogCache;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.ContactRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.TokenRecord;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.sms.ShowSMSDetailsActivity;
import com.elvalio.itelmobiledialer.util.ActivityLogger;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactNameResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements the raw LoaderCallbacks type, so results arrive as Object in onLoadFinished and are
 * cast to Cursor; both loaders created in onCreateLoader produce cursors.
 */
public class ContactViewFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Created in onActivityCreated before setupViews, because the scroll listener wraps it;
     * onLoaderReset clears its cursor.
     */
    ContactAdapter contactAdapter;
    /**
     * Current filter text, where null means no filter; onCreateLoader overwrites it with the
     * search box contents each time loader 0 is created.
     */
    String searchQuery;
    /**
     * Set in onCreateView and shared by the static helpers, so toCircularDrawable and
     * isRegisteredNumber need a view to have been created first.
     */
    private static Resources resources;
    private static Context appContext;

    /**
     * Built by inviteBySms as the recipient, ";;", then the referral id; sendSms confirms the
     * invite only when this is non-empty.
     */
    String inviteNumbers = "";
    com.elvalio.itelmobiledialer.invite.ReferralInviteManager inviteHelper;

    /**
     * Taken from the host activity in onAttach; row taps report the selected contact through it.
     */
    private OnContactSelectedListener contactSelectedListener;
    /**
     * Taken from the parent fragment in onStart.
     */
    private OnContactSelectedListener contactClickedListener;

    private View rootView = null;
    private ListView listView = null;
    private RelativeLayout mainWindow = null;
    private EditText searchBox = null;
    private ImageButton addContactButton;

    /**
     * Saved and restored under the same bundle key in onSaveInstanceState and onCreate.
     */
    private boolean firstLoad = true;

    private Handler handler = null;

    private String[] projection;

    /**
     * Static, so it is shared by every instance of this fragment; setListVisible skips any call
     * that would not change it.
     */
    private static boolean listShown;
    /**
     * Its scroll state is read on each row bind so that image decoding is skipped while the list
     * is flinging.
     */
    private AdapterScrollListener scrollListener;
    public static boolean reloadOnResume = true;

    /**
     * Kept so newView can pass it to getLayoutInflater.
     */
    private Bundle savedState;

    /**
     * Subscriber rows keyed by their "_id" column, filled by loader 1 and looked up with contact
     * _ID values; puts are synchronized on the map itself.
     */
    private HashMap<Long, TokenRecord> subscriberEntries = null;
    /**
     * Last touch position inside a row, recorded by the touch listener set in bindView.
     */
    private static float touchX;
    private static float touchY;
    /**
     * Placeholder index chosen for the last newly seen contact, kept so the next one gets a
     * different background.
     */
    public static int lastIconIndex;
    /**
     * When true, the next contacts load rebuilds the adapter even if one exists and no search is
     * active; onCursorLoaded clears it after rebuilding.
     */
    private boolean resetPending = false;
    /**
     * Set when the SMS invite option is chosen; inviteBySms uses it as the message recipient.
     */
    private String pendingInviteNumber = "";


    /**
     * Selects what performContactAction does with the number the user ends up with.
     */
    public enum ActionType {
        CALL, MESSAGE, INVITE
    }


    /**
     * Forwards both loaders' results to onCursorLoaded, which tells them apart by loader id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Splits on single spaces and skips empty pieces, so runs of spaces collapse; the result has a
     * trailing space. Example: "jOHN  doe" splits into "jOHN", "", "doe" and returns "John Doe ",
     * which the caller trims.
     */
    public static String toTitleCase(String str) {
        String[] words = str.split(" ");
        String title = "";
        for (String word : words) {
            if (word.length() >= 1)
                title += capitalizeFirst(word) + " ";
        }
        return title;
    }

    /**
     * Returns "" for an empty string; otherwise the first character in upper case and the rest in
     * lower case, e.g. "mcDONALD" gives "Mcdonald".
     */
    static String capitalizeFirst(String s) {
        if (s.length() < 1)
            return "";
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }


    /**
     * Crops the bitmap to a square whose side is the shorter dimension, then relies on a corner
     * radius of half that side to make the drawable round. The stroke circle is drawn in a
     * transparent color with zero width and adds nothing visible. It reads the static resources
     * field, so it works only after onCreateView has run.
     */
    public static RoundedBitmapDrawable toCircularDrawable(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Half the shorter side; as the corner radius this turns the square into a full circle,
        // e.g. 30 for a 100x60 bitmap.
        int radius = Math.min(width, height) / 2;

        int diameter = Math.min(width, height);

        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // The offsets are zero or negative, so the right or bottom part of the source is kept. For
        // 100x60 the diameter is 60, the bitmap is drawn at (-40, 0), and the rightmost 60 columns
        // land in the output.
        canvas.drawBitmap(bitmap, diameter - width, diameter - height, null);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.TRANSPARENT);

        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, diameter / 2, paint);

        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, output);
        roundedBitmapDrawable.setCornerRadius(radius);
        roundedBitmapDrawable.setAntiAlias(true);

        return roundedBitmapDrawable;
    }


    /**
     * Treats presence state 1 as registered and anything else as not; uses the static appContext
     * set in onCreateView.
     */
    public static boolean isRegisteredNumber(String phone) {

        int presenceState = DataHelper.getInstance(ContactViewFragment.appContext).getSubscriberPresenceById(phone);

        if (presenceState == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Answers from DataHelper's subscriber number lookup with the given context, so unlike
     * isRegisteredNumber it does not depend on onCreateView having run.
     */
    public static boolean isSubscriber(Context context, String phone) {

        DataHelper datahelper = DataHelper.getInstance(context);

        if(datahelper.subscriberNumberExists(phone)){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Takes the first letters of the first two words, or the first two letters of a single word,
     * or one letter for a one-letter name. Examples: "John Doe" gives "JD", "Madonna" gives "Ma",
     * "" gives "". It expects words separated by single spaces, as the trimmed output of
     * toTitleCase provides.
     */
    public static String initialsOf(String name) {
        String initials = "";
        String[] names = name.split(" ");
        if (names.length > 0) {
            if (names.length >= 2) {
                initials += names[0].charAt(0);
                initials += names[1].charAt(0);
            } else if (names[0].length() >= 2) {
                initials += names[0].charAt(0);
                initials += names[0].charAt(1);
            } else if (names[0].length() >= 1) {
                initials += names[0].charAt(0);
            }
        }
        return initials;
    }



    /**
     * Stores the application context and resources in the static fields before any row or static
     * helper needs them, then inflates the phonebook layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = inflater.getContext().getApplicationContext();

        resources = getResources();

        rootView = inflater.inflate(R.layout.phonebook_contacts, container, false);

        return rootView;
    }

    /**
     * Runs after onCreateView, so rootView exists when setupViews looks up its children; the
     * ContactAdapter is set first and later replaced by the ListviewAdapter built in
     * onCursorLoaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        contactAdapter = new ContactAdapter(null);
        setListAdapter(contactAdapter);
        reloadOnResume = true;
        setupViews();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        savedState = state;
        if (state != null)
            firstLoad = state.getBoolean("fisrtLoad");

        getLoaderManager().initLoader(0, null, this);

        subscriberEntries = new HashMap<Long, TokenRecord>();
        getLoaderManager().initLoader(1, null, this);

        inviteHelper = new com.elvalio.itelmobiledialer.invite.ReferralInviteManager(getActivity().getIntent(), getActivity());
    }


    /**
     * Moving focus to the main window takes it away from the search box, so the keyboard can be
     * hidden; mainWindow is assigned in setupViews.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadOnResume = true;
        mainWindow.requestFocus();
        hideKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter makes the next contacts load build a fresh one.
        listAdapter = null;
    }


    /**
     * Looks up the child views of the inflated layout and wires the search watcher, the scroll
     * listener and the add-contact button.
     */
    public void setupViews() {
        handler = new Handler();
        mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
        searchBox = (EditText) rootView.findViewById(R.id.searchText);
        // Every text change is routed to onSearchQueryChanged, which decides whether to restart
        // loader 0.
        searchBox.addTextChangedListener(new SearchTextWatcher());
        listView = (ListView) rootView.findViewById(android.R.id.list);
        scrollListener = new AdapterScrollListener(contactAdapter);
        listView.setOnScrollListener(scrollListener);

        addContactButton = (ImageButton) rootView.findViewById(R.id.add_contact);

        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                // Opens the system insert-contact screen; request code 10 is what onActivityResult
                // checks for.
                startActivityForResult(intent, 10);
            }
        });

    }


    /**
     * An empty filter sets resetPending, restarts loader 0 and is then treated as null. A filter
     * equal to the stored one (or null after null) returns without restarting; anything else is
     * stored and restarts the loader. Example: clearing "an" restarts once for the reset, then
     * again because "an" differs from null. Always returns true.
     */
    public boolean onSearchQueryChanged(String newFilter) {
        if (TextUtils.isEmpty(newFilter)) {
            resetPending = true;
            getLoaderManager().restartLoader(0, null, this);
            newFilter = null;
        }
        if (searchQuery == null && newFilter == null) {
            return true;
        }
        if (searchQuery != null && searchQuery.equals(newFilter)) {
            return true;
        }
        searchQuery = newFilter;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }


    /**
     * Id 0 builds the contacts-provider query; any other id builds the loader over the app's
     * subscriber table.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (id == 0) {
            projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.PHOTO_ID,
            };

            Uri contentUri;

            // The search box text wins over the stored query, so a restart picks up whatever is
            // typed at that moment.
            if (searchBox != null)
                searchQuery = searchBox.getText().toString();

            // A non-empty query uses the provider's filter URI with the text URL-encoded;
            // otherwise all contacts are queried.
            if (searchQuery != null && !searchQuery.equals("")) {
                contentUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
            } else {
                contentUri = ContactsContract.Contacts.CONTENT_URI;
            }
            // Keeps only contacts with a non-null, non-empty display name and at least one phone
            // number, sorted by name with localized collation.
            return new CursorLoader(getActivity(), contentUri, projection, "((" + ContactsContract.Contacts.DISPLAY_NAME +
                    " NOTNULL) AND (" + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND (" +
                    ContactsContract.Contacts.DISPLAY_NAME + " != '' ))", null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");


        } else {
            // Loads subscribers from DataHelper; an SQLException is printed and yields a null
            // cursor.
            return new ContactCursorLoader(getActivity()) {
                @Override
                public Object loadInBackground() {
                    return loadCursor();
                }

                //Querying local db
                @Override
                public Cursor loadCursor() {
                    Cursor cursor = null;
                    try {
                        cursor = DataHelper.getInstance(getActivity()).getSubscribers();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (cursor != null) {
                        // Counting forces the query to run here on the background thread rather
                        // than later on the UI thread.
                        cursor.getCount();
                        // Watches the subscriber URI so that changes to that table make this
                        // loader deliver again.
                        registerContentObserver(cursor, DataHelper.subscriberUri);
                    }

                    return cursor;
                }


            };
        }

    }

    /**
     * The adapter actually displayed once contacts have loaded; null means the next contacts load
     * must build it.
     */
    ListviewAdapter listAdapter = null;
    View loadingView = null;



    /**
     * For loader 0 it rebuilds or refreshes the contact list; for loader 1 it refills the
     * subscriber map and then triggers a rebuild of the contact list.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == 0) {

            // Rebuilds when there is no adapter yet, a reset is pending, or a search is active;
            // otherwise it only notifies the existing adapter.
            if (listAdapter == null || resetPending == true || searchQuery != null && !searchQuery.equals("")) {

                data.moveToFirst();
                ArrayList<User> userList = new ArrayList<User>();
                ArrayList<User> userListNative = new ArrayList<User>();

                //while loop for fetching names and ids from local phonebook
                while (!data.isAfterLast()) {
                    String name = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int id = data.getInt(data.getColumnIndex(ContactsContract.Contacts._ID));

                    User tempUser = new User();
                    tempUser.name = name;
                    tempUser.id = id;


                    // Contacts whose _ID matches a subscriber row go into the first list, the rest
                    // into the second.
                    if (getSubscriberEntry(tempUser.id) != null) {
                        userListNative.add(tempUser);
                    } else {
                        userList.add(tempUser);
                    }

                    data.moveToNext();
                }

                // subscribers go to the top of the list, keeping their order
                for (int i = userListNative.size() - 1; i >= 0; i--) {
                    userList.add(0, userListNative.get(i));
                }

                // Leaves the cursor rewound after the scan.
                data.moveToFirst();

                listAdapter = new ListviewAdapter(userList, getContext(), this, contactSelectedListener);
                setListAdapter(listAdapter);
                resetPending = false;

            } else if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

            reloadOnResume = true;

        } else {

            // An empty or null cursor leaves both the map and the displayed list untouched.
            if (data != null && data.moveToFirst()) {

                do {
                    TokenRecord subEntry = new TokenRecord();
                    // Subscriber columns are stored in TokenRecord fields: _id in tokenId, number
                    // in token, presencestate in productId and presencenote in amount;
                    // bindContactRow reads productId as the presence state.
                    subEntry.tokenId = data.getInt(data.getColumnIndex("_id"));
                    subEntry.token = data.getString(data.getColumnIndex("number"));
                    subEntry.productId = data.getInt(data.getColumnIndex("presencestate"));
                    subEntry.amount = data.getString(data.getColumnIndex("presencenote"));

                    synchronized (subscriberEntries) {
                        subscriberEntries.put((long) subEntry.tokenId, subEntry);
                    }
                } while (data.moveToNext());

                // The contact list is split into subscribers and non-subscribers by looking up
                // this map, so it is rebuilt once the subscriber rows are in.
                resetPending = true;
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Clears the adapter's cursor for the contacts loader and empties the subscriber map for the
     * other loader.
     */
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 0) {
            contactAdapter.swapCursor(null);
        } else {
            subscriberEntries.clear();
        }
    }

    /**
     * Only the add-contact request (code 10) is handled. A successful result rebuilds the list,
     * and for that request the call-log name, number and photo caches are cleared whatever the
     * result code was, so later lookups reflect the edited phonebook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                resetPending = true;
                getLoaderManager().restartLoader(0, null, this);
            }

        if (CallLogCache.numberCache != null)
            CallLogCache.numberCache.clear();
        if (CallLogCache.nameCache != null)
            CallLogCache.nameCache.clear();
        if (CallLogCache.photoCache != null)
            CallLogCache.photoCache.clear();
        else {
            Log.e("ContactViewFragment", " not ok");
        }

        }
    }

    /**
     * Only onTextChanged does work, and it reads the search box rather than the passed sequence.
     */
    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onSearchQueryChanged(searchBox.getText().toString()); }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }


    /**
     * Caches a row's child views; newView creates one per row view and stores it as the view's tag
     * for bindView.
     */
    static class ViewHolder {
        TextView nameView;
        TextView initialView;
        ImageView contactImage;
        ImageView callFreeIcon;
        ImageView statusIcon;
        LinearLayout registeredLayout;
        LinearLayout notRegisteredLayout;
        LinearLayout contentLayout;
        ImageButton messageButton;
        ImageButton callButton;

    }


    /**
     * Binds one contact row from the contacts cursor. It keeps two per-adapter maps keyed by
     * contact id: bitmapCache holds the placeholder bitmap chosen for a contact, and iconIndexes
     * holds the placeholder index, or -1 when a photo or the generic icon is used. That index is
     * passed on when the row is tapped.
     */
    private class ContactAdapter extends CursorAdapter implements View.OnClickListener {

        private HashMap<Long, Bitmap> bitmapCache;
        private HashMap<Long, Integer> iconIndexes;

        public ContactAdapter(Cursor cursor) {
            super(appContext, cursor, false);
            bitmapCache = new HashMap<Long, Bitmap>();
            iconIndexes = new HashMap<Long, Integer>();
        }

        /**
         * Shows the name, chooses the subscriber or non-subscriber layout from the subscriber map,
         * picks an image (profile file, contact photo, initials placeholder or generic icon) and
         * attaches the action click handlers.
         */
        private void bindContactRow(final ViewHolder holder, Cursor cursor) {

            final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            // Non-alphanumeric characters become spaces before title-casing, so "o'brien, pat"
            // becomes "O Brien Pat" and later gives initials "OB".
            String titleName = name.replaceAll("[^a-zA-Z0-9]", " ");
            titleName = toTitleCase(titleName).trim();

            String[] splittedTitleName = titleName.split(" ");

            holder.nameView.setText(name);


            // A contact photo is shown only when the PHOTO_ID column is non-null.
            String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));


            final TokenRecord subscriberEntry;
            subscriberEntry = getSubscriberEntry(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)));
            boolean isProfileImageFound = false;

            // A contact matched in the subscriber map shows the registered controls and a presence
            // icon, and first tries the profile image stored for the subscriber's number.
            if (subscriberEntry != null) {
                Log.i("ContactViewFragment", "subscriberEntry != null number = " + subscriberEntry.token);

                holder.notRegisteredLayout.setVisibility(View.GONE);
                holder.registeredLayout.setVisibility(View.VISIBLE);


                Bitmap statusBitmap;
                // Presence state 4 selects the offline icon; every other state shows online.
                if (subscriberEntry.productId == 4) {
                    statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.offline);

                } else {
                    statusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.online);
                }

                RoundedBitmapDrawable statusDrawable = toCircularDrawable(statusBitmap);

                holder.statusIcon.setImageDrawable(statusDrawable);
                holder.statusIcon.setVisibility(View.VISIBLE);

                //profile image load for registered NUMBER
                File file = com.elvalio.itelmobiledialer.ims.ProfileImageUtils.getProfileImageFile(getActivity(), subscriberEntry.token);
                String fileNameWithPath = file.getAbsolutePath();

                // Decodes the profile image file at roughly the size of the image view; a null
                // result leaves the row to the contact-photo and placeholder steps below.
                Bitmap profileBitmap = com.elvalio.itelmobiledialer.ims.ProfileImageUtils.decodeSampledBitmap(fileNameWithPath, holder.contactImage.getHeight(), holder.contactImage.getWidth());


                if (profileBitmap != null) {

                    Log.i("ContactViewFragment", "profileBitmap found holder.contactImage.getHeight() = "
                            + holder.contactImage.getHeight() + " holder.contactImage.getWidth() = " + holder
                            .contactImage.getWidth());

                    isProfileImageFound = true;
                    holder.contactImage.setImageBitmap(profileBitmap);
                    RoundedBitmapDrawable cdc = toCircularDrawable(profileBitmap);
                    holder.contactImage.setImageDrawable(cdc);
                    holder.initialView.setVisibility(View.GONE);
                } else {
                    Log.i("ContactViewFragment", "profileBitmap NOT found");
                }

            } else {
                Log.i("ContactViewFragment", "subscriberEntry == null");
                holder.notRegisteredLayout.setVisibility(View.VISIBLE);
                holder.registeredLayout.setVisibility(View.GONE);
                holder.statusIcon.setVisibility(View.GONE);
            }


            // skip loading images while the list is flinging
            if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {


                if (isProfileImageFound == false) {
                    Log.i("ContactViewFragment", "isProfileImageFound == false");

                    // Opens the provider's photo stream for this contact id and decodes it.
                    Bitmap contactPhoto = BitmapFactory.decodeStream(ContactsContract.
                            Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.
                                            getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)))));


                    // A photo is used only when the row has a PHOTO_ID and the decoded stream
                    // produced a bitmap.
                    if (photoId != null && contactPhoto != null) {

                        holder.contactImage.setImageBitmap(contactPhoto);
                        RoundedBitmapDrawable cdc = toCircularDrawable(contactPhoto);
                        holder.contactImage.setImageDrawable(cdc);
                        holder.initialView.setVisibility(View.GONE);

                        iconIndexes.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)), -1);


                    } else if ((name.charAt(0) >= 'A' && name.charAt(0) <= 'Z') || (name.charAt(0) >= 'a' && name.charAt(0) <= 'z')) {
                        // A name starting with an ASCII letter gets an initials placeholder.
                        String initials = initialsOf(titleName);
                        long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                        // The first bind of a contact picks a placeholder and caches its bitmap;
                        // later binds reuse the cached bitmap and make it circular.
                        if (!bitmapCache.containsKey(id)) {
                            // random placeholder background, different from the previous row's
                            Random rand = new Random();
                            // The result is 0 to 3; a repeat of the last index is bumped by one,
                            // so a repeated 3 becomes 4 and falls to the final else branch.
                            int n = (int) Math.abs(rand.nextLong() % 4);
                            if (lastIconIndex == n)
                                ++n;
                            lastIconIndex = n;
                            // Stored so a tap on this row can pass the chosen placeholder index to
                            // the selection listener.
                            iconIndexes.put(id, n);
                            if (n == 0) {
                                // On this first bind the raw resource is shown without rounding;
                                // only the cached bitmap is rounded on later binds.
                                holder.contactImage.setImageResource(R.drawable.unknown_profile_icon_zero);

                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon_zero);
                                bitmapCache.put(id, bm);
                            } else if (n == 1) {
                                holder.contactImage.setImageResource(R.drawable.unknown_profile_icon_one);

                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon_one);
                                bitmapCache.put(id, bm);
                            } else if (n == 2) {
                                holder.contactImage.setImageResource(R.drawable.unknown_profile_icon_two);

                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon_two);
                                bitmapCache.put(id, bm);
                            } else if (n == 3) {
                                holder.contactImage.setImageResource(R.drawable.unknown_profile_icon_three);

                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon_three);
                                bitmapCache.put(id, bm);
                            } else {
                                holder.contactImage.setImageResource(R.drawable.png_heder_bg_3);
                                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.png_heder_bg_3);
                                bitmapCache.put(id, bm);
                            }
                        } else {
                            Bitmap bitmap = bitmapCache.get(id);
                            RoundedBitmapDrawable cdc = toCircularDrawable(bitmap);
                            holder.contactImage.setImageDrawable(cdc);
                        }
                        // Initials are shown over the placeholder in upper case.
                        holder.initialView.setText(initials.toUpperCase());
                        holder.initialView.setVisibility(View.VISIBLE);

                    } else {
                        // Names starting with anything other than an ASCII letter get the generic
                        // icon, cached under the contact id with index -1.
                        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon);
                        RoundedBitmapDrawable cdc = toCircularDrawable(bm);
                        holder.contactImage.setImageDrawable(cdc);
                        holder.initialView.setVisibility(View.GONE);
                        bitmapCache.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)), bm);
                        iconIndexes.put(cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID)), -1);
                    }

                } else {
                    holder.contactImage.setImageResource(R.drawable.unknown_profile_icon);
                    holder.initialView.setVisibility(View.GONE);
                }
            }

            // Captured so each click handler acts on this row's contact rather than on the
            // cursor's later position.
            final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // Tapping the non-subscriber area starts the invite flow for this contact.
            holder.notRegisteredLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performContactAction(getContext(), contactId, ActionType.INVITE);
                }
            });

            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performContactAction(getContext(), contactId, ActionType.CALL);
                }
            });

            holder.messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    performContactAction(getContext(), contactId, ActionType.MESSAGE);
                }
            });


            // Captured because the cursor moves on after binding; used to mark this row as
            // checked.
            final int position = cursor.getPosition();
            holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // The bundle carries the display name, the contact id and the placeholder
                    // index to the host activity's listener.
                    Bundle bundle = new Bundle();
                    bundle.putString("name", name);
                    bundle.putLong("_id", contactId);
                    bundle.putInt("rand", iconIndexes.get(contactId));

                    listView.setItemChecked(position, true);
                    contactSelectedListener.onContactSelected(bundle);

                    Log.d("Jsmith", "Selected row position " + listView.getCheckedItemPosition());


                }
            });

        }

        /**
         * Skips binding when given a null cursor. The touch listener only records coordinates and
         * returns false, so the row's own click handling still runs.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }
            final ViewHolder holder = (ViewHolder) view.getTag();

            bindContactRow(holder, cursor);

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchX = event.getX();
                    touchY = event.getY();
                    return false;
                }
            });
        }

        /**
         * Inflates a row, uses the activated-state background on API 11 and later, and attaches a
         * ViewHolder as the tag for bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = getLayoutInflater(savedState).inflate(R.layout.phonebook_contact_row, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setBackgroundResource(R.drawable.phonebook_list_background_activated);
            } else {
                v.setBackgroundResource(R.drawable.phonebook_list_background);
            }

            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.tvName);
            holder.initialView = (TextView) v.findViewById(R.id.name_initial);
            holder.callFreeIcon = (ImageView) v.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) v.findViewById(R.id.contact_image);
            holder.contentLayout = (LinearLayout) v.findViewById(R.id.content);
            holder.registeredLayout = (LinearLayout) v.findViewById(R.id.registered);
            holder.notRegisteredLayout = (LinearLayout) v.findViewById(R.id.notRegistered);
            holder.statusIcon = (ImageView) v.findViewById(R.id.status);
            holder.messageButton = (ImageButton) v.findViewById(R.id.messageButton);
            holder.callButton = (ImageButton) v.findViewById(R.id.callButton);
            v.setTag(holder);

            return v;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.notRegistered:
                    Toast.makeText(getContext(), "This User is not Registered!", Toast.LENGTH_SHORT);
                    break;
                case R.id.registered:
                    Toast.makeText(getContext(), "This User Registered!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        /**
         * Returning false makes the list ask each item whether it is enabled instead of assuming
         * all are.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }

    /**
     * Does nothing when the requested state equals the current static flag. Otherwise it
     * cross-fades when animate is set and swaps visibility; the list becomes INVISIBLE, keeping
     * its layout space, while the loading view becomes GONE.
     */
    public void setListVisible(boolean shown, boolean animate) {

        if (listShown == shown) {
            return;
        }

        listShown = shown;
        if (shown) {
            if (animate) {
                loadingView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            }
            loadingView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                loadingView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                listView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            loadingView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Routes the ListFragment call to the fragment's own views with animation.
     */
    public void setListShown(boolean shown) {
        setListVisible(shown, true);
    }

    /**
     * Same as setListShown but without the fade.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListVisible(shown, false);
    }

    /**
     * Uses the search box's window token, so it needs setupViews to have run.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    }

    /**
     * The host activity must implement OnContactSelectedListener; otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            contactSelectedListener = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnContactSelectedListener");
        }
    }

    /**
     * The parent fragment must implement OnContactSelectedListener; with no parent fragment the
     * cast of null succeeds and the field is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            contactClickedListener = (OnContactSelectedListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnContactSelectedListener");
        }
    }

    /**
     * Saved under the same key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fisrtLoad", firstLoad);
    }


    /**
     * Returns null when the contact id is not a subscriber id or loader 1 has not delivered yet.
     */
    public TokenRecord getSubscriberEntry(long id) {
        return subscriberEntries.get(id);
    }


    /**
     * Looks up the contact's numbers and returns silently when there are none. With one number it
     * acts at once; with several it lists them in dial form and acts on the chosen one. A call
     * becomes a "startfreecall" broadcast for a subscriber number and "startpaidcall" otherwise.
     */
    public void performContactAction(final Context context, long id, final ActionType actionType) {
        LayoutInflater li = LayoutInflater.from(getActivity());

        ArrayList<ContactRecord> contactRecords = com.elvalio.itelmobiledialer.util.ContactPhotoUtil
                .getPhoneNumbers(getContext(), "" + id);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.select_dialog_item);

        if(contactRecords == null || contactRecords.isEmpty()){
            return;
        }

        if(contactRecords.size() <= 1){
            // The single number is converted to dial form first, and that form is what the
            // subscriber check and the message screen use.
            String number =  ContactNameResolver.getDialNumber(getActivity(), contactRecords.get(0).number);

            if (actionType == ActionType.CALL) {

                boolean isSub = com.elvalio.itelmobiledialer.database.DataHelper.getInstance(context).isSubscriber(number);
                if (isSub) {
                    sendBroadcastAction("startfreecall", number);
                } else {
                    // A paid call uses the stored number stripped to digits, so "+1 (555)
                    // 010-0000" becomes "15550100000".
                    String num = contactRecords.get(0).number.replaceAll("\\D", "");
                    sendBroadcastAction("startpaidcall", num);

                }
            } else if (actionType == ActionType.MESSAGE) {
                Intent intent = new Intent(getActivity(), ShowSMSDetailsActivity.class);
                intent.putExtra("number", number);
                intent.putExtra("message", "");
                intent.putExtra("status", "");
                intent.putExtra("date", "");
                startActivity(intent);
            } else if (actionType == ActionType.INVITE) {
                // Invites use the stored number reduced to digits.
                showInviteDialog(contactRecords.get(0).number.replaceAll("\\D", ""));
            }
        }else {
            for (int i = 0; i < contactRecords.size(); i++) {
                String number = contactRecords.get(i).number;
                String contactName = ContactNameResolver.getDialNumber(getActivity(), number);
                adapter.add(contactName);
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen string is the dial form: the subscriber check uses it as shown,
                    // while the action gets only its digits.
                    String chosenNumber = adapter.getItem(which);
                    String number = chosenNumber.replaceAll("\\D", "");
                    if (actionType == ActionType.CALL) {
                        boolean isSub = com.elvalio.itelmobiledialer.database.DataHelper.getInstance
                                (context).isSubscriber(chosenNumber);
                        if (isSub) {
                            sendBroadcastAction("startfreecall", number);
                        } else {
                            sendBroadcastAction("startpaidcall", number);
                        }
                    } else if (actionType == ActionType.MESSAGE) {
                        Intent intent = new Intent(getActivity(), ShowSMSDetailsActivity.class);
                        intent.putExtra("number", number);
                        intent.putExtra("message", "");
                        intent.putExtra("status", "");
                        intent.putExtra("date", "");
                        startActivity(intent);
                    } else if (actionType == ActionType.INVITE) {
                        showInviteDialog(number);
                    }
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * Sends an app-local broadcast whose single extra uses the action name as its key and the
     * number as its value.
     */
    private void sendBroadcastAction(String action, String number) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(action, number);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Appending a comma and cutting the last character leaves numbers equal to
     * pendingInviteNumber. The message text is sms_content with every "name" replaced by the app
     * name, followed by a space and the argument.
     */
    public void inviteBySms(String number) {

        String numbers = pendingInviteNumber + ",";
        numbers = numbers.substring(0, numbers.length() - 1);

        System.out.println("ami58 " + numbers);

        inviteNumbers = numbers + ";;" + com.elvalio.itelmobiledialer.invite.ReferralInviteManager.smsReferralId;
        sendSms(pendingInviteNumber, getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + number);
        ActivityLogger.log(getActivity(), "");
    }


    /**
     * Hands the message to the SMS app through an smsto URI, then confirms the invite through the
     * referral manager when inviteNumbers is set; any exception is printed and swallowed.
     */
    private void sendSms(String number, String message) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.putExtra("address", number);
            smsIntent.putExtra("sms_body", message);

            smsIntent.setData(Uri.parse("smsto:" + number));
            startActivity(smsIntent);
            if (inviteNumbers.length() > 0) {
                new com.elvalio.itelmobiledialer.invite.ReferralInviteManager(getActivity()).confirmInvite(inviteNumbers);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Shows a title-less dialog with SMS, WhatsApp and close options; each option dismisses the
     * dialog first.
     */
    public void showInviteDialog(final String number) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.tikki_invite_options_layout);

        TextView smsInviteBtn = (TextView) dialog.findViewById(R.id.sms_text);
        smsInviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Stored before the referral SMS flow starts so inviteBySms knows whom to message;
                // the number is also recorded as invited.
                pendingInviteNumber = number;
                inviteHelper.sendSmsInvite("6", true);
                com.elvalio.itelmobiledialer.database.DataHelper.getInstance(getActivity()).insertInviteContactFromNumber(number);

            }
        });


        TextView whatsAppBtn = (TextView) dialog.findViewById(R.id.whatsapp_text);
        whatsAppBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // The number is recorded as invited right after the WhatsApp step is started,
                // whether or not the app turns out to be installed.
                inviteViaWhatsApp(number);
                com.elvalio.itelmobiledialer.database.DataHelper.getInstance(getActivity()).insertInviteContactFromNumber(number);
            }
        });

        TextView closeBtn = (TextView) dialog.findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });


        dialog.setCancelable(true);
        dialog.show();


    }

    /**
     * Turns the number into an international digit string for WhatsApp. A leading "00" is removed;
     * otherwise the country code is added unless the number already starts with it, dropping one
     * leading 0 first. Example with country code "44": "07700 900123" gives "447700900123".
     */
    private void inviteViaWhatsApp(String number) {

        number = number.replaceAll("\\D", "");
        Log.i("robin-whatsapp-test", "[ContactViewFragment] number to invite = " + number);
        if (number.startsWith("+") || number.startsWith("00")) {
            if (number.startsWith("00")) {
                number = number.substring(2);
            }
            if (number.startsWith("+")) {
                number = number.substring(1);
            }
        } else {
            Log.i("robin-whatsapp-test", "Local number block");
            String countryCode = ITelMobileDialerGUI.getCountryCode(getActivity());
            // A local number that already begins with the country code is kept unchanged.
            if (number.startsWith(countryCode)) {
            } else {
                if (number.startsWith("0")) {
                    number = number.substring(1);
                }
                number = countryCode + number;
            }

        }
        number = number.replaceAll("\\D", "");
        Log.i("robin-whatsapp-test", "####### phone =" + number);

        try {
            // When WhatsApp is missing, a dialog offers its store page and the invite stops; any
            // failure during the check also ends the invite.
            boolean isWhatsappInstalled = isPackageInstalled("com.whatsapp");
            if (!isWhatsappInstalled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Please Install WhatsApp First to Invite.")
                        .setCancelable(true);

                builder.setNeutralButton("Not Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
                        startActivity(marketIntent);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The invite is sent only once the referral link is non-empty; the jid extra aims the
            // share at the given number, and the text is the SMS invite message followed by the
            // link.
            if (com.elvalio.itelmobiledialer.invite.ReferralInviteManager.emailLink.length() > 0) {
                Intent waIntent = new Intent(Intent.ACTION_MAIN);
                waIntent.setAction(Intent.ACTION_SEND);
                waIntent.setType("text/plain");
                String text = getString(R.string.sms_content).replaceAll("name", getString(R.string.app_name)) + " " + com.elvalio.itelmobiledialer.invite.ReferralInviteManager.emailLink;
                waIntent.putExtra(Intent.EXTRA_TEXT, text);
                waIntent.putExtra("jid", number + "@s.whatsapp.net");
                waIntent.setPackage("com.whatsapp");
                startActivity(waIntent);
                ActivityLogger.log(getActivity(), "");
            } else {
                Toast.makeText(getActivity(), "Refer link not ready!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reports installed when package info can be read and not installed on NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
