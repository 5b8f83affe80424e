/*
 * Refreshes holiday calendars that were set up earlier, once their data is about a month old.
 * checkForHolidaysUpdates reads the last-update times from SettingsHelper and enqueues this worker
 * through WorkManager, once for public and once for school holidays. For each holidays calendar,
 * doWork turns the account name into a server file path. It downloads the file if it changed since
 * the last update, deletes the calendar's existing events and refills it with the parsed items.
 * The last-update time is stored only when the loop finishes or no calendars exist, and that time
 * gates the next scheduling check.
 */
package com.welmerel.bizcal.data.schoolholidays;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.HolidaysDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class HolidaysUpdateWorker extends Worker {

  public HolidaysUpdateWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
  }


  /**
   * Public holidays are checked first, then school holidays, and each call may enqueue its own
   * request.
   */
  public static void checkForHolidaysUpdates(final Context context) {
    checkForHolidaysUpdates(context, false);
    checkForHolidaysUpdates(context, true);
  }


  private static void checkForHolidaysUpdates(Context context, boolean isSchoolHolidays) {
    long lastUpdate;
    if (isSchoolHolidays) {
      lastUpdate = SettingsHelper.Setup.getLastUpdateSchoolHolidays(context);
    } else {
      lastUpdate = SettingsHelper.Setup.getLastUpdatePublicHolidays(context);
    }

    // Skip checking for updates if holidays are not in use
    if (lastUpdate == 0) {
      return;
    }

    // Schedule an update if the last one is over 30 days old or, for school holidays, older than the forced update time
    if ((DateUtils.DAY_IN_MILLIS * 30) + lastUpdate > System.currentTimeMillis() &&
        (!isSchoolHolidays || lastUpdate >= SettingsHelper.Setup.getSchoolHolidaysForcedUpdateTime(context)) ||
        !NetworkUtil.checkNetworkConnection(context)) {
      // Because && binds tighter than ||, this returns when there is no network. It also returns
      // when the last update is under 30 days old and, for school holidays, not older than the
      // forced update time. With a last update 10 days ago, public holidays are skipped, but
      // school holidays still update if the forced time is later than that update.
      return;
    }

    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(HolidaysUpdateWorker.class)
        .addTag(HolidaysUpdateWorker.class.getName());
    builder.setInputData(
        new Data.Builder()
            .putBoolean("school_holidays", isSchoolHolidays)
            .build())
        .addTag(HolidaysUpdateWorker.class.getName());

    // Using the same unique name with APPEND queues the public and school requests one after the
    // other instead of replacing a pending one.
    WorkManager.getInstance(context).enqueueUniqueWork(HolidaysUpdateWorker.class.getName(), ExistingWorkPolicy.APPEND, builder.build());
  }


  /**
   * Expects a path that starts with the three characters dk_. A bare region name becomes a region
   * plus city path, so dk_Hovedstaden becomes dk_Hovedstaden_Kobenhavn. Paths that already have an
   * underscore after the prefix, and unknown regions, only pass through replaceSpecialChars.
   */
  private String repairFilePathForDenmark(String filePath) {
    String zone = filePath.substring(3);
    if (!zone.contains("_")) {
      switch(zone) {
        case "Hovedstaden":
          filePath = "dk_Hovedstaden_Kobenhavn";
          break;
        case "Midtjylland":
          filePath = "dk_Midtjylland_Arhus";
          break;
        case "Nordjylland":
          filePath = "dk_Nordjylland_Aalborg";
          break;
        case "Sjælland":
          filePath = "dk_Sjaelland_Roskilde";
          break;
        case "Syddanmark":
          filePath = "dk_Syddanmark_Odense";
          break;
        default:
          filePath = HolidaysDialogFragment.replaceSpecialChars(filePath);
      }
    } else {
      filePath = HolidaysDialogFragment.replaceSpecialChars(filePath);
    }
    return filePath;
  }


  /**
   * Maps eng, nir, sct and wls to gbr and sui to che; any other code is returned as it is.
   */
  private String convertCountryForPublicHolidays(String country) {
    switch (country) {
      case "eng":
      case "nir":
      case "sct":
      case "wls":
        country = "gbr";
        break;
      case "sui":
        country = "che";
        break;
    }
    return country;
  }


  /**
   * Rewrites a stored public-holidays path, a three-letter country code plus an optional _region,
   * into the server's naming. eng, nir, sct and wls become gbr_England, gbr_Northern-Ireland,
   * gbr_Scotland or gbr_Wales, and any region is dropped. A bare code such as sui becomes che.
   */
  private String convertFilePathForPublicHolidays(String filePath) {
    String country = filePath.substring(0, 3);
    String convertedCountry = convertCountryForPublicHolidays(country);
    if (!country.equals(convertedCountry)) {
      if ("gbr".equals(convertedCountry)) {
        String countryValue;
        switch (country) {
          case "eng":
            countryValue = "England";
            break;
          case "nir":
            countryValue = "Northern-Ireland";
            break;
          case "sct":
            countryValue = "Scotland";
            break;
          case "wls":
            countryValue = "Wales";
            break;
          default:
            countryValue = "England";
        }
        return convertedCountry + "_" + countryValue;
      }
    }

    if (filePath.length() == 3) {
      return convertedCountry;
    }

    // Region names for deu and nzl are changed to the names used on the server, so deu_Bavaria
    // becomes deu_Bayern before special characters are replaced.
    String region = filePath.substring(4);
    if ("deu".equals(convertedCountry)) {
      switch (region) {
        case "Saxony-Anhalt":
          region = "Sachsen-Anhalt";
          break;
        case "Saxony":
          region = "Sachsen";
          break;
        case "North Rhine-Westphalia":
          region = "Nordrhein-Westfalen";
          break;
        case "Thuringia":
          region = "Thueringen";
          break;
        case "Hesse":
          region = "Hessen";
          break;
        case "Bavaria":
          region = "Bayern";
          break;
        case "Lower Saxony":
          region = "Niedersachsen";
          break;
        case "Rhineland-Palatinate":
          region = "Rheinland-Pfalz";
          break;
      }
    } else if ("nzl".equals(convertedCountry)) {
      switch (region) {
        case "South Canterbury":
          region = "Canterbury";
          break;
        case "Chatham Islands":
          region = "Chatham-Islands-Territory";
          break;
        case "Westland":
          region = "West-Coast";
          break;
      }
    }

    region = HolidaysDialogFragment.replaceSpecialChars(region);

    // When neither the country nor the region changed, the original path is returned untouched.
    if (country.equals(convertedCountry) && filePath.substring(4).equals(region)) {
      return filePath;
    }

    return convertedCountry + "_" + region;
  }


  @Override
  public Result doWork() {
    Context context = getApplicationContext();

    Data inputData = getInputData();

    boolean isSchoolHolidays = inputData.getBoolean("school_holidays", false);

    long newUpdateTimestamp = System.currentTimeMillis();

    ArrayList<CalendarModel> calendars = CalendarLoaderHelper.loadHolidaysCalendars(context, isSchoolHolidays ? "school_holidays" : "holidays_account");
    // With no holidays calendars the timestamp is still stored, so the next check waits another 30
    // days.
    if (calendars.size() == 0) {
      if (isSchoolHolidays) {
        SettingsHelper.Setup.setLastUpdateSchoolHolidays(context, newUpdateTimestamp);
      } else {
        SettingsHelper.Setup.setLastUpdatePublicHolidays(context, newUpdateTimestamp);
      }
      return Result.success();
    }

    // This is the length of the account-name prefix plus one separator character. For school
    // holidays, the account school_holidays_dk_Hovedstaden gives the path dk_Hovedstaden and the
    // country dk.
    int stepLength = (isSchoolHolidays ? "school_holidays" : "holidays_account").length() + 1;

    loop:
    for (CalendarModel calendar : calendars) {
      String countryCode = calendar.getAccountName().substring(stepLength);

      String originalCountryCode;
      if (countryCode.indexOf("_") != -1) {
        originalCountryCode = countryCode.substring(0, countryCode.indexOf("_"));
      } else {
        originalCountryCode = countryCode;
      }

      if ("be".equals(countryCode) && isSchoolHolidays && SettingsHelper.Setup.getBelgiumSchoolHolidaysReAddHintState(context) != 2) {
        // Unless the hint state is already 2, finding this calendar sets it to 1.
        SettingsHelper.Setup.setBelgiumSchoolHolidaysReAddHintState(context, 1);
      }

      if ("dk".equals(originalCountryCode) && isSchoolHolidays) {
        countryCode = repairFilePathForDenmark(countryCode);
      } else if (!isSchoolHolidays) {
        // For public holidays, the folder comes from the converted country prefix, while the file
        // name gets the full path conversion.
        originalCountryCode = convertCountryForPublicHolidays(originalCountryCode);
        countryCode = convertFilePathForPublicHolidays(countryCode);
      }

      StringBuilder finalUrl = new StringBuilder();
      if (isSchoolHolidays) {
        finalUrl.append("https://www.holidays-host.example/files/school_holidays/");
      } else {
        finalUrl.append("https://www.holidays-host.example/files/public_holidays/");
      }
      finalUrl.append(originalCountryCode).append("/");
      finalUrl.append(countryCode);


      HttpURLConnection connection = null;

      ArrayList<String> lines = new ArrayList<>();
      URL urlConnect;
      try {
        urlConnect = new URL(finalUrl.toString() + (isSchoolHolidays ? "_schoolholidays.txt" : "_public-holidays.txt"));
        connection = (HttpsURLConnection) urlConnect.openConnection();
        // A last-modified value of 0 means the server sent none, so the file is downloaded.
        // Otherwise, files older than the stored last update are skipped and the calendar keeps
        // its events.
        long lastModified = connection.getLastModified();
        // Skip files that were not modified since the last update
        if (lastModified != 0 && ((isSchoolHolidays && lastModified < SettingsHelper.Setup.getLastUpdateSchoolHolidays(context)) || (!isSchoolHolidays && lastModified < SettingsHelper.Setup.getLastUpdatePublicHolidays(context)))) {
          connection.disconnect();
          continue;
        }
        connection.disconnect();

        InputStream inputStream = urlConnect.openStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

        String line;
        try {
          while ((line = in.readLine()) != null) {
            if (line.trim().length() > 0) {
              lines.add(line);
            }
          }
        } finally {
          in.close();
          inputStream.close();
        }

      } catch (IOException e) {
        // Any network failure ends the whole run as a success without storing the new timestamp.
        // The next check then still sees the old update time, and calendars already refilled in
        // this run stay refilled.
        return Result.success();
      }

      ArrayList<Event> items;
      if (isSchoolHolidays) {
        items = HolidaysDialogFragment.getSchoolHolidayItems(lines, originalCountryCode);
      } else {
        items = HolidaysDialogFragment.getPublicHolidayItems(lines, originalCountryCode);
      }

      // When parsing gives no items, this calendar keeps its current events.
      if (items == null) {
        continue loop;
      }

      Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();

      // Only this account's events that are not already marked deleted are removed before the new
      // items are written.
      String[] accountSelection = {calendar.getAccountType(), calendar.getAccountName(), "0"};

      try {
        ContentProviderOperation delete = ContentProviderOperation
            .newDelete(builder.build())
            .withSelection(CalendarContract.Events.ACCOUNT_TYPE +
                " =? AND " + CalendarContract.Events.ACCOUNT_NAME +
                " =? AND " + CalendarContract.Events.DELETED +
                " =?", accountSelection)
            .build();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(delete);
        context.getContentResolver().applyBatch("com.android.calendar", ops);
      } catch (IllegalArgumentException | OperationApplicationException | RemoteException e) {
        // A failed delete is only logged, and the calendar is still refilled.
        LogUtil.logException(e);
      }

      HolidaysDialogFragment.fillHolidaysCalendar(context, calendar, items);
    }

    // This point is reached only when the loop ran to its end, counting calendars skipped as
    // unchanged.
    if (isSchoolHolidays) {
      SettingsHelper.Setup.setLastUpdateSchoolHolidays(context, newUpdateTimestamp);
    } else {
      SettingsHelper.Setup.setLastUpdatePublicHolidays(context, newUpdateTimestamp);
    }
    return Result.success();
  }
}
