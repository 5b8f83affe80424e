/*
 * Saves a calendar, events and a task through the app's own model code with the JVM default zone
 * set to New York, then reads them back. Most writes finish asynchronously, so each step waits
 * with TestHost.idleUntil until its result is visible. Reads go through EventLoader2,
 * ItemLoaderHelper and ItemContentLoaderHelper. Helpers turn wall-clock times in that zone into
 * millis and local Julian days. This lets start days and start minutes be compared across the
 * daylight-saving change. daysOf reduces a loaded range to the start days of one title's
 * instances.
 */
package com.welmerel.bizcal.data.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.provider.CalendarContract;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Events saved by the app's own model code land in the calendar provider stand-in and come
 * back, expanded, through the app's loaders (EventLoader2, ItemLoaderHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class EventDataPathTest {

    private static final String ZONE = "America/New_York";
    private static final long HOUR = 3600 * 1000L;

    private final Context mContext = TestHost.app();
    private TimeZone mDefaultZone;
    private CalendarModel mCalendar;

    @Before
    public void setUp() {
        // The previous default is kept so tearDown can restore it; otherwise later tests in the
        // same JVM would run in New York time.
        mDefaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        TestHost.device();

        // what the calendar editor sets on a new local calendar before it saves it
        CalendarModel calendar = new CalendarModel();
        calendar.setAccountName("local_account");
        calendar.setAccountType("LOCAL");
        calendar.setName("Work");
        calendar.setVisible(true);
        calendar.setColor(0xff3366cc);
        calendar.setOriginalColor(0xff3366cc);
        calendar.setTimeZone(ZONE);
        calendar.setAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // The save is asynchronous, so the next line polls until the calendar list is no longer
        // empty.
        calendar.save(mContext);
        TestHost.idleUntil(() -> !CalendarLoaderHelper.loadCalendarsList(mContext, true, true, false, false).isEmpty());
        // Reading back gives mCalendar the row id and fields as stored, which newEvent copies into
        // each event.
        mCalendar = CalendarLoaderHelper.loadCalendarsList(mContext, true, true, false, false).get(0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    private static long local(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(ZONE));
        // clear drops seconds and milliseconds, so results fall exactly on the hour; the 1-based
        // month argument is turned into Calendar's 0-based index.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static long utcMidnight(int year, int month, int day) {
        // All-day events are stored from UTC midnight, matching the UTC time zone newEvent gives
        // them.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    private static int julianDay(int year, int month, int day) {
        // Noon keeps the instant well inside the local day. Passing the zone's offset at that
        // instant makes the result the Julian day of the New York date rather than of the UTC one.
        return SharedDateTimeUtil.getJulianDay(local(year, month, day, 12), TimeZone.getTimeZone(ZONE).getOffset(local(year, month, day, 12)));
    }

    /** An event as the editor hands it to Event.save for a new item (mode -1). */
    private Event newEvent(String title, long start, long end, boolean allDay, String rrule) {
        Event event = new Event();
        event.setCollectionId(mCalendar.getId());
        event.setAccountName(mCalendar.getAccountName());
        event.setAccountType(mCalendar.getAccountType());
        event.setTitle(title);
        event.setDtstart(start);
        event.setDtend(end);
        event.setAllDay(allDay);
        // All-day events are stored in UTC and timed ones in the calendar's zone.
        event.setTimeZone(allDay ? "UTC" : ZONE);
        // An ISO-8601 duration in seconds; for one hour, (end - start) / 1000 is 3600, giving
        // P3600S.
        event.setDuration("P" + (end - start) / 1000 + "S");
        event.setRrule(rrule);
        event.notifyNewIdListener();
        return event;
    }

    /** A notification reminder, as the editor adds one. */
    private static ArrayList<BaseReminder> alertReminder(int minutes) {
        EventReminder reminder = new EventReminder();
        reminder.setMinutes(minutes);
        reminder.setMethod(CalendarContract.Reminders.METHOD_ALERT);
        // Wrapped in a mutable ArrayList because setReminders takes that type.
        return new ArrayList<BaseReminder>(Arrays.asList(reminder));
    }

    private void save(Event... events) {
        for (Event event : events) {
            event.save(mContext, -1, null);
        }
        // Polls until every event has its item id, which is only set once its asynchronous insert
        // has finished.
        TestHost.idleUntil(() -> {
            for (Event event : events) {
                if (event.getItemId() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The local days (Julian) on which the loader shows instances of the given title. */
    private List<Integer> daysOf(String title, int fromDay, int toDay) {
        // Only lists[1] is read for events.
        ArrayList<BaseItem>[] lists = ItemLoaderHelper.load(mContext, fromDay, toDay, null);
        List<Integer> days = new ArrayList<>();
        for (BaseItem item : lists[1]) {
            if (title.equals(item.getTitle())) {
                // Each instance adds its own start day, so a recurring event gives one entry per
                // instance in range.
                days.add(item.getStartDay());
            }
        }
        return days;
    }

    private static List<Integer> days(int... dates) {
        List<Integer> days = new ArrayList<>();
        // Reads the arguments as year, month, day triples; days(2025, 3, 4, 2025, 3, 11) gives two
        // Julian days, and a count not divisible by three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < dates.length; i += 3) {
            days.add(julianDay(dates[i], dates[i + 1], dates[i + 2]));
        }
        return days;
    }

    @Test
    public void savedEventWithReminderAndAttendeeIsLoadedForItsDay() {
        long start = local(2025, 3, 12, 9);
        Event event = newEvent("Standup", start, start + HOUR, false, null);
        event.setReminders(alertReminder(15));
        EventAttendee attendee = new EventAttendee();
        attendee.setAttendeeId(-1);
        attendee.setName("Ann");
        attendee.setEmail("ann@example.com");
        attendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
        attendee.setType(CalendarContract.Attendees.TYPE_REQUIRED);
        event.addAttendee(attendee);
        save(event);
        assertNotNull(event.getItemId());
        // reminders and attendees follow in a second batch once the event has its id
        TestHost.idleUntil(() -> ItemContentLoaderHelper.loadEventAttendees(mContext.getContentResolver(), event.getItemId()).size() > 0);

        int day = julianDay(2025, 3, 12);
        final List<BaseItem> loaded = new ArrayList<>();
        // The listener keeps only non-partial results, so loaded is filled once, when the full
        // load has finished.
        EventLoader2 loader = EventLoader2.reinitialize(mContext);
        loader.addLoadCompleteListener((list, colorizedDays, partial, query, minDay, maxDay) -> {
            if (!partial) {
                loaded.clear();
                loaded.addAll(list);
            }
        });
        loader.loadEvents(day - 1, day + 1, day, day, null, false);
        TestHost.idleUntil(() -> !loaded.isEmpty());

        // Exactly one item means the event is neither missing nor duplicated on its day.
        assertEquals(1, loaded.size());
        Event read = (Event) loaded.get(0);
        assertEquals("Standup", read.getTitle());
        assertEquals(start, read.getBegin());
        assertEquals(day, read.getStartDay());
        // 540 minutes after local midnight is 09:00, the wall-clock start in New York.
        assertEquals(9 * 60, read.getStartMinute());
        assertEquals("Work", read.getCollectionName());
        ArrayList<BaseReminder> reminders = read.getReminders(mContext.getContentResolver());
        assertEquals(1, reminders.size());
        assertEquals(15, reminders.get(0).getMinutes());
        ArrayList<EventAttendee> attendees = read.getAttendees(mContext.getContentResolver());
        assertEquals(1, attendees.size());
        assertEquals("ann@example.com", attendees.get(0).getEmail());
    }

    @Test
    public void aTaskAndAnEventSavedInOneBatchEachGetTheirOwnResult() {
        // the copy and transfer dialogs hand over the selected items in their order, a task first;
        // an earlier event keeps the row ids of the two providers apart
        save(newEvent("Earlier", local(2025, 3, 11, 9), local(2025, 3, 11, 10), false, null));
        Task task = new Task();
        task.setTitle("Call");
        task.setDtstart(local(2025, 3, 12, 8));
        task.setTimeZone(ZONE);
        long start = local(2025, 3, 12, 9);
        Event event = newEvent("Standup", start, start + HOUR, false, null);
        event.setReminders(alertReminder(15));

        // Both operation lists go through one MassiveCalendarOperations call, task first. The
        // event must still receive its own new row id rather than one produced by the task's
        // insert.
        new MassiveCalendarOperations(mContext).startOperation(Arrays.asList(
                task.getSaveContentProviderOperations(-1, mContext, null), event.getSaveContentProviderOperations(-1, mContext, null)));
        TestHost.idleUntil(() -> event.getItemId() != null
                && !ItemContentLoaderHelper.loadEventReminders(mContext.getContentResolver(), event.getItemId()).isEmpty());

        // the event's new row id, and its reminder under it
        assertEquals(String.valueOf(TestHost.eventId("Standup")), event.getItemId());
        assertEquals(1, ItemContentLoaderHelper.loadEventReminders(mContext.getContentResolver(), event.getItemId()).size());
    }

    @Test
    public void weeklyEventWithCountLeavesOutTheDeletedInstance() {
        // 09:00 local across the start of daylight saving time (9 March 2025)
        long start = local(2025, 3, 4, 9);
        save(newEvent("Yoga", start, start + HOUR, false, "FREQ=WEEKLY;COUNT=5"));
        int from = julianDay(2025, 3, 1);
        int to = julianDay(2025, 4, 30);
        // Five instances, one week apart, ending once COUNT=5 is reached.
        assertEquals(days(2025, 3, 4, 2025, 3, 11, 2025, 3, 18, 2025, 3, 25, 2025, 4, 1), daysOf("Yoga", from, to));
        for (BaseItem item : ItemLoaderHelper.load(mContext, from, to, null)[1]) {
            // Every instance stays at 540 minutes local after daylight saving begins, so none is
            // shifted to 10:00.
            assertEquals(9 * 60, item.getStartMinute());
        }

        // "delete only this instance" on the third one
        Event third = null;
        // The third instance is picked by its start day.
        for (BaseItem item : ItemLoaderHelper.load(mContext, from, to, null)[1]) {
            if (item.getStartDay() == julianDay(2025, 3, 18)) {
                third = (Event) item;
            }
        }
        third.delete(mContext, 0);
        // Polls until the deletion is visible as fewer than five instances.
        TestHost.idleUntil(() -> daysOf("Yoga", from, to).size() < 5);
        assertEquals(days(2025, 3, 4, 2025, 3, 11, 2025, 3, 25, 2025, 4, 1), daysOf("Yoga", from, to));
    }

    @Test
    public void duplicatesShowOnceFromTheCalendarWithTheMostAccess() {
        List<BaseItem> copies = new ArrayList<>();
        for (int accessLevel : new int[] {500, 200, 700}) {
            Event copy = new Event();
            copy.setTitle("Offsite");
            copy.setCollectionAccessLevel(accessLevel);
            copies.add(copy);
        }

        // Three copies share a title and collapse to one; the one kept has 700, the highest access
        // level of the three.
        List<BaseItem> shown = EventLoader2.filterOutDuplicates(copies);

        assertEquals(1, shown.size());
        assertEquals(700, shown.get(0).getCollectionAccessLevel());
    }

    @Test
    public void recurrenceRulesTheAppUses() {
        long nine = local(2025, 3, 3, 9);
        long tue = local(2025, 3, 4, 9);
        long secondTue = local(2025, 3, 11, 9);
        long lastFri = local(2025, 3, 28, 9);
        long the31st = local(2025, 3, 31, 9);
        // Each title names the rule it tests, so daysOf can check every rule's instances
        // separately from one load range.
        save(newEvent("until", nine, nine + HOUR, false, "FREQ=DAILY;UNTIL=20250306T235959Z"),
                newEvent("interval", tue, tue + HOUR, false, "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU,TH;COUNT=4"),
                newEvent("2TU", secondTue, secondTue + HOUR, false, "FREQ=MONTHLY;BYDAY=2TU"),
                newEvent("-1FR", lastFri, lastFri + HOUR, false, "FREQ=MONTHLY;BYDAY=-1FR"),
                newEvent("31st", the31st, the31st + HOUR, false, "FREQ=MONTHLY;BYMONTHDAY=31"),
                newEvent("allday", utcMidnight(2025, 3, 7), utcMidnight(2025, 3, 8), true, "FREQ=WEEKLY;COUNT=3"));

        int from = julianDay(2025, 3, 1);
        int to = julianDay(2025, 5, 31);
        // UNTIL falls at 23:59:59 UTC on the fourth day, after that day's 09:00 local instance at
        // 14:00 UTC, so four daily instances remain.
        assertEquals(days(2025, 3, 3, 2025, 3, 4, 2025, 3, 5, 2025, 3, 6), daysOf("until", from, to));
        // INTERVAL=2 gives Tuesday and Thursday of the first week, skips a week, then Tuesday and
        // Thursday again, where COUNT=4 stops it.
        assertEquals(days(2025, 3, 4, 2025, 3, 6, 2025, 3, 18, 2025, 3, 20), daysOf("interval", from, to));
        // BYDAY=2TU gives the second Tuesday of each month in the three-month range.
        assertEquals(days(2025, 3, 11, 2025, 4, 8, 2025, 5, 13), daysOf("2TU", from, to));
        // BYDAY=-1FR gives the last Friday of each month.
        assertEquals(days(2025, 3, 28, 2025, 4, 25, 2025, 5, 30), daysOf("-1FR", from, to));
        // BYMONTHDAY=31 skips April, which has 30 days, so only March and May have an instance.
        assertEquals(days(2025, 3, 31, 2025, 5, 31), daysOf("31st", from, to));
        // all-day instances sit on their UTC date, not on the evening before in New York
        assertEquals(days(2025, 3, 7, 2025, 3, 14, 2025, 3, 21), daysOf("allday", from, to));
    }

    @Test
    public void deletingAMultiDayEventNotifiesTheLoaders() {
        // 20:00 plus six hours ends at 02:00, so the event crosses midnight into a second day.
        long start = local(2025, 3, 12, 20);
        save(newEvent("Trip", start, start + 6 * HOUR, false, null));
        int day = julianDay(2025, 3, 12);
        ArrayList<BaseItem> items = ItemLoaderHelper.load(mContext, day, day + 1, null)[1];
        // the first day and the duplicate of the second; the app leaves the duplicate's slot empty
        assertEquals(2, items.size());
        final int[] changes = new int[1];
        // The observer counts change notifications on the app's event URI and its descendants.
        mContext.getContentResolver().registerContentObserver(CustomListenerProvider.EVENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        // Both loaded items, the first day and the second-day copy, are passed to one delete call.
        EventUtil.deleteEventsImpl(Robolectric.buildActivity(Activity.class).setup().get(), items.toArray(new BaseItem[0]), null, 2, null);
        TestHost.idleUntil(() -> changes[0] > 0);

        assertEquals(0, ItemLoaderHelper.load(mContext, day, day + 1, null)[1].size());
        // Exactly one notification arrives although two items were passed, both copies of the same
        // event.
        assertEquals(1, changes[0]);
    }
}
