/*
 * Follows event and task reminders under Robolectric, from the alarm to the notification and the
 * actions it offers. setUp prepares the device and WorkManager, registers the app's receivers for
 * the EVENT_REMINDER broadcast and adds one calendar. Helpers add an event whose reminder is due
 * within seconds, fire the matching alarm held by ShadowAlarmManager, and wait until the alert row
 * is marked fired and the app's alert threads have ended. Notifications are found by title, and
 * alerts are read back from CalendarAlerts with the latest alarm time first. The snooze tests pass
 * from the notification's first action through SnoozeTimeActivity to the DialogActivity picker,
 * then hand the picker's result back with receiveResult.
 */
package com.welmerel.bizcal.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.reminder.alerts.AlertActionService;
import com.welmerel.bizcal.reminder.alerts.AlertReceiver;
import com.welmerel.bizcal.reminder.alerts.InitSnoozedAlertsWorker;
import com.welmerel.bizcal.reminder.alerts.SnoozeTimeActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NotificationPopupDialogFragment;
import com.welmerel.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.TimeZone;

/**
 * Reminders of events and tasks, from the alarm to the notification, its snooze and dismiss
 * actions and the restore after a boot. The calendar provider stand-in plays the device's provider
 * (its EVENT_REMINDER alarm), WorkManager runs the app's workers at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static final long MINUTE = 60000L;

    private final Application mApp = TestHost.app();
    private final NotificationManager mNotifications = mApp.getSystemService(NotificationManager.class);
    private final ShadowAlarmManager mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
    /**
     * Id of the calendar setUp adds; every event in these tests goes into it.
     */
    private long mCalendarId;
    /**
     * Set by openSnoozePicker; tests use it to hand the picker's result back to the activity that
     * asked for it.
     */
    private ActivityController<SnoozeTimeActivity> mSnooze;
    /**
     * The start request SnoozeTimeActivity made for the picker, whose intent identifies the result
     * when it is delivered.
     */
    private ShadowActivity.IntentForResult mPickerRequest;

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.workManager();
        TestHost.registerDataReceivers(new Intent(CalendarContract.ACTION_EVENT_REMINDER,
                Uri.parse("content://com.android.calendar/0")).setPackage(mApp.getPackageName()));
        mCalendarId = TestHost.addCalendar("Work", 0xff3366cc);
    }

    @After
    public void tearDown() {
        // the alert threads a test started end before the next test's app comes up
        TestHost.idleUntil(ReminderTest::appThreadsDone);
        TestHost.releaseWorkManager();
    }

    /** An event with a 10-minute reminder whose alarm time has just come. */
    private long addEventAtItsReminderTime(String title) {
        // The event begins 10 minutes minus 5 seconds from now, so its 10-minute reminder fell due
        // 5 seconds ago: with now at 0, begin is 595000 and the reminder time is -5000.
        long begin = System.currentTimeMillis() + 10 * MINUTE - 5000;
        long eventId = TestHost.addEvent(mCalendarId, title, begin, begin + 60 * MINUTE, false, null);
        TestHost.addReminder(eventId, 10);
        return eventId;
    }

    /** The device's calendar provider: its EVENT_REMINDER alarm goes off. */
    private void fireEventReminder(long eventId, String title) {
        ScheduledAlarm reminder = null;
        // If several alarms match, the last one in the list is fired.
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            // Alarms set with a listener have no PendingIntent, so they are skipped before the
            // saved intent is read.
            if (alarm.operation != null && CalendarContract.ACTION_EVENT_REMINDER.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminder = alarm;
            }
        }
        assertNotNull(reminder);
        mAlarms.fireAlarm(reminder);
        // The receiver works on its own threads, so the test waits for both the fired state and
        // those threads to end before it looks for a notification.
        assertTrue(TestHost.idleUntil(() -> alertState(eventId) == CalendarAlerts.STATE_FIRED && appThreadsDone()));
        // A null title skips the notification check, for the mode in which nothing is posted.
        if (title != null) {
            assertNotNull(notification(title));
        }
    }

    /**
     * Fires the event's reminder and taps its notification's snooze button: the activity that asks
     * for a time (mSnooze) opens the picker, which is returned.
     */
    private DialogActivity openSnoozePicker(long eventId, String title) throws Exception {
        fireEventReminder(eventId, title);
        // The first action is the snooze button; sending it starts SnoozeTimeActivity, which is
        // then built from the recorded start.
        notification(title).actions[0].actionIntent.send();
        mSnooze = Robolectric.buildActivity(SnoozeTimeActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        // SnoozeTimeActivity asks for a time by starting the picker for a result; that request is
        // kept so the result can be delivered later.
        mPickerRequest = shadowOf(mSnooze.get()).getNextStartedActivityForResult();
        DialogActivity picker = Robolectric.buildActivity(DialogActivity.class, mPickerRequest.intent).setup().get();
        // Lets the main looper run so the dialog is in place before the test uses its views.
        ShadowLooper.idleMainLooper();
        return picker;
    }

    /** The receiver and the action service do their work on threads of their own. */
    private static boolean appThreadsDone() {
        // Threads are matched by the class-name prefix of the receiver and the action service,
        // which also covers their nested classes; only live ones count as still working.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getClass().getName();
            if (thread.isAlive() && (name.startsWith(AlertReceiver.class.getName()) || name.startsWith(AlertActionService.class.getName()))) {
                return false;
            }
        }
        return true;
    }

    private Notification notification(String title) {
        for (StatusBarNotification posted : mNotifications.getActiveNotifications()) {
            // String.valueOf turns a missing title into "null", which matches no real title.
            if (title.equals(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return posted.getNotification();
            }
        }
        return null;
    }

    /** State of the event's alert with the latest alarm time, -1 without one. */
    private int alertState(long eventId) {
        long[] alert = latestAlert(eventId);
        // The state comes back as the first element of the long pair and is narrowed to int.
        return alert == null ? -1 : (int) alert[0];
    }

    private long[] latestAlert(long eventId) {
        // Sorted by alarm time descending, so the first row is the alert scheduled latest, such as
        // one created by a snooze.
        try (Cursor c = TestHost.resolver().query(CalendarAlerts.CONTENT_URI, new String[] {CalendarAlerts.STATE, CalendarAlerts.ALARM_TIME},
                CalendarAlerts.EVENT_ID + "=?", new String[] {Long.toString(eventId)}, CalendarAlerts.ALARM_TIME + " DESC")) {
            // Pairs the state with the alarm time, or null when the event has no alert.
            return c.moveToFirst() ? new long[] {c.getInt(0), c.getLong(1)} : null;
        }
    }

    /**
     * Collects the text of every TextView in the tree, depth first and one per line, so a test can
     * check what a dialog shows.
     */
    private static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                builder.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return builder.toString();
    }

    @Test
    public void atItsAlarmTimeAReminderNotifiesInEveryNotificationMode() {
        // the mode the settings default to: a notification titled with the event, no popup
        long dentist = addEventAtItsReminderTime("Dentist");
        fireEventReminder(dentist, "Dentist");
        // In the default mode no activity is started, so there is no popup.
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // mode 0: the notification and the popup listing the alerts
        Settings.ReminderGeneral.setNotificationMode(mApp, 0);
        long standup = addEventAtItsReminderTime("Standup");
        fireEventReminder(standup, "Standup");
        // In mode 0 the popup is started as a DialogActivity whose extra names the fragment to
        // show.
        Intent popup = shadowOf(mApp).getNextStartedActivity();
        assertEquals(NotificationPopupDialogFragment.class.getName(), popup.getStringExtra("mStartFragment_class"));
        DialogActivity popupActivity = Robolectric.buildActivity(DialogActivity.class, popup).setup().get();
        ShadowLooper.idleMainLooper();
        String shown = texts(popupActivity.getWindow().getDecorView());
        // The popup lists both the new alert and the earlier one that is still active; on failure
        // the message shows what was displayed.
        assertTrue(shown, shown.contains("Standup") && shown.contains("Dentist"));

        // mode 2: nothing is posted, and what was showing goes away
        Settings.ReminderGeneral.setNotificationMode(mApp, 2);
        long lunch = addEventAtItsReminderTime("Lunch");
        fireEventReminder(lunch, null);
        // Zero notifications, including the two posted earlier in this test.
        assertEquals(0, mNotifications.getActiveNotifications().length);
    }

    @Test
    public void snoozeCanBeSetToTheLongestOfferedTime() throws Exception {
        DialogActivity picker = openSnoozePicker(addEventAtItsReminderTime("Review"), "Review");

        // the last row asks for a time of one's own; the row above it is a whole day
        ListView times = picker.findViewById(R.id.dialog_list);
        // With 8 rows, for example, the whole-day row is index 6.
        int day = times.getAdapter().getCount() - 2;
        times.performItemClick(times.getAdapter().getView(day, null, times), day, day);
        picker.findViewById(R.id.dialog_positive_button).performClick();
        // A whole day is returned as 24 * 60 = 1440 minutes.
        assertEquals(24 * 60, shadowOf(picker).getResultIntent().getIntExtra("snoozeMinutes", -1));
    }

    @Test
    public void snoozingForFiveMinutesSchedulesItAgainAndABootRestoresIt() throws Exception {
        long review = addEventAtItsReminderTime("Review");

        // the notification's snooze button asks for a time; OK takes the first offered, 5 minutes
        DialogActivity picker = openSnoozePicker(review, "Review");
        // The times before and after the result is handed back bound the snoozed alarm time.
        long before = System.currentTimeMillis();
        picker.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(5, shadowOf(picker).getResultIntent().getIntExtra("snoozeMinutes", -1));
        // Delivers the picker's result to SnoozeTimeActivity as the system would when the picker
        // finishes.
        shadowOf(mSnooze.get()).receiveResult(mPickerRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        long after = System.currentTimeMillis();
        ShadowLooper.idleMainLooper();

        // SnoozeTimeActivity finishes once it has the result, and the notification is removed.
        assertTrue(mSnooze.get().isFinishing());
        assertNull(notification("Review"));
        long[] snoozed = latestAlert(review);
        assertEquals(CalendarAlerts.STATE_SCHEDULED, snoozed[0]);
        // The new alert lies five minutes after the moment of snoozing, within the bounds taken
        // around it.
        assertTrue(snoozed[1] >= before + 5 * MINUTE && snoozed[1] <= after + 5 * MINUTE);
        // The app also sets an alarm of its own at exactly that time.
        assertTrue(TestHost.appAlarms().contains(snoozed[1]));

        // a reboot: the device's provider drops the alerts it had scheduled, the alarms are gone
        TestHost.resolver().delete(CalendarAlerts.CONTENT_URI, CalendarAlerts.STATE + "=?",
                new String[] {Integer.toString(CalendarAlerts.STATE_SCHEDULED)});
        for (ScheduledAlarm alarm : mAlarms.getScheduledAlarms()) {
            mApp.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        // What remains is the alert that fired, which snoozing marked dismissed.
        assertEquals(CalendarAlerts.STATE_DISMISSED, alertState(review));

        // Boot enqueues the restore worker with an initial delay, so it still waits until the test
        // driver clears that delay.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        WorkInfo restore = WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(InitSnoozedAlertsWorker.class.getName()).get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, restore.getState());
        WorkManagerTestInitHelper.getTestDriver(mApp).setInitialDelayMet(restore.getId());
        ShadowLooper.idleMainLooper();

        // The restored alert is scheduled again at the same time as before the reboot, with a
        // matching app alarm.
        assertEquals(CalendarAlerts.STATE_SCHEDULED, alertState(review));
        assertEquals(snoozed[1], latestAlert(review)[1]);
        assertTrue(TestHost.appAlarms().contains(snoozed[1]));
    }

    @Test
    public void snoozingUntilTheEventStartsSchedulesItAtTheBegin() throws Exception {
        long review = addEventAtItsReminderTime("Review");
        DialogActivity picker = openSnoozePicker(review, "Review");

        // the second tab counts back from the event's start; its first row is the start itself
        ViewPager pager = picker.findViewById(R.id.dialog_snooze_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        ListView until = null;
        // The page is found by the label of its first row, not by its child position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ListView list = pager.getChildAt(i).findViewById(R.id.dialog_list);
            if (mApp.getString(R.string.snooze_until_event_starts).equals(list.getAdapter().getItem(0))) {
                until = list;
            }
        }
        until.performItemClick(until.getAdapter().getView(0, null, until), 0, 0);
        picker.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("snoozeType", -1));
        shadowOf(mSnooze.get()).receiveResult(mPickerRequest.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();

        long[] snoozed = latestAlert(review);
        assertEquals(CalendarAlerts.STATE_SCHEDULED, snoozed[0]);
        // The snoozed alert lies at the event's begin, within one second.
        assertEquals(TestHost.eventTimes(review)[0], snoozed[1], 1000);
    }

    @Test
    public void tappingTheNotificationOpensTheEventInTheEditor() throws Exception {
        long dentist = addEventAtItsReminderTime("Dentist");
        fireEventReminder(dentist, "Dentist");

        // The notification's content intent opens the editor, which is built from the recorded
        // start.
        notification("Dentist").contentIntent.send();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Dentist", ((TextView) editor.findViewById(R.id.editevent_event_title)).getText().toString());
    }

    @Test
    public void swipingTheNotificationAwayDismissesTheAlert() throws Exception {
        long call = addEventAtItsReminderTime("Call Bob");
        fireEventReminder(call, "Call Bob");

        // Swiping the notification away sends its delete intent, which starts AlertActionService
        // with the action clear.
        notification("Call Bob").deleteIntent.send();
        Intent clear = shadowOf(mApp).getNextStartedService();
        assertEquals("clear", clear.getAction());
        // Robolectric only records a started service, so the test creates the service and runs its
        // start command itself.
        Robolectric.buildService(AlertActionService.class, clear).create().startCommand(0, 1);

        // The service also works on its own thread, so this waits for the dismissed state and for
        // the thread to end.
        assertTrue(TestHost.idleUntil(() -> alertState(call) == CalendarAlerts.STATE_DISMISSED && appThreadsDone()));
        assertNull(notification("Call Bob"));
    }

    @Test
    public void aTaskReminderNotifiesToo() throws Exception {
        // A local, owner-access list like those the tasks provider tests create; its save is
        // asynchronous, hence the poll that follows.
        Tasklist list = new Tasklist();
        list.setAccountName("local_account");
        list.setAccountType("LOCAL");
        list.setName("Errands");
        list.setColor(0xff33aa55);
        list.setVisible(true);
        list.setTimeZone(TimeZone.getDefault().getID());
        list.setAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        list.save(mApp);
        assertTrue(TestHost.idleUntil(() -> {
            try (Cursor c = TestHost.resolver().query(TasksContract.Tasklists.CONTENT_URI, null, "tasklist_id = ?", new String[] {list.getId()}, null)) {
                return c.getCount() == 1;
            }
        }));

        Task task = new Task();
        task.setCollectionId(list.getId());
        task.setTitle("Pay rent");
        // Due 10 minutes minus 5 seconds from now, so the 10-minute reminder below is already 5
        // seconds late.
        task.setDtstart(System.currentTimeMillis() + 10 * MINUTE - 5000);
        task.setTimeZone(TimeZone.getDefault().getID());
        task.saveBlocking(mApp, 0, null, false);
        TaskReminder reminder = new TaskReminder();
        reminder.setItemId(task.getId());
        reminder.setMinutes(10);
        reminder.saveBlocking(mApp);

        // the tasks provider's change starts the app's content-triggered work, as the device's
        // job scheduler does
        TestHost.providerChanged(TasksContract.Reminders.CONTENT_URI);

        // Polls until the worker has posted the task's notification under its title.
        assertTrue(TestHost.idleUntil(() -> notification("Pay rent") != null));
    }
}
