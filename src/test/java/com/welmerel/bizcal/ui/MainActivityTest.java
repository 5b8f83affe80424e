/*
 * Starts MainActivity under Robolectric with a launcher intent, a time view intent, a widget
 * detail intent or a start-view setting, then checks the content fragment, the action-bar title
 * and the shown time. start() builds the activity, idles the looper and draws the decor view, so
 * that views have sizes before the tests dispatch touches, clicks or menu items. setUp resets the
 * shared loader and adds a Work calendar for the tests that need provider events. Drawer and swipe
 * tests advance the main looper in steps, because their animations only move as time passes and
 * frames are drawn.
 */
package com.welmerel.bizcal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.content.MonthFragment;
import com.welmerel.bizcal.ui.content.YearFragment;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * The start, navigation and the month view, driven through MainActivity as the
 * launcher or another app starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Month and year in the default locale, which is how the action bar titles a month.
     */
    private static final SimpleDateFormat MONTH_TITLE = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /**
     * Id of the Work calendar from setUp.
     */
    private long mCalendarId;

    @Before
    public void setUp() {
        TestHost.device();
        // A fresh install: the start's ads-consent and rate-us dialogs aren't due yet.
        TestHost.installedDaysAgo(0);
        // The loader is a process-wide singleton; each test's app gets its own, as a new process would.
        EventLoader2.reinitialize(TestHost.app());
        mCalendarId = TestHost.addCalendar("Work", 0xFF1E88E5);
    }

    @Test
    public void startShowsCurrentMonthWithProviderEventAndDayPopupListsIt() {
        Calendar today = Calendar.getInstance();
        // Today at 10:00, and the event below lasts one hour.
        long start = atHour(today, 10);
        TestHost.addEvent(mCalendarId, "Dentist", start, start + 3600000L, false, null);

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertTrue(content(activity) instanceof MonthFragment);
        // The first screen is the month view, titled with the current month.
        assertEquals(MONTH_TITLE.format(today.getTime()), title(activity));
        // The permission is granted, so no explanation dialog stands in the way.
        assertFalse(hasDialog(activity));

        // Opens today's popup in the month view. It should list exactly the one provider event.
        ListView list = TestHost.monthDayPopup(activity, today);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dentist", ((BaseItem) list.getAdapter().getItem(0)).getTitle());
        // Builds the row view as well, to check that the adapter binds the title into the layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.popup_row_event_title)).getText().toString());
    }

    @Test
    public void drawerRowSwitchesViewAndTitleFollowsShownTime() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);

        ArrayList<View> icon = new ArrayList<>();
        // Finds the navigation icon by its content description.
        activity.getToolbar().findViewsWithText(icon, activity.getString(R.string.open_navigation_drawer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icon.get(0).performClick();
        // Runs frames so the drawer's opening slide finishes before the check.
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView rows = activity.findViewById(R.id.drawer_list);
        // Row 4 is the agenda, which also closes the drawer.
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        frames(activity);

        assertTrue(content(activity) instanceof AgendaFragment);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        String before = title(activity);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // Moves the shown time a year ahead. The title must change and include the new year.
        activity.setShownTime(nextYear.getTimeInMillis(), true);
        assertTrue(title(activity), title(activity).contains(String.valueOf(nextYear.get(Calendar.YEAR))));
        assertFalse(before.equals(title(activity)));
    }

    @Test
    public void monthSwipeMovesShownTimeByOneMonth() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // A swipe within half a second of a month change only realigns the grid; a user swipes later.
        idle(2);
        MonthView monthView = monthView(activity);
        int x = monthView.getWidth() / 2;
        // The touch starts three quarters down and moves up by half the view's height within 40
        // ms, a swipe to the next month.
        int y = monthView.getHeight() * 3 / 4;

        long down = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y - monthView.getHeight() / 4f, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x, y - monthView.getHeight() / 2f, 0));
        // The UP comes at the same time and place as the last MOVE.
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y - monthView.getHeight() / 2f, 0));
        idle(3);

        Calendar next = Calendar.getInstance();
        // Builds the expected month: the first day of the current month, moved one month on.
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.get(Calendar.MONTH), activity.getShownTimeSelected().get(Calendar.MONTH));
        assertEquals(next.get(Calendar.YEAR), activity.getShownTimeSelected().get(Calendar.YEAR));
        assertEquals(MONTH_TITLE.format(next.getTime()), title(activity));
    }

    @Test
    public void fabCreatesEventOnShownDay() {
        // The FAB is off until the user turns it on in the theme colour settings.
        Settings.UiFab.setFabEnabled(TestHost.app(), true);
        Settings.UiFab.setFabViews(TestHost.app(), new HashSet<>(Arrays.asList("1", "4")));
        Settings.UiFab.setFabActions(TestHost.app(), new HashSet<>(Arrays.asList("1")));
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // With the settings above, the FAB shows on the start view.
        assertTrue(activity.findViewById(R.id.main_create).isShown());
        activity.findViewById(R.id.main_create_event).performClick();

        // The click starts EditActivity with an insert intent, which Robolectric records.
        Intent create = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, create.getAction());
        assertEquals(EditActivity.class.getName(), create.getComponent().getClassName());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(create.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The event's begin time falls on today, the day that is shown.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void goToDatePicksAMonth() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // Calls the handler directly with a fake menu item, instead of opening the options menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.main_go_to));
        TestHost.idle();

        DialogFragment dialog = dialog(activity);
        View window = dialog.getDialog().getWindow().getDecorView();
        // Measures the dialog at 320 px wide and at most 470 px high, then lays it out, so that
        // findViewsWithText can reach its month items.
        window.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // "LLLL" gives the standalone month name, the text the search below looks for.
        String month = new SimpleDateFormat("LLLL", Locale.getDefault()).format(next.getTime());
        ArrayList<View> items = new ArrayList<>();
        window.findViewsWithText(items, month, View.FIND_VIEWS_WITH_TEXT);
        ((View) items.get(0).getParent()).performClick();
        TestHost.idle();

        assertEquals(next.get(Calendar.MONTH), activity.getShownTimeSelected().get(Calendar.MONTH));
        assertEquals(MONTH_TITLE.format(next.getTime()), title(activity));
    }

    @Test
    public void launchIntentTimeOpensItsMonth() {
        Calendar then = Calendar.getInstance();
        then.add(Calendar.MONTH, 5);
        // A time URI under the calendar authority, as other apps send it to open a date.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/time/" + then.getTimeInMillis()));

        MainActivity activity = start(view);

        assertTrue(content(activity) instanceof MonthFragment);
        assertEquals(then.get(Calendar.MONTH), activity.getShownTimeSelected().get(Calendar.MONTH));
        assertEquals(MONTH_TITLE.format(then.getTime()), title(activity));
    }

    @Test
    public void widgetDetailIntentOpensItsEventInTheEditor() {
        long start = atHour(Calendar.getInstance(), 10);
        long id = TestHost.addEvent(mCalendarId, "Dentist", start, start + 3600000L, false, null);

        MainActivity activity = start(IntentUtil.getIntentDetailView(12399712, String.valueOf(id), start, start + 3600000L));

        // The detail intent opens the editor for a result, carrying the event as a parcelable
        // extra.
        Intent edit = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("Dentist", ((BaseItem) edit.getParcelableExtra("extra_event")).getTitle());
        // Leaving the editor closes the app, as the detail intent asks.
        assertTrue(edit.getBooleanExtra("extra_close_main_app", false));
    }

    @Test
    public void startViewSettingOpensThatView() {
        // Saved start view 0 opens the year view at drawer position 0.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putInt("start_view", 0).commit();

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertTrue(content(activity) instanceof YearFragment);
        assertEquals(0, activity.getSelectedPosition());
    }

    private static MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume. The idle and draw that
        // follow let layouts and loads settle.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.idle();
        draw(activity.getWindow().getDecorView());
        return activity;
    }

    private static void draw(View view) {
        // The minimum of 1 keeps createBitmap from getting a zero size before the view is laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /** The month view drawn on its own canvas, as a device draws it; it sizes its cells while drawing. */
    private static MonthView monthView(MainActivity activity) {
        MonthView monthView = activity.findViewById(R.id.month_monthview);
        draw(monthView);
        return monthView;
    }

    /** Lets a second of frames pass; the drawer slides only while the screen is drawn. */
    private static void frames(MainActivity activity) {
        for (int i = 0; i < 60; i++) {
            // 60 frames of 16 ms, about one second, with a draw after each.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw(activity.getWindow().getDecorView());
        }
        TestHost.idle();
    }

    private static void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestHost.idle();
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static DialogFragment dialog(MainActivity activity) {
        // Returns the first DialogFragment the manager holds, or null, which hasDialog relies on.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static boolean hasDialog(MainActivity activity) {
        return dialog(activity) != null;
    }

    private static long atHour(Calendar day, int hour) {
        // Copies the day, sets the hour and zeroes the smaller fields, so the time is exact to the
        // hour.
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
