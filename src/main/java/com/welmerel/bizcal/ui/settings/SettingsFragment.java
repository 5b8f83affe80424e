/*
 * Builds the main settings screen from R.xml.preferences and fills in entries, summaries and click
 * handlers for its preferences. Choosing the -2 value in the event length or reminder list is
 * refused and opens a minutes dialog instead, and the dialog's callback then stores the chosen
 * value and sets the summary. Import and export clicks start ImportExportActivity with mode 2 or
 * 3. When storage permission is missing, the click first records a request code, and
 * permissionGranted uses that code later to start the same activity.
 */
package com.welmerel.bizcal.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.preference.Preference;

import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.BasePreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DayMinuteHourDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Arrays;

/**
 * Acts as its own change listener for the two list preferences and as the callback for storage
 * permission results.
 */
public class SettingsFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener,
		PermissionGroupHandlerCallback {

	private IntListPreference mStartView;
    private IntListPreference mEventLength;
	private IntListPreference mReminderTimeEvents;

	/**
	 * Request code of the import or export click waiting for permission: 3033 for import, 3034 for
	 * export, or 0 before any such click.
	 */
	private int mClickedRequestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		setHasOptionsMenu(true);

		final Resources resources = mActivity.getResources();

		// color
		final int theme = com.welmerel.bizcal.data.settings.Settings.Themecolor.getTheme(mActivity);
		Preference theme_pref = findPreference("theme");
		if (theme_pref != null) {
			theme_pref.setSummary(ThemeColorPreferences.getSelectedThemeTitle(theme, mActivity));
		}

		// Start view (ListPreference)
		mStartView = (IntListPreference) findPreference("start_view");
		String[] startview_entries = resources.getStringArray(R.array.pref_ui_startview_entries);
		int[] startview_values = resources.getIntArray(R.array.pref_ui_startview_values);
		// remove the last entry from the list
		startview_entries = Arrays.copyOf(startview_entries, startview_entries.length - 1);
		// Both arrays are cut by one so the last start view option is never offered, and entries
		// stay aligned with their values.
		startview_values = Arrays.copyOf(startview_values, startview_values.length - 1);
		mStartView.setEntries(startview_entries);
		mStartView.setEntryValues(startview_values);

		// Event Length
		mEventLength = (IntListPreference) findPreference("standard_event_time");
		if (mEventLength != null) {
			// The summary is set only for a stored value of zero or more.
			if (mEventLength.getValue() >= 0) {
				String summary = DateTimeUtil.formatMinutes(getActivity(), mEventLength.getValue(), false);
				mEventLength.setSummary(summary);
			}
			mEventLength.setOnPreferenceChangeListener(this);
		}

		// Reminder Time
		mReminderTimeEvents = (IntListPreference) findPreference("standard_reminder_time_events");
		if (mReminderTimeEvents != null) {
			// At least ten values must exist here, since the loop below copies indexes 0 to 9.
			final int[] rawMinutes = resources.getIntArray(R.array.reminder_minutes);

			// Array of calculated positive minutes.
			final int[] reminderMinutes = new int[11];

			// Add values. Note the first value must be -1.
			reminderMinutes[0] = -1;
			// Shifts the resource values up by one so that index 0 holds -1, the "don't remind"
			// choice.
			for (int i = 0; i < 10; i++) {
				reminderMinutes[i + 1] = rawMinutes[i];
			}

			// The set of reminder times
			final String[] entries = new String[reminderMinutes.length];
			// Each label is built from the value at the same index, so entries and values stay
			// paired when passed on together.
			for (int i = 0; i < reminderMinutes.length; i++) {

				// -1 minutes means, there shouldn't be a reminder notification.
				// 0 minutes means, the notification equals the event start
				// Else we have to format minutes.
				if (reminderMinutes[i] == -1) {
					entries[i] = mActivity.getString(R.string.pref_eventdefaults_remindertime_dont_remind);
				} else if (reminderMinutes[i] == 0){
					entries[i] = mActivity.getString(R.string.pref_eventdefaults_remindertime_ontime);
				} else {
					entries[i] = DateTimeUtil.formatMinutes(mActivity, reminderMinutes[i], false);
				}
			}

			// Registering the listener lets onPreferenceChange catch the custom value before it is
			// stored.
			mReminderTimeEvents.setEntriesAndEntryValues(entries, reminderMinutes);
			mReminderTimeEvents.setOnPreferenceChangeListener(this);
		}

		// Notification channel settings
		final BasePreference channelPreference = (BasePreference)findPreference("notification_channel");
		if (channelPreference != null) {
			channelPreference.setOnPreferenceClickListener(mNotificationChannelClickListener);
		}

		// PrivacyPolicy
		Preference privacyPolicyPreference = findPreference("privacy_policy");
		if (privacyPolicyPreference != null) {
			privacyPolicyPreference.setOnPreferenceClickListener(preference -> {
				Util.performPrivacyPolicyClick(mActivity);
				return true;
			});
		}

		// Email contact
		Preference emailPreference = findPreference("email");
		if(emailPreference != null) {
			emailPreference.setTitle(getString(R.string.contact_us));

			emailPreference.setOnPreferenceClickListener(preference -> {
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				// ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the
				// recipient and subject travel as extras.
				sendIntent.setData(Uri.parse("mailto:"));
	        	String[] recipients = { getString(R.string.support_email) };
	        	sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
	        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.business_calendar_support));
	            // When no app can handle the intent, the exception is logged and the click still
	            // counts as handled.
	            try {
	            	startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
	            } catch (ActivityNotFoundException e) {
					LogUtil.logException(e);
	            }
				return true;
			});
		}

		// App version
		Preference versionPreference = findPreference("version");
		if (versionPreference != null) {
			versionPreference.setTitle(getString(R.string.version) + " " + "1.1.2");
		}
	}

	/**
	 * Opens the system notification settings screen for this app.
	 */
	private final Preference.OnPreferenceClickListener mNotificationChannelClickListener = preference -> {

		Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// The package extra is only added while the fragment is attached to a context.
		if (getContext() != null) {
			settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
		}
		startActivity(settingsIntent);
		return true;
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The help menu, and with it the licenses item, is only added when this store flag is set.
		if(StoreUtil.hideNotActivatedProFeatures()) {
			inflater.inflate(R.menu.activity_help, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Info
		if (itemId == R.id.help_licenses) {
			Util.showOpenSourceLicenses(mActivity);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPreferenceChange(Preference pref, Object val) {

        // Returning false keeps the old value; the dialog's callback stores the custom one
        // afterwards.
        if (pref == mReminderTimeEvents) {
            final int minutes = (Integer) val;
			if (minutes == -2) {
	            // Show a dialog if the user selected the custom option
				showReminderTimeDialog();
				return false;
			} else {
                return true;
			}
		} else if (pref == mEventLength) {
            final int minutes = (Integer) val;
			if (minutes == -2) {
				// Show a dialog if the user selected the custom option
				showEventLengthDialog();
				return false;
			} else {
                return true;
			}
		}

        // Only these two preferences register this listener, so any other change is refused.
        return false;
    }

    public void setReminderTime(Bundle result){
    	// Stays -1 when the dialog returns no result, and that -1 is then stored and used for the
    	// summary.
    	int minutes = -1;
		String summary;
    	if(result != null) {
			// Bundle.getInt gives 0 when the key is missing.
			minutes = result.getInt("extra.content.time.picker.minutes");
			summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
    	} else {
			summary = DateTimeUtil.formatMinutes(getActivity(), -1, false);
		}
		mReminderTimeEvents.setValue(minutes);
		mReminderTimeEvents.setSummary(summary);
    }

	/**
	 * Same steps as setReminderTime, but applied to the event length preference.
	 */
	public void setEventLength(Bundle result){
		int minutes = -1;
		String summary;
		if(result != null) {
			minutes = result.getInt("extra.content.time.picker.minutes");
			summary = DateTimeUtil.formatMinutes(getActivity(), minutes, false);
		} else {
			summary = DateTimeUtil.formatMinutes(getActivity(), -1, false);
		}
		mEventLength.setValue(minutes);
		mEventLength.setSummary(summary);
	}

    /**
	 * Displays a dialog so the user can input an arbitrary number of minutes.
	 */
	private void showReminderTimeDialog() {
		// setReminderTime is passed as the result callback, so the chosen minutes come back
		// through it.
		DayMinuteHourDialogFragment.showDialog(mActivity, this, "TAG:dialog.fragment.edit.reminder.time",
                this::setReminderTime,
				getString(R.string.time_before_event),
				0, true, false);
	}

	/**
	 * Displays a dialog so the user can input an arbitrary number of minutes.
	 */
	private void showEventLengthDialog() {

		// The dialog reuses the preference's own title as its heading.
		DayMinuteHourDialogFragment.showDialog(mActivity, this, "TAG:dialog.fragment.event.length",
				this::setEventLength,
                mEventLength.getTitle().toString(),
                0, true, false);
	}

	@Override
    public boolean onPreferenceTreeClick(Preference pref) {
        Intent intent = new Intent(mActivity, ImportExportActivity.class);

		// Other preference keys go to the base class unchanged.
		switch (pref.getKey()) {
            case "import_calendars":
				// Returning false here leaves the import to permissionGranted once the user allows
				// storage access.
				if(!PermissionGroupHelper.hasStoragePermission(mActivity, false)){
					doPermissionStorageRequest(3033);
					return false;
				} else {
					// Mode 2 marks import and mode 3 export for ImportExportActivity, the same
					// values used in startImportExportActivity.
					intent.putExtra("mode", 2);
				}
                break;

            case "export_calendars":
				if(!PermissionGroupHelper.hasStoragePermission(mActivity, false)){
					doPermissionStorageRequest(3034);
					return false;
				} else {
					intent.putExtra("mode", 3);
				}
                break;

            default:
                return super.onPreferenceTreeClick(pref);
        }

        startActivity(intent);
        return true;
    }

	/**
	 * The code is saved before asking, because the permission callback gets only the permission
	 * names and not the click that triggered it.
	 */
	private void doPermissionStorageRequest(int requestCode){
		mClickedRequestCode = requestCode;
		mActivity.requestStoragePermission(this, getString(R.string.permission_storage_desc), this);
	}

	@Override
	public void permissionGranted(String[] permissions) {
		if (permissions != null) {
			// Arrays.equals compares order and length, so only a result matching the storage
			// permission array in the same order starts the activity.
			if (Arrays.equals(permissions, PermissionGroupHelper.getStoragePermissionArray())) {
				startImportExportActivity();
			}
		}
	}

	@Override
	public void permissionNotGranted(String[] permissions) {
		// nothing to do here
	}

	private void startImportExportActivity(){
		// The default 0 fails this check, so a grant without an earlier import or export click
		// starts nothing.
		if(mClickedRequestCode >= 3033){
			Intent intent = new Intent(SettingsFragment.this.mActivity, ImportExportActivity.class);
			// A code above 3034 would start the activity with no mode extra.
			switch (mClickedRequestCode) {
				case 3033:
					intent.putExtra("mode", 2);
					break;

				case 3034:
					intent.putExtra("mode", 3);
					break;
			}
			SettingsFragment.this.startActivity(intent);
		}
	}
}
