package com.welmerel.bizcal;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.welmerel.stubs.calendarprovider.CalendarProviderStub;
import com.welmerel.stubs.contactsprovider.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

/**
 * The host's part for the tests: what a device would have (the calendar provider stand-in, granted
 * permissions) and data put into the provider as another app or a sync would.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the device's providers and grants the permissions the user would grant. */
    public static void device() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    /** A visible local calendar, as the device's own "local" account would hold it. */
    public static long addCalendar(String name, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "local");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "local");
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "local")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        return ContentUris.parseId(resolver().insert(uri, values));
    }

    /** An event; all-day events take UTC midnights, repeating ones a DURATION instead of DTEND. */
    public static long addEvent(long calendarId, String title, long start, long end, boolean allDay, String rrule) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
        if (rrule == null) {
            values.put(CalendarContract.Events.DTEND, end);
        } else {
            values.put(CalendarContract.Events.RRULE, rrule);
            values.put(CalendarContract.Events.DURATION, allDay ? "P" + ((end - start) / 86400000L) + "D" : "P" + ((end - start) / 1000) + "S");
        }
        return ContentUris.parseId(resolver().insert(CalendarContract.Events.CONTENT_URI, values));
    }

    public static ContentResolver resolver() {
        return app().getContentResolver();
    }

    /** Lets the main looper and the app's background work run until both are quiet. */
    public static void idle() {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the app's background work run until the condition holds (at most about 5 s). */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** A reminder of an event as the editor or a sync would store it (method alert). */
    public static long addReminder(long eventId, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        return ContentUris.parseId(resolver().insert(CalendarContract.Reminders.CONTENT_URI, values));
    }
    /**
     * Robolectric registers the manifest's receivers with their actions alone, so a broadcast that
     * carries data (EVENT_REMINDER's content://com.android.calendar/... URI) reaches none of them.
     * This registers the receivers the package manager resolves for such a broadcast, with their
     * manifest filters, so it is delivered as on a device.
     */
    public static void registerDataReceivers(android.content.Intent sample) {
        android.content.pm.PackageManager pm = app().getPackageManager();
        for (android.content.pm.ResolveInfo info : pm.queryBroadcastReceivers(sample, android.content.pm.PackageManager.GET_RESOLVED_FILTER)) {
            try {
                android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                app().registerReceiver(receiver, info.filter, android.content.Context.RECEIVER_EXPORTED);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * androidx FileProvider keeps the roots of each authority (the app's files folder, ...) in a
     * static cache; Robolectric gives every test new folders, so the roots of an earlier test are
     * forgotten here, as a device never needs.
     */
    public static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * WorkManager as the app's start-up provider sets it up on a device (Robolectric creates
     * manifest providers only on first use, so nothing does it here), with executors that run the
     * app's work at once. Pair with releaseWorkManager() in @After.
     */
    public static void workManager() {
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app(), new androidx.work.Configuration.Builder()
                .setExecutor(new androidx.work.testing.SynchronousExecutor())
                .setTaskExecutor(new androidx.work.testing.SynchronousExecutor()).build());
    }

    /**
     * Drops the test's WorkManager, so later tests (whose application is created before they can
     * set one up) don't run work against this test's application.
     */
    public static void releaseWorkManager() {
        androidx.work.testing.WorkManagerTestInitHelper.closeWorkDatabase();
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
    }

    /**
     * The app's install time as the package manager keeps it (Robolectric's own is 1970, when
     * the start's ads-consent and rate-us dialogs are long due): 0 is a fresh install.
     */
    public static void installedDaysAgo(int days) {
        Shadows.shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * 86400000L;
    }
}
