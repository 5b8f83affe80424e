/*
 * Drives calendar management and holiday calendars through the main screen as a user would. The
 * user opens the drawer's calendars row, taps rows and toolbar items, and fills in dialogs. Each
 * dialog is a separate DialogActivity that the test builds from the intent the main screen started
 * for a result, and whose result it hands back by hand. Holiday downloads run the download service
 * synchronously against a server on local port 443, which is started once for the class. Its reply
 * is caught by a broadcast and passed to the dialog. Outcomes are checked in the calendar
 * provider, in toasts and in the stored settings. The settle and sleep helpers give the app's
 * background threads real time and advance the main looper's clock.
 */
package com.welmerel.bizcal.ui.content.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welmerel.androidextensions.timezonepicker.TimeZoneItem;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.schoolholidays.HolidaysDownloadIntentService;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.HolidaysDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment;
import com.welmerel.calendar.R;
import com.welmerel.stubs.server.LocalHostsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Managing calendars and adding holiday calendars, driven from the drawer's calendars row, with
 * the holiday files served by the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ManageFragmentTest {

    private static final long HOUR = 3600000L;

    @BeforeClass
    public static void startServer() throws IOException {
        LocalHostsServer.start(443);
    }

    @AfterClass
    public static void stopServer() {
        LocalHostsServer.stop();
    }

    @Before
    public void setUp() {
        // The loader is reinitialized for each test so that it reads this test's application, and
        // the work manager is set up here and released after each test.
        TestHost.device();
        // A fresh install: the start's ads-consent and rate-us dialogs aren't due yet.
        TestHost.installedDaysAgo(0);
        EventLoader2.reinitialize(TestHost.app());
        TestHost.workManager();
    }

    @After
    public void tearDown() {
        TestHost.releaseWorkManager();
    }

    @Test
    public void localCalendarAddRenameHideDelete() {
        long work = TestHost.addCalendar("Work", 0xFF1E88E5);
        long noon = today(12);
        TestHost.addEvent(work, "Dentist", noon, noon + HOUR, false, null);
        MainActivity activity = startManage();

        // Add: the "local" account's add row opens the editor; a time zone is picked for it.
        row(activity, R.id.manage_header_additem_text, activity.getString(R.string.add_new_local_calendar)).performClick();
        DialogActivity dialog = openDialog(activity);
        ((EditText) dialog.findViewById(R.id.calendaredit_name)).setText("Trips");
        dialog.findViewById(R.id.calendaredit_timezone).performClick();
        // The time zone picker opens as a child of the dialog's wrapper under this tag.
        View picker = dialogView(dialog, "TAG:listpicker.dialog.fragment.choose.timezone.calendar.edit.dialog");
        ((EditText) picker.findViewById(R.id.timezonepicker_textview)).setText("tokyo");
        ListView zones = picker.findViewById(R.id.timezonepicker_list);
        // The zones load on a worker thread, and the typed query is applied once they are there.
        IntSupplier tokyoRow = () -> {
            for (int i = 0; i < zones.getAdapter().getCount(); i++) {
                if ("Asia/Tokyo".equals(((TimeZoneItem) zones.getAdapter().getItem(i)).getTimeZone().getID())) {
                    return i;
                }
            }
            return -1;
        };
        // The test fails if the Tokyo row never appears while the host idles.
        assertTrue(TestHost.idleUntil(() -> tokyoRow.getAsInt() >= 0));
        int tokyo = tokyoRow.getAsInt();
        // The position doubles as the row id, because the test's own row view takes the click.
        zones.performItemClick(zones.getAdapter().getView(tokyo, null, zones), tokyo, tokyo);
        ShadowLooper.idleMainLooper();
        // This sleep comes before the positive button, so the list's reload after the result is
        // drawn at once.
        waitForListRedrawPause();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        // The editor must have finished before its result goes back; the toast is checked after
        // the main screen has handled the result.
        returnResult(activity, dialog);
        assertEquals(activity.getString(R.string.local_calendar_added), ShadowToast.getTextOfLatestToast());
        // The new calendar is found by its display name; the test fails if no such row exists.
        long trips = calendarId("Trips");
        assertEquals("Asia/Tokyo", CalendarLoaderHelper.loadCalendar(activity, String.valueOf(trips), false).getTimeZone());
        TestHost.addEvent(trips, "Flight", noon, noon + HOUR, false, null);

        // Rename and recolour it from its edit button.
        row(activity, R.id.manage_item_name, "Trips").findViewById(R.id.manage_item_edit).performClick();
        dialog = openDialog(activity);
        ((EditText) dialog.findViewById(R.id.calendaredit_name)).setText("Travel");
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.calendaredit_select_color, 0);
        View colors = dialogView(dialog, "TAG:color.picker.dialog.fragment.calendar.edit.calendar.color");
        // The colour is taken from the second swatch of the first grid, and its tag holds its
        // colour int. That int is read before the click, so the check compares against whatever
        // colour the grid put there.
        View swatch = ((ViewGroup) colors.findViewById(R.id.dialog_colors_grid_one)).getChildAt(1);
        int color = (int) swatch.getTag();
        swatch.performClick();
        colors.findViewById(R.id.dialog_android_positive_button).performClick();
        ShadowLooper.idleMainLooper();
        waitForListRedrawPause();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        returnResult(activity, dialog);
        CalendarModel travel = CalendarLoaderHelper.loadCalendar(activity, String.valueOf(trips), false);
        assertEquals("Travel", travel.getName());
        assertEquals(color, travel.getColor());

        // Hide it: a tap on its row; its event leaves the month view, the other calendar's stays.
        row(activity, R.id.manage_item_name, "Travel").performClick();
        settle();
        assertFalse(CalendarLoaderHelper.loadCalendar(activity, String.valueOf(trips), false).isVisible());
        // Drawer row 1 leads to the month view, whose popup for today lists that day's events.
        navigate(activity, 1);
        List<String> shown = popupTitles(activity);
        assertTrue(shown.contains("Dentist"));
        assertFalse(shown.contains("Flight"));

        // Delete it from its editor, confirmed in the message dialog.
        navigate(activity, 6);
        row(activity, R.id.manage_item_name, "Travel").findViewById(R.id.manage_item_edit).performClick();
        dialog = openDialog(activity);
        ((Toolbar) dialog.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.calendaredit_delete, 0);
        // Choosing delete finishes the editor, and the main screen then shows a confirming message
        // dialog.
        returnResult(activity, dialog);
        // An empty tag takes the most recently added dialog content in the wrapper, which is that
        // message.
        dialogView(activity, "").findViewById(R.id.dialog_android_positive_button).performClick();
        settle();
        // Once the calendar is deleted, loading it by id gives null.
        assertNull(CalendarLoaderHelper.loadCalendar(activity, String.valueOf(trips), false));
    }

    @Test
    public void publicHolidaysOfCountryFillNewCalendarOnce() {
        MainActivity activity = startManage();

        DialogActivity dialog = openHolidays(activity, R.id.add_holidays_calendar);
        // Picking a country starts the download service, which the next call runs by hand.
        pick(dialog, "United States");
        runDownloadService(dialog);

        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(activity.getString(R.string.holidays_calendar_added), ShadowToast.getTextOfLatestToast());
        // Each non-blank line of the served file is expected to become one event in the account.
        int served = lineCount("files/public_holidays/usa/usa_public-holidays.txt");
        List<String> titles = eventsOf("holidays_account_usa");
        assertEquals(served, titles.size());
        assertTrue(titles.contains("Martin Luther King, Jr. Day"));
        returnResult(activity, dialog);

        // The same country again is refused.
        dialog = openHolidays(activity, R.id.add_holidays_calendar);
        pick(dialog, "United States");
        runDownloadService(dialog);
        assertEquals(activity.getString(R.string.public_holidays_calendar_already_exists), ShadowToast.getTextOfLatestToast());
        // A refused second download leaves the event count as it was.
        assertEquals(served, eventsOf("holidays_account_usa").size());
    }

    @Test
    public void countryTheServerLacksEndsInFailureMessage() {
        MainActivity activity = startManage();

        DialogActivity dialog = openHolidays(activity, R.id.add_holidays_calendar);
        pick(dialog, "Italy");
        runDownloadService(dialog);

        // The server has no file for this country, so the download fails. The dialog closes with
        // an error toast and no holidays calendar is created.
        assertEquals(activity.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
        assertTrue(CalendarLoaderHelper.loadHolidaysCalendars(activity, "holidays_account").isEmpty());
    }

    @Test
    public void schoolHolidaysOfBelgianRegionAreOfferedAndFilled() {
        // The SIM country is set before the start, so the school-holidays menu item shows and
        // Belgium leads the dialog's list.
        shadowOf(TestHost.app().getSystemService(TelephonyManager.class)).setSimCountryIso("be");
        MainActivity activity = startManage();
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.add_school_holidays_calendar).isVisible());

        DialogActivity dialog = openHolidays(activity, R.id.add_school_holidays_calendar);
        ListView list = dialog.findViewById(R.id.holidays_list);
        assertEquals("Belgium", list.getAdapter().getItem(0));
        pick(dialog, "Belgium");
        runDownloadService(dialog);
        // Belgium always answers with its regions; the second one is Wallonia and Brussels.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Picking a region starts a second run of the service, which fills the calendar.
        runDownloadService(dialog);

        assertEquals(activity.getString(R.string.school_holidays_calendar_added), ShadowToast.getTextOfLatestToast());
        List<CalendarModel> calendars = CalendarLoaderHelper.loadHolidaysCalendars(activity, "school_holidays");
        assertEquals(1, calendars.size());
        assertEquals("school_holidays_be_Wallonie-en-Brussel", calendars.get(0).getAccountName());
        assertEquals(activity.getString(R.string.school_holidays_country_or_region, list.getAdapter().getItem(1)), calendars.get(0).getName());
        assertEquals(lineCount("files/school_holidays/be/be_Wallonie-en-Brussel_schoolholidays.txt"),
                eventsOf("school_holidays_be_Wallonie-en-Brussel").size());
    }

    @Test
    public void startStoresRemoteConfigCountriesWithSchoolHolidays() {
        // This test starts the app without going to the calendars list; only the start's stored
        // settings are checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(new HashSet<>(Arrays.asList("de", "fr", "be")), SettingsHelper.Setup.getCountriesWithSchoolHolidays(activity));
        // The expected value is compared as it stands.
        assertEquals(1767225600000L, SettingsHelper.Setup.getSchoolHolidaysForcedUpdateTime(activity));
    }

    @Test
    public void startDownloadsHolidayCalendarsAgainWhenTheirUpdateIsDue() {
        // A holidays calendar as an earlier run of the app left it.
        long bavaria = TestHost.addCalendar("holidays_account_deu_Bayern", CalendarContract.ACCOUNT_TYPE_LOCAL, "Holidays Bayern", 0xFF43A047);
        TestHost.addEvent(bavaria, "Stale holiday", today(12), today(12) + HOUR, false, null);
        // The last update is set to 40 days before now (40 * 86400000 ms).
        long lastUpdate = System.currentTimeMillis() - 40 * 86400000L;
        SettingsHelper.Setup.setLastUpdatePublicHolidays(TestHost.app(), lastUpdate);

        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShadowLooper.idleMainLooper();

        List<String> titles = eventsOf("holidays_account_deu_Bayern");
        assertEquals(lineCount("files/public_holidays/deu/deu_Bayern_public-holidays.txt"), titles.size());
        // The stale event is gone, so the download replaces the calendar's events rather than
        // adding to them.
        assertFalse(titles.contains("Stale holiday"));
        assertTrue(titles.contains("Heilige Drei Könige"));
        // The start also stores a newer update time.
        assertTrue(SettingsHelper.Setup.getLastUpdatePublicHolidays(TestHost.app()) > lastUpdate);
    }

    private static MainActivity startManage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        ListView rows = activity.findViewById(R.id.drawer_list);
        // Row 6 of the drawer is the calendars row; a view is built for it because the list may
        // not have laid out its rows.
        rows.performItemClick(rows.getAdapter().getView(6, null, rows), 6, 6);
        settle();
        return activity;
    }

    private static void navigate(MainActivity activity, int row) {
        ListView rows = activity.findViewById(R.id.drawer_list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        settle();
    }

    /** The row of the calendars list whose text view shows the text, or null. */
    private static View row(MainActivity activity, int textId, String text) {
        RecyclerView list = activity.findViewById(R.id.manage_list);
        // A RecyclerView has no child views until it is measured and laid out, so this lays it out
        // at a fixed 1080 by 1920. Rows below that height are not found, and the method then
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The dialog activity the main screen asked for, started with the intent it sent. */
    private static DialogActivity openDialog(MainActivity activity) {
        // The looper is idled first, so the pending start request has been made.
        // getNextStartedActivityForResult takes it off the queue, so each request is opened only
        // once.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static DialogActivity openHolidays(MainActivity activity, int menuId) {
        activity.getToolbar().getMenu().performIdentifierAction(menuId, 0);
        return openDialog(activity);
    }

    /** Hands the dialog's result to the main screen, as the system does when the dialog closes. */
    private static void returnResult(MainActivity activity, DialogActivity dialog) {
        ShadowLooper.idleMainLooper();
        // The dialog must have finished itself; otherwise it has no result to return.
        assertTrue(dialog.isFinishing());
        // The dialog's own intent is the one the main screen sent, so the shadow can match it to
        // the request.
        shadowOf(activity).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        settle();
    }

    /** The content view of the dialog shown in the activity's wrapper under the tag (the latest with ""). */
    private static View dialogView(BaseActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        Fragment wrapper = activity.getSupportFragmentManager().findFragmentByTag(WrapperDialogFragment.TAG);
        // The tag serves as the assertion message.
        assertNotNull(tag, wrapper);
        List<Fragment> contents = wrapper.getChildFragmentManager().getFragments();
        Fragment content = tag.isEmpty() ? contents.get(contents.size() - 1) : wrapper.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, content);
        return content.getView();
    }

    /** Titles in the month view's popup for today. */
    private static List<String> popupTitles(MainActivity activity) {
        ListView list = TestHost.monthDayPopup(activity, Calendar.getInstance());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((BaseItem) list.getAdapter().getItem(i)).getTitle());
        }
        // The popup is dismissed, so a later lookup finds a fresh one.
        shadowOf(TestHost.app()).getLatestPopupWindow().dismiss();
        return titles;
    }

    /**
     * Returns today at the given hour, with minutes, seconds and milliseconds set to zero in the
     * default time zone.
     */
    private static long today(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long calendarId(String name) {
        try (Cursor c = TestHost.resolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            assertTrue(name, c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** Non-empty lines of a served file, as the app reads them. */
    private static int lineCount(String path) {
        try {
            // The path is resolved under stubs/server relative to the working directory; blank and
            // whitespace-only lines are not counted.
            return (int) Files.readAllLines(new File("stubs/server", path).toPath()).stream().filter(l -> !l.trim().isEmpty()).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The calendars list shows a reload at once only when its last redraw is 2 s (of the real
     * clock) past (ManageFragmentRecyclerViewAdapter.setItems); waits that long.
     */
    private static void waitForListRedrawPause() {
        try {
            // This sleeps a little over the 2 s pause of real time, because the pause is measured
            // on the real clock, not the looper's.
            Thread.sleep(2100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app's background work (query handler, loaders) finish and its delayed messages run,
     * the clock moving on by a second each round.
     */
    private static void settle() {
        // Each of the four rounds runs what is queued, then sleeps 150 ms of real time for worker
        // threads, then advances the looper clock by 1 s. In total the clock moves 4 s.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Taps the entry of the holidays dialog's list that shows the text. */
    private static void pick(DialogActivity dialog, String text) {
        ListView list = dialog.findViewById(R.id.holidays_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list items are compared as plain strings with the visible text.
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // The test fails when no entry shows the text.
        throw new AssertionError("no entry " + text);
    }

    /**
     * Runs the download service the dialog started, as the system would, and hands its reply to the
     * dialog as the system hands a pending result to the activity that made it.
     */
    private static void runDownloadService(DialogActivity dialog) {
        Intent service = shadowOf(TestHost.app()).getNextStartedService();
        assertNotNull(service);
        // One-element arrays let the anonymous receiver write the result, because captured locals
        // must be effectively final.
        Intent[] reply = new Intent[1];
        int[] code = {-1};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
                reply[0] = intent;
            }
        };
        TestHost.app().registerReceiver(receiver, new IntentFilter("test.holidays.reply"));
        // The pending intent is mutable, so the service can add its reply extras to the broadcast.
        service.putExtra("pending_result", PendingIntent.getBroadcast(TestHost.app(), 0,
                new Intent("test.holidays.reply"), PendingIntent.FLAG_MUTABLE));
        // The service runs its one intent synchronously on this thread.
        Robolectric.buildIntentService(HolidaysDownloadIntentService.class, service).create().handleIntent();
        // Idling delivers the reply broadcast before the receiver is removed.
        ShadowLooper.idleMainLooper();
        TestHost.app().unregisterReceiver(receiver);
        // The reply goes to the dialog under the holidays fragment's request code, the way a
        // pending result reaches the activity that asked for it.
        dialog.onActivityResult(HolidaysDialogFragment.REQUEST_CODE, code[0], reply[0]);
        ShadowLooper.idleMainLooper();
    }

    /** Titles of the events of the calendars whose account name is given. */
    private static List<String> eventsOf(String accountName) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = TestHost.resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events.TITLE},
                CalendarContract.Events.ACCOUNT_NAME + " = ?", new String[]{accountName}, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }
}
