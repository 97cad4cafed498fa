package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader of one Cursor from the app's own database: subclasses query in loadCursor (run from
 * loadInBackground) and watch a notify Uri with registerContentObserver, so the loader reloads
 * when that Uri is notified. Raw-typed, so subclasses may return Object or Cursor.
 */
@SuppressWarnings("rawtypes")
public abstract class ContactCursorLoader extends AsyncTaskLoader {

    /**
     * On a content change this forces a reload while the loader is started. Otherwise it marks the
     * change, which onStartLoading picks up through takeContentChanged.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public ContactCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor loadCursor();

    @Override
    public Object loadInBackground() {
        return loadCursor();
    }

    /** Reloads when the Uri is notified while the cursor is open. */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        // Both steps are needed: the observer listens on the cursor, and the notification Uri ties
        // the cursor to resolver notifies on that Uri.
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deliverResult(Object data) {
        Cursor newCursor = (Cursor) data;
        // After a reset no client wants the result, so a late cursor is closed here rather than
        // leaked.
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        // The new cursor is kept and delivered before the old one closes. Closing first would pull
        // the cursor out from under the list still showing it.
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        // The same cursor is redelivered by onStartLoading, so it must not be closed when old and
        // new match.
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // A cursor kept from before shows at once, without waiting for a reload.
        if (cursor != null) {
            deliverResult(cursor);
        }
        // A reload runs when the data changed while stopped, or when nothing has been loaded yet.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Object data) {
        // A canceled result is never delivered, so this is the only place it gets closed.
        if (data != null && !((Cursor) data).isClosed()) {
            ((Cursor) data).close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the field afterwards makes the next start query again.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
