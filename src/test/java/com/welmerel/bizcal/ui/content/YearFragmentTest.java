/*
 * Checks that the year view counts events per day for its month heat map. The test writes four
 * timed events into one calendar of the test host's provider and opens the first drawer row. It
 * then finds the month's view in the year grid by adapter position and reads that view's per-day
 * counts, which are keyed by Julian day, through reflection.
 */
package com.welmerel.bizcal.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.util.SparseIntArray;

import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.view.SimpleMonthView;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * The year view, opened from the drawer, colours each day by the number of events it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class YearFragmentTest {

    @Before
    public void setUp() {
        TestHost.device();
        // The loader is a process-wide singleton; a new one reads this test's application.
        EventLoader2.reinitialize(TestHost.app());
    }

    @Test
    public void heatMapOfAMonthHoldsTheEventCountsPerDay() throws Exception {
        long calendarId = TestHost.addCalendar("Work", Color.BLUE);
        Calendar day = Calendar.getInstance();
        // Both days lie in the current month, so one month view holds them all.
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        long busy = day.getTimeInMillis();
        // These are three one-hour events on day 10, at 9:00, 11:00 and 13:00 (offsets of 0, 2 and
        // 4 hours). All of them end by 14:00, so each counts for that day alone.
        TestHost.addEvent(calendarId, "One", busy, busy + 3600000L, false, null);
        TestHost.addEvent(calendarId, "Two", busy + 7200000L, busy + 10800000L, false, null);
        TestHost.addEvent(calendarId, "Three", busy + 14400000L, busy + 18000000L, false, null);
        // The key is taken before the calendar moves on to day 20.
        int busyDay = SharedDateTimeUtil.getJulianDay(day);
        day.set(Calendar.DAY_OF_MONTH, 20);
        TestHost.addEvent(calendarId, "Four", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L, false, null);
        int quietDay = SharedDateTimeUtil.getJulianDay(day);

        MainActivity activity = TestHost.openFromDrawer(0);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof YearFragment);
        RecyclerView grid = activity.findViewById(R.id.year_grid_view);
        // The grid has one item per month, counted from January 1980. For a year 44 after that,
        // with month index 2, the position is 44 * 12 + 2 = 530.
        int position = (day.get(Calendar.YEAR) - 1980) * 12 + day.get(Calendar.MONTH);
        SimpleMonthView month = (SimpleMonthView) grid.findViewHolderForAdapterPosition(position).itemView;

        // What the month view draws its heat map discs from.
        Field field = SimpleMonthView.class.getDeclaredField("mHeatMapValues");
        field.setAccessible(true);
        // Reading the private field by name ties the test to that field name.
        SparseIntArray heatMap = (SparseIntArray) field.get(month);
        // SparseIntArray.get returns 0 for a missing key, so day 11, which holds no event, reads
        // as 0.
        assertEquals(3, heatMap.get(busyDay));
        assertEquals(1, heatMap.get(quietDay));
        assertEquals(0, heatMap.get(busyDay + 1));
    }
}
