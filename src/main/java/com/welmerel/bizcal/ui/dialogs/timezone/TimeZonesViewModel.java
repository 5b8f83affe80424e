/*
 * Loads all available time zones on a background thread, at most once per ViewModel, and publishes
 * them as LiveData. The 24-hour flag and AM/PM labels are read from the application once, at
 * construction, and used to format every item.
 */
package com.welmerel.bizcal.ui.dialogs.timezone;

import android.app.Application;
import android.text.format.DateFormat;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welmerel.androidextensions.timezonepicker.TimeZoneItem;
import com.welmerel.androidextensions.timezonepicker.TimeZoneUtil;
import com.welmerel.calendar.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimeZonesViewModel extends AndroidViewModel {

    private final boolean mIs24h;
    private final String mAm;
    private final String mPm;
    private MutableLiveData<List<TimeZoneItem>> mTimeZoneList;
    private final ExecutorService mThreadExecutor = Executors.newCachedThreadPool();

    public TimeZonesViewModel(Application application) {
        super(application);
        mIs24h = DateFormat.is24HourFormat(application);
        mAm = application.getString(R.string.am);
        mPm = application.getString(R.string.pm);
    }

    /**
     * The first call creates the LiveData and starts the load; later calls return the same
     * instance, whose value stays null until the load posts.
     */
    public LiveData<List<TimeZoneItem>> getTimeZoneList() {
        if (mTimeZoneList == null) {
            mTimeZoneList = new MutableLiveData<>();
            loadTimeZones();
        }
        return mTimeZoneList;
    }

    private void loadTimeZones() {
        mThreadExecutor.submit(() -> {
            List<TimeZoneItem> timeZones = TimeZoneUtil.loadAvailableTimeZones(getApplication(), mIs24h, mAm, mPm);
            // postValue is used because this runs off the main thread; observers receive the list
            // on the main thread.
            mTimeZoneList.postValue(timeZones);
        });
    }
}
