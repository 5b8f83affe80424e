package com.welmerel.bizcal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.content.MonthFragment;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The start (J1), the drawer navigation (J2) and the month view (J3), driven through MainActivity
 * as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static final SimpleDateFormat MONTH_TITLE = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    private long mCalendarId;

    @Before
    public void setUp() {
        TestHost.device();
        // The loader is a process-wide singleton; each test's app gets its own, as a new process would.
        EventLoader2.reinitialize(TestHost.app());
        mCalendarId = TestHost.addCalendar("Work", 0xFF1E88E5);
    }

    @Test
    public void startShowsCurrentMonthWithProviderEvent() {
        Calendar today = Calendar.getInstance();
        long start = atHour(today, 10);
        TestHost.addEvent(mCalendarId, "Dentist", start, start + 3600000L, false, null);

        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        assertTrue(content(activity) instanceof MonthFragment);
        assertEquals(MONTH_TITLE.format(today.getTime()), activity.getSupportActionBar().getTitle().toString());
        assertEquals(today.get(Calendar.MONTH), activity.getShownTimeSelected().get(Calendar.MONTH));

        ListView list = openPopup(activity, today);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dentist", ((BaseItem) list.getAdapter().getItem(0)).getTitle());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.popup_row_event_title)).getText().toString());
    }

    @Test
    public void drawerRowSwitchesViewAndTitleFollows() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer_layout);

        ArrayList<View> icon = new ArrayList<>();
        activity.getToolbar().findViewsWithText(icon, activity.getString(R.string.open_navigation_drawer), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icon.get(0).performClick();
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        ListView rows = activity.findViewById(R.id.drawer_list);
        rows.performItemClick(rows.getAdapter().getView(4, null, rows), 4, 4);
        frames(activity);

        assertTrue(content(activity) instanceof AgendaFragment);
        assertEquals(4, activity.getSelectedPosition());
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));

        // The agenda's title names the shown day; a new shown time renames it.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.YEAR, 1);
        String before = activity.getSupportActionBar().getTitle().toString();
        activity.setShownTime(next.getTimeInMillis(), true);
        String after = activity.getSupportActionBar().getTitle().toString();
        assertTrue(after, after.contains(String.valueOf(next.get(Calendar.YEAR))));
        assertTrue(!before.equals(after));
    }

    @Test
    public void monthSwipeMovesShownTimeByOneMonth() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // A swipe right after the month was set only realigns the grid; a user swipes later.
        idle(2);
        MonthView monthView = activity.findViewById(R.id.month_monthview);
        int x = monthView.getWidth() / 2;
        int y = monthView.getHeight() * 3 / 4;

        long down = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, y - monthView.getHeight() / 4f, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x, y - monthView.getHeight() / 2f, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, y - monthView.getHeight() / 2f, 0));
        idle(3);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.get(Calendar.MONTH), activity.getShownTimeSelected().get(Calendar.MONTH));
        assertEquals(next.get(Calendar.YEAR), activity.getShownTimeSelected().get(Calendar.YEAR));
        assertEquals(MONTH_TITLE.format(next.getTime()), activity.getSupportActionBar().getTitle().toString());
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestHost.idle();
        draw(activity);
        return activity;
    }

    /** Draws the screen once, as the display would; the month view sizes its cells while drawing. */
    private static void draw(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
    }

    /** Lets a second of frames pass; the drawer slides only while the screen is drawn. */
    private static void frames(MainActivity activity) {
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            draw(activity);
        }
        TestHost.idle();
    }

    private static void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestHost.idle();
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private static long atHour(Calendar day, int hour) {
        Calendar calendar = (Calendar) day.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Taps the day's cell in the month view and returns the list of the popup that opens. */
    private static ListView openPopup(MainActivity activity, Calendar day) {
        MonthView monthView = activity.findViewById(R.id.month_monthview);
        Calendar gridStart = Calendar.getInstance();
        gridStart.setTimeInMillis(monthView.getStartDay());
        int cell = (int) Math.round((atHour(day, 12) - atHour(gridStart, 12)) / 86400000d);
        int weeks = SettingsHelper.Month.getNumberOfWeeksInMonth(activity);
        float x = (cell % 7 + 0.5f) * monthView.getWidth() / 7f;
        float y = (cell / 7 + 0.5f) * monthView.getHeight() / (float) weeks;

        long down = SystemClock.uptimeMillis();
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        monthView.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();

        PopupWindow popup = Shadows.shadowOf(TestHost.app()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.popup_event_list);
    }
}
