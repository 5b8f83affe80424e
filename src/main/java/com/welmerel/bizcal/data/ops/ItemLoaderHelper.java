/*
 * Loads calendar event instances for a range of Julian days from the Android calendar provider and
 * splits them into three lists: before, inside and after the range. The short load overloads fill
 * in flags, some of them from settings, and pass them down to the full load. The full load calls
 * loadEvents and sorts each list, or builds three empty lists if loadEvents returns null.
 * loadEvents builds a SQL selection from the declined-status, search-text and calendar-id filters
 * and queries Instances by day. It turns each row into an Event and expands an event spanning
 * several days into one copy per day before sorting it into a bucket.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

public class ItemLoaderHelper {
    /**
     * The order of this array fixes the cursor's column positions, which the trailing comments
     * number from 0. Inserting or moving an entry shifts every later position, so any code that
     * reads these columns by index must change with it. The Events columns near the end are also
     * available through the Instances URI, which joins event and calendar data.
     */
    public static final String[] INSTANCE_PROJECTION = new String[] {
            Instances.CALENDAR_ID,                          // 0
            Instances.CALENDAR_DISPLAY_NAME,                // 1
            Instances.CALENDAR_COLOR,                       // 2
            Instances.CALENDAR_TIME_ZONE,                   // 3
            Instances.CALENDAR_ACCESS_LEVEL,                // 4
            Instances.VISIBLE,                              // 5
            Instances._ID,                                  // 6
            Instances.EVENT_ID,                             // 7
            Instances.EVENT_COLOR,                          // 8
            Instances.TITLE,                                // 9
            Instances.EVENT_LOCATION,                       // 10
            Instances.DESCRIPTION,                          // 11
            Instances.DTSTART,                              // 12
            Instances.DTEND,                                // 13
            Instances.DURATION,                             // 14
            Instances.EVENT_TIMEZONE,                       // 15
            Instances.ALL_DAY,                              // 16
            Instances.RRULE,                                // 17
            Instances.SELF_ATTENDEE_STATUS,                 // 18
            Instances.ORGANIZER,                            // 19
            Instances.OWNER_ACCOUNT,                        // 20
            Instances.GUESTS_CAN_MODIFY,                    // 21
            Instances.GUESTS_CAN_INVITE_OTHERS,             // 22
            Instances.CAN_ORGANIZER_RESPOND,                // 23
            Instances.BEGIN,                                // 24
            Instances.END,                                  // 25
            Instances.EVENT_COLOR_KEY,                      // 26
            Instances.ORIGINAL_ID,                          // 27
            Instances.ORIGINAL_SYNC_ID,                     // 28
            Instances.ORIGINAL_INSTANCE_TIME,               // 29
            Instances.AVAILABILITY,                         // 30
            Instances.ACCESS_LEVEL,                         // 31
            Instances.HAS_ALARM,                            // 32
            Instances.HAS_ATTENDEE_DATA,                    // 33
            CalendarContract.Events.ACCOUNT_NAME,           // 34
            CalendarContract.Events.ACCOUNT_TYPE,           // 35
            CalendarContract.Events._SYNC_ID,               // 36
            CalendarContract.Events.STATUS,                 // 37
            Instances.CALENDAR_COLOR_KEY                    // 38
    };

    /**
     * Applies defaults: no calendar-id filter, overdue items shown, hidden calendars skipped, and
     * cancelled events skipped unless the show-cancelled setting is on.
     */
    public static ArrayList<BaseItem>[] load(Context context, int fromJulianDay, int toJulianDay, String searchString) {
        return load(context, fromJulianDay, toJulianDay, searchString, Settings.Ui.getTasksHideCompleted(context),
                null, null, true, false, false, false, !SettingsHelper.Setup.getShowCancelledEvents(context));
    }

    /**
     * Takes most flags from the caller but reads hide-declined and show-overdue-today from
     * settings.
     */
    public static ArrayList<BaseItem>[] load(Context context, int fromJulianDay, int toJulianDay, String searchString, boolean syncFlag,
                                             String[] visibleIds, String[] unVisibleIds, boolean showOverdue, boolean hideEventsWithoutTime,
                                             boolean loadInVisibleEvents, boolean hideRecurrentDuplicates, boolean skipCancelledEvents) {
        // The caller's hideEventsWithoutTime is passed in the hideEventsWithoutTime2 slot, and the
        // earlier hideEventsWithoutTime slot always receives false.
        return load(context, fromJulianDay, toJulianDay, searchString, Settings.Ui.getHideDeclinedEvents(context),
                syncFlag, Settings.Ui.getTasksShowOverdueToday(context), visibleIds, unVisibleIds, loadInVisibleEvents, hideRecurrentDuplicates, false,
                showOverdue, hideEventsWithoutTime, skipCancelledEvents);
    }

    /**
     * Returns {before, in range, after}, each list sorted. When loading yields null, a new array
     * of three empty lists is built instead.
     */
    public static ArrayList<BaseItem>[] load(Context context, int fromJulianDay, int toJulianDay, String searchString, boolean hideDeclined,
                                              boolean syncFlag, boolean showOverdue, String[] visibleIds, String[] unVisibleIds,
                                              boolean loadInVisibleEvents, boolean hideRecurrentDuplicates, boolean hideEventsWithoutTime,
                                              boolean showOverdueEvents, boolean hideEventsWithoutTime2, boolean skipCancelledEvents) {
        ArrayList<BaseItem> allDayEvents = null;
        // Only the search string, the hide-declined flag, the calendar ids, loadInVisibleEvents
        // and skipCancelledEvents reach the query. The other flags are not read on this path.
        ArrayList<BaseItem>[] events = loadEvents(context, fromJulianDay, toJulianDay, searchString, hideDeclined, visibleIds, loadInVisibleEvents, skipCancelledEvents);
        if (events != null) {
            allDayEvents = events[1];
        }

        if (events != null) {
            // loadEvents adds rows in cursor order, but expanding multi-day events appends several
            // days at once, so each list is sorted again here.
            EventUtil.sortEvents(events[0]);
            EventUtil.sortEvents(events[2]);
            EventUtil.sortEvents(allDayEvents);
            events[1] = allDayEvents;
        } else {
            // A null result covers several cases: no permission, an empty id array, an empty
            // search string, a failed query or a null cursor. Callers always get three non-null
            // lists back.
            allDayEvents = new ArrayList<BaseItem>();
            EventUtil.sortEvents(allDayEvents);
            events = new ArrayList[] { new ArrayList<BaseItem>(), allDayEvents, new ArrayList<BaseItem>() };
        }

        return events;
    }

    /**
     * Returns {before fromJulianDay, inside the range, after toJulianDay}, or null in any of the
     * failure and empty cases listed in load. The three lists are not sorted here.
     */
    public static ArrayList<BaseItem>[] loadEvents(Context context, int fromJulianDay, int toJulianDay, String searchString,
                                                   boolean hideDeclined, String[] visibleIds, boolean loadInVisibleEvents,
                                                   boolean skipCancelledEvents) {
        // An empty id array means no calendar can match. This early return also keeps the code
        // below from reading visibleIds[0] on an empty array.
        if (visibleIds != null && visibleIds.length == 0) {
            return null;
        }

        if (!PermissionGroupHelper.hasCalendarPermission(context)) {
            return null;
        }

        // The by-day URI takes the start and end Julian day as two path segments in that order.
        // The provider returns instances that overlap those days, so parts of an event can fall
        // outside the range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();

        ContentUris.appendId(builder, fromJulianDay);
        ContentUris.appendId(builder, toJulianDay);

        // selectionArgs is sized exactly, with the three search placeholders first and the
        // calendar ids after them. For example, the search "foo" with ids {"3","7"} gives five
        // arguments: indexes 0–2 hold "%foo%" and indexes 3–4 hold "3" and "7".
        int searchStringParametersCount = (searchString != null) ? 3 : 0;
        int visibleIdsParametersCount = (visibleIds != null) ? visibleIds.length : 0;

        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[searchStringParametersCount + visibleIdsParametersCount];

        // The declined status is written into the SQL as a number, so it needs no selection
        // argument and the array size above stays correct.
        if (hideDeclined) {
            selection.append(Instances.SELF_ATTENDEE_STATUS);
            selection.append(" != ");
            selection.append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        }

        if (searchString != null) {
            // " AND " is appended before the emptiness check. This is harmless, because an empty
            // search returns before the selection is used.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // An empty string ends the load with null rather than matching every event. A null
            // searchString turns searching off instead.
            if (TextUtils.isEmpty(searchString)) {
                return null;
            }

            selection.append("(");
            selection.append(Instances.TITLE);
            selection.append(" LIKE ?");
            selection.append(" OR ");
            selection.append(Instances.DESCRIPTION);
            selection.append(" LIKE ?");
            selection.append(" OR ");
            selection.append(Instances.EVENT_LOCATION);
            selection.append(" LIKE ?)");

            // Wrapping the text in % makes each LIKE test a substring match on the title, the
            // description or the location.
            String globSearchString = "%" + searchString + "%";
            selectionArgs[0] = globSearchString;
            selectionArgs[1] = globSearchString;
            selectionArgs[2] = globSearchString;
        }

        // With explicit ids, the provider's VISIBLE flag is not checked. For {"3","7"} this
        // appends "(calendar_id IN (?,?))", with the ids bound starting at offset
        // searchStringParametersCount.
        if (visibleIds != null) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }

            selection.append("(");
            selection.append(Instances.CALENDAR_ID);
            selection.append(" IN (?");
            selectionArgs[searchStringParametersCount] = visibleIds[0];

            for (int i = 1; i < visibleIdsParametersCount; i++) {
                selection.append(",?");
                selectionArgs[searchStringParametersCount + i] = visibleIds[i];
            }

            selection.append("))");
        } else if (!loadInVisibleEvents) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }

            selection.append(Instances.VISIBLE);
            selection.append(" = 1");
        }

        Cursor c;
        try {
            // The sort order is start day first, then all-day events before timed ones, then start
            // minute, end minute, title and calendar id. An empty selection string means no
            // filter.
            c = context.getContentResolver().query(builder.build(),
                    INSTANCE_PROJECTION,
                    selection.toString(),
                    selectionArgs,
                    Instances.START_DAY + " ASC, " + Instances.ALL_DAY + " DESC, "
                            + Instances.START_MINUTE + " ASC, " + Instances.END_MINUTE + " ASC, "
                            + Instances.TITLE + " ASC, " + Instances.CALENDAR_ID + " ASC");
        } catch (Exception exception) {
            // Any exception from the resolver, such as a permission being revoked after the check
            // above, is logged as non-fatal and treated like an empty load.
            FlurryUtil.logNonFatalException(" Error Misc", exception.getMessage(), exception, context);
            return null;
        }
        if (c == null) {
            return null;
        }
        // These values are computed once per query and passed to every fromCursor call. mCalTemp
        // is a single scratch Calendar that the parsing and the day arithmetic below both reuse.
        boolean pushToOpen = EventUtil.deviceHasEmuiRom();
        Calendar mCalTemp = Calendar.getInstance();
        boolean lightTheme = !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context));
        Gson gson = Util.getSimpleGson();
        // The row count is only a starting capacity. Expanding multi-day events can add more items
        // than there are rows.
        ArrayList<BaseItem> mEventsL2 = new ArrayList<BaseItem>(c.getCount());
        ArrayList<BaseItem> mEventsL3 = new ArrayList<BaseItem>(c.getCount());
        ArrayList<BaseItem> mEventsR1 = new ArrayList<BaseItem>(c.getCount());
        // Moving to -1 makes the first moveToNext land on row 0, even if the cursor has already
        // been moved.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            Event event = new Event().fromCursor(c, context, mCalTemp, lightTheme, gson, pushToOpen);
            // Cancelled events are dropped before expansion, so none of their per-day copies are
            // created.
            if (skipCancelledEvents && event.getEventCancelled()) {
                continue;
            }
            // A multi-day event becomes one Event per day from the start day to the end day
            // inclusive. Each copy is parsed again from the same row and reuses the calendar name,
            // color, favorite flag and ringtone from the first parse.
            if (event.getStartDay() != event.getEndDay()) {
                for (int day = event.getStartDay(); day <= event.getEndDay(); day++) {
                    Event event2 = new Event().fromCursor(c, context, event.getCollectionName(), event.getCollectionColor(),
                            event.getCollectionFavorite(), event.getCollectionRingtoneUri(), mCalTemp, lightTheme, gson, pushToOpen);
                    // The copy's begin time is midnight of the original begin date plus the day
                    // offset. For an event from day 100 at 22:00 to day 102 at 10:00, the copy for
                    // day 101 begins at midnight one day after the begin date.
                    mCalTemp.setTimeInMillis(event.getBegin());
                    SharedDateTimeUtil.setToMidnight(mCalTemp);
                    mCalTemp.add(Calendar.DAY_OF_YEAR, day - event.getStartDay());
                    // The first day's copy keeps the real begin time and start minute. Later
                    // copies are flagged as duplicates and start at minute 0 of their own day.
                    event2.setMultiDayDuplicate(day != event.getStartDay());
                    if (event2.isMultiDayDuplicate()) {
                        event2.setBegin(mCalTemp.getTimeInMillis());
                        event2.setStartDay(day);
                        event2.setStartMinute(0);
                    }
                    // The last day's copy is dropped when the event ends exactly at minute 0. For
                    // example, an event ending at 00:00 on day 102 adds copies only for the days
                    // before 102, because nothing of it falls on day 102.
                    if (event2.getEndMinute() != 0 || day != event.getEndDay()) {
                        // Copies are bucketed by their own start day. An event that crosses
                        // fromJulianDay therefore puts its early days in the before list and its
                        // later days in the range list.
                        if (event2.getStartDay() < fromJulianDay) {
                            mEventsL2.add(event2);
                        } else if (event2.getStartDay() > toJulianDay) {
                            mEventsL3.add(event2);
                        } else {
                            mEventsR1.add(event2);
                        }
                    }
                }
            } else {
                // A single-day event is bucketed by its start day. The before and after lists
                // catch instances that the by-day query returns outside the range bounds.
                if (event.getStartDay() < fromJulianDay) {
                    mEventsL2.add(event);
                } else if (event.getStartDay() > toJulianDay) {
                    mEventsL3.add(event);
                } else {
                    mEventsR1.add(event);
                }
            }
        }
        c.close();
        // The result is in the order {before, in range, after}. Index 1 is the in-range list,
        // which load handles under the name allDayEvents.
        return new ArrayList[] { mEventsL2, mEventsR1, mEventsL3 };
    }
}
