/*
 * Turns one row of the birthdays or birthday reminders table into an all-day calendar item set at
 * midnight UTC, with the colour and settings of its birthday type attached. fromCursor fills the
 * inherited BaseItem fields from named columns. It takes the year from the clock or, when the row
 * carries a reminder alarm, from the moment that alarm points at. It then lays the item out as one
 * day whose start, end, fake and multi-day fields all agree. The save, delete and operation
 * members build nothing, so writes to birthdays do not go through this class.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract.BirthdayReminders.Columns;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;

import java.util.Calendar;
import java.util.TimeZone;

// not implemented for birthdays
@SuppressLint("ParcelCreator")
public class Birthday extends BaseItem {
    /**
     * Reads a row of the birthdays or the birthday reminders table by column name. The birthday
     * type is the collection. The item is the all-day date in the current year, or, for a
     * reminder row, in the year its alarm belongs to. Hands back this same instance, so the
     * result is never null.
     */
    public Birthday fromCursor(Cursor cursor, Context context) {
        accountName = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAY_ACCOUNT_NAME.getName()));
        accountType = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAY_ACCOUNT_TYPE.getName()));
        collectionId = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_ID.getName()));
        collectionName = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_NAME.getName()));
        collectionColor = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_COLOR.getName()));
        collectionRingtoneUri = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_CUSTOM_RINGTONE.getName()));
        // The flag is stored as an integer and only the value 1 counts as visible; the primary
        // flag below follows the same rule, while the favourite value is kept as the raw integer.
        collectionVisible = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_VISIBILITY.getName())) == 1;
        collectionFavorite = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_FAVORITE.getName()));
        collectionIsPrimary = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAYTYPE_IS_PRIMARY.getName())) == 1;

        id = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAY_ID.getName()));
        itemId = id;
        title = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAY_NAME.getName()));
        // A null name becomes the empty string, so code using title never meets null for a
        // birthday.
        if (title == null) {
            title = "";
        }
        description = cursor.getString(cursor.getColumnIndex(Columns.BIRTHDAY_DESCRIPTION.getName()));
        hasReminders = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAY_HAS_REMINDERS.getName())) == 1;

        // A birthday colour of 0 means it follows its type's colour.
        int birthdayColor = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAY_COLOR.getName()));
        // The second argument is true when the selected theme is not dark.
        setColor(birthdayColor != 0 ? birthdayColor : collectionColor, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)));

        // The month counts from 0, as the provider's alarm computation expects.
        int month = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAY_MONTH.getName()));
        int dayOfMonth = cursor.getInt(cursor.getColumnIndex(Columns.BIRTHDAY_DAY_OF_MONTH.getName()));

        // Calendar.getInstance starts at the current instant, so a plain birthday row gets the
        // current year.
        Calendar local = Calendar.getInstance();
        int alarmTimeIndex = cursor.getColumnIndex(Columns.REMINDER_ALARM_TIME.getName());
        // getColumnIndex returns -1 when the column is absent, which is how rows from the
        // birthdays table, lacking the alarm column, are told apart from reminder rows.
        if (alarmTimeIndex != -1) {
            // The alarm lies the reminder's minutes before the birthday, less any snooze.
            int minutesIndex = cursor.getColumnIndex(Columns.REMINDER_MINUTES.getName());
            int snoozedIndex = cursor.getColumnIndex(Columns.REMINDER_SNOOZED_MINUTES.getName());
            // For example, an alarm on 31 December with 1440 reminder minutes and no snooze moves
            // forward one day to 1 January, so the birthday lands in the next year rather than the
            // alarm's year; with 10 snoozed minutes only 1430 minutes are added.
            local.setTimeInMillis(cursor.getLong(alarmTimeIndex) + (cursor.getLong(minutesIndex) - cursor.getLong(snoozedIndex)) * 60000L);
        }

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, so the hour, minute and millisecond of begin are all 0 in
        // UTC rather than left over from the time of the call.
        utc.clear();
        // Calendar is lenient by default, so a 29 February birthday in a non-leap year rolls over
        // to 1 March.
        utc.set(local.get(Calendar.YEAR), month, dayOfMonth);

        allDay = true;
        timeZone = "UTC";
        begin = utc.getTimeInMillis();
        // One day is exactly 86,400,000 ms here because UTC has no daylight saving shifts.
        end = begin + 86400000L;
        dtstart = begin;
        dtend = end;
        // Fake times are set equal to the real ones and flagged as unused.
        fakeBegin = begin;
        fakeEnd = end;
        fakeTimes = false;
        // The Julian day comes from the UTC calendar and endDay equals startDay, so the item spans
        // exactly one day with both minutes at 0.
        startDay = SharedDateTimeUtil.getJulianDay(utc);
        startMinute = 0;
        endDay = startDay;
        endMinute = 0;
        // A birthday is never split into multi-day copies, so its original begin, day and minute
        // equal its own.
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = 0;

        return this;
    }

    @Override
    public void save(Context context, int callerId, String connectedAccountType) {

    }

    @Override
    public void save(Context context, int callerId, String connectedAccountType, boolean syncChanges) {

    }

    @Override
    public void delete(Context context, int callerId) {

    }

    @Override
    public CalendarOperation getSaveContentProviderOperations(int callerId, Context context, String connectedAccountType) {
        // No operation is built for birthdays; callers get null here and from the delete variant
        // below.
        return null;
    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation(int callerId, Context context) {
        return null;
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // Birthdays have no channel base id, and BirthdayAlert likewise reports no custom
        // notification channel.
        return null;
    }
}
