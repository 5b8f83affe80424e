/*
 * Reads calendars from the platform Calendars provider and turns rows into CalendarModel objects.
 * Every loader reaches the seven-argument getCalendarCursor, which checks calendar permission,
 * hides rows flagged deleted unless asked, and can narrow the query to one row id.
 * loadCalendarsList adds the writable filter, the ordering by account type or name, the visibility
 * fallback and the favourite sort, and loadCalendars wraps it as an array. loadCalendar and
 * loadHolidaysCalendars build their own selections. Each loader closes the cursor it opened.
 */
package com.welmerel.bizcal.data.ops;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;
import java.util.Collections;

public class CalendarLoaderHelper {

	/**
	 * These are the columns every loader in this class requests, so changing them changes what
	 * each cursor handed to CalendarModel.fromCursor contains.
	 */
	public static final String[] CALENDAR_PROJECTION = new String[] {
			Calendars._ID,
			Calendars.ACCOUNT_NAME,
			Calendars.ACCOUNT_TYPE,
			Calendars.OWNER_ACCOUNT,
			Calendars.CALENDAR_DISPLAY_NAME,
			Calendars.CALENDAR_COLOR,
			Calendars.CALENDAR_COLOR_KEY,
			Calendars.CALENDAR_TIME_ZONE,
			Calendars.IS_PRIMARY,
			Calendars.VISIBLE,
			Calendars.CALENDAR_ACCESS_LEVEL};

	public static Cursor getCalendarCursor(Context context, boolean includeDeleted) {
		return getCalendarCursor(context, CALENDAR_PROJECTION, null, null, null, includeDeleted, -1);
	}

	public static Cursor getCalendarCursor(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean includeDeleted) {
		return getCalendarCursor(context, projection, selection, selectionArgs, sortOrder, includeDeleted, -1);
	}

	/**
	 * Returns null without calendar permission, so callers must check for null. An id of -1
	 * queries the whole table, and any other id is appended to the content URI.
	 */
	public static Cursor getCalendarCursor(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean includeDeleted, long id) {
		if(PermissionGroupHelper.hasCalendarPermission(context)) {
			if(!includeDeleted) {
				if(TextUtils.isEmpty(selection)) {
					// The deleted clause is joined with AND, so it narrows a caller's selection
					// rather than replacing it; for example, "_id = ?" becomes "_id = ? AND
					// deleted == 0".
					selection = Calendars.DELETED + " == 0";
				} else {
					selection += " AND " + Calendars.DELETED + " == 0";
				}
			}
			Uri baseUri = Calendars.CONTENT_URI;
			if(id != -1) {
				baseUri = ContentUris.withAppendedId(baseUri, id);
			}

			return context.getContentResolver().query(baseUri, projection, selection, selectionArgs, sortOrder);
		} else {
			return null;
		}
	}

