package com.welmerel.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;
import com.welmerel.stubs.calendarprovider.CalendarProviderStub;
import com.welmerel.stubs.contactsprovider.ContactsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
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
        return addCalendar("local", CalendarContract.ACCOUNT_TYPE_LOCAL, name, color);
    }

    /** A visible calendar of the account, owned by it, as its sync adapter would add it. */
    public static long addCalendar(String account, String accountType, String name, int color) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, account);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, account);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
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

    /** DTSTART and DTEND of the event as the provider holds them. */
    public static long[] eventTimes(long eventId) {
        try (Cursor cursor = resolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND},
                CalendarContract.Events._ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            assertTrue(cursor.moveToFirst());
            return new long[]{cursor.getLong(0), cursor.getLong(1)};
        }
    }

    /** The id of the one event with the title. */
    public static long eventId(String title) {
        try (Cursor cursor = resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.TITLE + "=?", new String[]{title}, null)) {
            assertEquals(title, 1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Midnight of the day this many days after today. */
    public static Calendar midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        SharedDateTimeUtil.setToMidnight(day);
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return day;
    }

    /** Starts the main screen and taps the drawer's row (0 year, 1 month, 2 week, 3 day, 4 agenda, ...). */
    public static MainActivity openFromDrawer(int row) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        idle();
        return activity;
    }

    /**
     * Taps the day's cell in the main screen's month view, drawn first on its own canvas as a device
     * draws it (it sizes its cells while drawing), and returns the list of the day popup that opens.
     */
    public static ListView monthDayPopup(Activity activity, Calendar day) {
        MonthView monthView = activity.findViewById(R.id.month_monthview);
        monthView.draw(new Canvas(Bitmap.createBitmap(Math.max(1, monthView.getWidth()), Math.max(1, monthView.getHeight()),
                Bitmap.Config.ARGB_8888)));
        Calendar gridStart = Calendar.getInstance();
        gridStart.setTimeInMillis(monthView.getStartDay());
        int cell = (int) Math.round((noon(day) - noon(gridStart)) / 86400000d);
        int weeks = SettingsHelper.Month.getNumberOfWeeksInMonth(activity);
        float x = (cell % 7 + 0.5f) * monthView.getWidth() / 7f;
        float y = (cell / 7 + 0.5f) * monthView.getHeight() / (float) weeks;

        long down = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        PopupWindow popup = Shadows.shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());
        return popup.getContentView().findViewById(R.id.popup_event_list);
    }

    private static long noon(Calendar day) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long sDownTime;

    /** A finger's touch on the view; a move or a lift belongs to the last press. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            sDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(sDownTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A short tap, apart in time from the touches before it. */
    public static void tap(View view, float x, float y) {
        idleFor(500);
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        idleFor(50);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idleFor(500);
    }

    /** A size or place the week/day view keeps in a field of its own (as last drawn). */
    public static float field(MultiDayView view, String name) {
        try {
            java.lang.reflect.Field field = MultiDayView.class.getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(view)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The height in the week/day view (as last drawn and scrolled) of the minute of the day. */
    public static float minuteY(MultiDayView view, int minuteOfDay) {
        return field(view, "mHeightBarTop") + field(view, "mHeightAllDayArea")
                + minuteOfDay * field(view, "mHeightPerMinute") - field(view, "mTranslateY");
    }

    /** Moves the main looper's clock on by the time, running what falls due. */
    public static void idleFor(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A provider reported a change: the device's job scheduler starts the app's content-triggered work. */
    public static void providerChanged(Uri uri) {
        BizCalWorker worker = TestListenableWorkerBuilder.from(app(), BizCalWorker.class)
                .setTriggeredContentUris(Collections.singletonList(uri))
                .setTriggeredContentAuthorities(Collections.singletonList(uri.getAuthority()))
                .build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
    }

    /** Trigger times of the app's own alarms ("alarm" to AlertReceiver). */
    public static List<Long> appAlarms() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && "alarm".equals(intent.getAction())
                    && new ComponentName(app(), AlertReceiver.class).equals(intent.getComponent())) {
                times.add(alarm.triggerAtTime);
            }
        }
        return times;
    }
}
