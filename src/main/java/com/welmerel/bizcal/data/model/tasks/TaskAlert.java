/*
 * Turns due task reminders into alert objects by querying the tasks provider's reminders URI,
 * whose rows carry task, reminder and tasklist columns together. getActiveTaskAlerts collects
 * alerts due from three days ago up to one second ahead, and fromCursor fills the inherited alert
 * fields from the same row while keeping a TaskReminder beside them. Snoozing and state changes
 * are written into that reminder, and saving goes through it. getNextTaskAlertTime finds the
 * earliest pending alarm within the next four weeks. Parcelling writes the base alert and then the
 * reminder, and the private Parcel constructor reads them back in that order.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseAlert;

import java.util.ArrayList;

public class TaskAlert extends BaseAlert {

    private TaskReminder taskReminder;

    /**
     * The four placeholders are filled in order: two accepted reminder status values, then the
     * newest and oldest allowed alarm times. Rows must also belong to an untrashed task with
     * status 0, in a list that is visible or marked favorite.
     */
    private static final String ACTIVE_TASK_ALERTS_SELECTION =
            "task_trashed=0"
                    + " AND task_status=0"
                    + " AND (" + TasksContract.Reminders.Columns.TASKLIST_VISIBILITY.getName() + "=1"
                    + " or " + TasksContract.Reminders.Columns.TASKLIST_FAVORITE.getName() + "=1)"
                    + " AND (reminder_status=?"
                    + " OR reminder_status=?)"
                    + " AND reminder_alarm_time<=?"
                    + " AND reminder_alarm_time>=?";

    /**
     * Only pending reminders (status 0) count here, and the two placeholders are the lower bound
     * followed by the upper bound on alarm time.
     */
    private static final String NEXT_TASK_ALERTS_SELECTION =
            "reminder_status=0"
                    + " AND task_trashed=0"
                    + " AND task_status=0"
                    + " AND (" + TasksContract.Reminders.Columns.TASKLIST_VISIBILITY.getName() + "=1"
                    + " or " + TasksContract.Reminders.Columns.TASKLIST_FAVORITE.getName() + "=1)"
                    + " AND reminder_alarm_time>=?"
                    + " AND reminder_alarm_time <=?";

    @Override
    public void update(ContentValues values, Context context) {
        // The passed values are ignored and only the reminder is saved, so any alert state must
        // already be copied into taskReminder, as setAlertState does.
        taskReminder.save(context);
    }

    @Override
    public void snoozeAlert(long currentTime, Context context) {
        // Minutes from the alarm to now, rounded; for example, an alarm at 10:00:00 snoozed at
        // 10:07:40 gives 460000 ms, which is 7.67 and rounds to 8. If now is before the alarm, the
        // value is negative.
        int alarmTimeDifference = Math.round((currentTime - alarmTime) / 1000f / 60f);
        // Setting status back to 0 lets the reminder match NEXT_TASK_ALERTS_SELECTION again. The
        // new offset is then added to the minutes already snoozed.
        taskReminder.setStatus(0);
        taskReminder.setSnoozedMinutes(taskReminder.getSnoozedMinutes() + alarmTimeDifference);
        taskReminder.save(context);
    }

    /**
     * Reminder id, alarm time and status come from the same reminders row as the task, so the
     * alert and its reminder stay in step.
     */
    public TaskAlert fromCursor(Cursor cursor, Context context) {
        Task item = new Task().fromCursor(cursor, context);
        alertItem = item;
        taskReminder = new TaskReminder().fromCursor(cursor);
        alertId = taskReminder.getReminderId();
        alarmTime = taskReminder.getAlarmTime();
        alertState = taskReminder.getStatus();
        // The ringtone comes from the task's collection, and the channel version is read straight
        // from the tasklist column of the same row.
        customRingtoneUri = item.getCollectionRingtoneUri();
        customNotificationChannelVersion = cursor.getInt(TasksContract.Reminders.Columns.TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION.getIndex());
        return this;
    }

    @Override
    public int getPartialHashCode() {
        // Mixing alertState into the base hash makes two alerts that differ only in state hash
        // differently.
        return super.getPartialHashCode() * 31 + alertState;
    }

    @Override
    public void setAlertState(int alertState) {
        // Both copies are kept in step because update and snoozeAlert persist only the reminder.
        this.alertState = alertState;
        taskReminder.setStatus(alertState);
    }

    @Override
    public boolean hasCustomNotificationChannel(Context context) {
        return super.hasCustomNotificationChannel(context);
    }

    public static ArrayList<TaskAlert> getActiveTaskAlerts(Context context) {
        long currentTime = System.currentTimeMillis();
        // The arguments follow the placeholder order: statuses 1 and 0, alarm time no later than
        // one second from now, and no earlier than 3 days back (259,200,000 ms, which still fits
        // in int arithmetic).
        String[] selectionArgs = {
                Integer.toString(1),
                Integer.toString(0),
                Long.toString(currentTime + 1000),
                Long.toString(currentTime - 3 * 24*60 * 60*1000)
        };
        Uri.Builder builder = TasksContract.Reminders.CONTENT_URI.buildUpon();
        Cursor cursor = context.getContentResolver().query(builder.build(), null,
                ACTIVE_TASK_ALERTS_SELECTION, selectionArgs,
                "task_duedate DESC, task_dueminute DESC");
        // The method returns null, not an empty list, when the cursor is null or has no rows, so
        // callers must check for null.
        ArrayList<TaskAlert> values = null;
        if (cursor != null && cursor.getCount() != 0) {
            values = new ArrayList<>();
            // Moving to position -1 puts the cursor before the first row, so the moveToNext loop
            // visits every row, including the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                TaskAlert value = new TaskAlert().fromCursor(cursor, context);
                if (value != null) {
                    values.add(value);
                }
            }
            cursor.close();
        } else if (cursor != null){
            cursor.close();
        }
        return values;
    }

    public static long getNextTaskAlertTime(Context context) {
        long currentTime = System.currentTimeMillis();
        // Four weeks is 2,419,200,000 ms, which is past the int range, so the leading 1000L keeps
        // the product in long arithmetic.
        long maxTime = System.currentTimeMillis() + 1000L*60*60*24*7*4;
        String[] selectionArgs = {
                String.valueOf(currentTime),
                String.valueOf(maxTime)
        };
        Uri.Builder builder = TasksContract.Reminders.CONTENT_URI.buildUpon();
        Cursor cursor = context.getContentResolver().query(
                builder.build(),
                new String[] {
                        TasksContract.Reminders.Columns.REMINDER_ALARM_TIME.getName()
                }, NEXT_TASK_ALERTS_SELECTION,
                selectionArgs,
                "reminder_alarm_time ASC");
        // Long.MAX_VALUE stands for no pending alarm in the window. The Math.max below then keeps
        // the result from being earlier than the moment of return.
        long nextAlarmTime = Long.MAX_VALUE;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            nextAlarmTime = cursor.getLong(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return Math.max(System.currentTimeMillis(), nextAlarmTime);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The reminder goes after the base alert fields, and the Parcel constructor reads it back
        // in that order.
        dest.writeParcelable(this.taskReminder, flags);
    }

    /**
     * The constructor is private, so instances come only from fromCursor calls inside this class
     * or from CREATOR.
     */
    private TaskAlert() {
    }

    private TaskAlert(Parcel in) {
        super.baseAlert(in);
        this.taskReminder = in.readParcelable(TaskReminder.class.getClassLoader());
    }

    public static final Parcelable.Creator<TaskAlert> CREATOR = new Parcelable.Creator<TaskAlert>() {
        public TaskAlert createFromParcel(Parcel source) {return new TaskAlert(source);}

        public TaskAlert[] newArray(int size) {return new TaskAlert[size];}
    };
}