	@SuppressLint("MissingPermission")
	public static CalendarModel loadCalendar(Context context, String id, boolean onlyWritable) {
		String selection = Calendars._ID + " = ?";

		if(onlyWritable) {
			// Keeps only access levels above 400, the CalendarContract override level, so
			// contributor, editor, owner and root remain.
			selection += " AND " + Calendars.CALENDAR_ACCESS_LEVEL + " > 400";
		}

		String[] selectionArgs = new String[]{ id };

		// includeDeleted is false, so a calendar flagged deleted is never found. No matching row,
		// or no permission, leaves the result null.
		Cursor cursor = CalendarLoaderHelper.getCalendarCursor(context, CALENDAR_PROJECTION, selection, selectionArgs,null, false);

		CalendarModel calendar = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				calendar = new CalendarModel().fromCursor(context, cursor);
			}
			cursor.close();
		}
		return calendar;
	}

	/**
	 * Returns null when permission is missing, whereas loadCalendarsList returns an empty list in
	 * that case. Deleted calendars are always excluded here.
	 */
	public static CalendarModel[] loadCalendars(Context context, boolean onlyWritable, boolean sortByAccountType, boolean favoriteOnTop) {
		if(!PermissionGroupHelper.hasCalendarPermission(context)) {
			return null;
		} else {
			ArrayList<CalendarModel> list = loadCalendarsList(context, onlyWritable, sortByAccountType, favoriteOnTop, false);
			return list.toArray(new CalendarModel[0]);
		}
	}

	@SuppressLint("ObsoleteSdkInt")
	public static ArrayList<CalendarModel> loadCalendarsList(Context context, boolean onlyWritable, boolean sortByAccountType, boolean favoriteOnTop, boolean includeDeleted) {
		if(!PermissionGroupHelper.hasCalendarPermission(context)) {
			return new ArrayList<>();
		}

		String selection = null;
		if(onlyWritable) {
			selection = Calendars.CALENDAR_ACCESS_LEVEL + " > 400";
		}

		String sortOrder;
		if(sortByAccountType) {
			// Groups calendars by account type (own accounts first, holiday and local calendars last)
			sortOrder = "CASE WHEN account_type = 'com.welmerel.calendar' THEN 0 WHEN account_type = 'com.google' THEN 1 WHEN account_type LIKE '%eas%' THEN 2 WHEN account_type LIKE '%exchange%' THEN 3 WHEN account_type LIKE '%com.welmerel.calendarstore.ACCOUNT%' THEN 5 WHEN account_type = 'LOCAL' AND account_name LIKE '%holidays_account%' THEN 6 WHEN account_type = 'com.htc.pcsc' AND account_name LIKE '%holidays_account%' THEN 7 WHEN account_type = 'LOCAL' AND account_name LIKE '%school_holidays%' THEN 8 WHEN account_type = 'com.htc.pcsc' AND account_name LIKE '%school_holidays%' THEN 9 WHEN account_type = 'LOCAL' AND account_name NOT LIKE '%holidays_account%' THEN 10 WHEN account_type = 'com.htc.pcsc' AND account_name NOT LIKE '%holidays_account%' THEN 11 ELSE 4 END ASC, account_name ASC, isPrimary DESC, calendar_access_level DESC, calendar_displayName COLLATE NOCASE ASC";
		} else {
			sortOrder = Calendars.CALENDAR_DISPLAY_NAME + " ASC";
		}

		Cursor cursor = CalendarLoaderHelper.getCalendarCursor(context, CALENDAR_PROJECTION, selection, null, sortOrder, includeDeleted);

		if(cursor != null) {

			boolean deviceHasEmuiRom = EventUtil.deviceHasEmuiRom();
			ArrayList<CalendarModel> resultList = new ArrayList<>();
			ArrayList<CalendarModel> unimportantCalendars = new ArrayList<>();

			// Rewinding to before the first row lets the moveToNext loop visit row 0 as well.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				CalendarModel calendar = (CalendarModel) new CalendarModel().fromCursor(context, cursor, deviceHasEmuiRom);

				// With onlyWritable, a calendar whose favourite value is -1 or lower is kept only
				// if it is visible or is the standard or last-used calendar; the rest are set
				// aside. Without onlyWritable every row is kept.
				if(onlyWritable && calendar.getFavorite() <= -1) {
					if(calendar.isVisible() || calendar.getId().equals(Long.toString(Settings.EventDefaults.getStandardCalendar(context))) || calendar.getId().equals(Long.toString(SettingsHelper.Eventdefaults.getLastUsedCalendarId(context)))) {
						resultList.add(calendar);
					} else {
						unimportantCalendars.add(calendar);
					}
				} else {
					resultList.add(calendar);
				}
			}
			cursor.close();

			// If filtering left nothing, the set-aside calendars are returned instead, without the
			// favourite sort, so a writable request does not come back empty when writable
			// calendars exist.
			if(resultList.size() == 0) {
				return unimportantCalendars;
			}

			if(favoriteOnTop) {
				// Calendars with favourite -1 sink below all others; otherwise lower favourite
				// values come first, so 3, -1, 1 sorts as 1, 3, -1. Ties, including two -1 values,
				// fall through to a name comparison that puts null names last.
				Collections.sort(resultList, (calendar1, calendar2) -> {
                    if(calendar1.getFavorite() == -1 || calendar2.getFavorite() == -1) {
                        if(calendar1.getFavorite() != -1) {
                            return -1;
                        } else if(calendar2.getFavorite() != -1) {
                            return 1;
                        }
                    } else if(calendar1.getFavorite() > calendar2.getFavorite()) {
                        return 1;
                    } else if(calendar1.getFavorite() < calendar2.getFavorite()) {
                        return -1;
                    }

                    //noinspection NullableProblems
                    return calendar1.getName() == null ? 1 : calendar2.getName() == null ? -1 : calendar1.getName().compareTo(calendar2.getName());
                });
			}
			return resultList;
		}

		// Reached when the query gave no cursor, so callers get a list and never null.
		return new ArrayList<>();
	}

	/**
	 * Matches the keyword anywhere in the account name, so holidays matches holidays_account.
	 * Deleted calendars are excluded, missing permission gives an empty list, and rows are built
	 * with the EMUI flag false.
	 */
	public static ArrayList<CalendarModel> loadHolidaysCalendars(Context context, String keyword) {
		ArrayList<CalendarModel> calendars = new ArrayList<>();
		String selection = Calendars.ACCOUNT_NAME + " LIKE ?";
		String[] selectionArgs = new String[]{ "%" + keyword + "%" };
		Cursor cursor = CalendarLoaderHelper.getCalendarCursor(context, CALENDAR_PROJECTION, selection, selectionArgs, null, false);

		if(cursor != null) {
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				calendars.add((CalendarModel) new CalendarModel().fromCursor(context, cursor, false));
			}
			cursor.close();
		}
		return calendars;
	}
}
