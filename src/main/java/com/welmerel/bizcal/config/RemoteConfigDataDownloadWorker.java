/*
 * Runs as a WorkManager job that fetches the remote configuration JSON over HTTP and copies its
 * values into settings. All runs share one lazily built OkHttp client with a disk cache. Each run
 * builds a Retrofit service on that client, executes the call synchronously, and stores the
 * analytics flag and school-holiday data when present. The download time is recorded and success
 * is returned even when the request fails, so WorkManager does not retry this job because of that
 * result.
 */
package com.welmerel.bizcal.config;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class RemoteConfigDataDownloadWorker extends Worker {

    /**
     * Built on the first run and reused afterwards, so runs share one response cache.
     */
    private static OkHttpClient sOkHttpClient;
    private static final Object LOCK = new Object();

    public RemoteConfigDataDownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();

        // Create okHttp client
        if (sOkHttpClient == null) {
            synchronized (LOCK) {
                File cacheDir = new File(context.getCacheDir().getAbsolutePath());
                // The response cache lives in the app cache directory with an 8192-byte limit.
                Cache cache = new Cache(cacheDir, 8192);
                sOkHttpClient = new OkHttpClient.Builder().cache(cache).build();
            }
        }

        // build the retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://remote-config.example/")
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        WebAPIService webAPIService = retrofit.create(WebAPIService.class);
        // Retrofit implements the interface below, and the Gson converter parses the body into
        // RemoteConfigData.
        Call<RemoteConfigData> remoteConfigDataCall = webAPIService.getRemoteConfigData();

        if (remoteConfigDataCall != null) {
            Response<RemoteConfigData> remoteConfigDataResponse = null;
            try {
                // Blocks the worker thread; any exception, such as a network error, is logged and
                // leaves the response null.
                remoteConfigDataResponse = remoteConfigDataCall.execute();
            } catch (Exception e) {
                LogUtil.logException(e);
            }
            // Unsuccessful responses and null bodies are skipped, so previously stored settings
            // stay unchanged.
            if (remoteConfigDataResponse != null && remoteConfigDataResponse.isSuccessful()) {
                RemoteConfigData remoteConfigData = remoteConfigDataResponse.body();
                if (remoteConfigData != null) {
                    // cool, the call worked, we got some data, lets store it somewhere
                    // tools
                    Tools tools = remoteConfigData.getTools();
                    if (tools != null) {
                        // Only the analytics flag is copied from the tools object.
                        SettingsHelper.Setup.setRemoteToolsEnableFlurryAnalytics(context, tools.isEnableFlurryAnalytics());
                    }
                    // school holidays
                    SchoolHolidays schoolHolidays = remoteConfigData.getSchoolHolidays();
                    if (schoolHolidays != null) {
                        storeSchoolHolidaysDataInPreferences(context, schoolHolidays);
                    }
                }
            }
        }

        // Written on every run, whether or not the download succeeded.
        SettingsHelper.Setup.setRemoteConfigDataLastTimeDownloadedInMillis(context, System.currentTimeMillis());
        return ListenableWorker.Result.success();
    }

    private void storeSchoolHolidaysDataInPreferences(Context context, SchoolHolidays schoolHolidays) {
        // The forced update time is stored whenever the object is present, even when the country
        // list is missing.
        SettingsHelper.Setup.setSchoolHolidaysForcedUpdateTime(context, schoolHolidays.getForcedUpdateTime());
        // countriesWithSchoolHolidays
        String[] array = schoolHolidays.getCountriesWithSchoolHolidays();
        // A null or empty array leaves the previously stored country set in place.
        if (array != null && array.length > 0) {
            SettingsHelper.Setup.setCountriesWithSchoolHolidays(context, new HashSet<>(Arrays.asList(array)));
        }
    }

    private interface WebAPIService {

        /**
         * This path is resolved against the base URL given to the Retrofit builder.
         */
        @GET("bizcal2/remoteconfig_simple_calendar.json")
        Call<RemoteConfigData> getRemoteConfigData();
    }
}
