package com.welmerel.bizcal.scratch;

import com.welmerel.bizcal.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * J10-J12: the actions on selected events, started from the agenda's and the week view's action
 * modes, through the app's own dialogs, down to the calendar provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class I8ScratchTest {

    private static final long HOUR = 3600000L;

    private long mHome;
    private Calendar mTomorrow;
    private MainActivity mActivity;
    private long mDownTime;

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.forgetFileProviderRoots();
        EventLoader2.reinitialize(TestHost.app());
        mHome = TestHost.addCalendar("Home", Color.RED);
        mTomorrow = Calendar.getInstance();
        SharedDateTimeUtil.setToMidnight(mTomorrow);
        mTomorrow.add(Calendar.DAY_OF_YEAR, 1);
    }

    @Test
    public void attendeesToElevenEventsWithProgress() {
        long team = addInvitingCalendar("Team");
        Calendar today = Calendar.getInstance();
        SharedDateTimeUtil.setToMidnight(today);
        long[] ids = new long[11];
        for (int i = 0; i < 11; i++) {
            long st = today.getTimeInMillis() + 8 * HOUR + i * HOUR / 2;
            ids[i] = TestHost.addEvent(team, "E" + i, st, st + HOUR / 2, false, null);
            setOrganizer(ids[i]);
        }
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        MultiDayView view = openDay();
        mActivity.getToolbar().getMenu().performIdentifierAction(R.id.week_multi_selection, 0);
        TestHost.idle();
        for (int i = 0; i < 11; i++) {
            tapMinute(view, 8 * 60 + i * 30 + 15);
        }
        action(R.id.week_multi_selection_add_attendees);
        View attendees = dialog("TAG:dialog.fragment.add.attendees");
        ((EditText) attendees.findViewById(R.id.attendee_card_add)).setText("ann@example.com");
        positive(attendees);
        System.out.println("DBG progress dialog=" + (mActivity.getSupportFragmentManager().findFragmentByTag(WrapperDialogFragment.TAG) != null));
        TestHost.idleUntil(() -> count(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL + "='ann@example.com'") == 11);
        System.out.println("DBG ann=" + count(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_EMAIL + "='ann@example.com'") + " actionmode=" + (actionMode() != null));
    }

    @Test
    public void markDateRangeAndPerEventDelete() {
        addEvent(mHome, "Dentist", 0, 9);
        addEvent(mHome, "Lunch", 0, 12);
        addEvent(mHome, "Gym", 1, 18);
        long s1 = at(0, 7);
        long a = TestHost.addEvent(mHome, "Alpha", s1, s1 + HOUR, false, "FREQ=DAILY;COUNT=4");
        long b = TestHost.addEvent(mHome, "Beta", s1 + HOUR, s1 + 2 * HOUR, false, "FREQ=DAILY;COUNT=4");
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(TestHost.app(), true);
        openAgenda();
        select("Dentist");
        System.out.println("DBG visible mark=" + actionMode().getMenu().findItem(R.id.agenda_mark_date_range).isVisible());
        action(R.id.agenda_mark_date_range);
        positive(dialog("TAG:date.picker.dialog.fragment.main.mark.date.range"));
        TestHost.idle();
        StickyListHeadersListView list = mActivity.findViewById(R.id.agenda_list);
        System.out.println("DBG selected after mark=" + ((AgendaAdapter) list.getAdapter()).getSelectedIds().size());
        mActivity.finishActionMode();
        TestHost.idle();

        select("Alpha", 1);
        select("Beta", 1);
        action(R.id.agenda_delete);
        ListView choices = dialog("TAG:listpicker.dialog.fragment.delete.events").findViewById(R.id.dialog_list);
        System.out.println("DBG choices=" + choices.getAdapter().getCount() + " " + choices.getAdapter().getItem(2));
        choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
        View per = dialog("TAG:delete.recurring.events.dialog.main.activity");
        ListView rows = per.findViewById(R.id.dialog_list);
        View row0 = rows.getAdapter().getView(0, null, rows);
        row0.findViewById(R.id.deleterecurring_item_all).performClick();
        positive(per);
        TestHost.idleUntil(() -> count(CalendarContract.Events._ID + "=" + a) == 0);
        System.out.println("DBG alpha rows=" + count(CalendarContract.Events._ID + "=" + a) + " beta rrule=" + value(b, CalendarContract.Events.RRULE) + " beta inst=" + instances(b));
    }

    // ---------------------------------------------------------------------------------------------

    private long addEvent(long calendar, String title, int day, int hour) {
        return TestHost.addEvent(calendar, title, at(day, hour), at(day, hour + 1), false, null);
    }

    /** A time on the day this many days after tomorrow. */
    private long at(int day, int hour) {
        Calendar calendar = (Calendar) mTomorrow.clone();
        calendar.add(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTimeInMillis();
    }

    private void openAgenda() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        ListView drawer = mActivity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(4), 4, drawer.getItemIdAtPosition(4));
        TestHost.idle();
        ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).setSelection(0);
        TestHost.idle();
    }

    private void reopenAgenda() {
        mActivity.finish();
        openAgenda();
    }

    /** Taps the time box of the row showing the title (the n-th such row), which selects it. */
    private void select(String title, int n) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        StickyListHeadersListView list = mActivity.findViewById(R.id.agenda_list);
        for (int i = 0; i < list.getListChildCount(); i++) {
            View row = ((WrapperView) list.getListChildAt(i)).getItem();
            TextView name = row.findViewById(R.id.agenda_item_name);
            if (name != null && title.contentEquals(name.getText()) && n-- == 0) {
                row.findViewById(R.id.agenda_item_timebox).performClick();
                TestHost.idle();
                assertTrue(((AgendaAdapter) list.getAdapter()).isActionModeActive());
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private void select(String title) {
        select(title, 0);
    }

    private ActionMode actionMode() {
        try {
            Field field = MainActivity.class.getDeclaredField("mActionMode");
            field.setAccessible(true);
            return (ActionMode) field.get(mActivity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks an item of the running action mode's menu, as a tap on it does. */
    private void action(int id) {
        assertTrue(actionMode().getMenu().performIdentifierAction(id, 0));
        TestHost.idle();
    }

    private List<Fragment> wrapperContents() {
        Fragment wrapper = mActivity.getSupportFragmentManager().findFragmentByTag(WrapperDialogFragment.TAG);
        return wrapper == null || !wrapper.isAdded() ? new ArrayList<>() : wrapper.getChildFragmentManager().getFragments();
    }

    /** The view of the dialog shown under the tag. */
    private View dialog(String tag) {
        TestHost.idle();
        Fragment wrapper = mActivity.getSupportFragmentManager().findFragmentByTag(WrapperDialogFragment.TAG);
        assertNotNull(tag, wrapper);
        Fragment content = wrapper.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, content);
        return content.requireView();
    }

    private static void positive(View dialog) {
        dialog.findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
    }

    private String getString(int id) {
        return TestHost.app().getString(id);
    }

    /** Taps the day of the time in a month view (6 weeks), drawn first as a frame would. */
    private void tapDay(MonthView month, long time) {
        TestHost.idle();
        month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)));
        int cell = (int) Math.round((time - month.getStartDay()) / 86400000d - 0.5);
        tap(month, (cell % 7 + 0.5f) * month.getWidth() / 7f, (cell / 7 + 0.5f) * month.getHeight() / 6f);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        idle(50);
        touch(view, MotionEvent.ACTION_UP, x, y);
        idle(500);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the app's entry in the share dialog's grid. */
    private static void clickShareTarget(View share, ComponentName target) {
        android.widget.GridView grid = share.findViewById(R.id.share_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (target.flattenToString().equals(((HistoryItem) grid.getAdapter().getItem(i)).getContent())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                TestHost.idle();
                return;
            }
        }
        throw new AssertionError("no share target " + target);
    }

    private static String icsTime(long time) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd'T'HHmm", java.util.Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(time);
    }

    // The day view with today's events, drawn once so that its sizes are known.

    private MultiDayView openDay() {
        if (mActivity != null) {
            mActivity.finish();
        }
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        ListView drawer = mActivity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        TestHost.idle();
        MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        TestHost.idle();
        return view;
    }

    private void tapMinute(MultiDayView view, int minuteOfDay) {
        float y = field(view, "mHeightBarTop") + field(view, "mHeightAllDayArea")
                + minuteOfDay * field(view, "mHeightPerMinute") - field(view, "mTranslateY");
        idle(500);
        tap(view, view.getWidth() - 8, y);
    }

    private static float field(MultiDayView view, String name) {
        try {
            Field field = MultiDayView.class.getDeclaredField(name);
            field.setAccessible(true);
            return ((Number) field.get(view)).floatValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The provider as another app reads and writes it.

    /** A synced calendar whose owner organises its events, so that they can invite. */
    private static long addInvitingCalendar(String name) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.GREEN);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com");
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google").build();
        return ContentUris.parseId(TestHost.resolver().insert(uri, values));
    }

    private static void setOrganizer(long event) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.ORGANIZER, "me@example.com");
        TestHost.resolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event), values, null, null);
    }

    private static int count(String where) {
        return count(CalendarContract.Events.CONTENT_URI, where);
    }

    private static int count(Uri uri, String where) {
        try (Cursor cursor = TestHost.resolver().query(uri, null, where, null, null)) {
            return cursor.getCount();
        }
    }

    private static String value(long event, String column) {
        try (Cursor cursor = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{column},
                CalendarContract.Events._ID + "=" + event, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.isNull(0) ? "" : cursor.getString(0);
        }
    }

    private static long idOf(String title) {
        try (Cursor cursor = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.TITLE + "=?", new String[]{title}, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getLong(0);
        }
    }

    private static long[] times(long event) {
        return new long[]{Long.parseLong(value(event, CalendarContract.Events.DTSTART)), Long.parseLong(value(event, CalendarContract.Events.DTEND))};
    }

    private static int instances(long event) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, System.currentTimeMillis() - 86400000L);
        ContentUris.appendId(builder, System.currentTimeMillis() + 30 * 86400000L);
        return count(builder.build(), CalendarContract.Instances.EVENT_ID + "=" + event);
    }
}
