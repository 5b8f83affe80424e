/*
 * Static loaders that read reminders, attendees, subtasks and an availability value from the
 * platform calendar provider and the TasksContract provider. Each turns cursor rows into model
 * objects through their fromCursor methods and closes the cursor. When the provider returns no
 * cursor, a loader yields an empty list or 0. The exception is loadEventsAttendees, which returns
 * null for a missing context or empty input.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SharedDateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ItemContentLoaderHelper {

	public static ArrayList<BaseReminder> loadEventReminders(ContentResolver cr, String eventId) {
		final ArrayList<BaseReminder> reminders = new ArrayList<>();
		Cursor reminderCursor;
		try {
			// Any exception while parsing the id or querying, such as NumberFormatException for a
			// non-numeric id, gives an empty list.
			reminderCursor = CalendarContract.Reminders.query(cr, Long.parseLong(eventId), new String[] {
					CalendarContract.Reminders._ID, CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD
			});
			if (reminderCursor == null) {
				return reminders;
			}
		} catch (Exception e) {
			return reminders;
		}

		if (reminderCursor.moveToFirst()) {
			do {
				EventReminder reminder = new EventReminder().fromCursor(reminderCursor);
				reminders.add(reminder);
			} while (reminderCursor.moveToNext());
		}
		reminderCursor.close();
		return reminders;
	}

	/**
	 * Column set shared by both attendee loaders below.
	 */
	public static final String[] ATTENDEE_PROJECTION = new String[] {
			CalendarContract.Attendees._ID,
			CalendarContract.Attendees.EVENT_ID,
			CalendarContract.Attendees.ATTENDEE_NAME,
			CalendarContract.Attendees.ATTENDEE_EMAIL,
			CalendarContract.Attendees.ATTENDEE_STATUS,
			CalendarContract.Attendees.ATTENDEE_RELATIONSHIP,
			CalendarContract.Attendees.ATTENDEE_TYPE
	};

	public static ArrayList<EventAttendee> loadEventsAttendees(Context context, List<Event> events) {
		ArrayList<EventAttendee> attendees = null;

		if (context != null && events != null && events.size() > 0) {
			attendees = new ArrayList<>();
			ContentResolver cr = context.getContentResolver();

			// Builds a quoted IN list from each event's item id; ids 5 and 7 give "event_id IN
			// ('5', '7')" once the trailing ", " is cut off.
			String inClause = "event_id IN  (";
			for (int i = 0; i < events.size(); i++) {
				inClause = inClause.concat("'" + (events.get(i)).getItemId() + "', ");
			}
			inClause = inClause.substring(0, inClause.length() - 2);
			inClause += ")";
			// Sorting by event id keeps each event's attendees next to each other in the result.
			String sortOrder = "event_id ASC";

			Cursor attendees_cursor = cr.query(CalendarContract.Attendees.CONTENT_URI, ATTENDEE_PROJECTION, inClause, null, sortOrder);

			if (attendees_cursor != null) {
				if (attendees_cursor.moveToFirst()) {
					do {
						// only attendees with an email
						EventAttendee attendee = new EventAttendee().fromCursor(attendees_cursor);
						if (attendee.getEmail() != null) {
							attendees.add(attendee);
						}
					} while (attendees_cursor.moveToNext());
				}
				attendees_cursor.close();
			}
		}
		return attendees;
	}

	public static ArrayList<EventAttendee> loadEventAttendees(ContentResolver cr, String eventDatabaseId) {
		final ArrayList<EventAttendee> attendees = new ArrayList<>();

		// Long.parseLong throws for a non-numeric id; unlike loadEventReminders, nothing here
		// catches it.
		Cursor attendees_cursor = CalendarContract.Attendees.query(cr, Long.parseLong(eventDatabaseId), ATTENDEE_PROJECTION);
		if (attendees_cursor != null) {
			if (attendees_cursor.moveToFirst()) {
				do {
					// the organizer goes first
					EventAttendee attendee = new EventAttendee().fromCursor(attendees_cursor);
					// Every organizer is inserted at index 0, so with several organizers the last
					// one read ends up first.
					int position = attendee.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER ? 0 : attendees.size();
					attendees.add(position, attendee);
				} while (attendees_cursor.moveToNext());
			}
			attendees_cursor.close();
		}

		return attendees;
	}

	public static ArrayList<BaseReminder> loadTaskReminders(ContentResolver cr, String databaseId) {
		final ArrayList<BaseReminder> rem = new ArrayList<>();

		// Reads all columns for the task's reminders in the provider's default order.
		Cursor reminder_cursor = cr.query(TasksContract.Reminders.getTaskContentUri(databaseId), null, null, null, null);

		if (reminder_cursor != null) {
			if (reminder_cursor.moveToFirst()) {
				do {
					TaskReminder reminder = new TaskReminder().fromCursor(reminder_cursor);
					rem.add(reminder);
				} while (reminder_cursor.moveToNext());
			}
			reminder_cursor.close();
		}

		return rem;
	}

	public static ArrayList<BaseReminder> loadBirthdayReminders(ContentResolver cr, String databaseId) {
		final ArrayList<BaseReminder> rem = new ArrayList<>();

		// Same pattern as loadTaskReminders, on the birthday reminder URI.
		Cursor reminder_cursor = cr.query(TasksContract.BirthdayReminders.getBirthdayContentUri(databaseId), null, null, null, null);

		if (reminder_cursor != null) {
			if (reminder_cursor.moveToFirst()) {
				do {
					BirthdayReminder reminder = new BirthdayReminder().fromCursor(reminder_cursor);
					rem.add(reminder);
				} while (reminder_cursor.moveToNext());
			}
			reminder_cursor.close();
		}

		return rem;
	}

	/**
	 * Loads all non-trashed subtasks of a parent task, sorted by title.
	 *
	 * @param parentDatabaseId: The id of the parent task
	 */
	public static ArrayList<Task> loadSubTasks(String parentDatabaseId, Context context) {
		final ArrayList<Task> list = new ArrayList<>();
		ContentResolver cr = context.getContentResolver();
		Cursor subTasksCursor = cr.query(TasksContract.Tasks.CONTENT_URI, null,
				"task_parent_id = ? AND task_trashed = 0",
				new String[] {parentDatabaseId},
				"task_title ASC");
		if (subTasksCursor != null) {
			if (subTasksCursor.moveToFirst()) {
				// Taken once so every subtask is compared against the same instant.
				long currentTimeInMillis = System.currentTimeMillis();
				long todayMillis = 0;
				int todayJulian = 0;
				boolean showOverdueToday = Settings.Ui.getTasksShowOverdueToday(context);
				if (showOverdueToday) {
					Calendar todayCalendar = Calendar.getInstance();
					todayJulian = SharedDateTimeUtil.getJulianDay(todayCalendar);
					SharedDateTimeUtil.setToMidnight(todayCalendar);
					// Adds the zone offset to local midnight, giving the local date as UTC
					// wall-clock millis; in UTC+2, local midnight is 22:00 UTC the day before, and
					// the added two hours give 00:00 UTC of the local date.
					todayMillis = todayCalendar.getTimeInMillis() + todayCalendar.getTimeZone().getOffset(todayCalendar.getTimeInMillis());
				}

				do {
					Task item = new Task().fromCursor(subTasksCursor, context);
					item.setExtraSubtask(true);
					// Subtasks whose dtstart is Long.MAX_VALUE have no start and are never moved
					// to today.
					if (item.getDtstart() != Long.MAX_VALUE && showOverdueToday) {
						item.moveOverdueToToday(todayMillis, todayJulian, currentTimeInMillis);
					}
					list.add(item);
				} while (subTasksCursor.moveToNext());
			}
			subTasksCursor.close();
		}
		return list;
	}

	public static int loadAvailabilitySamsungExchange(ContentResolver cr, String eventDatabaseId) {
		Uri eventDetailsUri = CalendarContract.Events.CONTENT_URI;
		Uri.Builder eventUrlBuilder = eventDetailsUri.buildUpon();
		ContentUris.appendId(eventUrlBuilder, Long.parseLong(eventDatabaseId));

		// Reads the single event row by id, asking for the column by its raw name
		// "availabilityStatus".
		Cursor cursor = cr.query(eventUrlBuilder.build(),
				new String[] {"availabilityStatus"},
				null, null, null);

		// Stays 0 when there is no cursor or no row for the event.
		int availabilityStatus = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				availabilityStatus = cursor.getInt(0);
			}
			cursor.close();
		}
		return availabilityStatus;
	}
}
