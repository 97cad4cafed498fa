/*
 * Lets the user pick one phone number from the device contacts and returns it to the calling
 * activity as the "number" extra of a RESULT_OK intent. Loader 0 queries the contacts provider for
 * named contacts that have a phone number, filtered by the search box, and swaps each new cursor
 * into ContactCursorAdapter. The adapter draws each row with the contact's photo or a rounded
 * placeholder plus initials. Tapping a row runs pickNumber, which finishes at once when there is
 * one number or shows a choice dialog when there are several. Views exist only after
 * onActivityCreated, but the loader starts in onCreate, so loader code must tolerate a null
 * searchText.
 */
package com.elvalio.itelmobiledialer.sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ivoipe.tikki.R;
import com.elvalio.itelmobiledialer.database.ContactRecord;
import com.elvalio.itelmobiledialer.util.ContactPhotoUtil;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
	/**
	 * Current filter text, kept null rather than empty so filterContacts can tell "no filter"
	 * apart; onCreateLoader overwrites it from the search box whenever that box exists.
	 */
	String searchQuery;
	ContactCursorAdapter adapter; 
	private String[] projection;
	/**
	 * Static and set in onCreateView, so makeRoundBitmap and the adapter constructor depend on a
	 * view having been created first.
	 */
	private static Resources resources;
	private static Context appContext;
	private View rootView = null;
	private ListView listView = null;
	private RelativeLayout mainWindow = null;
	private EditText searchText = null;
	private List<String> phoneNumbers;
	View loadingView = null;
	private Handler handler = null;
	private boolean firstLoad = true;
	private Bundle savedState;
	/**
	 * Shared by every instance; holds the last placeholder index handed out so that two contacts
	 * bound one after another do not get the same placeholder.
	 */
	public static int lastIconIndex;
	private AdapterScrollListener scrollListener;
	/**
	 * Static, so the shown/hidden state carries over between fragment instances and can make
	 * setListVisible return early on a new instance.
	 */
	private static boolean   listShown;

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onContactsLoaded(loader, (Cursor) data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();
		resources = getResources();
		rootView = inflater.inflate(R.layout.activity_contact_selection_list, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept so the adapter's newView can pass it to getLayoutInflater.
		savedState = savedInstanceState;
		// Starts with no cursor; rows appear only once onContactsLoaded swaps in the loader's
		// cursor.
		adapter = new ContactCursorAdapter(null);
		setListAdapter(adapter);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		if(savedInstanceState!=null){
			// The key must match the one written in onSaveInstanceState exactly, including its
			// spelling, or the flag silently resets to false.
			firstLoad = savedInstanceState.getBoolean("fisrtLoad");
		}
		// Runs before initViews, which is why onCreateLoader checks searchText for null.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus moves to the main window, and the soft keyboard is then hidden, so the search
		// field is not left active on return.
		mainWindow.requestFocus();
		hideKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	public void initViews() {
		handler = new Handler();
		mainWindow = (RelativeLayout) rootView.findViewById(R.id.main_window);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		searchText.addTextChangedListener(new SearchTextWatcher());
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// The adapter reads this listener's scroll state in bindContact to decide whether to
		// decode photos.
		scrollListener = new AdapterScrollListener(adapter);
		listView.setOnScrollListener(scrollListener);
		ImageButton backIcon = (ImageButton) rootView.findViewById(R.id.backIcon);
		backIcon.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
	}

	/**
	 * Treats empty text as null, and returns early when the filter is unchanged (both null, or
	 * equal strings), so typing the same text does not restart the query. Otherwise it stores the
	 * new filter and restarts loader 0. Every path returns true.
	 */
	public boolean filterContacts(String newFilter) {
		String f = newFilter;
		if (TextUtils.isEmpty(f)) {
			f = null;
		}
		if (searchQuery == null && f == null) {
			return true;
		}
		if (searchQuery != null) {
			if (searchQuery.equals(f)) {
				return true;
			}
		}
		searchQuery = f;
		getLoaderManager().restartLoader(0, null, this);
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 0) {

			String sortOrder = null;
			projection = new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY,
					Contacts.PHOTO_ID };
			sortOrder = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
			if (searchText != null)
				searchQuery = searchText.getText().toString();
			Uri contentUri = null;
			if (searchQuery != null && !searchQuery.equals(""))
				contentUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery));
			else
				contentUri = Contacts.CONTENT_URI;

			// Excluding empty names matters: bindContact reads contactName.charAt(0) and would
			// throw on an empty string.
			String selection = ("((" + Contacts.DISPLAY_NAME + " NOTNULL) AND (" + Contacts.HAS_PHONE_NUMBER
					+ "=1) AND (" + Contacts.DISPLAY_NAME + " != '' ))");

			return new CursorLoader(getActivity(), contentUri, projection, selection, null, sortOrder);
		}
		return null;
	}

	public void onContactsLoaded(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 0) {
			adapter.swapCursor(data);
		}
	
		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId() == 0) {
			// Drops the adapter's reference to the old cursor before the loader closes it.
			adapter.swapCursor(null);
		}
		
	}

	
	/**
	 * Binds cursor rows to ViewHolder-backed rows. bitmapCache maps a contact id to the
	 * placeholder bitmap chosen for it, so a contact keeps the same placeholder as rows are
	 * recycled. autoRequery is off because the loader delivers fresh cursors.
	 */
	private class ContactCursorAdapter extends CursorAdapter implements View.OnClickListener {
		private HashMap<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();
		private HashMap<Long, Integer> iconCache  = new HashMap<Long, Integer>(); 
		public ContactCursorAdapter(Cursor c) {
			super(appContext, c, false);
		}

		/**
		 * Picks the row image in three cases, unless the list is flinging. A real photo is used
		 * when both PHOTO_ID and the decoded stream exist. A name starting with an ASCII letter
		 * gets a coloured placeholder and initials. Anything else gets the generic unknown icon.
		 * During a fling no photo is decoded, and the generic icon is shown without initials.
		 */
		private void bindContact(ViewHolder view, Cursor cursor) {

			final String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

			// Each non-alphanumeric character becomes a space, so "o'neil-smith" becomes "o neil
			// smith", which title-cases to "O Neil Smith" and yields initials "ON".
			String contactNameAfterSpecialCharacterRemove = contactName.replaceAll("[^a-zA-Z0-9]", " ");

			String titleName = capitalizeWords(contactNameAfterSpecialCharacterRemove).trim();

			Log.e(titleName, "..After.....................");

			String[] words = titleName.split(" ");

			view.name.setText(contactName);
			String photoId = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_ID));
			final long localContactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
			Bitmap contactPhoto = null;
			// Skip loading contact photos while the list is flinging
			if (scrollListener.getScrollState() != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				contactPhoto = BitmapFactory.decodeStream(Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
				ContentUris.withAppendedId(Contacts.CONTENT_URI, localContactId)));
			
			

				if (photoId != null && contactPhoto != null) {

					view.contactImage.setImageBitmap(contactPhoto);
					RoundedBitmapDrawable roundBit = makeRoundBitmap(contactPhoto);
					view.contactImage.setImageDrawable(roundBit);
					view.nameInitial.setVisibility(View.GONE);
					iconCache.put(localContactId, -1);

				} else if ((contactName.charAt(0) >= 'A' && contactName.charAt(0) <= 'Z')
						|| (contactName.charAt(0) >= 'a' && contactName.charAt(0) <= 'z')) {
					final String nameInitials = getInitials(titleName);	

					if (!bitmapCache.containsKey(localContactId)) {

						// nextLong() % 4 lies in -3..3, so the abs gives 0..3. When it equals the
						// previous index it is bumped by one, so a draw of 3 after 3 becomes 4 and
						// falls into the last else branch.
						int arrayIndex = (int) Math.abs(((new Random()).nextLong() % 4));
						if (lastIconIndex == arrayIndex)
							++arrayIndex;
						lastIconIndex = arrayIndex;
						iconCache.put(localContactId, arrayIndex);

						// On this first bind the raw resource is shown unrounded; only later binds
						// of the same contact take the cached bitmap and round it.
						if (arrayIndex == 0) {
							view.contactImage.setImageResource(R.drawable.unknown_profile_icon_zero);
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.unknown_profile_icon_zero);
							bitmapCache.put(localContactId, bitmap);

						} else if (arrayIndex == 1) {
							view.contactImage.setImageResource(R.drawable.unknown_profile_icon_one);
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.unknown_profile_icon_one);
							bitmapCache.put(localContactId, bitmap);
						} else if (arrayIndex == 2) {
							view.contactImage.setImageResource(R.drawable.unknown_profile_icon_two);
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.unknown_profile_icon_two);
							bitmapCache.put(localContactId, bitmap);
						} else if (arrayIndex == 3) {
							view.contactImage.setImageResource(R.drawable.unknown_profile_icon_three);
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.unknown_profile_icon_three);
							bitmapCache.put(localContactId, bitmap);
						} else {
							view.contactImage.setImageResource(R.drawable.png_heder_bg_3);
							Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
									R.drawable.png_heder_bg_3);
							bitmapCache.put(localContactId, bitmap);
						}
					} else {
						RoundedBitmapDrawable roundBit = makeRoundBitmap(bitmapCache.get(localContactId));
						view.contactImage.setImageDrawable(roundBit);
					}

					view.nameInitial.setText(nameInitials.toUpperCase());
					view.nameInitial.setVisibility(View.VISIBLE);
				} else {

					// The generic icon is also cached under this id. Because the letter branch
					// checks only bitmapCache, a contact that later gets a letter-initial name
					// would reuse this icon.
					contactPhoto = (BitmapFactory.decodeResource(getResources(), R.drawable.unknown_profile_icon));

					RoundedBitmapDrawable roundBit = makeRoundBitmap(contactPhoto);
					view.contactImage.setImageDrawable(roundBit);

					view.nameInitial.setVisibility(View.GONE);
					bitmapCache.put(localContactId, contactPhoto);
					iconCache.put(localContactId, -1);
				}
			}else{
				view.contactImage.setImageResource(R.drawable.unknown_profile_icon);
				view.nameInitial.setVisibility(View.GONE);
			}
			view.notRegisteredLayout.setVisibility(View.GONE);
			view.registeredLayout.setVisibility(View.GONE);
			view.statusIcon.setVisibility(View.GONE);

            int positionOfList = cursor.getPosition();
			// The id is captured as a final local so each row's click picks the contact shown at
			// bind time, even after the view is recycled for another row.
			view.contentLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pickNumber(Long.toString(localContactId));

				}

			});
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			if (cursor == null) {
				return;
			}
			bindContact((ViewHolder) view.getTag(), cursor);
			// Returns false so touches are not consumed and normal list click and selection
			// handling still runs.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = getLayoutInflater(savedState).inflate(R.layout.phonebook_contact_row_selection, null);
			// On Honeycomb and later, a drawable that supports the activated state is used; older
			// versions get the plain background.
			view.setBackgroundResource((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? R.drawable.phonebook_list_background_activated
					: R.drawable.phonebook_list_background);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.tvName);
			viewHolder.nameInitial = (TextView) view.findViewById(R.id.name_initial);

			viewHolder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
			viewHolder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
			viewHolder.contentLayout = (LinearLayout) view.findViewById(R.id.content);
			viewHolder.registeredLayout = (LinearLayout) view.findViewById(R.id.registered);
			viewHolder.notRegisteredLayout = (LinearLayout) view.findViewById(R.id.notRegistered);
			viewHolder.statusIcon = (ImageView) view.findViewById(R.id.status);

			viewHolder.messageButton = (ImageButton) view.findViewById(R.id.messageButton);
			viewHolder.callButton = (ImageButton) view.findViewById(R.id.callButton);
			// The holder is stored as the tag so bindView can cast it back without repeated
			// findViewById calls.
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.registered:
				Toast.makeText(getContext(), "This User Registered!", Toast.LENGTH_SHORT).show();
				break;
			case R.id.notRegistered:
				Toast.makeText(getContext(), "This User is not Registered!", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}

	static class ViewHolder {
		TextView	  name;
		TextView	  nameInitial;
		ImageView  callFreeIcon;
		ImageView  contactImage;
		LinearLayout contentLayout;
		LinearLayout registeredLayout;
		LinearLayout notRegisteredLayout;
		ImageView  statusIcon;
		ImageButton messageButton;
		ImageButton callButton;

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
	}

	

	/**
	 * Builds phoneNumbers with the first record's name at index 0 (or "" when there are none),
	 * followed by each number stripped to '+' and digits. A size of 1 means no numbers, 2 means
	 * exactly one number, which is returned directly, and more means the user must choose. For
	 * example, two records give a size of 3 and the dialog is shown.
	 */
	private void pickNumber(String contactId) {
		phoneNumbers = new ArrayList<String>();
		ArrayList<ContactRecord> contacts = ContactPhotoUtil.getPhoneNumbers(getActivity(), contactId);
		phoneNumbers.add(contacts.isEmpty() ? "" : contacts.get(0).name);
		for (ContactRecord cr : contacts) {
			String number = cr.number.replaceAll("[^+0-9]", "");
			phoneNumbers.add(number);
		}
		
		final int count = phoneNumbers.size();
		
		Log.e("picker", " "+count);
		
		if(count<2) {
			Toast.makeText(getActivity(), R.string.no_number_found, Toast.LENGTH_LONG).show();
		} else if(count==2) {
			String number = phoneNumbers.get(1);
			Intent intent = new Intent();
			intent.putExtra("number", number);
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showNumberDialog();
				}
			});
		}
	}
	
	
	
	
	private void showNumberDialog() {
		// Removing the title first shifts the numbers to start at index 0, so the dialog's which
		// index maps straight into phoneNumbers.
		final String title = phoneNumbers.remove(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title).setIcon(R.drawable.icon).setItems(phoneNumbers.toArray(new String[0]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String number = phoneNumbers.get(which);
				number = number.replaceAll("[^0-9,+]", "");
				Intent intent = new Intent();
				intent.putExtra("number", number);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		});
		builder.show();
	}
	
	
	public void setListVisible(boolean visible, boolean animate) {
	    // The guard skips both animation and visibility changes when the state is already the
	    // requested one.
	    if (listShown == visible) {
	        return;
	    }
	    listShown = visible;
	    if (visible) {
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
	
	@Override
	public void setListShown(boolean shown) {
	    setListVisible(shown, true);
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
	    setListVisible(shown, false);
	}
	
	private class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			filterContacts(searchText.getText().toString());
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	outState.putBoolean("fisrtLoad",firstLoad);
	}
	/**
	 * Copies the bitmap onto a square whose side is the shorter edge, then sets the corner radius
	 * to half that side so the drawable renders as a circle. The offsets are zero or negative. For
	 * a 200x100 bitmap the square is 100, xOff is -100 and yOff is 0, so the rightmost 100 pixels
	 * are kept. The stroked circle uses width 0 and a transparent colour.
	 */
	public static RoundedBitmapDrawable makeRoundBitmap(Bitmap oldBit) {
		int w = oldBit.getWidth();
		int h = oldBit.getHeight();
		int r = Math.min(w, h) / 2;
		int borderWidth = 0;
		int color = Color.TRANSPARENT;
		int diameter = Math.min(w, h) + 0;
		Bitmap bm = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		int xOff = diameter - w;
		int yOff = diameter - h;
		canvas.drawBitmap(oldBit, xOff, yOff, null);

		Paint sPaint = new Paint();
		sPaint.setStyle(Paint.Style.STROKE);
		sPaint.setStrokeWidth(borderWidth);
		sPaint.setColor(color);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, diameter / 2, sPaint);

		RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(resources, bm);
		roundDrawable.setCornerRadius(r);
		roundDrawable.setAntiAlias(true);
		return roundDrawable;

	}
	
	/**
	 * Takes the first letters of the first two space-separated words, or the first two letters of
	 * a single word. "Ada Lovelace" gives "AL", "Bob" gives "Bo", and "" gives "" because
	 * "".split(" ") yields one empty word. The input should already be trimmed, as bindContact
	 * does.
	 */
	public static String getInitials(String titleName){
	   
		 String[] words = titleName.split(" ");
	    String initials="";
 	    if(words.length>0){
	    if(words.length>=2)
	    {
	    	initials = initials + words[0].charAt(0)+words[1].charAt(0);
	    }
	    else
	    {
	    	
				if (words[0].length() >= 2)
				{
					initials = initials + words[0].charAt(0) + words[0].charAt(1);
				} else if (words[0].length() >= 1) {
					initials = initials + words[0].charAt(0);
				}
				
	    	}
	    }
  	    return initials;
	}
	/**
	 * Uppercases the first character of a string and lowercases the rest.
	 */
	
	static String capitalize(String s) {
		if (s.length() < 1)
			return "";
		return (s.substring(0, 1)).toUpperCase() + (s.substring(1)).toLowerCase();
	}

	/**
	 * Take a string and convert it to a proper title string *
	 */
	public static String capitalizeWords(String in) {
		String out = "";
		String[] words = in.split(" ");
		for (String w : words) {
			if (w.length() >= 1) {
				out = out + capitalize(w) + " ";
			}
		}
		return out;
	}
}
