/*
 * Robolectric tests for the search fragment, which the main_search menu item opens. setUp adds two
 * events two days ahead, builds and resumes MainActivity, opens search, and then finds the
 * EditText that search places among the toolbar's children. Each test types into that field and
 * idles the looper so the query can run. Results are read from the agenda_list view, which search
 * shares with the agenda, together with its agenda_empty prompt.
 */
package com.welmerel.bizcal.ui.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Search, opened from the main menu, lists the events whose text holds the typed word.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private MainActivity mActivity;
    private EditText mSearchField;
    private StickyListHeadersListView mList;

    @Before
    public void setUp() {
        TestHost.device();
        // The loader is a process-wide singleton; a new one reads this test's application.
        EventLoader2.reinitialize(TestHost.app());
        long calendarId = TestHost.addCalendar("Home", Color.RED);
        // The first event starts at 10:00 two days ahead; the second runs from 12:00 to 13:00,
        // since 7,200,000 ms is two hours and 10,800,000 ms is three.
        long start = TestHost.midnight(2).getTimeInMillis() + 10 * 3600000L;
        TestHost.addEvent(calendarId, "Dentist appointment", start, start + 3600000L, false, null);
        TestHost.addEvent(calendarId, "Team meeting", start + 7200000L, start + 10800000L, false, null);

        // setup() takes the activity through create, start and resume before the menu is used.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        Shadows.shadowOf(mActivity).clickMenuItem(R.id.main_search);
        TestHost.idle();
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof SearchFragment);

        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        // Scans the toolbar's children for the search field; if several are EditTexts, the last
        // one wins, and if none is, mSearchField stays null.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof EditText) {
                mSearchField = (EditText) toolbar.getChildAt(i);
            }
        }
        // Results appear in the same list view id the agenda uses.
        mList = mActivity.findViewById(R.id.agenda_list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mList.getListChildCount(); i++) {
            // Rows without an agenda_item_name view are skipped, as in the agenda test.
            TextView name = ((WrapperView) mList.getListChildAt(i)).getItem().findViewById(R.id.agenda_item_name);
            if (name != null) {
                titles.add(name.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void aWordOfOneTitleListsThatEventOnly() {
        // The idle after setText lets the search run before the list is read.
        mSearchField.setText("Dentist");
        TestHost.idle();

        List<String> expected = new ArrayList<>();
        expected.add("Dentist appointment");
        // "Team meeting" doesn't contain "Dentist", so only one title is listed.
        assertEquals(expected, titles());
    }

    @Test
    public void anEmptySearchShowsNoResults() {
        // Opened with no text: the prompt stands where results would.
        assertEquals(0, mList.getAdapter().getCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.agenda_empty).getVisibility());
        assertEquals(mActivity.getString(R.string.search_prequery),
                ((TextView) mActivity.findViewById(R.id.agenda_empty_text)).getText().toString());

        // "meeting" appears only in "Team meeting", giving one row; clearing the field then
        // empties the adapter again.
        mSearchField.setText("meeting");
        TestHost.idle();
        assertEquals(1, titles().size());
        mSearchField.setText("");
        TestHost.idle();

        assertEquals(0, mList.getAdapter().getCount());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.agenda_empty).getVisibility());
    }

    @Test
    public void clearingASearchWithoutHitsShowsThePromptAgain() {
        TextView empty = mActivity.findViewById(R.id.agenda_empty_text);
        // Both an empty string and a blank one must count as cleared, each time after a search
        // that found nothing.
        for (String cleared : new String[]{"", "   "}) {
            mSearchField.setText("zebra");
            TestHost.idle();
            // The no-results text is formatted with the typed query.
            assertEquals(mActivity.getString(R.string.search_noresults, "zebra"), empty.getText().toString());
            mSearchField.setText(cleared);
            TestHost.idle();
            assertEquals(mActivity.getString(R.string.search_prequery), empty.getText().toString());
        }
    }
}
