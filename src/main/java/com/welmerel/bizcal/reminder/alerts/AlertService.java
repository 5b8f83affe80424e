/*
 * Turns calendar event, task and birthday alerts into posted notifications and keeps one wake-up
 * alarm set for the next alert. Work arrives as intent actions, either through the job queue or
 * through handleIntentAction called directly. An "alarm" run refreshes the notifications and then
 * re-arms the alarm. updateNotifications decides each alert's state, writes event state to the
 * calendar provider on the main thread, and hands the surviving alerts to postNotifications and
 * the popup broadcast. State shared across runs lives in preferences kept by AlertUtils and
 * Reminder: fired alerts, dismissed alerts and the last alert hash.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.CalendarAlerts;

import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.settings.Settings.ReminderGeneral;
import com.welmerel.bizcal.data.settings.SettingsHelper.Reminder;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NotificationPopupDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AlertService extends JobIntentService {

    /**
     * JobIntentService needs the same job id for all work queued for one class, so 1003 must stay
     * fixed. Only the action is set, so actions that read extras get empty or default values when
     * queued this way.
     */
    public static void enqueueWork(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        JobIntentService.enqueueWork(context, AlertService.class, 1003, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Without calendar permission the whole intent is dropped, and nothing here retries it
        // later.
        if (!PermissionGroupHelper.hasCalendarPermission(this)) {
            return;
        }

        handleIntentAction(intent, this);
    }

    /**
     * Dispatches on the intent action. A null intent, a null action or an unknown action does
     * nothing. It accepts any context, so it can run outside the job as well.
     */
    public static void handleIntentAction(Intent intent, Context context) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case "alarm":
                    updateNotifications(context);
                    // The one-second pause blocks the calling thread between the notification pass
                    // and rescheduling. An interrupt is only logged, and the remaining steps still
                    // run.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception exc) {
                        LogUtil.logException(exc);
                    }
                    scheduleAlarm(context);
                    AlertUtils.cleanUpSnoozedAlertsPreferences(context);
                    break;
                case "clear":
                    AlertUtils.dismissSelectedAlarms(getAlertsFromIntent(intent), context);
                    break;
                case "snooze":
                    ArrayList<BaseAlert> alerts = getAlertsListFromIntent(intent);
                    // -1 marks a missing snooze length; notifications are refreshed only when a
                    // length was supplied.
                    int snoozeMinutes = intent.getIntExtra("snooze_time", -1);
                    AlertUtils.snoozeEventsFromAlertService(alerts, snoozeMinutes, intent.getIntExtra("snoozeType", 0), context);
                    if (snoozeMinutes != -1) {
                        updateNotifications(context);
                    }
                    break;
                case "schedule":
                    scheduleAlarm(context);
                    break;
                case "schedule_and_update":
                    scheduleAlarm(context);
                    updateNotifications(context);
                    break;
                case "tasks":
                    checkTask(context, intent);
                    break;
            }
        }
    }

    /**
     * Returns the "items" extra as an array, or an empty array when the extra is absent, so
     * dismissal never receives null.
     */
    private static Parcelable[] getAlertsFromIntent(Intent intent) {
        ArrayList<Parcelable> parcelables = intent.getParcelableArrayListExtra("items");
        Parcelable[] items = new Parcelable[0];
        if (parcelables != null) {
            items = parcelables.toArray(items);
        }
        return items;
    }

    private static ArrayList<BaseAlert> getAlertsListFromIntent(Intent intent) {
        ArrayList<BaseAlert> alerts = intent.getParcelableArrayListExtra("items");
        if (alerts == null) {
            alerts = new ArrayList<>();
        }
        return alerts;
    }

    /**
     * Returns the earliest of the next event, task and birthday alert times, capped at the start
     * of tomorrow so the alarm is never set later than that. E.g. event at 14:00, task at 09:30
     * and birthday tomorrow at 08:00 gives 09:30.
     */
    private static long getNextAlertTime(Context context) {
        long nextEventAlertTime = EventAlert.getNextEventAlertTime(context);
        long nextTaskAlertTime = TaskAlert.getNextTaskAlertTime(context);
        long nextBirthdayAlertTime = BirthdayAlert.getNextBirthdayAlertTime(context);
        return Math.min(Math.min(Math.min(nextEventAlertTime, nextTaskAlertTime), nextBirthdayAlertTime),
                SharedDateTimeUtil.getStartOfTomorrow());
    }

    public static void scheduleAlarm(Context context) {
        long alertTime = getNextAlertTime(context);
        // Long.MAX_VALUE means no time was found; then no alarm is set here and any earlier one is
        // left untouched.
        if (alertTime != Long.MAX_VALUE) {
            scheduleAlarm(alertTime, "alarm", 123400, context);
        }
    }

    /**
     * Arms a wake-up alarm that delivers the action to AlertReceiver at alertTime. The time is
     * appended as an id to the calendar alerts URI and used as the intent data, so intents with
     * the same action and request code still differ by their target time.
     */
    public static void scheduleAlarm(long alertTime, String action, int requestCode, Context context) {
        Intent intent = new Intent(context, AlertReceiver.class);
        intent.setAction(action);
        Uri.Builder builder = CalendarAlerts.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, alertTime);
        intent.setData(builder.build());

        PendingIntent pending = AlertUtils.getPendingIntent(context, requestCode, intent);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // Uses an exact alarm that may fire during idle when that is permitted, and otherwise
            // a plain set that the system may defer. A scheduling exception is logged, and no
            // alarm is set.
            if (AlertUtils.canScheduleExactAlarms(manager)) {
                try {
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alertTime, pending);
                } catch (SecurityException | IllegalStateException e) {
                    LogUtil.logException(e);
                }
            } else {
                try {
                    manager.set(AlarmManager.RTC_WAKEUP, alertTime, pending);
                } catch (SecurityException | IllegalStateException e) {
                    LogUtil.logException(e);
                }
            }
        }
    }

    /**
     * Reconciles every active alert with its notification. It decides and persists a new state per
     * alert and keeps only fired or scheduled alerts in alarmItems. It also tracks the unique
     * alerts to show and the banner alert, then posts notifications unless nothing changed.
     */
    public static void updateNotifications(Context context) {
        ArrayList<BaseAlert> alarmItems = getAllAlarmItems(context);
        // Keyed by item id; only the key is used, and the stored begin time is not read in this
        // method.
        HashMap<Object, Long> uniqueEvents = new HashMap<>();
        ArrayList<BaseAlert> uniqueEventAlerts = new ArrayList<>();
        int notificationCount = 0;
        BaseAlert latestAlert = null;

        List<Integer> activeNotificationIds = AlertUtils.getActiveNotificationIds(context);
        // Stays null unless an alert newly fires in this pass; a null value later makes the whole
        // update quiet.
        String notificationChannelId = null;

        // loop to update the db entries
        Iterator<BaseAlert> iterator = alarmItems.iterator();
        while (iterator.hasNext()) {
            BaseAlert alert = iterator.next();
            ContentValues values = new ContentValues();
            int newState = -1;

            boolean isTask = alert instanceof TaskAlert;
            boolean isBirthday = alert instanceof BirthdayAlert;
            boolean isEvent = alert instanceof EventAlert;
            boolean dismissed = AlertUtils.alertAlreadyDismissed(context, alert);

            // An event already dismissed in the provider is dropped without being counted. If its
            // notification is still showing, it is cancelled and recorded as dismissed.
            if (isEvent && alert.getAlertState() == CalendarAlerts.STATE_DISMISSED) {
                int id = AlertUtils.getNotificationId(alert);
                if (activeNotificationIds.contains(id)) {
                    AlertUtils.cancelNotification(context, false, id);
                    AlertUtils.saveDismissedAlerts(context, alert);
                }
                iterator.remove();
                continue;
            } else if ((!isTask && !isBirthday && isEvent && ((EventAlert) alert).getDeclined())
                    || dismissed) {
                // Declined events and alerts dismissed in this app are marked dismissed. Only
                // event alerts get that state written to the provider, below.
                newState = CalendarAlerts.STATE_DISMISSED;

                if (dismissed) {
                    int id = AlertUtils.getNotificationId(alert);
                    if (activeNotificationIds.contains(id)) {
                        AlertUtils.cancelNotification(context, false, id);
                    }

                    // On devices where EventUtil reports the matching ROM, a dismissed event alert
                    // that is still scheduled is passed to AlertUtils for a snooze re-check.
                    if (isEvent && alert.getAlertState() == CalendarAlerts.STATE_SCHEDULED && EventUtil.deviceHasEmuiRom()) {
                        AlertUtils.checkAndRescheduleSnoozedAlertOnHuawei(alert, context);
                    }
                }
            } else {
                // put returns null only for the first alert of an item, so several alerts for one
                // item are counted and shown once. E.g. two reminders for the same meeting give
                // notificationCount 1.
                if (uniqueEvents.put(alert.getItemId(), alert.getBegin()) == null) {
                    // only count unique events
                    notificationCount++;
                    uniqueEventAlerts.add(alert);
                }

                // firedByUs marks alerts this app already announced, so each alert fires with
                // sound once. Later passes only move a scheduled one to fired, without choosing a
                // channel.
                boolean firedByUs = AlertUtils.alertAlreadyFiredByUs(alert, context);
                if ((alert.getAlertState() == CalendarAlerts.STATE_SCHEDULED || alert.getAlertState() == CalendarAlerts.STATE_FIRED) && !firedByUs) {
                    newState = CalendarAlerts.STATE_FIRED;
                    AlertUtils.saveFiredAlert(alert, context);

                    // Only the first newly fired alert picks the channel that will carry sound. If
                    // that channel is inactive, the alert is removed and the id reset, so the next
                    // newly fired alert gets a chance.
                    if (notificationChannelId == null) {
                        notificationChannelId = NotificationChannelUtil.getChannelId(context, alert);
                        if (NotificationChannelUtil.isChannelActive(context, notificationChannelId, alert)) {
                            latestAlert = alert;
                        } else {
                            // notifications from this channel won't be shown, so remove the alert
                            iterator.remove();
                            notificationChannelId = null;
                        }
                    }

                    if (!isTask && !isBirthday) {
                        values.put(CalendarAlerts.RECEIVED_TIME, System.currentTimeMillis());
                    }
                } else if (alert.getAlertState() == CalendarAlerts.STATE_SCHEDULED && firedByUs) {
                    newState = CalendarAlerts.STATE_FIRED;
                    if (!isTask && !isBirthday) {
                        values.put(CalendarAlerts.RECEIVED_TIME, System.currentTimeMillis());
                    }
                }
            }

            if (newState != -1) {
                // Provider columns exist only for event alerts, so task and birthday alerts change
                // state in memory alone.
                if (!isTask && !isBirthday) {
                    values.put(CalendarAlerts.STATE, newState);
                }

                // The in-memory state changes now, while the provider write is only posted, so the
                // checks below already see the new state.
                alert.setAlertState(newState);
            }

            // Task and birthday alerts still call update when only their state changed, with empty
            // values. Event alerts that end up fired also get a fresh NOTIFY_TIME.
            if (values.size() > 0 || newState != -1) {
                if (!isTask && !isBirthday && alert.getAlertState() == CalendarAlerts.STATE_FIRED) {
                    values.put(CalendarAlerts.NOTIFY_TIME, System.currentTimeMillis());
                }
                updateAlert(context, alert, values);
            }

            // Only fired or scheduled alerts stay in the list. The banner is the one that begins
            // last, and ties go to the higher getAlertPriority. E.g. two alerts at 10:00, one
            // tentative (1) and one accepted (2), pick the accepted one.
            if (alert.getAlertState() == CalendarAlerts.STATE_FIRED || alert.getAlertState() == CalendarAlerts.STATE_SCHEDULED) {
                if (latestAlert == null || latestAlert.getBegin() < alert.getBegin()
                        || (latestAlert.getBegin() == alert.getBegin() && getAlertPriority(latestAlert) < getAlertPriority(alert))) {
                    latestAlert = alert;
                }
            } else {
                iterator.remove();
            }
        }
        // The popup gets the filtered list before posting, even when posting is skipped below.
        updatePopup(alarmItems, context);

        // skip posting if there is no new alert and the alerts are unchanged
        boolean noChannel = notificationChannelId == null;
        // The hash is stored only when posting, so it always reflects the last posted set; a newly
        // fired alert posts whatever the hash.
        int hashCode = AlertUtils.getPartialHashCodeForAlerts(uniqueEventAlerts);
        int lastHash = Reminder.getLastAlertsHashCode(context);

        boolean sameAsBefore = noChannel && hashCode == lastHash;
        if (!sameAsBefore) {
            Reminder.setLastAlertsHashCode(hashCode, context);
            postNotifications(latestAlert, notificationCount, uniqueEventAlerts, context, notificationChannelId);
        }

        // cancel notification 1 when at most one other reminder notification is left
        List<Integer> notificationIds = AlertUtils.getActiveNotificationIds(context);
        // Ids 0 and -1 are left out of the count, so id 1 is cancelled only when it is the sole
        // remaining id. E.g. active {0, 1} gives 2 - 1 = 1 and cancels it, while {1, 57} gives 2
        // and keeps it.
        int normalNotificationCount = 0;
        if (notificationIds.contains(0)) { normalNotificationCount++; }
        if (notificationIds.contains(-1)) { normalNotificationCount++; }

        if (notificationIds.contains(1) && notificationIds.size() - normalNotificationCount <= 1) {
            AlertUtils.cancelNotification(context, false, 1);
        }
    }

    /**
     * The write runs later on the main looper, not on this thread, so callers cannot rely on it
     * being done on return.
     */
    static void updateAlert(Context context, BaseAlert alert, ContentValues values) {
        // run the update on the main thread
        new Handler(Looper.getMainLooper())
                .post(() -> alert.update(values, context));
    }

    /**
     * Ranks an alert's item for tie-breaking. An event the user has not accepted scores 1 when
     * tentative and 0 otherwise. Accepted events and every non-event item score 2.
     */
    private static int getAlertPriority(BaseAlert alert) {
        if (alert.getAlertItem() instanceof Event
                && ((Event) alert.getAlertItem()).getSelfAttendeeStatus() != Attendees.ATTENDEE_STATUS_ACCEPTED) {
            return ((Event) alert.getAlertItem()).getSelfAttendeeStatus() == Attendees.ATTENDEE_STATUS_TENTATIVE
                    ? 1 : 0;
        }
        return 2;
    }

    /**
     * With a task extra, it saves status true for the task and its parent, then dismisses and
     * cancels the alert from the "notification" extra. Without a task nothing happens, even if an
     * alert was passed.
     */
    private static void checkTask(Context context, Intent intent) {
        Task task = intent.getParcelableExtra("task");
        BaseAlert alert = intent.getParcelableExtra("notification");

        BaseAlert[] taskNotification = new BaseAlert[]{alert};
        if (task != null) {
            Task.saveStatus(context, task.getItemId(), task.getParentTaskId(), true);
            AlertUtils.doDismiss(taskNotification, false, false, null, false, true, context);
            AlertUtils.cancelNotification(context, taskNotification);
        }
    }

    /**
     * Posts one notification per unique alert and, when several alerts show, a summary built from
     * alertBanner. A null defaultChannelId means no alert fired this pass, so everything updates
     * without sound.
     */
    private static void postNotifications(BaseAlert alertBanner, int eventCount, ArrayList<BaseAlert> items, Context context, String defaultChannelId) {
        int notificationMethod = ReminderGeneral.getNotificationMode(context);
        boolean quietUpdate = defaultChannelId == null;

        // Notification mode 2, or nothing to show, only cancels notification 0 and posts nothing.
        if (notificationMethod == 2 || eventCount == 0) {
            AlertUtils.cancelNotification(context, true, 0);
            return;
        }

        HashMap<String, Boolean> channelIdsHaveState = new HashMap<>();
        List<Integer> oldNotificationIds = AlertUtils.getActiveNotificationIds(context);

        // remove all outdated notifications
        ArrayList<Integer> newNotificationIds = new ArrayList<>();
        for (BaseAlert item : items) {
            newNotificationIds.add(AlertUtils.getNotificationId(item));
        }
        // Ids 0, 1 and -1 are kept; any other active id that no current alert maps to is
        // cancelled.
        for (int oldId : oldNotificationIds) {
            if (oldId == 0 || oldId == 1
                    || oldId == -1 || newNotificationIds.contains(oldId)) {
                continue;
            }

            AlertUtils.cancelNotification(context, false, oldId);
        }

        // The return also skips the summary and the popup. It applies only when nothing was active
        // and the last dismiss was less than 1000 ms ago.
        if (quietUpdate && oldNotificationIds.size() == 0 && System.currentTimeMillis()-AlertUtils.getLastDismissTime(context) < 1000) {
            // skip a quiet update right after the notifications were dismissed
            return;
        }

        // post/update the actual notifications
        boolean onlyEventNotificationAllowed = eventCount == 1 && oldNotificationIds.contains(1);
        // Sound goes only to the first item on defaultChannelId; this flag keeps later items on
        // that channel quiet. A lone alert uses the open-app variant unless notification 1 is
        // already active.
        boolean selectedChannelHadSound = false;
        for (BaseAlert item : items) {
            String channelId = NotificationChannelUtil.getChannelId(context, item);
            int notificationId = AlertUtils.getNotificationId(item);

            boolean needsOpenAppNotification = eventCount == 1 && !onlyEventNotificationAllowed;
            // Channel activity is looked up once per channel id and cached. Items on an inactive
            // channel are skipped, and a null cached state counts as active.
            if (!channelIdsHaveState.containsKey(channelId)) {
                channelIdsHaveState.put(channelId, NotificationChannelUtil.isChannelActive(context, channelId, item));
            }
            Boolean state = channelIdsHaveState.get(channelId);

            boolean channelActive = state == null || state;
            if (!channelActive) {
                continue;
            }

            boolean quietUpdateForChannel = true;
            if (!selectedChannelHadSound && defaultChannelId != null && defaultChannelId.equals(channelId)) {
                quietUpdateForChannel = false;
                selectedChannelHadSound = true;
            }

            Notification notification = AlertUtils.processNotification(false, quietUpdateForChannel, eventCount, item,
                    items, context, channelId, needsOpenAppNotification);
            // When enabled, the LED pulses 600 ms on and 1400 ms off in the brand colour.
            if (ReminderGeneral.getUseLed(context)) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.ledOnMS = 600;
                notification.ledOffMS = 1400;
                notification.ledARGB = ContextCompat.getColor(context, R.color.color_brand);
            }
            if (!quietUpdateForChannel) {
                setSoundAndVibration(context, notification, item, NotificationChannelUtil.canOverwriteDoNotDisturb(context, channelId));
            }

            // On a SecurityException the same notification is rebuilt on channel_misc and tried
            // once more. A second failure is logged, and that item stays unshown.
            try {
                AlertUtils.notify(context, notificationId, notification);
            } catch (SecurityException e) {
                LogUtil.logException(e);
                // try again with fallback notification channel if SecurityException is thrown
                Notification fallbackNotification = AlertUtils.processNotification(false, quietUpdateForChannel, eventCount, item,
                        items, context, "channel_misc", needsOpenAppNotification);
                if (ReminderGeneral.getUseLed(context)) {
                    fallbackNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    fallbackNotification.ledOnMS = 600;
                    fallbackNotification.ledOffMS = 1400;
                    fallbackNotification.ledARGB = ContextCompat.getColor(context, R.color.color_brand);
                }
                if (!quietUpdateForChannel) {
                    setSoundAndVibration(context, fallbackNotification, item, NotificationChannelUtil.canOverwriteDoNotDisturb(context, channelId));
                }

                try {
                    AlertUtils.notify(context, notificationId, fallbackNotification);
                } catch (SecurityException e1) {
                    // still a security exception, the notification can't be shown
                    LogUtil.logException(e1);
                }
            }
        }

        // The summary is posted for several alerts, or for one alert while notification 1 is
        // active. It uses the default channel, or the reminder channel when nothing fired, and its
        // sound follows quietUpdate.
        if (eventCount > 1 || onlyEventNotificationAllowed) {
            String channelId = defaultChannelId != null ? defaultChannelId : NotificationChannelUtil.getReminderChannelId(context);
            Notification notification = AlertUtils.processNotification(true, quietUpdate, eventCount, alertBanner, items,
                    context, channelId, false);
            int notificationId = AlertUtils.getNotificationId(null);

            try {
                AlertUtils.notify(context, notificationId, notification);
            } catch (SecurityException e) {
                // try again with fallback notification channel if SecurityException is thrown
                Notification fallbackNotification = AlertUtils.processNotification(true, quietUpdate, eventCount, alertBanner, items,
                        context, "channel_misc", false);

                try {
                    AlertUtils.notify(context, notificationId, fallbackNotification);
                } catch (SecurityException e1) {
                    LogUtil.logException(e1);
                }
            }
        }

        // The popup opens only when an alert newly fired in this pass and the notification mode is
        // 0.
        if (!quietUpdate && notificationMethod == 0) {
            openPopup(items, context);
        }
    }

    /**
     * Sets the ticker to the title, or to "title - location" when a location exists. It adds the
     * default vibration when AlertUtils reports silent audio or the vibration setting is 0.
     */
    private static void setSoundAndVibration(Context context, Notification notification, BaseAlert currentItem, boolean canOverwriteDnd) {
        notification.tickerText = currentItem.getTitle();
        if (currentItem.getLocation() != null && currentItem.getLocation().length() > 0) {
            notification.tickerText = currentItem.getTitle() + " - "
                    + currentItem.getLocation();
        }

        // vibrate, if needed
        int vibrator = ReminderGeneral.getVibration(context);
        notification.defaults |= AlertUtils.vibrateBecauseAudioIsSilent(context) || (vibrator == 0) ? Notification.DEFAULT_VIBRATE : 0;
    }

    private static void openPopup(ArrayList<BaseAlert> items, Context context) {
        Intent intent = DialogActivity.getIntent(context, NotificationPopupDialogFragment.class,
                NotificationPopupDialogFragment.createBundle(items, context));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressLint("ApplySharedPref")
    private static void updatePopup(ArrayList<BaseAlert> alerts, Context context) {
        // A null or empty list sends the broadcast with no extras. Above 100 alerts, the list goes
        // as JSON into the "alerts" preferences and only the read_prefs flag is sent; commit
        // finishes before the broadcast. E.g. 150 alerts go through preferences.
        Intent intent = new Intent("update_popup");
        if (alerts != null && alerts.size() > 0) {
            if (alerts.size() <= 100) {
                intent.putParcelableArrayListExtra("items", alerts);
            } else {
                SharedPreferences preferences = context.getSharedPreferences("alerts", Context.MODE_PRIVATE);
                String json = Util.getGson().toJson(alerts);
                preferences.edit().putString("alerts", json).commit();
                intent.putExtra("read_prefs", true);
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Events come first, then tasks, then birthdays, and updateNotifications walks them in this
     * order, so earlier types win the first-fired channel choice. Null sub-lists are skipped.
     */
    public static ArrayList<BaseAlert> getAllAlarmItems(Context context) {
        ArrayList<EventAlert> eventAlerts = getAllEventAlarmItems(context);
        ArrayList<TaskAlert> taskAlerts = getAllTaskAlarmItems(context);
        ArrayList<BirthdayAlert> birthdayAlerts = getAllBirthdayAlarmItems(context);
        ArrayList<BaseAlert> items = new ArrayList<>();

        if (eventAlerts != null) {
            items.addAll(eventAlerts);
        }
        if (taskAlerts != null) {
            items.addAll(taskAlerts);
        }
        if (birthdayAlerts != null) {
            items.addAll(birthdayAlerts);
        }
        return items;
    }

    private static ArrayList<EventAlert> getAllEventAlarmItems(Context context) {
        return EventAlert.getActiveEventAlerts(context);
    }

    public static ArrayList<TaskAlert> getAllTaskAlarmItems(Context context) {
        return TaskAlert.getActiveTaskAlerts(context);
    }

    public static ArrayList<BirthdayAlert> getAllBirthdayAlarmItems(Context context) {
        return BirthdayAlert.getActiveBirthdayAlerts(context);
    }
}
