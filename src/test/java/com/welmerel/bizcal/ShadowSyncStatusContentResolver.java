// Stand-in for the device's sync status service behind ContentResolver.addStatusChangeListener and
// removeStatusChangeListener, which Robolectric lacks (its ContentResolver has no content service, so
// both throw). No sync adapter runs on this host, so no status ever changes and no listener is ever
// called: a listener gets a handle and nothing more. Everything else stays with Robolectric's
// ShadowContentResolver. Registered for every run in src/test/resources/robolectric.properties, as the
// device always has it.
package com.welmerel.bizcal;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSyncStatusContentResolver extends ShadowContentResolver {

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        return new Object();
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
    }
}
