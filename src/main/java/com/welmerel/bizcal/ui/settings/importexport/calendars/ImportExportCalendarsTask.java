/*
 * Runs a calendar export, or an import from an iCalendar file, driven by a Bundle built by the
 * static factories. The constructor reads that Bundle and creates either an ExportCalendars or an
 * ImportCalendars helper, never both. Every later step either branches on which helper is non-null
 * or assumes the matching one exists. onPreExecute hands the progress listener to the helper and
 * exportData or importData does the work. exportFinished or importFinished then turns the helper's
 * counters and error flags into a negative result code.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.app.Activity;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class ImportExportCalendarsTask extends BaseAsyncTask {

	private static final String KEY_CALENDAR_IDS = "calendar_ids";
	private static final String KEY_CALENDAR_TITLES = "calendar_titles";
	private static final String KEY_EXPORT_ATTENDEES = "export_attendees";
	private static final String KEY_IMPORT_ATTENDEES = "import_attendees";
	private static final String KEY_CALENDAR_FILE = "calendar_file";
	private static final String KEY_SELECTED_CALENDAR = "selected_calendar";

	private ExportCalendars mExportCalendars;
	private final boolean mExportAttendees;
	private ImportCalendars mImportCalendars;
	private final boolean mImportAttendees;
	private BaseCollection mSelectedCalendar;

	/**
	 * Holds the keys shared by both directions; the "importData" flag is true for export bundles,
	 * and the constructor reads it as exportData to choose the branch.
	 */
	private static Bundle createBundle(boolean exportData) {
		Bundle args = new Bundle();
		args.putBoolean("importData", exportData);
		args.putString("async_task", ImportExportCalendarsTask.class.getName());
		args.putInt("title_id", exportData ? R.string.export_calendars : R.string.import_calendars);
		args.putBoolean("indeterminate_bar", false);
		args.putInt("result_import_success_id", R.plurals.import_calendars_success);
		args.putInt("result_import_invalid_file_plural_id", R.plurals.import_calendars_invalid_ics_file);
		args.putInt("result_import_invalid_items_id", R.plurals.import_calendars_invalid_events);
		args.putInt("result_import_partly_success_id", R.plurals.import_calendars_partly_success);
		args.putInt("result_export_success_id", R.plurals.export_calendars_success);
		return args;
	}

	/**
	 * importEvents is stored as the import-attendees flag, and selectedCalendar must be the Gson
	 * JSON form of a CalendarModel, which the constructor parses back.
	 */
	public static Bundle createImportBundle(boolean importEvents, String importFile, String selectedCalendar) {
		Bundle args = createBundle(false);
		args.putBoolean(KEY_IMPORT_ATTENDEES, importEvents);
		args.putString(KEY_CALENDAR_FILE, importFile);
		args.putString(KEY_SELECTED_CALENDAR, selectedCalendar);
		return args;
	}

	public static Bundle createExportBundle(boolean exportAttendees, String[] calendarIds, String[] calendarTitles, boolean sendMail) {
		Bundle args = createBundle(true);
		args.putBoolean(KEY_EXPORT_ATTENDEES, exportAttendees);
		args.putStringArray(KEY_CALENDAR_IDS, calendarIds);
		args.putStringArray(KEY_CALENDAR_TITLES, calendarTitles);
		args.putBoolean("email", sendMail);
		return args;
	}

	public ImportExportCalendarsTask(Activity activity, Bundle args) {
		super(activity, args);
		String[] calendarIds = args.getStringArray(KEY_CALENDAR_IDS);
		String[] calendarTitles = args.getStringArray(KEY_CALENDAR_TITLES);
		mExportAttendees = args.getBoolean(KEY_EXPORT_ATTENDEES);
		mImportAttendees = args.getBoolean(KEY_IMPORT_ATTENDEES);
		boolean sendMail = args.getBoolean("email");
		boolean exportData = args.getBoolean("importData");

		// Only one helper is created and the other stays null, which onPreExecute and
		// setProgressListener rely on to tell the two modes apart.
		if (exportData) {
			mExportCalendars = new ExportCalendars(activity, calendarIds);
			mExportCalendars.initFileStream(sendMail, calendarTitles, false);
		} else {
			String file = args.getString(KEY_CALENDAR_FILE);
			mImportCalendars = new ImportCalendars(activity,file);
			// The target calendar arrives as JSON and is rebuilt as a CalendarModel so that
			// importFinished can read its account type.
			mSelectedCalendar = Util.getGson().fromJson(args.getString(KEY_SELECTED_CALENDAR), CalendarModel.class);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressChanged(0);

		if (mExportCalendars != null) {
			mExportCalendars.setProgressListener(mProgressListener);
			// Clears any error flag left from an earlier run before the export starts.
			mExportCalendars.setExportError(false);
		} else {
			mImportCalendars.setProgressListener(mProgressListener);
		}
	}

	@Override
	protected void exportData() {

		mExportCalendars.export(mExportAttendees, false, null);

		if (mExportCalendars.getNumberOfEvents() == 0) {
			noItemsToExport();
		}
	}

	@Override
	protected int exportFinished(boolean sendMail) {
		progressChanged(mExportCalendars.getNumberOfEvents());
		// An export error takes precedence over mail: the flag is reset and -6 returned; otherwise
		// -8 is returned after starting the mail with the file, or -9 without mail.
		if (mExportCalendars.isExportError()) {
			mExportCalendars.setExportError(false);
			return -6;
		}
		if (sendMail) {
			startMail(mExportCalendars.getFile());
			return -8;
		} else {
			return -9;
		}
	}

	@Override
	protected void importData() {
		mImportCalendars.importFromIcal(mSelectedCalendar, mImportAttendees);
	}

	@Override
	protected int importFinished() {
		final int size = mImportCalendars.getNumberOfEvents();

		// The checks run in order: -2 on a critical error, then -3 when errors left zero events
		// imported, then -11 or -5 depending on the after-sync notice, with -4 for an import that
		// had errors but still imported events.
		if (mImportCalendars.isCriticalError()) {
			return -2;
		}

		String accountType = mSelectedCalendar.getAccountType();

		if (mImportCalendars.isImportError() && mImportCalendars.getImportedEventCounter() == 0) {
			return -3;

		} else if (mImportCalendars.getRecEventData().size() != 0 && !"com.htc.pcsc".equalsIgnoreCase(accountType) && !"com.motorola.calendar".equalsIgnoreCase(accountType) && !"localhost".equalsIgnoreCase(accountType) && !"local".equalsIgnoreCase(accountType)) {
			if (mImportCalendars.isShowRecAfterSyncInfo()) {
				return -11;
			} else {
				return -5;
			}
		} else {
			progressChanged(size);
			if (mImportCalendars.isImportError()) {
				return -4;
			} else if (mImportCalendars.isShowRecAfterSyncInfo()) {
				return -11;
			} else {
				return -5;
			}
		}
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		super.setProgressListener(progressListener);
		if (mImportCalendars != null)
			mImportCalendars.setProgressListener(progressListener);
	}
}
