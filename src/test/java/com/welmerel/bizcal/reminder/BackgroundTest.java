/*
 * Checks the app's background handling under Robolectric with WorkManager in test mode: a
 * time-zone change broadcast, provider-change notifications from the calendar and tasks providers,
 * and a restart of the app's process. Each test then looks at the alarms the app scheduled, the
 * receiver's unique work, the work tagged with BizCalWorker, widget update broadcasts, or the task
 * list rows left in the provider. setUp prepares the device and WorkManager before every test, and
 * tearDown restores the default zone and releases WorkManager, so a test that changes the zone
 * does not affect the next one.
 */
package com.welmerel.bizcal.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.BizCalReceiver;
import com.welmerel.bizcal.BizCalReceiverWorker;
import com.welmerel.bizcal.BizCalWorker;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * What the app does in the background on time-zone and provider changes, and at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application mApp = TestHost.app();
    /**
     * Captured when the instance is created, before any test sets a zone, so tearDown can put it
     * back.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.workManager();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        TestHost.releaseWorkManager();
    }

    /**
     * Start of tomorrow in the given zone as epoch milliseconds. Midnight falls at a different
     * instant in each zone, which is how the tests tell which zone the alarm follows.
     */
    private static long nextMidnight(ZoneId zone) {
        return LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    }

    /**
     * Unique work named after BizCalReceiverWorker; an empty list means the receiver enqueued
     * nothing.
     */
    private List<WorkInfo> receiverWork() throws Exception {
        return WorkManager.getInstance(mApp).getWorkInfosForUniqueWork(BizCalReceiverWorker.class.getName()).get();
    }

    @Test
    public void aTimeZoneChangeRefreshesTheWidgetsAndTheAlarmFollowsTheNewZone() throws Exception {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        ZoneId newYork = ZoneId.of("America/New_York");
        TimeZone.setDefault(TimeZone.getTimeZone(berlin));
        // Before the change, a calendar provider change makes the app set an alarm at the next
        // midnight in Berlin.
        TestHost.providerChanged(CalendarContract.CONTENT_URI);
        assertTrue(TestHost.appAlarms().contains(nextMidnight(berlin)));
        // Binds widget id 7 to the agenda provider so an update has a widget to address.
        shadowOf(AppWidgetManager.getInstance(mApp)).bindAppWidgetId(7, new ComponentName(mApp, WidgetProviderAgenda.class));

        // The default zone is switched before the broadcast, as the device does before announcing
        // the change.
        TimeZone.setDefault(TimeZone.getTimeZone(newYork));
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", newYork.getId()));
        // Running the main looper delivers the broadcast; SUCCEEDED shows the receiver's work was
        // enqueued and ran.
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.SUCCEEDED, receiverWork().get(0).getState());
        boolean widgetUpdated = false;
        // Searches every broadcast sent for an APPWIDGET_UPDATE addressed to the agenda provider
        // component.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            widgetUpdated |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && new ComponentName(mApp, WidgetProviderAgenda.class).equals(sent.getComponent());
        }
        assertTrue(widgetUpdated);

        // the device's calendar provider rewrites its instances for the new zone and reports it
        TestHost.providerChanged(CalendarContract.CONTENT_URI);
        // After the provider change, the alarm follows midnight in the new zone.
        assertTrue(TestHost.appAlarms().contains(nextMidnight(newYork)));
    }

    @Test
    public void changesOfTheHistoryOnlyArmTheContentTriggerAgain() throws Exception {
        TestHost.providerChanged(TasksContract.History.CONTENT_URI);

        // A history change schedules no alarm.
        assertTrue(TestHost.appAlarms().isEmpty());
        List<WorkInfo> armed = WorkManager.getInstance(mApp).getWorkInfosByTag(BizCalWorker.class.getName()).get();
        // The only effect is BizCalWorker enqueued once more, waiting for the next content change.
        assertEquals(1, armed.size());
        assertEquals(WorkInfo.State.ENQUEUED, armed.get(0).getState());
    }

    @Test
    public void changesASyncAdapterReportsScheduleNoRefresh() throws Exception {
        Uri tasks = TasksContract.Tasks.CONTENT_URI;
        // The same tasks URI, marked as coming from a sync adapter.
        Uri fromSync = tasks.buildUpon().appendQueryParameter("caller_is_sync_adapter", "true").build();
        // An explicit intent to BizCalReceiver, carrying the changed URI as its data.
        mApp.sendBroadcast(new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", fromSync, mApp, BizCalReceiver.class));
        ShadowLooper.idleMainLooper();
        // A change reported by a sync adapter enqueues no receiver work.
        assertTrue(receiverWork().isEmpty());

        // The same change without the sync-adapter marker does run the receiver's work.
        mApp.sendBroadcast(new Intent("com.welmerel.bizcal.TASK_PROVIDER_CHANGED", tasks, mApp, BizCalReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(WorkInfo.State.SUCCEEDED, receiverWork().get(0).getState());
    }

    @Test
    public void theAppsStartDeletesTaskListsOfAccountsNoLongerOnTheDevice() throws Exception {
        // a local list and one of an account that has been removed from the device
        for (String type : new String[] {"LOCAL", "com.welmerel.calendar"}) {
            ContentValues list = new ContentValues();
            list.put(TasksContract.Tasklists.Columns.TASKLIST_ID.getName(), UUID.randomUUID().toString());
            list.put(TasksContract.Tasklists.Columns.TASKLIST_NAME.getName(), type);
            list.put(TasksContract.Tasklists.Columns.TASKLIST_COLOR.getName(), 0xff3366cc);
            list.put(TasksContract.Tasklists.Columns.TASKLIST_VISIBILITY.getName(), 1);
            list.put(TasksContract.Tasklists.Columns.TASKLIST_ACCOUNT_NAME.getName(), type.equals("LOCAL") ? "local_account" : "gone@example.com");
            list.put(TasksContract.Tasklists.Columns.TASKLIST_ACCOUNT_TYPE.getName(), type);
            TestHost.resolver().insert(TasksContract.Tasklists.CONTENT_URI, list);
        }
        // Both lists exist before the restart.
        assertEquals(2, accountTypes().size());

        // the app's process starts again, and its main screen opens
        mApp.onCreate();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Only the local list survives the startup cleanup.
        assertEquals(Collections.singletonList("LOCAL"), accountTypes());
        // Startup also enqueues BizCalWorker again.
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(mApp).getWorkInfosByTag(BizCalWorker.class.getName()).get().get(0).getState());
    }

    /**
     * Collects the account type of every list in cursor order; try-with-resources closes the
     * cursor, and the loop starts from before the first row.
     */
    private List<String> accountTypes() {
        List<String> types = new ArrayList<>();
        try (Cursor c = TestHost.resolver().query(TasksContract.Tasklists.CONTENT_URI, new String[] {"tasklist_account_type"}, null, null, null)) {
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                types.add(c.getString(0));
            }
        }
        return types;
    }
}
