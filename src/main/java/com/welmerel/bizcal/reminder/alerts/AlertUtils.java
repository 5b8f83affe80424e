/*
 * Builds, posts and cancels reminder notifications, and carries out dismiss and snooze actions for
 * event, task and birthday alerts. processNotification composes either one alert's notification or
 * a group summary; their click, delete, snooze and map actions are PendingIntents carrying the
 * alerts as a parcelable list. doDismiss is the shared path for dismissing and snoozing: it
 * records the dismissal, marks CalendarAlerts rows dismissed, updates task and birthday alerts,
 * clears fired records, saves or removes snooze records and then asks AlertService to refresh
 * notifications. State is shared through the "alerts", "dismissed_alerts" and "snoozed_alerts"
 * preference files, plus a second snooze file used only when EventUtil.deviceHasEmuiRom() is true.
 */
package com.welmerel.bizcal.reminder.alerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.CalendarContract.CalendarAlerts;
import android.service.notification.StatusBarNotification;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.NotificationPopupDialogFragment;
import com.welmerel.bizcal.ui.dialogs.SnoozeDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Every member is static, so the class is used directly and never instantiated.
 */
public abstract class AlertUtils {

    /**
     * Returned by getVibrationPattern for a length of 0. In Vibrator pattern order this means no
     * initial delay, 250 ms on, 250 ms off, then 250 ms on.
     */
    private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};
    /**
     * Cancelled and reset to null by cancelVibrations.
     */
    private static Vibrator sVibrator;

    /**
     * The notification id doubles as the request code, so FLAG_UPDATE_CURRENT replaces the extras
     * of an earlier broadcast intent for the same notification instead of creating a second one.
     */
    public static PendingIntent getPendingIntent(Context context, int notificationId, Intent notificationIntent) {
        return PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Generates a notification to be shown in the notification bar to alert the
     * user to a particular event.
     *
     * @param showAllEvents          whether to build the group summary listing all alerts
     * @param quietUpdate            whether the notification is posted without sound
     * @param itemCount              the number of alerts
     * @param alert                  the alert to show, or the first alert of the summary
     * @param alerts                 all alerts to include
     * @param context                A context for constructing the notification
     * @param notificationChannelId  the channel to post the notification to
     * @param copyToSecondaryChannel if true, the notification is not added to the reminder group
     * @return Returns an notification to be displayed
     */
    static Notification processNotification(boolean showAllEvents, boolean quietUpdate, int itemCount, BaseAlert alert, ArrayList<BaseAlert> alerts, Context context,
                                           String notificationChannelId, boolean copyToSecondaryChannel) {

        final Resources res = context.getResources();

        // The summary always uses id 1, from getNotificationId(null). A single alert uses the hash
        // of its alert id plus 2, so reposting the same alert replaces its notification, and every
        // PendingIntent below shares that request code.
        int notificationId = getNotificationId(showAllEvents ? null : alert);

        // For the summary the caller's list is passed on as is, so each action carries every
        // alert; for a single alert a one-element list is built.
        ArrayList<BaseAlert> itemList = showAllEvents ? alerts : new ArrayList<>();
        if (!showAllEvents) {
            itemList.add(alert);
        }

        Intent clickIntent = new Intent(context, AlertActionService.class);
        clickIntent.putParcelableArrayListExtra("items", itemList);
        // Swiping the notification away sends the listed alerts to AlertActionService with the
        // action "clear".
        clickIntent.setAction("clear");
        PendingIntent deleteIntent = PendingIntent.getService(context, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // All-day alerts are shown at their stored begin; timed alerts use the item's getFakeBegin
        // value.
        long begin = alert.isAllDay() ? alert.getBegin() : alert.getAlertItem().getFakeBegin();
        String tz = null;
        // The time-zone label is added to the time only for a timed alert whose item reports
        // getFakeTimes.
        if (!alert.isAllDay() && alert.getAlertItem().getFakeTimes()) {
            tz = alert.getAlertItem().getTimeZone();
        }

        String title;
        String content;
        // The summary title is the first alert's line with its title included. The content counts
        // the others: with itemCount 3, number is 2 and the text is the plural for 2 wrapped in
        // parentheses.
        if (showAllEvents) {
            title = getEventText(begin, alert.getLocation(), alert.isAllDay(), alert.getTitle(), true,
                    tz, context);
            int number = itemCount - 1;
            content = "(" + res.getQuantityString(R.plurals.more_reminder, number, number) + ")";
        } else {
            // A single notification shows the title on its own and puts time, date and location in
            // the content, without repeating the title.
            title = alert.getTitle();
            content = getEventText(begin, alert.getLocation(), alert.isAllDay(), alert.getTitle(), false,
                    tz, context);
        }

        // When the vibration setting is 1 and the ringer is silent or on vibrate, the caller's
        // channel is replaced by the vibrate-when-silent channel.
        if (vibrateBecauseAudioIsSilent(context)) {
            notificationChannelId = NotificationChannelUtil.getVibrateWhenSilentChannelId(context);
        }
        PendingIntent clickPendingIntent = getClickPendingIntent(context, itemList, notificationId);
        // Empty content is replaced by a single space. setShowWhen(false) hides the alarm time
        // passed to setWhen. Copies posted to a secondary channel get no group, so they stand
        // apart from the reminder group.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setContentTitle(title)
                .setContentText(TextUtils.isEmpty(content) ? " " : content)
                .setSmallIcon(R.drawable.ic_notification_icon_24dp)
                .setWhen(alert.getAlarmTime())
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_EVENT)
                .setContentIntent(clickPendingIntent)
                .setDeleteIntent(deleteIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(copyToSecondaryChannel ? null : "com.welmerel.bizcal.REMINDER")
                .setGroupSummary(showAllEvents);
        // A child alerts only the first time it is posted, while the summary may alert again on
        // each update.
        builder.setOnlyAlertOnce(!showAllEvents);
        // A summary plays the group alert itself when the update is not quiet and leaves it to the
        // children when it is. A child posted quietly, or as one of several, hands alerting to the
        // summary.
        if (showAllEvents) {
            builder.setSubText(context.getResources().getQuantityString(R.plurals.reminder_count, itemCount, itemCount));
            if (!quietUpdate) {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
            } else {
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
            }
        } else if (quietUpdate || itemCount > 1) {
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }
        // The colour comes from the first alert. The summary is tinted only when every alert in
        // the list shares that colour.
        int color;
        color = alert.getAlertItem().getColor();
        if (!showAllEvents || allAlertsWithSameColor(color, alerts)) {
            builder.setColor(color);
        }

        // Quiet updates set no sound. Otherwise a file-path ringtone is turned into a content URI
        // by getRingtoneUri.
        if (!quietUpdate) {
            builder.setSound(getRingtoneUri(NotificationChannelUtil.getReminderRingtone(context, alert), context));
        }

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        // Keeps the small icon visible on wearable devices.
        wearableExtender.setHintHideIcon(false);
        builder.extend(wearableExtender);

        Notification notification;
        if (!showAllEvents) {
            // Tapping a single notification also removes it.
            builder.setAutoCancel(true);

            ArrayList<BaseAlert> singleItemList = new ArrayList<>();
            singleItemList.add(alert);
            // Snooze acts on this alert only; the notification id as request code lets a later
            // post replace this snooze intent.
            PendingIntent snoozePendingIntent = getSnoozePendingIntent(context, singleItemList, notificationId);
            String snoozeLabel = res.getString(R.string.snooze);
            builder.addAction(R.drawable.ic_notifications_paused_24dp, snoozeLabel, snoozePendingIntent);

            // A map action is added only for a non-blank location. It uses the first parsed entry,
            // whose element 0 is the address passed to the maps intent, and is skipped when that
            // entry is null.
            if (alert.getLocation() != null && alert.getLocation().trim().length() > 0) {
                String[] firstLocation = LocationUtil.getActionsFromLocationString(context, alert.getLocation()).get(0);
                PendingIntent directionsPendingIntent = null;
                String directionsLabel = null;
                int icon = 0;
                if (firstLocation != null) {
                    directionsPendingIntent = getMapsIntent(context, firstLocation[0], notificationId);
                    directionsLabel = res.getString(R.string.map);
                    icon = R.drawable.ic_map_24dp;
                }
                if (directionsPendingIntent != null) {
                    builder.addAction(icon, directionsLabel, directionsPendingIntent);
                }
            }

            // The expanded text is the time and date line, a blank line, and then the description
            // rendered from HTML; a blank description leaves only the first line.
            String description;
            if (alert.getDescription() != null && alert.getDescription().trim().length() > 0) {
                description = content + "\n\n" + Util.fromHtmlDescription(alert.getDescription(), false, new TextPaint(), context);
            } else {
                description = content;
            }
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
            bigTextStyle.bigText(description);
            notification = bigTextStyle.build();
        } else {
            // The summary uses inbox style, with a heading for the reminder count and one line per
            // alert.
            String messageGrouped = res.getQuantityString(R.plurals.x_reminder_events, itemCount, itemCount);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
            inboxStyle.setBigContentTitle(messageGrouped);

            // Summary snooze carries the whole alerts list, so one tap snoozes every grouped
            // alert.
            PendingIntent snoozePendingIntent = getSnoozePendingIntent(context, alerts, notificationId);
            String snoozeLabel = res.getString(R.string.snooze);
            builder.addAction(R.drawable.ic_notifications_paused_24dp, snoozeLabel, snoozePendingIntent);

            // Each line repeats the begin and time-zone rules used for the first alert, and
            // includes the alert's title.
            for (BaseAlert tempAlert : alerts) {
                begin = tempAlert.isAllDay() ? tempAlert.getBegin() : tempAlert.getAlertItem().getFakeBegin();
                tz = null;
                if (!tempAlert.isAllDay() && tempAlert.getAlertItem().getFakeTimes()) {
                    tz = tempAlert.getAlertItem().getTimeZone();
                }
                inboxStyle.addLine(getEventText(begin, tempAlert.getLocation(), tempAlert.isAllDay(), tempAlert.getTitle(), true,
                        tz, context));
            }
            notification = inboxStyle.build();
        }
        return notification;
    }

    /**
     * Returns the ids of this app's notifications now showing. A RuntimeException from the manager
     * is logged, and the ids gathered before it are returned, which may be an empty list.
     */
    static List<Integer> getActiveNotificationIds(Context context) {
        ArrayList<Integer> list = new ArrayList<>();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            try {
                for (StatusBarNotification notification : nm.getActiveNotifications()) {
                    list.add(notification.getId());
                }
            } catch (RuntimeException ignored) {
                LogUtil.logException(ignored);
            }
        }
        return list;
    }

    /**
     * Returns true for an empty list, and false as soon as any alert's item colour differs.
     */
    private static boolean allAlertsWithSameColor(int color, ArrayList<BaseAlert> fullList) {

        for (BaseAlert alert : fullList) {
            if (alert.getAlertItem().getColor() != color) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the snooze-all setting. A positive value goes through modifySnoozeTimeAndType, which
     * may turn a before-event value into 0/0 when that time has already passed. When both time and
     * type end up 0, the action opens SnoozeTimeActivity so the user can pick a time. Otherwise it
     * sends the action "snooze" with the items to AlertActionService. Example: a setting of 10005
     * with a begin one hour away resolves to {5, 1} and goes to the service. The intent carries
     * only the items and the action, not the resolved time or type.
     */
    private static PendingIntent getSnoozePendingIntent(Context context, ArrayList<BaseAlert> list, int notificationId) {
        int snoozeTime = Settings.ReminderSnooze.getSnoozeAll(context);
        int snoozeType = 0;
        if (snoozeTime > 0) { //if the snooze time is 0, then we'll just show the dialog.
            int[] values = modifySnoozeTimeAndType(list, snoozeTime, snoozeType);
            snoozeTime = values[0];
            snoozeType = values[1];
        }
        if (snoozeTime == 0 && snoozeType == 0) {
            Intent snoozeIntent = new Intent(context, SnoozeTimeActivity.class);
            snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            snoozeIntent.putParcelableArrayListExtra("items", list);
            return PendingIntent.getActivity(context, notificationId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intentService = new Intent(context, AlertActionService.class);
            intentService.setAction("snooze");
            intentService.putParcelableArrayListExtra("items", list);
            return PendingIntent.getService(context, notificationId, intentService, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * One alert opens its item's edit view, and several alerts open the notification popup dialog.
     * In both cases the list is also attached as "extra_alert_items".
     */
    private static PendingIntent getClickPendingIntent(Context context, ArrayList<BaseAlert> list, int notificationId) {
        Intent clickIntent;
        if (list.size() == 1) {
            clickIntent = getStatusIconIntentEditView(list.get(0), context);
        } else {
            clickIntent = DialogActivity.getIntent(context, NotificationPopupDialogFragment.class,
                    NotificationPopupDialogFragment.createBundle(list, context));
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        clickIntent.putParcelableArrayListExtra("extra_alert_items", list);

        PendingIntent pendingIntent;
        // If creating the PendingIntent throws, the failure is logged and a fallback popup is
        // built over at most the first 20 alerts, without the "extra_alert_items" extra.
        try {
            pendingIntent = PendingIntent
                    .getActivity(context, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception exception) {
            LogUtil.logException(exception);
            Intent clickIntentFallback = DialogActivity.getIntent(context, NotificationPopupDialogFragment.class,
                    NotificationPopupDialogFragment.createBundle((ArrayList<BaseAlert>) list.stream().limit(20).collect(Collectors.toList()), context));
            clickIntentFallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(context, notificationId, clickIntentFallback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return pendingIntent;
    }

    /**
     * Opens the edit view of the alert's item at the alert's begin, with the item-type extra taken
     * from the alert item.
     */
    private static Intent getStatusIconIntentEditView(BaseAlert alerts, Context context) {
        return IntentUtil.getIntentEditView(context, IntentUtil.getIntentItemTypeExtra(alerts.getAlertItem()),
                alerts.getItemId(), alerts.getBegin(), true);
    }

    /**
     * Wraps the maps intent for the address in an activity PendingIntent that uses the
     * notification id as its request code.
     */
    private static PendingIntent getMapsIntent(Context context, String address, int notificationId) {
        Intent intentGoogleMaps = IntentUtil.getIntentMaps(address);
        return PendingIntent.getActivity(context, notificationId, intentGoogleMaps, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null input gives null. Only URIs with a "file" scheme are rewritten, into a content URI
     * through the app's FileProvider authority. If the provider rejects the file, the default
     * notification sound is used instead. Other schemes are returned exactly as parsed.
     */
    public static Uri getRingtoneUri(String alarmFile, Context context) {
        Uri alarmSound = null;
        if (alarmFile != null) {
            alarmSound = Uri.parse(alarmFile);
        }
        if (alarmSound != null && alarmSound.getScheme() != null && alarmSound.getPath() != null
                && alarmSound.getScheme().startsWith("file")) {
            File alarmFile2 = new File(alarmSound.getPath());
            try {
                alarmSound = FileProvider.getUriForFile(context, "com.welmerel.calendar.fileprovider2", alarmFile2);
            } catch (IllegalArgumentException | SecurityException e) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                LogUtil.logException(e);
            }
        }
        return alarmSound;
    }

    /**
     * Marks every fired CalendarAlerts row dismissed, not only the given items, and clears all
     * fired records before refreshing notifications.
     */
    public static void dismissAll(Parcelable[] items, Context context) {
        doDismiss(items, true, false, null, true, false, context);
    }

    /**
     * Dismisses only the given items and refreshes notifications.
     */
    public static void dismissSelectedAlarms(Parcelable[] items, Context context) {
        doDismiss(items, false, false, null, true, false, context);
    }

    /**
     * Common path for dismissing and snoozing; when isSnooze is true, snoozeTimes must hold one
     * entry per item, in the same order. Dismissals are recorded first, with a synchronous commit,
     * so the closing AlertService refresh already sees these alerts as dismissed. With
     * onlyDismissPersistent set, the CalendarAlerts update and the snooze bookkeeping are skipped,
     * but dismissal records, task and birthday states and fired records are still handled.
     */
    static void doDismiss(Parcelable[] items, boolean dismissAll, boolean isSnooze, long[] snoozeTimes,
                          boolean updateNotifications, boolean onlyDismissPersistent, Context context) {
        //Save alerts as dismissed to not show them again
        saveDismissedAlerts(context, items);

        //Remove alerts from manager
        if (!onlyDismissPersistent) {
            if (dismissAll) {
                // Updates every row in the fired state, whatever items holds.
                dismissAllEventAlarms(context);
            } else {
                dismissSelectedEventAlarms(items, context);
            }
        }
        // Task and birthday alerts are updated even when onlyDismissPersistent is set.
        dismissSelectedTaskAndBirthdayAlarms(items, context);

        //Stop vibration if possible
        AlertUtils.cancelRepeatingAlarmsAndVibrations(context);

        // Dismissing all clears the whole "alerts" file; otherwise only the given alert ids are
        // removed.
        if (dismissAll) {
            //all of the fired alerts have been dismissed, so remove them from the preferences
            removeAllFiredAlertsFromPreferences(context);
        } else {
            removeFiredAlertsFromPreferences(items, context);
        }
        if (!onlyDismissPersistent) {
            // A snooze stores one key per event alert with its new time. A plain dismiss removes
            // the key that matches the alert's current alarm time.
            if (isSnooze) {
                saveSnoozedAlerts(items, snoozeTimes, context);
            } else {
                removeSnoozedAlerts(items, context);
            }
        }
        if (updateNotifications) {
            AlertService.updateNotifications(context);
        }
    }

    /**
     * Sets every fired CalendarAlerts row to dismissed. A SecurityException is logged and leaves
     * the rows unchanged.
     */
    private static void dismissAllEventAlarms(Context context) {

        try {
            ContentValues dismissValues = new ContentValues();
            dismissValues.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
            //only dismiss alerts that are in the fired state
            String where = CalendarAlerts.STATE + "=" + CalendarAlerts.STATE_FIRED;
            context.getContentResolver().update(CalendarAlerts.CONTENT_URI, dismissValues, where, null);
        } catch (SecurityException e) {
            LogUtil.logException(e);
        }
    }

    private static void dismissSelectedEventAlarms(Parcelable[] items, Context context) {

        Uri uri = CalendarAlerts.CONTENT_URI;
        ContentValues dismissValues = new ContentValues();
        dismissValues.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
        // Event alerts are counted first to size the argument array; with none the method returns
        // before building an empty "IN ()" clause.
        int c = 0;
        for (Parcelable parcelable : items) {
            if (parcelable instanceof EventAlert) {
                c++;
            }
        }
        if (c == 0) {
            return;
        }
        String[] selectionArgs = new String[c];

        //create a string group
        String where = CalendarAlerts.STATE + "=" + CalendarAlerts.STATE_FIRED + " AND " + CalendarAlerts.EVENT_ID + " IN (";
        // Appends one placeholder per event alert and then swaps the trailing comma for ")".
        // Example: event ids "5" and "9" give "... AND event_id IN (?,?)" with the arguments ["5",
        // "9"]. Only rows still in the fired state change.
        int i = 0;
        for (Parcelable p : items) {
            if (p instanceof EventAlert) {
                selectionArgs[i] = ((EventAlert) p).getItemId();
                where = where.concat("?,");
                i++;
            }
        }
        where = where.substring(0, where.length() - 1).concat(")");

        try {
            int rows = context.getContentResolver().update(uri, dismissValues, where, selectionArgs);
            LogUtil.log("BC2_Notification", "Dismissed " + rows + " event alarms");
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Dismisses one alert through dismissSelectedAlarms, which also refreshes notifications.
     */
    private static void dismissSingleAlarm(BaseAlert item, Context context) {
        dismissSelectedAlarms(new BaseAlert[]{item}, context);
    }

    /**
     * Sets alert state 2 on each task or birthday alert and hands it to AlertService.updateAlert.
     * Event alerts are skipped here because they are dismissed in CalendarAlerts. A null array
     * does nothing.
     */
    private static void dismissSelectedTaskAndBirthdayAlarms(Parcelable[] items, Context context) {

        if (items != null) {
            for (Parcelable parcelable : items) {
                if (parcelable instanceof TaskAlert || parcelable instanceof BirthdayAlert) {
                    BaseAlert alert = (BaseAlert) parcelable;
                    alert.setAlertState(2);
                    AlertService.updateAlert(context, alert, null);
                }
            }
        }
    }

    /**
     * A value of -1 means "use the settings": the individual snooze value when isSnooze is true,
     * otherwise the snooze-all value, resolved through modifySnoozeTimeAndType. If the time and
     * type are both 0, whether passed in or resolved, the snooze dialog opens inside the given
     * DialogActivity and the method returns false. Otherwise the alerts are snoozed and it returns
     * true.
     */
    public static boolean snoozeEventsFromNotificationPopupDialog(BaseAlert[] selectedAlarmEvents, boolean isSnooze, int value, int snoozeType, Context context, DialogActivity activity) {
        boolean result = false;
        if (value == -1) {
            value = isSnooze ? Settings.ReminderSnooze.getSnoozeIndividual(context) : Settings.ReminderSnooze.getSnoozeAll(context);
            int[] modifSnooze = modifySnoozeTimeAndType(new ArrayList<>(Arrays.asList(selectedAlarmEvents)), value, snoozeType);
            value = modifSnooze[0];
            snoozeType = modifSnooze[1];
        }

        if (value == 0 && snoozeType == 0) {
            long begin = 0;
            // The dialog receives the latest original begin among the alerts; alerts without an
            // item are ignored, and it stays 0 when none have one.
            for (BaseAlert alert : selectedAlarmEvents) {
                if (alert.getAlertItem() != null && alert.getAlertItem().getMultiDayOriginalBegin() > begin) {
                    begin = alert.getAlertItem().getMultiDayOriginalBegin();
                }
            }
            showIndividualSnoozeTimeSelection(null, activity, begin);
        } else {
            snoozeItems(selectedAlarmEvents, value, snoozeType, context);
            result = true;
        }
        return result;
    }

    /**
     * A value of -1 is resolved with the snooze-all setting. There is no dialog path here: a
     * resolved 0/0 snoozes for 0 minutes, so with type 0 the snooze time is the current time.
     */
    public static void snoozeEventsFromAlertService(ArrayList<BaseAlert> selectedAlarmEvents, int value, int snoozeType, Context context) {
        if (value == -1) {
            int[] modifSnooze = AlertUtils.modifySnoozeTimeAndType(selectedAlarmEvents, Settings.ReminderSnooze.getSnoozeAll(context), snoozeType);
            value = modifSnooze[0];
            snoozeType = modifSnooze[1];
        }
        snoozeItems(selectedAlarmEvents.toArray(new BaseAlert[0]), value, snoozeType, context);
    }

    /**
     * Type 0 snoozes each item for value minutes from now; for example, 10 gives now + 600000 ms.
     * Any other type snoozes to value minutes before the item's original begin. Items without an
     * alert item keep a snooze time of 0. minMax, the time of the single alarm scheduled, is now +
     * value for type 0. For other types it is the earliest begin minus value minutes, without the
     * all-day offset, and it stays 0 when no item has an alert item.
     */
    private static void snoozeItems(Parcelable[] items, int value, int snoozeType, Context context) {

        long minMax = 0;
        long[] snoozeTimes = new long[items.length];
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < items.length; i++) {
            if (snoozeType == 0) { //standard snooze option
                minMax = currentTime + value * 60000L;
                snoozeTimes[i] = minMax;
            } else {
                TimeZone tz = Calendar.getInstance().getTimeZone();
                BaseItem tempItem = ((BaseAlert) items[i]).getAlertItem();
                if (tempItem != null) {
                    // For an all-day begin at UTC midnight and a local offset of +2 h, value 15
                    // gives begin - 7200000 - 900000: 15 minutes before local midnight.
                    if (tempItem.isAllDay()) { //compensate for the time zone if it is an all day event
                        snoozeTimes[i] = tempItem.getMultiDayOriginalBegin() - tz.getOffset(tempItem.getMultiDayOriginalBegin()) - value * 60000L;
                    } else {
                        snoozeTimes[i] = tempItem.getMultiDayOriginalBegin() - value * 60000L;
                    }
                    if (minMax == 0) {
                        minMax = tempItem.getMultiDayOriginalBegin() - value * 60000L;
                    } else {
                        minMax = Math.min(minMax, tempItem.getMultiDayOriginalBegin() - value * 60000L);
                    }
                }
            }
        }
        // Notifications are cancelled before the alerts are snoozed and dismissed.
        AlertUtils.cancelNotification(context, items);

        for (int i = 0; i < items.length; i++) {
            ((BaseAlert) items[i]).snoozeAlert(snoozeTimes[i], context);
        }

        // One AlertService alarm is scheduled at minMax under the fixed code 123400.
        AlertService.scheduleAlarm(minMax, "alarm", 123400, context);
        // With isSnooze set, doDismiss writes snooze keys using these times, records the
        // dismissals, clears the fired records and refreshes notifications.
        AlertUtils.doDismiss(items, false, true, snoozeTimes, true, false, context);
    }

    /**
     * With an activity, a new DialogActivity is opened to show the snooze dialog. Otherwise
     * dialogActivity must be non-null, and its current fragment is replaced. Both paths use the
     * code 1234345.
     */
    static void showIndividualSnoozeTimeSelection(Activity activity, DialogActivity dialogActivity, long begin) {
        Bundle bundle = SnoozeDialogFragment.createBundle(begin);
        if (activity != null) {
            DialogActivity.open(activity, 1234345, SnoozeDialogFragment.class, bundle);
        } else {
            SnoozeDialogFragment snoozeDialog = new SnoozeDialogFragment();
            snoozeDialog.setArguments(bundle);
            dialogActivity.changeFragment(snoozeDialog, "SnoozeDialogFragment", 1234345);
        }
    }

    /**
     * Hands a "snooze" intent with the type, time and optional items directly to
     * AlertService.handleIntentAction, with no PendingIntent involved. Afterwards every
     * notification is cancelled when the view is expanded or items is null; otherwise only those
     * items' notifications are cancelled.
     */
    public static void snoozeWithIndividualTime(ArrayList<BaseAlert> items, int value, int snoozeType, boolean isExpanded, Context context) {

        Intent intent = new Intent();
        intent.putExtra("snoozeType", snoozeType);
        intent.putExtra("snooze_time", value);
        if (items != null) {
            intent.putParcelableArrayListExtra("items", items);
        }
        intent.setAction("snooze");
        AlertService.handleIntentAction(intent, context);
        cancelNotification(context, isExpanded || items == null ? null : items.toArray(new BaseAlert[0]));
    }

    /**
     * Only vibration is cancelled here.
     */
    public static void cancelRepeatingAlarmsAndVibrations(Context context) {
        cancelVibrations();
    }

    /**
     * A null array cancels all notifications; otherwise each item's own notification id is
     * cancelled.
     */
    public static void cancelNotification(Context context, Parcelable[] items) {

        if (items != null) {
            for (Parcelable p : items) {
                cancelNotification(context, false, getNotificationId((BaseAlert) p));
            }
        } else {
            cancelNotification(context, true, 0);
        }
    }

    /**
     * With all set, every active id except 0 and -1 is cancelled, then id 1 (the summary id) is
     * cancelled explicitly, even if it was not listed as active.
     */
    public static void cancelNotification(Context context, boolean all, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (all) {
                for (int notificationId : getActiveNotificationIds(context)) {
                    if (notificationId != 0 && notificationId != -1) {
                        notificationManager.cancel(notificationId);
                    }
                }
                notificationManager.cancel(1);
            } else {
                notificationManager.cancel(id);
            }
        }
    }

    /**
     * Default channels are created on every call before posting. A null notification gets only the
     * channel setup. A SecurityException from posting goes to the caller.
     */
    public static void notify(Context context, int notificationId, Notification notification) throws SecurityException {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannelUtil.createDefaultNotificationChannels(context, notificationManager);
            if (notification != null) { //only post the notification if the notification is not null
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Opens the item's edit view with one of three type codes, picked by whether the item is a
     * Task, a Birthday or anything else. With dismiss set, the alert is then dismissed and
     * notifications are refreshed.
     */
    public static void openItem(BaseAlert alert, boolean dismiss, Context context) {
        if (alert != null) {
            context.startActivity(IntentUtil.getIntentEditView(context,
                    alert.getAlertItem() instanceof Task
                            ? 34672342 : alert.getAlertItem() instanceof Birthday
                            ? 12399720 : 12399712, alert.getItemId(), alert.getBegin(), true));
            if (dismiss) {
                AlertUtils.dismissSingleAlarm(alert, context);
            }
        }
    }

    /**
     * <p/>
     * Gets the text for the notification
     *
     * @param begin        Startdate of the event
     * @param locationText The event location, appended if not empty
     * @param allDay       whether or not it is an all-day event
     * @param title        The event title
     * @param isGroupTitle whether or not to append the title
     * @param timezone     the time zone that this event is occurring in
     * @param context      A context for constructing the text
     * @return Returns the text made of time, date, title and location
     */
    public static String getEventText(long begin, String locationText, boolean allDay, String title, boolean isGroupTitle, String timezone, Context context) {

        //prepare event time
        String formattedTime = "";
        // Timed alerts are formatted in the device's zone, for example "14:05" in 24-hour mode or
        // "02:05pm" otherwise.
        if (!allDay) {
            Time time = new Time();
            time.set(begin);
            if (android.text.format.DateFormat.is24HourFormat(context)) {
                formattedTime = time.format("%H:%M");
            } else {
                formattedTime = time.format("%I:%M%P");
            }
            // The appended label is the zone's short standard-time name, used even while daylight
            // saving time applies.
            if (timezone != null) {
                TimeZone tz2 = TimeZone.getTimeZone(timezone);
                formattedTime = formattedTime.concat(" ").concat(tz2.getDisplayName(false, TimeZone.SHORT));
            }
        }

        Calendar now = Calendar.getInstance();
        if (allDay) {
            // Shifts an all-day begin by the current local offset so it falls on its own date.
            // Example: UTC midnight of the 5th with an offset of -5 h becomes 05:00 UTC, which is
            // 00:00 local on the 5th rather than 19:00 on the 4th.
            begin -= now.getTimeZone().getOffset(now.getTimeInMillis());
        }
        //prepare event date
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(begin);
        // Today adds no date. The next day adds the "tomorrow" string, and any other day adds an
        // abbreviated weekday and date. All-day alerts show only the date, because formattedTime
        // is empty for them.
        if (!SharedDateTimeUtil.isSameDay(now, eventCal)) {
            now.add(Calendar.DAY_OF_YEAR, 1);
            String eventDateString;
            if (SharedDateTimeUtil.isSameDay(now, eventCal)) {
                eventDateString = context.getResources().getString(R.string.tomorrow);
            } else {
                eventDateString = DateUtils.formatDateTime(context, begin, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
            }
            if (formattedTime.length() > 0) {
                formattedTime = eventDateString + ", " + formattedTime;
            } else {
                formattedTime = eventDateString;
            }
        }

        // Example: a timed alert tomorrow at 09:30 in 24-hour mode, built for a group title with a
        // location, gives "<tomorrow>, 09:30, Title, Room".
        if (isGroupTitle) {
            formattedTime += formattedTime.length() == 0 ? title : ", " + title;
        }
        if (locationText != null && locationText.length() > 0) {
            formattedTime += ", " + locationText;
        }
        return formattedTime;
    }

    /**
     * Lengths over 10 s are split into 10 s pulses when they are a multiple of 10000, otherwise
     * into 5 s pulses, each followed by a 5 s pause, rounding down. Examples: 30000 gives
     * [0,10000,5000,10000,5000,10000], which is three 10 s pulses. 25000 gives ten entries, five 5
     * s pulses. 12000 gives [0,5000,5000,5000], only 10 s in all. A length of 0 uses the default
     * pattern, and 3000 gives [0,3000].
     */
    public static long[] getVibrationPattern(int vibrateLength) {
        long[] pattern;

        if (vibrateLength > 10000) { //vibrate repeatedly if it is longer than 10 seconds
            int partitionSize = (vibrateLength % 10000) == 0 ? 10000 : 5000;
            pattern = new long[(vibrateLength / partitionSize) * 2];
            pattern[0] = 0;
            for (int i = 1; i < pattern.length; i++) {
                if (i % 2 == 1) {
                    pattern[i] = partitionSize;
                } else {
                    pattern[i] = 5000;
                }
            }
        } else if (vibrateLength == 0) {
            pattern = DEFAULT_VIBRATE_PATTERN;
        } else {
            pattern = new long[]{0, vibrateLength};
        }
        return pattern;
    }

    /**
     * Does nothing while no vibrator is stored.
     */
    private static void cancelVibrations() {
        if (sVibrator != null) {
            sVibrator.cancel();
            sVibrator = null;
        }
    }

    /**
     * Check if an alert has already been fired by the app.
     *
     * @param alert   The alert to check.
     * @param context The context.
     */
    static boolean alertAlreadyFiredByUs(BaseAlert alert, Context context) {
        // "alerts" maps an alert id to the alarm time saved by saveFiredAlert, with -1 when the id
        // is absent. The alert counts as fired only if the stored time equals its current alarm
        // time, so the same alert at a new alarm time is seen as not fired.
        return context.getSharedPreferences("alerts",
                Context.MODE_PRIVATE).getLong(alert.getAlertId(), -1) == alert.getAlarmTime();
    }

    /**
     * Saves an alert to not fired them multiple times
     *
     * @param alert   The alerts which has been fired
     * @param context The current context
     */
    @SuppressLint("ApplySharedPref")
    static void saveFiredAlert(BaseAlert alert, Context context) {

        //each alert can be fired only once, so store the IDs of firing alarms
        SharedPreferences.Editor firedEditor = context.getSharedPreferences("alerts",
                Context.MODE_PRIVATE).edit();
        // Keyed by alert id, so a later firing of the same alert overwrites the earlier time.
        firedEditor.putLong(alert.getAlertId(), alert.getAlarmTime());
        // commit writes to disk before returning, instead of apply's background write.
        firedEditor.commit();
    }

    private static void removeFiredAlertsFromPreferences(Parcelable[] items, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit();
        for (Parcelable item : items) {
            // Removes whole entries by alert id, whatever alarm time they hold.
            editor.remove(((BaseAlert) item).getAlertId());
        }
        editor.apply();
    }

    private static void removeAllFiredAlertsFromPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    private static void saveSnoozedAlerts(Parcelable[] items, long[] snoozeTimes, Context context) {
        // Only event alerts are stored. Each key is item id, begin, end and snooze time (see
        // makeKeyFromAlert), and the value is always true.
        SharedPreferences.Editor editor = context.getSharedPreferences("snoozed_alerts", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof EventAlert) {
                editor.putBoolean(makeKeyFromAlert((BaseAlert) items[i], snoozeTimes[i]), true);
            }
        }
        editor.apply();

        // The second file maps each event's item id to its snooze time, so a later snooze of the
        // same item overwrites it.
        if (EventUtil.deviceHasEmuiRom()) {
            saveSnoozedAlertsHuawei(items, snoozeTimes, context);
        }
    }

    private static void saveSnoozedAlertsHuawei(Parcelable[] items, long[] snoozeTimes, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("snoozed_alerts_huawei", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof EventAlert) {
                editor.putLong(((BaseAlert) items[i]).getItemId(), snoozeTimes[i]);
            }
        }
        editor.apply();
    }

    private static void removeSnoozedAlerts(Parcelable[] items, Context context) {
        SharedPreferences snoozedAlertsPrefs = context.getSharedPreferences("snoozed_alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = snoozedAlertsPrefs.edit();
        for (Parcelable item : items) {
            if (item instanceof EventAlert) {
                // With -1 the key ends in the alert's current alarm time, so only the record whose
                // snooze time equals that alarm time is removed.
                String key = makeKeyFromAlert((BaseAlert) item, -1);
                if (snoozedAlertsPrefs.contains(key)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();

        if (EventUtil.deviceHasEmuiRom()) {
            removeSnoozedAlertsHuawei(items, context);
        }
    }

    private static void removeSnoozedAlertsHuawei(Parcelable[] items, Context context) {
        SharedPreferences snoozedAlertsPrefs = context.getSharedPreferences("snoozed_alerts_huawei", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = snoozedAlertsPrefs.edit();
        for (Parcelable item : items) {
            if (item instanceof EventAlert) {
                // This file is keyed by item id alone, so any snooze record for the item is
                // removed.
                String key = ((BaseAlert) item).getItemId();
                if (snoozedAlertsPrefs.contains(key)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    /**
     * Saves all the currently dismissed alerts into the Shared Preferences
     *
     * @param context the current context
     * @param alerts  the dismissed alarms
     */
    @SuppressLint("ApplySharedPref")
    static void saveDismissedAlerts(Context context, Parcelable... alerts) {
        SharedPreferences dismissedPrefs = context.getSharedPreferences("dismissed_alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dismissedPrefs.edit();
        long currentTime = System.currentTimeMillis();
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, alertsLength = alerts.length; i < alertsLength; i++) {
            // The key is the alert id followed directly by the alarm time; for example, id "abc"
            // and time 123 give "abc123". alertAlreadyDismissed checks the same key.
            BaseAlert p = (BaseAlert) alerts[i];
            editor.putLong(p.getAlertId() + p.getAlarmTime(), currentTime);
        }
        editor.putLong("__last_dismiss__", currentTime);

        //check if we need to clear the older dismissed entries
        //only clean them every 3 days
        long threeDays = currentTime - 259200000;
        // Every three days (259200000 ms), Long entries older than three days are dropped, except
        // the last-clear and last-dismiss stamps.
        if (dismissedPrefs.getLong("__last_clear__", 0) < threeDays) {
            editor.putLong("__last_clear__", System.currentTimeMillis());
            //clean the older entries
            for (Map.Entry<String, ?> entry : dismissedPrefs.getAll().entrySet()) {
                if (entry.getValue() instanceof Long && !entry.getKey().equals("__last_clear__")
                        && !entry.getKey().equals("__last_dismiss__")
                        && (Long) entry.getValue() < threeDays) {
                    editor.remove(entry.getKey());
                }
            }
        }
        // A synchronous commit, so a dismissal check right after this call sees these entries.
        editor.commit();
    }

    /**
     * Checks if the alert has already been dismissed.
     *
     * @param context a Context
     * @param p       The alert to use for the check
     * @return true if the alert has been dismissed, false otherwise.
     */
    static boolean alertAlreadyDismissed(Context context, BaseAlert p) {
        SharedPreferences prefs = context.getSharedPreferences("dismissed_alerts", Context.MODE_PRIVATE);
        // Any stored value counts as dismissed. Once the three-day pruning removes an entry, the
        // same alert and alarm time read as not dismissed again.
        return prefs.contains(p.getAlertId() + p.getAlarmTime());
    }

    static long getLastDismissTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("dismissed_alerts", Context.MODE_PRIVATE);
        // Returns 0 when nothing has been dismissed yet.
        return prefs.getLong("__last_dismiss__", 0);
    }

    private static String makeKeyFromAlert(BaseAlert p, long snoozeTime) {

        // Example: item "42", begin 1000, end 2000 and snooze time 5000 give "42_1000_2000_5000".
        // rescheduleSnoozedAlerts reads the four parts by position, and the cleanup reads the part
        // after the last "_".
        return p.getItemId() + "_" + p.getBegin() + "_" + p.getEnd() + "_" +
                (snoozeTime == -1 ? p.getAlarmTime() : snoozeTime);
    }

    static void cleanUpSnoozedAlertsPreferences(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastTimeCleared = SettingsHelper.Reminder.getLastTimeSnoozedAlertsCleared(context);

        //does a manual cleanup every 24 hours
        if (currentTime - lastTimeCleared > 86400000L) {
            SharedPreferences snoozedAlertsPrefs = context.getSharedPreferences("snoozed_alerts", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = snoozedAlertsPrefs.edit();
            Map<String, ?> all = snoozedAlertsPrefs.getAll();
            if (all != null) {
                String key;
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    key = entry.getKey();
                    // The snooze time is the part after the last "_"; entries whose snooze time is
                    // more than 8 hours in the past are removed.
                    long time = Long.parseLong(key.substring(key.lastIndexOf("_") + 1));
                    if (time < currentTime - 28800000) { //snoozed for over 8 hours
                        editor.remove(key);
                    }
                }
                editor.apply();
            }
            // The timestamp is updated even when the file is empty, so the next pass waits another
            // 24 hours.
            SettingsHelper.Reminder.setLastTimeSnoozedAlertsCleared(context, currentTime);

            if (EventUtil.deviceHasEmuiRom()) {
                // The second snooze file is cleaned only inside this 24-hour gate.
                cleanUpSnoozedAlertsPreferencesHuawei(context);
            }
        }
    }

    private static void cleanUpSnoozedAlertsPreferencesHuawei(Context context) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences("snoozed_alerts_huawei", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Map<String, ?> all = prefs.getAll();
        if (all != null) {
            String key;
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                key = entry.getKey();
                // Values in this file are written with putLong, so each one is read as a Long.
                Long time = (Long) entry.getValue();
                if (time < currentTime - 28800000) { //snoozed for over 8 hours
                    editor.remove(key);
                }
            }
            editor.apply();
        }
    }

    /**
     * Reschedules the stored snoozed alerts of the last 8 hours that are no
     * longer scheduled in the CalendarAlerts table.
     *
     * @param context the current context
     */
    static void rescheduleSnoozedAlerts(Context context) {

        // The inner loop below stops at the first scheduled alert with a later alarm time, so this
        // list is expected to be in ascending alarm-time order.
        ArrayList<EventAlert> nextAlerts = EventAlert.getScheduledEventAlerts(context);

        //reschedule all the old snoozed alerts if they are not scheduled in the CalendarAlerts table
        SharedPreferences snoozedAlertsPrefs = context.getSharedPreferences("snoozed_alerts", Context.MODE_PRIVATE);
        Map<String, ?> snoozedAlerts = snoozedAlertsPrefs.getAll();

        if (snoozedAlerts != null) {
            long impendingAlertMS;
            long currentTime = System.currentTimeMillis();
            String key;
            for (Map.Entry<String, ?> entry : snoozedAlerts.entrySet()) {
                key = entry.getKey();
                String[] parts = key.split("_");
                // parts holds the item id, begin, end and snooze time, in that order.
                impendingAlertMS = Long.parseLong(parts[3]);
                //for alerts that have been snoozed up to the last 8 hours try to reschedule
                if (impendingAlertMS >= currentTime - 28800000) {
                    boolean next = false;
                    if (nextAlerts != null) {
                        for (BaseAlert p : nextAlerts) {
                            // A stored snooze counts as still scheduled only when the alarm time,
                            // item id and begin all match.
                            if (p.getAlarmTime() == impendingAlertMS && p.getItemId().equals(parts[0])
                                    && p.getBegin() == Long.parseLong(parts[1])) {
                                next = true;
                                break;
                            } else if (p.getAlarmTime() > impendingAlertMS) {
                                break;
                            }
                        }
                    }
                    // Snoozes whose time lies up to 8 hours in the past are also reinserted.
                    if (!next) {
                        rescheduleSnoozedAlert(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]), impendingAlertMS, context);
                    }
                }
            }
        }
    }

    static void checkAndRescheduleSnoozedAlertOnHuawei(BaseAlert alert, Context context) {
        if (EventUtil.deviceHasEmuiRom()) {
            // Reads the snooze time stored under the item id, or -1 when none is stored.
            long alarmTime = context.getSharedPreferences("snoozed_alerts_huawei", Context.MODE_PRIVATE).getLong(alert.getItemId(), -1);
            //for alerts that have been snoozed up to the last 8 hours try to reschedule
            if (alarmTime != -1 && alarmTime >= System.currentTimeMillis() - 28800000) {
                // Reinserts the snooze, using this alert's begin and end, only when no scheduled
                // alert exists for this item at that time.
                ArrayList<EventAlert> alerts = EventAlert.getScheduledEventAlerts(context, alert.getItemId(), alarmTime);
                if (alerts == null || alerts.size() == 0) {
                    rescheduleSnoozedAlert(alert.getItemId(), alert.getBegin(), alert.getEnd(), alarmTime, context);
                }
            }
        }
    }

    /**
     * Inserts a CalendarAlerts row in the scheduled state at alarmTime with minutes 0, received
     * and notify times 0 and a creation time of now. A SecurityException is logged and nothing is
     * inserted.
     */
    private static void rescheduleSnoozedAlert(String eventId, long begin, long end, long alarmTime, Context context) {
        try {
            //insert the old snoozed alert in the calendar alerts table without checking if the alarm time is in the past.
            ContentValues values = new ContentValues();
            values.put(CalendarAlerts.EVENT_ID, eventId);
            values.put(CalendarAlerts.BEGIN, begin);
            values.put(CalendarAlerts.END, end);
            values.put(CalendarAlerts.ALARM_TIME, alarmTime);
            values.put(CalendarAlerts.CREATION_TIME, System.currentTimeMillis());
            values.put(CalendarAlerts.RECEIVED_TIME, 0);
            values.put(CalendarAlerts.NOTIFY_TIME, 0);
            values.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
            values.put(CalendarAlerts.MINUTES, 0);
            Uri uri = CalendarAlerts.CONTENT_URI;
            context.getContentResolver().insert(uri, values);
        } catch (SecurityException e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Folds each alert's partial hash with factor 31, counting null entries as 0, so order
     * matters. The day of year is then added, so the same alerts give a different value on another
     * day. Example: hashes 5 and 7 give (31*1+5)*31+7 = 1123, plus 100 on day 100 gives 1223.
     */
    static int getPartialHashCodeForAlerts(ArrayList<BaseAlert> items) {

        int prime = 31;

        int result = 1;
        for (BaseAlert item : items) {
            result = prime * result + (item == null ? 0 : item.getPartialHashCode());
        }
        return result + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Null is reserved for the summary and gives 1. Any other alert gives its alert id's hash plus
     * 2, which wraps on int overflow.
     */
    static int getNotificationId(BaseAlert item) {
        if (item == null) {
            return 1;
        } else {
            return item.getAlertId().hashCode() + 2;
        }
    }

    /**
     * True only when the vibration setting is 1 and the ringer is silent or on vibrate; false when
     * no AudioManager is available.
     */
    static boolean vibrateBecauseAudioIsSilent(Context context) {
        int vibrationMode = Settings.ReminderGeneral.getVibration(context);
        boolean silent = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            silent = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
            silent = vibrationMode == 1 && silent;
        }
        return silent;
    }


    /**
     * Values below 10000 pass through unchanged with the given type. From 10000 up, the value
     * means minutes before the event, with type 1. Example: 10015 means 15 minutes before the
     * latest original begin among the items. If that begin is only 10 minutes away, the time has
     * passed and {0, 0} is returned. With no alert items, begin stays 0, so the result is always
     * {0, 0}.
     */
    private static int[] modifySnoozeTimeAndType(ArrayList<BaseAlert> items, int value, int snoozeType) {
        int actualSnoozeTime;
        int actualSnoozeType;
        if (value < 10000) {
            actualSnoozeTime = value;
            actualSnoozeType = snoozeType;
        } else { //any value of at least 10.000 indicates that it is snooze before the event
            actualSnoozeTime = value - 10000;
            actualSnoozeType = 1;
            //if the snooze time would already be in the past, reset to 0 minutes
            long begin = 0;
            for (BaseAlert alert : items) {
                if (alert.getAlertItem() != null && alert.getAlertItem().getMultiDayOriginalBegin() > begin) {
                    begin = alert.getAlertItem().getMultiDayOriginalBegin();
                }
            }
            if (begin - actualSnoozeTime * 60000L <= System.currentTimeMillis()) {
                actualSnoozeType = 0;
                actualSnoozeTime = 0;
            }
        }
        return new int[]{actualSnoozeTime, actualSnoozeType};
    }

    /**
     * Before Android 12 exact alarms need no permission check, so this returns true; from Android
     * 12 on it asks the AlarmManager.
     */
    public static boolean canScheduleExactAlarms(AlarmManager alarmManager) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
    }
}
