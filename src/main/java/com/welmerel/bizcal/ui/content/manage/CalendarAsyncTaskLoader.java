package com.welmerel.bizcal.ui.content.manage;

import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.provider.CustomListenerProvider;

/**
 * Loads the calendars of the manage screen. It reloads whenever the calendars of the calendar
 * provider or the app's own calendar notifications change.
 */
class CalendarAsyncTaskLoader extends BaseCollectionAsyncTaskLoader {
    private final boolean mShowSchoolHolidays;

    CalendarAsyncTaskLoader(Context context, boolean showSchoolHolidays) {
        super(context, new Uri[]{CalendarContract.Calendars.CONTENT_URI, CustomListenerProvider.CALENDAR_URI});
        mShowSchoolHolidays = showSchoolHolidays;
    }

    @Override
    public AsyncTaskLoaderItemsWrapper loadInBackground() {
        return ManageFragmentLoaderHelper.loadCalendars(getContext(), mShowSchoolHolidays);
    }
}
