/*
 * Robolectric tests for the week and day views, with native graphics so that view.draw produces
 * real pixels to check. setUp rebuilds the loader, adds a "Work" calendar in GREEN and takes
 * today's local midnight. open() picks a drawer position (2 gives the week view, 3 the day view)
 * and draws around an idle. Helpers turn times and day columns into view coordinates using
 * MultiDayView's private fields, which TestHost.field reads. Touch sequences go through
 * TestHost.touch, with idleFor waits so long-press and double-tap timeouts can pass. Results are
 * checked as pixel colours, as the intents of started activities, or as the provider's stored
 * times.
 */
package com.welmerel.bizcal.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.calendar.R;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The week and day views as the drawer opens them: events from the calendar provider drawn in their
 * day columns, taps and long presses handed on to the editor, drags saved back to the provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeekFragmentTest {

    /**
     * Fully opaque ARGB green, used both as the calendar colour and as the pixel colour that the
     * drawing checks expect.
     */
    private static final int GREEN = 0xFF2E7D32;

    private MainActivity mActivity;
    private long mCalendarId;
    private Calendar mToday;

    @Before
    public void setUp() {
        TestHost.device();
        // A fresh process has no loader yet; the one kept from an earlier test holds its results.
        EventLoader2.reinitialize(TestHost.app());
        mCalendarId = TestHost.addCalendar("Work", GREEN);
        // Today's local midnight, the base for at(), utcMidnight() and todayIndex().
        mToday = TestHost.midnight(0);
    }

    @Test
    public void weekRowShowsTimedAndAllDayEventInTheirDayColumn() {
        TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        // The all-day event is stored from one UTC midnight to the next, as the calendar provider
        // expects for all-day events.
        TestHost.addEvent(mCalendarId, "Holiday", utcMidnight(0), utcMidnight(1), true, null);
        MultiDayView view = open(2);

        assertEquals(WeekFragment.class, currentFragment().getClass());
        // The week view shows 7 day columns.
        assertEquals(7, (int) TestHost.field(view, "mDayNumber"));
        int day = todayIndex(view);
        Bitmap screen = draw(view);
        // A neighbouring column to compare with: the previous day, or the next one when today is
        // the first column.
        int other = day == 0 ? 1 : day - 1;
        // The timed event fills its hours in today's column only.
        assertColor(GREEN, screen, x(view, day, 0.8f), TestHost.minuteY(view, meetingMinute()));
        // 12:00 lies after the meeting ends, so today's column must not be green there.
        assertNotColor(GREEN, screen, x(view, day, 0.8f), TestHost.minuteY(view, 12 * 60));
        assertNotColor(GREEN, screen, x(view, other, 0.8f), TestHost.minuteY(view, 10 * 60 + 45));
        // The all-day event lies in the first all-day row of the same column.
        assertColor(GREEN, screen, x(view, day, 0.8f), allDayRowY(view, 0));
        assertNotColor(GREEN, screen, x(view, other, 0.8f), allDayRowY(view, 0));
    }

    @Test
    public void dayRowShowsOneDayAcrossTheView() {
        TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(3);

        assertEquals(DayFragment.class, currentFragment().getClass());
        // The cast succeeds, so DayFragment is a WeekFragment; even so, it reports 0 from
        // getNumberOfDaysShown while its view holds one day.
        assertEquals(0, ((WeekFragment) currentFragment()).getNumberOfDaysShown());
        assertEquals(3, mActivity.getSelectedPosition());
        assertEquals(1, (int) TestHost.field(view, "mDayNumber"));
        Bitmap screen = draw(view);
        // Eight pixels in from the right edge still lies inside the single day column.
        assertColor(GREEN, screen, view.getWidth() - 8, TestHost.minuteY(view, meetingMinute()));
    }

    @Test
    public void tapOnEventEditsIt() {
        long id = TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(2);

        // Taps the centre of today's column at 10:30, inside the meeting.
        TestHost.tap(view, x(view, todayIndex(view), 0.5f), TestHost.minuteY(view, 10 * 60 + 30));

        ShadowActivity.IntentForResult started = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
        // Editing is started with request code 31, and inserting with 30 (as in the next test).
        assertEquals(31, started.requestCode);
        assertEquals(Intent.ACTION_EDIT, started.intent.getAction());
        BaseItem item = started.intent.getParcelableExtra("extra_event");
        assertEquals("Meeting", item.getTitle());
        // The item id is the provider row id as a string.
        assertEquals(String.valueOf(id), item.getItemId());
    }

    @Test
    public void longPressOnFreeTimeCreatesEventAtPressedTime() {
        MultiDayView view = open(2);

        // The new event is centred under the finger: a press at 14:30 makes a one-hour event at 14:00.
        float x = x(view, todayIndex(view), 0.5f);
        float y = TestHost.minuteY(view, 14 * 60 + 30);
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Holding the press for 700 ms outlasts the platform's default 500 ms long-press timeout.
        TestHost.idleFor(700);
        TestHost.touch(view, MotionEvent.ACTION_UP, x, y);
        TestHost.idleFor(50);

        ShadowActivity.IntentForResult started = Shadows.shadowOf(mActivity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(30, started.requestCode);
        assertEquals(Intent.ACTION_INSERT, started.intent.getAction());
        assertEquals(at(14, 0), started.intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The default of true means this check passes only if the extra is present and false.
        assertFalse(started.intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
    }

    @Test
    public void draggingEventToAnotherHourMovesItInTheProvider() {
        long id = TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(2);
        float x = x(view, todayIndex(view), 0.5f);

        // A long press picks the event up and the drag moves it two hours down; pressed again, the
        // selected event moves one more hour; the check button saves.
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, TestHost.minuteY(view, 10 * 60 + 30));
        // Holding the press long enough turns the press into a pickup, which starts the action
        // mode.
        TestHost.idleFor(700);
        assertTrue(currentFragment().hasActiveActionMode());
        drag(view, x, 10 * 60 + 30, 12 * 60 + 30);
        // A second press on the already selected event drags it without another long press.
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, TestHost.minuteY(view, 12 * 60 + 30));
        drag(view, x, 12 * 60 + 30, 13 * 60 + 30);
        // The action mode's close button saves the move.
        mActivity.findViewById(R.id.action_mode_close_button).performClick();
        TestHost.idle();

        assertFalse(currentFragment().hasActiveActionMode());
        long[] times = TestHost.eventTimes(id);
        // 10:00 moved by two hours and then one more gives 13:00 to 14:00, so the one-hour length
        // is kept.
        assertEquals(at(13, 0), times[0]);
        assertEquals(at(14, 0), times[1]);
    }

    @Test
    public void longPressOnEventWithSelectAsLongPressSettingLeavesItInPlace() {
        // Stores the long-press preference value that the test name calls select-as-long-press;
        // with it, the same press and drag neither starts the action mode nor moves the event.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putInt("week_long_press", 2).commit();
        long id = TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(2);
        float x = x(view, todayIndex(view), 0.5f);

        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, TestHost.minuteY(view, 10 * 60 + 30));
        TestHost.idleFor(700);
        drag(view, x, 10 * 60 + 30, 12 * 60 + 30);

        assertFalse(currentFragment().hasActiveActionMode());
        assertEquals(at(10, 0), TestHost.eventTimes(id)[0]);
    }

    @Test
    public void resizeHandleChangesOnlyTheEnd() {
        long id = TestHost.addEvent(mCalendarId, "Meeting", at(10, 0), at(11, 0), false, null);
        MultiDayView view = open(2);
        float x = x(view, todayIndex(view), 0.5f);

        // Picked up and dropped in place, the event shows its handles; the bottom one is pulled to 12:00.
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, TestHost.minuteY(view, 10 * 60 + 30));
        TestHost.idleFor(700);
        TestHost.touch(view, MotionEvent.ACTION_UP, x, TestHost.minuteY(view, 10 * 60 + 30));
        TestHost.idleFor(200);
        // Handle positions are read after drawing, and the centre of the bottom handle is used as
        // the touch point.
        draw(view);
        float handleX = TestHost.field(view, "mHandleBottomX") + TestHost.field(view, "mHandleWidth") / 2;
        float handleY = TestHost.field(view, "mHandleBottomY") + TestHost.field(view, "mHandleHeight") / 2;
        TestHost.touch(view, MotionEvent.ACTION_DOWN, handleX, handleY);
        TestHost.idleFor(20);
        // The handle is pulled in two steps, to 11:30 and then to 12:00, before release.
        TestHost.touch(view, MotionEvent.ACTION_MOVE, handleX, TestHost.minuteY(view, 11 * 60 + 30));
        TestHost.idleFor(20);
        TestHost.touch(view, MotionEvent.ACTION_MOVE, handleX, TestHost.minuteY(view, 12 * 60));
        TestHost.idleFor(20);
        TestHost.touch(view, MotionEvent.ACTION_UP, handleX, TestHost.minuteY(view, 12 * 60));
        TestHost.idleFor(200);
        mActivity.findViewById(R.id.action_mode_close_button).performClick();
        TestHost.idle();

        long[] times = TestHost.eventTimes(id);
        // Only the end changes: the start stays at 10:00.
        assertEquals(at(10, 0), times[0]);
        assertEquals(at(12, 0), times[1]);
    }

    @Test
    public void overlappingEventsGetColumnsSideBySide() {
        TestHost.addEvent(mCalendarId, "First", at(10, 0), at(11, 0), false, null);
        TestHost.addEvent(mCalendarId, "Second", at(10, 30), at(11, 30), false, null);
        MultiDayView view = open(2);
        int day = todayIndex(view);

        // Fractions 0.2 and 0.8 hit the left and right halves of the column at 10:45, which falls
        // within both events (10:30 to 11:00).
        TestHost.tap(view, x(view, day, 0.2f), TestHost.minuteY(view, 10 * 60 + 45));
        BaseItem left = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent.getParcelableExtra("extra_event");
        TestHost.tap(view, x(view, day, 0.8f), TestHost.minuteY(view, 10 * 60 + 45));
        BaseItem right = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent.getParcelableExtra("extra_event");

        assertEquals("First", left.getTitle());
        assertEquals("Second", right.getTitle());
    }

    @Test
    public void zoomStaysBetweenOneHourAndTheWholeDay() {
        MultiDayView view = open(2);
        // The vertical space for the 24 hours, against which both zoom limits are measured.
        float eventArea = TestHost.field(view, "mHeightForEvents");

        // A factor of 0.01 zooms out until all 24 hours fill the area, and a factor of 1000 zooms
        // in until a single hour fills it; 0.5 px allows for rounding.
        view.onScale(pinch(view, 0.01f));
        assertEquals(eventArea, TestHost.field(view, "mHeightPerHour") * 24, 0.5f);
        view.onScale(pinch(view, 1000f));
        assertEquals(eventArea, TestHost.field(view, "mHeightPerHour"), 0.5f);
    }

    @Test
    public void doubleTapOnADayShowsThatDayAlone() {
        MultiDayView view = open(2);
        float x = x(view, todayIndex(view), 0.5f);
        float y = TestHost.minuteY(view, 15 * 60);

        // Two short taps 60 ms apart fall within the platform's default 300 ms double-tap timeout.
        TestHost.idleFor(500);
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, y);
        TestHost.idleFor(30);
        TestHost.touch(view, MotionEvent.ACTION_UP, x, y);
        TestHost.idleFor(60);
        TestHost.touch(view, MotionEvent.ACTION_DOWN, x, y);
        TestHost.idleFor(30);
        TestHost.touch(view, MotionEvent.ACTION_UP, x, y);
        TestHost.idleFor(500);

        // After the double tap the view shows one day, the drawer selection moves to the day
        // position 3, and the shown range starts and ends on today.
        assertEquals(1, (int) TestHost.field(view, "mDayNumber"));
        assertEquals(3, mActivity.getSelectedPosition());
        assertEquals(SharedDateTimeUtil.getJulianDay(mToday), SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeStart()));
        assertEquals(SharedDateTimeUtil.getJulianDay(mToday), SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeEnd()));
    }

    @Test
    public void multiSelectionStaysLockedWithoutPurchase() {
        // A desktop device, where the keyboard shortcuts are on.
        ShadowBuild.setDevice("cheets_x86");
        open(2);
        // Ctrl+S as a key-down event.
        KeyEvent ctrlS = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON);

        mActivity.onKeyDown(KeyEvent.KEYCODE_S, ctrlS);
        assertFalse(currentFragment().hasActiveActionMode());
        // the menu offers the pro item instead, beside the view's other items
        Menu menu = mActivity.getToolbar().getMenu();
        // Without pro status the locked item shows and the real multi-selection item is hidden.
        assertTrue(menu.findItem(R.id.week_multi_selection_pro).isVisible());
        assertFalse(menu.findItem(R.id.week_multi_selection).isVisible());
        assertTrue(menu.findItem(R.id.week_drag_and_drop_move).isVisible());

        // Once pro status is set, the same shortcut starts the action mode.
        SettingsHelper.ProStatus.setSimpleCalendarProStatus(mActivity, true);
        mActivity.onKeyDown(KeyEvent.KEYCODE_S, ctrlS);
        assertTrue(currentFragment().hasActiveActionMode());
    }

    private MultiDayView open(int position) {
        mActivity = TestHost.openFromDrawer(position);
        MultiDayView view = mActivity.findViewById(R.id.day_multidayview);
        // Drawn before and after the idle, so that the view has drawn with what the idle delivered
        // before the tests read its fields.
        draw(view);
        TestHost.idle();
        draw(view);
        return view;
    }

    private WeekFragment currentFragment() {
        return (WeekFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private long at(int hour, int minute) {
        // Works on a clone so that mToday stays at midnight for later calls.
        Calendar calendar = (Calendar) mToday.clone();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /** A minute of the 10:00-11:00 meeting that today's current-time line, drawn at the clock's minute, can't cover. */
    private static int meetingMinute() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Moves to 10:30 when the clock is within ten minutes of 10:45; for example, at 10:40 the
        // difference |640 − 645| is 5, so 630 is returned.
        return Math.abs(minute - (10 * 60 + 45)) < 10 ? 10 * 60 + 30 : 10 * 60 + 45;
    }

    private long utcMidnight(int daysFromToday) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, so the result is exactly UTC midnight of today's local date
        // plus the given number of days.
        utc.clear();
        utc.set(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH), mToday.get(Calendar.DAY_OF_MONTH));
        utc.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return utc.getTimeInMillis();
    }

    private int todayIndex(MultiDayView view) {
        // The column of today counted from the first shown day; for example, a start day three
        // Julian days earlier gives index 3.
        return SharedDateTimeUtil.getJulianDay(mToday) - (int) TestHost.field(view, "mJulianStartDay");
    }

    private static float x(MultiDayView view, int dayIndex, float fraction) {
        // Left bar width plus whole and partial day widths; for example, a bar of 100, 50 per day,
        // index 2 and fraction 0.5 give 225.
        return TestHost.field(view, "mWidthBarLeft") + TestHost.field(view, "mWidthPerDay") * (dayIndex + fraction);
    }

    /** Just inside the top of an all-day row, above its text. */
    private static float allDayRowY(MultiDayView view, int row) {
        float padding = TestHost.field(view, "mPaddingAllDayEvent");
        // Skips the top bar and the earlier rows (each row's height plus padding), then the row's
        // own padding and 3 more pixels.
        return TestHost.field(view, "mHeightBarTop") + row * (TestHost.field(view, "mAllDayEventHeight") + padding) + padding + 3;
    }

    private static ScaleGestureDetector pinch(MultiDayView view, float factor) {
        // Overrides the scale factor and focus, so onScale can be fed a fixed factor around the
        // view's vertical centre.
        return new ScaleGestureDetector(view.getContext(), view) {
            @Override
            public float getScaleFactor() {
                return factor;
            }

            @Override
            public float getFocusY() {
                return view.getHeight() / 2f;
            }
        };
    }

    /** Moves a pressed finger from one time of the day to another and lifts it. */
    private void drag(MultiDayView view, float x, int fromMinute, int toMinute) {
        // Moves in 10-minute steps, starting one step past the start; for example, 630 to 750
        // sends moves at 640 through 750, 12 in all, before lifting at 750.
        for (int minute = fromMinute + 10; minute <= toMinute; minute += 10) {
            TestHost.touch(view, MotionEvent.ACTION_MOVE, x, TestHost.minuteY(view, minute));
            TestHost.idleFor(20);
        }
        TestHost.touch(view, MotionEvent.ACTION_UP, x, TestHost.minuteY(view, toMinute));
        TestHost.idleFor(200);
    }

    private static Bitmap draw(MultiDayView view) {
        // The bitmap has the view's own size, so view coordinates map directly onto pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(int expected, Bitmap bitmap, float x, float y) {
        int actual = bitmap.getPixel(Math.round(x), Math.round(y));
        // Comparing as hex strings makes a failure show both colours in readable form.
        assertEquals("colour at " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(actual));
    }

    private static void assertNotColor(int unexpected, Bitmap bitmap, float x, float y) {
        assertNotEquals("colour at " + x + "," + y, unexpected, bitmap.getPixel(Math.round(x), Math.round(y)));
    }
}
