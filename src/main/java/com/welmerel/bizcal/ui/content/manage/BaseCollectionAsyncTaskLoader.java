/*
 * Provides a base loader that reloads a result whenever content under any of a set of URIs
 * changes. Subclasses supply the background load. onStartLoading drops the cached result,
 * registers a single ContentObserver on every URI (descendants included) the first time, and
 * forces a load. deliverResult caches the new result and hands it on only while the loader is
 * started. onReset cancels work, clears the cache and unregisters the observer, so a later start
 * registers it again.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import androidx.loader.content.AsyncTaskLoader;

abstract class BaseCollectionAsyncTaskLoader extends AsyncTaskLoader<AsyncTaskLoaderItemsWrapper> {
    /**
     * Created lazily in onStartLoading and set back to null in onReset, so registration happens
     * once per start/reset cycle.
     */
    private ContentObserver mObserver;
    /**
     * Used as prefixes: a change URI counts when its string starts with any of these strings.
     */
    private Uri[] mUris;

    private AsyncTaskLoaderItemsWrapper mItemsWrapper;

    BaseCollectionAsyncTaskLoader(Context context, Uri[] uris) {
        super(context);
        mUris = uris;
        // Changes arriving in a burst produce at most one load per 500 ms.
        setUpdateThrottle(500);
    }


    @Override
    protected void onStartLoading() {
        // Because the cache is cleared here, the check before forceLoad below is always true, so
        // every start runs a fresh load.
        if (mItemsWrapper != null) {
            // Drop the previous result so that a fresh load is always started.
            mItemsWrapper = null;
        }

        if (mObserver == null) {
            // new Handler() binds to the looper of the thread starting the loader, so onChange
            // runs on that thread, which must have a Looper.
            mObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    // Routes the old single-argument callback into the URI overload with null so
                    // both share one path.
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // With no URI the source of the change is unknown, so the loader reloads
                    // unconditionally.
                    if (uri == null) {
                        onContentChanged();
                    } else if (mUris != null && mUris.length > 0) {
                        for (Uri mUri : mUris) {
                            if (uri.toString().startsWith(mUri.toString())) {
                                onContentChanged();
                                return;
                            }
                        }
                    }
                }
            };
            if (mUris != null && mUris.length > 0) {
                for (Uri uri : mUris) {
                    try {
                        // true asks for notifications on descendant URIs as well.
                        getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
                    } catch (SecurityException e) {
                        // Uris that may not be observed are skipped.
                    }
                }
            }
        }

        // takeContentChanged also clears the pending-change flag set by onContentChanged while
        // stopped.
        if (takeContentChanged() || mItemsWrapper == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(AsyncTaskLoaderItemsWrapper itemsWrapper) {
        // A result that arrives after reset is discarded rather than cached.
        if (isReset()) {
            releaseResources();
            return;
        }

        // The previous result is kept aside until the new one is stored, and is released only if
        // it is a different object.
        AsyncTaskLoaderItemsWrapper oldItemsWrapper = mItemsWrapper;
        mItemsWrapper = itemsWrapper;
        if (isStarted()) {
            // Only deliver if it is started.
            super.deliverResult(itemsWrapper);
        }
        if (oldItemsWrapper != null && oldItemsWrapper != itemsWrapper) {
            releaseResources();
        }
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override protected void onReset() {
        // Ensure the loader is stopped.
        onStopLoading();

        if (mItemsWrapper != null) {
            releaseResources();
            mItemsWrapper = null;
        }
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    @Override public void onCanceled(AsyncTaskLoaderItemsWrapper itemsWrapper) {
        // releasing resources.
        super.onCanceled(itemsWrapper);

        releaseResources();
    }


    private void releaseResources() {
        // No cleanup is needed.
    }
}
