// Stand-in for the device's sync status service behind ContentResolver.addStatusChangeListener and
// removeStatusChangeListener, which Robolectric lacks (its ContentResolver has no content service, so
// both throw). It keeps the registered listeners; no sync adapter runs on this host, so no status ever
// changes and none of them is called. Everything else stays with Robolectric's ShadowContentResolver.
// Registered for every run in src/test/resources/robolectric.properties, as the device always has it.
package com.welmerel.bizcal;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.IdentityHashMap;
import java.util.Map;

@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

    private static final Map<Object, SyncStatusObserver> sListeners = new IdentityHashMap<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        Object handle = new Object();
        synchronized (sListeners) {
            sListeners.put(handle, callback);
        }
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        synchronized (sListeners) {
            sListeners.remove(handle);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        synchronized (sListeners) {
            sListeners.clear();
        }
    }
}
