/*
 * Robolectric tests for the agenda fragment that drawer position 4 opens. setUp rebuilds the event
 * loader, adds a red "Home" calendar and takes tomorrow's midnight as the base for addEvent's
 * offsets. Each test adds its events first and only then calls openAgenda, so the agenda opens on
 * a provider that already holds them. rows() reads the visible sticky-header rows back as text,
 * and clickRow drives the wrapped ListView, idling the main looper after each action.
 */
package com.welmerel.bizcal.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * The agenda, opened from the drawer, lists the loaded days' events under a header per day,
 * loads more days from its last row, opens the editor on a tap and selects items for the action
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AgendaFragmentTest {

    /**
     * Id of the single calendar that every event in these tests is added to.
     */
    private long mCalendarId;
    /**
     * Tomorrow's midnight, the base that addEvent adds day and hour offsets to.
     */
    private Calendar mTomorrow;
    private MainActivity mActivity;
    private StickyListHeadersListView mList;

    @Before
    public void setUp() {
        TestHost.device();
        // The loader is a process-wide singleton; a new one reads this test's application.
        EventLoader2.reinitialize(TestHost.app());
        mCalendarId = TestHost.addCalendar("Home", Color.RED);
        mTomorrow = TestHost.midnight(1);
    }

    private void addEvent(String title, int dayOffset, int hour) {
        // Offsets are fixed millisecond counts rather than calendar days; for example, dayOffset 1
        // and hour 19 give tomorrow's midnight + 86,400,000 + 68,400,000 ms, which is 19:00 on the
        // day after tomorrow.
        long start = mTomorrow.getTimeInMillis() + dayOffset * 86400000L + hour * 3600000L;
        // Every event lasts exactly one hour from its start.
        TestHost.addEvent(mCalendarId, title, start, start + 3600000L, false, null);
    }

    private void openAgenda() {
        // The assertion confirms that drawer position 4 really puts an AgendaFragment into
        // main_content before the list is looked up.
        mActivity = TestHost.openFromDrawer(4);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AgendaFragment);
        mList = mActivity.findViewById(R.id.agenda_list);
        // Scrolling back to the first row lets rows() read the list from its start; the idle then
        // lets the list lay out.
        mList.setSelection(0);
        TestHost.idle();
    }

    /** The rows on screen: a title, or "[header] title" for a row that opens a day. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are read, not the adapter's full count.
        for (int i = 0; i < mList.getListChildCount(); i++) {
            WrapperView row = (WrapperView) mList.getListChildAt(i);
            TextView name = row.getItem().findViewById(R.id.agenda_item_name);
            // Children without an agenda_item_name view are skipped, so the result holds event
            // rows only.
            if (name != null) {
                // A row is tagged only if its wrapper carries a header and that header's text is
                // VISIBLE.
                boolean header = row.hasHeader() && row.getHeader().findViewById(R.id.agenda_header_text).getVisibility() == View.VISIBLE;
                rows.add((header ? "[header] " : "") + name.getText());
            }
        }
        return rows;
    }

    private void clickRow(int position) {
        // getChildAt indexes visible children only, so the adapter position is shifted by the
        // first visible position; for example, position 5 with first visible 2 clicks child 3.
        ListView list = mList.getWrappedList();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        TestHost.idle();
        // Lets the next frame lay the list out again.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void listsDaysUnderHeadersInTimeOrderAndLoadsNextDaysFromTheLastRow() {
        addEvent("Lunch", 0, 12);
        addEvent("Breakfast", 0, 8);
        addEvent("Dinner", 1, 19);
        // Beyond the first loaded range (98 days ahead).
        addEvent("Holiday", 120, 10);
        // The Holiday event lies beyond the first loaded range, so only the first three rows
        // appear before the last row is clicked.
        openAgenda();

        List<String> expected = new ArrayList<>();
        expected.add("[header] Breakfast");
        expected.add("Lunch");
        expected.add("[header] Dinner");
        assertEquals(expected, rows());
        AgendaAdapter adapter = (AgendaAdapter) mList.getAdapter();
        // Header ids are Julian day numbers: the row at adapter position 1 belongs to tomorrow and
        // the row at position 3 to the next day, one higher.
        assertEquals(SharedDateTimeUtil.getJulianDay(mTomorrow), adapter.getHeaderId(1));
        assertEquals(adapter.getHeaderId(1) + 1, adapter.getHeaderId(3));

        // Clicking the last row loads the following days, after which Holiday appears under its
        // own header.
        clickRow(mList.getCount() - 1);

        expected.add("[header] Holiday");
        assertEquals(expected, rows());
    }

    @Test
    public void tapOnAnItemEditsItAndTheHeaderPlusCreatesOnThatDay() {
        addEvent("Dentist", 0, 9);
        openAgenda();

        // A tap on the event row starts EditActivity.
        clickRow(1);
        Intent edit = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());

        WrapperView row = (WrapperView) mList.getListChildAt(1);
        // The "create" view in the row's day header starts EditActivity as well, and that intent
        // must carry extras.
        row.getHeader().findViewById(R.id.agenda_header_create).performClick();
        Intent create = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), create.getComponent().getClassName());
        assertNotNull(create.getExtras());
    }

    @Test
    public void tapOnTheTimeBoxSelectsTheItemAndASecondTapEndsTheSelection() {
        addEvent("Dentist", 0, 9);
        addEvent("Gym", 0, 18);
        openAgenda();
        AgendaAdapter adapter = (AgendaAdapter) mList.getAdapter();

        WrapperView row = (WrapperView) mList.getListChildAt(1);
        // Tapping the time box, not the row, selects the item and starts the action mode.
        row.getItem().findViewById(R.id.agenda_item_timebox).performClick();
        TestHost.idle();
        assertTrue(adapter.isActionModeActive());
        assertEquals(1, adapter.getSelectedIds().size());
        // The single selected id is the id of the item at adapter position 1.
        assertEquals(adapter.getItem(1).getId(), adapter.getSelectedIds().get(0));

        ((WrapperView) mList.getListChildAt(1)).getItem().findViewById(R.id.agenda_item_timebox).performClick();
        TestHost.idle();
        assertFalse(adapter.isActionModeActive());
        assertTrue(adapter.getSelectedIds().isEmpty());
        // Neither tap on the time box starts an activity.
        assertNull(Shadows.shadowOf(mActivity).getNextStartedActivity());
    }
}
