/*
 * Lets the user tick contacts in a searchable list. The add button saves each ticked contact as a
 * call group member or, when the launching intent's "activity" extra is "blocked", as a blocked
 * contact. Rows come from DataHelper through a loader, which is restarted whenever the search text
 * changes. The cursor adapter builds rows, tracks ticked contacts in two parallel lists, and gives
 * each row a photo, a placeholder with initials, or a generic icon. Row images are cached in a
 * static map keyed by contact id, which outlives each instance of the activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.customview.ContactCursorLoader;
import com.elvalio.itelmobiledialer.database.ContactRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.ContactViewFragment;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("NewApi")
public class AddToGroupActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView contactList = null;
	private EditText searchText = null;
	private Handler handler = null;
	Context activityContext;
	ContactCursorAdapter contactAdapter;
	String searchQuery;
	/**
	 * Overwritten in onCreate by the "activity" extra, which may be null; every check tests for
	 * null before comparing.
	 */
	String launchMode = " ";

	private String[] contactColumns = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID };
	
	/**
	 * Orders names with String.compareTo, which is case-sensitive, so "Zed" sorts before "adam".
	 */
	final static Comparator<ContactRecord> contactNameComparator = new Comparator<ContactRecord>() {
		@Override
		public int compare(ContactRecord lhs, ContactRecord rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_to_group);

		launchMode = getIntent().getStringExtra("activity");
		activityContext = this;
		setupViews();
		loadContacts();
	}

	public void setupViews() {
		handler = new Handler();

		searchText = (EditText) findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());

		contactList = (ListView) findViewById(R.id.contact_list);
		
		// Sorts the group member list held by TikkiCallsGroupActivity in place, by name.
		Collections.sort(TikkiCallsGroupActivity.groupMembers, contactNameComparator);
		// Starts with no cursor; onContactsLoaded swaps in the loader's result later.
		contactAdapter = new ContactCursorAdapter(activityContext, null);
		
		contactList.setAdapter(contactAdapter);

		Button addButton = (Button) findViewById(R.id.add_button);
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This is the adapter's own list, ordered by the sequence in which boxes were
				// ticked.
				ArrayList<ContactRecord> contacts = contactAdapter.getSelectedContacts();
				for (int i = 0; i < contacts.size(); i++) {
					long id = contacts.get(i).contactId;
					String phoneNumber = contacts.get(i).number;
					String name = contacts.get(i).name;

					// "blocked" sends the contact to the block list; any other value, including
					// null, adds it to the call group.
					if (launchMode != null && launchMode.equals("blocked")) {
						DataHelper.getInstance(activityContext).insertBlockedContact(phoneNumber, name, id);
					} else {
						DataHelper.getInstance(activityContext).insertCallGroupMember(phoneNumber, name, id);
					}
				}
				AddToGroupActivity.this.finish();
			}
		});

		if (launchMode != null && launchMode.equals("blocked")) {
			addButton.setText("ADD TO BLOCK LIST");
		} else {
			addButton.setText("ADD TO GROUP");
		}

		ImageButton backAction = (ImageButton) findViewById(R.id.backIcon);
		backAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddToGroupActivity.this.finish();
			}
		});

		LinearLayout back = (LinearLayout) findViewById(R.id.back_button_layout);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddToGroupActivity.this.finish();
			}
		});
	}

	private void loadContacts() {
		// Posting to the main-thread handler runs initLoader after onCreate has returned, not
		// during it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				getSupportLoaderManager().initLoader(0, null, AddToGroupActivity.this);
			}
		});
	}

	@SuppressLint({ "NewApi" })
	public boolean setSearchQuery(String query) {
		if (TextUtils.isEmpty(query)) {
			query = null;
		}
		if (searchQuery == null && query == null) {
			return true;
		}
		if (searchQuery != null && searchQuery.equals(query)) {
			return true;
		}
		this.searchQuery = query;
		getSupportLoaderManager().restartLoader(0, null, this);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// loadInBackground delegates to loadCursor, so the query runs on the loader's background
		// thread.
		return new ContactCursorLoader(activityContext) {
			@Override
			public Cursor loadInBackground() {
				return loadCursor();
			}

			@Override
			public Cursor loadCursor() {
				Cursor c = null;
				try {
					// A null query becomes "", so both DataHelper methods always receive a
					// non-null filter string.
					if (launchMode != null && launchMode.equals("blocked")) {
						if (searchQuery == null) {
							c = DataHelper.getInstance(activityContext).getNonGroupSubscribersFiltered("");
						} else {
							c = DataHelper.getInstance(activityContext).getNonGroupSubscribersFiltered(searchQuery);
						}
					} else {
						if (searchQuery == null) {
							c = DataHelper.getInstance(activityContext).getNonGroupSubscribers("");
						} else {
							c = DataHelper.getInstance(activityContext).getNonGroupSubscribers(searchQuery);
						}
					}
				} catch (SQLException e) {
					// On SQLException, c stays null and null is returned, so onLoadFinished swaps
					// in no cursor and the list is empty.
					e.printStackTrace();
				}
				if (c != null) {
					// Calling getCount makes the cursor run its query here, on the background
					// thread, before the cursor is handed to the UI.
					c.getCount();
					registerContentObserver(c, DataHelper.subscriberUri);
					c.moveToFirst();
				}
				return c;
			}
		};
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference when the loader resets, so the adapter no longer reads
		// from that cursor.
		contactAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onContactsLoaded(loader, data);
	}

	public void onContactsLoaded(Loader<Cursor> loader, final Cursor data) {
		// swapCursor returns the previous cursor without closing it; the loader owns the cursors
		// it delivers.
		contactAdapter.swapCursor(data);
	}
	
	/**
	 * Static, so entries persist across activity instances and across bind calls; this class never
	 * clears it.
	 */
	public static HashMap<Long, RoundedBitmapDrawable> contactPhotoCache = new HashMap<Long, RoundedBitmapDrawable>();
	public static HashMap<Long, Bitmap> contactBitmapCache = new HashMap<Long, Bitmap>();
	
	private class ContactCursorAdapter extends CursorAdapter {
		Context context;
		/**
		 * selectedContacts and selectedIds are parallel lists: index i in one matches index i in
		 * the other. The checkbox listener always adds to both or removes from both together.
		 */
		private ArrayList<ContactRecord> selectedContacts = null;
		private ArrayList<Long> selectedIds = null;

		public ContactCursorAdapter(Context context, Cursor c) {
			super(context, c, false);
			this.context = context;
			selectedContacts = new ArrayList<ContactRecord>();
			selectedIds = new ArrayList<Long>();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		public ArrayList<ContactRecord> getSelectedContacts() {
			return selectedContacts;
		}

		private void bindContactRow(final ContactViewHolder holder, Cursor cursor) {
			// Columns are read by name from the DataHelper cursor: "_id", "number", "name" and
			// "presencestate".
			long contactId = cursor.getLong(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			String displayName = cursor.getString(cursor.getColumnIndex("name"));
			int presenceState = cursor.getInt(cursor.getColumnIndex("presencestate"));
			cursor.getString(cursor.getColumnIndex("presencenote"));
			cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
			
			// A blank name becomes two spaces, so charAt(0) below cannot throw. A space is not a
			// letter, so such a row gets the generic icon and no initials.
			if (displayName == null || displayName.length() == 0)
				displayName = "  ";
			
			final ContactRecord cr = new ContactRecord();
			cr.name = displayName;
			cr.contactId = (int) contactId;
			cr.number = number;
			cr.type = presenceState;

			// Setting the row's id before setChecked matters. Recycled rows still carry the
			// listener from their previous bind, and setChecked fires it. That listener reads this
			// new id from the holder and finds the box state already matches selectedIds, so
			// neither branch runs.
			holder.contactId = contactId;

			holder.contactNameView.setText(displayName);
			holder.statusView.setVisibility(View.GONE);
			
			if (selectedIds.contains(contactId))
				holder.inviteCheckBox.setChecked(true);
			else 
				holder.inviteCheckBox.setChecked(false);
			
			holder.inviteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Finds the row holder through the tag on the checkbox's grandparent, which
					// relies on the checkbox sitting two levels below the tagged root in
					// add_to_group_row.
					ContactViewHolder rowHolder = (ContactViewHolder) ((View) buttonView.getParent().getParent()).getTag();
					if (selectedIds.contains(rowHolder.contactId) && !isChecked) {
						// Removed by position: both lists are kept in the same order.
						selectedContacts.remove(selectedIds.indexOf(rowHolder.contactId));
						selectedIds.remove(Long.valueOf(rowHolder.contactId));
					} else if (!selectedIds.contains(rowHolder.contactId) && isChecked) {
						// cr was captured during the bind that attached this listener, so it
						// describes the contact currently shown in the row.
						selectedContacts.add(cr);
						selectedIds.add(rowHolder.contactId);
					}
				}
			});
			
			// On the first bind of an id, the photo is loaded and its round drawable cached. If
			// there is no photo, a placeholder is cached instead, so later binds take the else
			// branch.
			if (!contactPhotoCache.containsKey(contactId)) {
			    Bitmap loadedPhoto = ContactPhotoUtil.loadContactPhoto(
			    		this.context, contactId);
				if (loadedPhoto != null) {
					RoundedBitmapDrawable roundedPhoto = ContactViewFragment.toCircularDrawable(loadedPhoto);
					contactPhotoCache.put(contactId, roundedPhoto);
					holder.contactImageView.setImageDrawable(roundedPhoto);
					holder.initialView.setVisibility(View.GONE);
				} else {
					// Punctuation becomes spaces and the name is title-cased before initials are
					// taken, so "mary-jo" is handled as "Mary Jo".
					String name = ContactViewFragment.toTitleCase(displayName.replaceAll("[^a-zA-Z0-9]", " ")).trim();
					Log.e(name, "..After.....................");
					// Only names that start with an ASCII letter get initials over the plain
					// placeholder icon; any other first character gets the generic icon and no
					// initials.
					if ((displayName.charAt(0) >= 'A' && displayName.charAt(0) <= 'Z') || 
							(displayName.charAt(0) >= 'a' && displayName.charAt(0) <= 'z')) {
						displayName = ContactViewFragment.initialsOf(name);
						holder.contactImageView.setImageResource(R.drawable.unknown_profile_icon_zero);
						holder.initialView.setText(displayName);
						holder.initialView.setVisibility(View.VISIBLE);
						RoundedBitmapDrawable roundedIcon = ContactViewFragment.toCircularDrawable(BitmapFactory.decodeResource(
								getResources(), R.drawable.unknown_profile_icon_zero));
						contactPhotoCache.put(contactId, roundedIcon);
					} else {
						holder.contactImageView.setImageResource(R.drawable.unknown_profile_icon);
						holder.initialView.setVisibility(View.GONE);
						RoundedBitmapDrawable roundedIcon = ContactViewFragment.toCircularDrawable(BitmapFactory.decodeResource(
								getResources(), R.drawable.unknown_profile_icon));
						contactPhotoCache.put(contactId, roundedIcon);
					}
				}
			} else {
				// On the cached path the image comes from the map. The photo is loaded again only
				// to decide whether initials show: they are shown only when the contact has no
				// photo.
				RoundedBitmapDrawable roundedPhoto = contactPhotoCache.get(contactId);
				holder.contactImageView.setImageDrawable(roundedPhoto);
				
				Bitmap cachedBitmap = ContactPhotoUtil.loadContactPhoto(
			    		this.context, contactId);
				
				if (displayName.charAt(0) >= 'A' && displayName.charAt(0) <= 'Z' ||
						displayName.charAt(0) >= 'a' && displayName.charAt(0) <= 'z') {
					String name = ContactViewFragment.toTitleCase(displayName.replaceAll("[^a-zA-Z0-9]", " ")).trim();
					String initials = ContactViewFragment.initialsOf(name);
					holder.initialView.setText(initials);
					if (cachedBitmap == null) {
						holder.initialView.setVisibility(View.VISIBLE);
					} else {
						holder.initialView.setVisibility(View.GONE);
					}
				} else {
					holder.initialView.setVisibility(View.GONE);
				}
			}
		}

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	// A null cursor leaves the recycled row unchanged.
    	if(cursor==null) return;
        ContactViewHolder holder = (ContactViewHolder) view.getTag();
        bindContactRow(holder, cursor);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = null;

		// Inflated without a parent, so the row root takes no layout params from the list.
		row = getLayoutInflater().inflate(R.layout.add_to_group_row, null);

		ContactViewHolder holder = new ContactViewHolder();
		holder.contactNameView = (TextView) row.findViewById(R.id.tvName);
		holder.inviteCheckBox = (CheckBox) row.findViewById(R.id.invite);
		holder.contactImageView = (ImageView) row.findViewById(R.id.contact_image);
		holder.initialView = (TextView) row.findViewById(R.id.name_initial);
		holder.rowView = row;
		holder.statusView = (ImageView) row.findViewById(R.id.status);

		row.setTag(holder);
		return row;
	}
	};

	/**
	 * Holds one row's views and the contact id it currently shows; it is stored as the row's tag
	 * in newView.
	 */
	static class ContactViewHolder {
		View rowView;
		long contactId;
		TextView contactNameView;
		TextView initialView;
		ImageView contactImageView;
		CheckBox inviteCheckBox;
		ImageView statusView;
	}
	
	/**
	 * Needs to refresh the contact list when the search-box query changes.
	 */
	private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the whole field text on every keystroke; setSearchQuery skips the reload when
			// the text has not changed.
			setSearchQuery(searchText.getText().toString());
		}
	}
}
