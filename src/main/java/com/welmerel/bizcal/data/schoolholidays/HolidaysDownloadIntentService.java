/*
 * Downloads one holidays text file for a country path in the background and returns its non-blank
 * lines through the PendingIntent passed in the request. onHandleIntent builds the URL from the
 * extras. It then uses fileExists and isTxtHolidayFile to choose between the holidays file and the
 * regions list. For Belgian region lines, parseRegionForLanguage keeps only the part for the
 * device language. The caller gets result code 0 with the lines and an is_regions flag, or code 1
 * when a download step throws an IOException.
 */
package com.welmerel.bizcal.data.schoolholidays;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.welmerel.bizcal.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HolidaysDownloadIntentService extends IntentService {

  private static final String TAG = HolidaysDownloadIntentService.class.getSimpleName();


  public HolidaysDownloadIntentService() {
    super(TAG);
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    PendingIntent pendingResult = intent.getParcelableExtra("pending_result");
    String filePath = intent.getStringExtra("file_path");
    String countryCode = intent.getStringExtra("country_code");
    // Without a file path or country code no URL can be built, so the request ends quietly and the
    // caller gets no result.
    if (filePath == null || countryCode == null) {
      return;
    }
    boolean isSchoolHolidays = intent.getBooleanExtra("school_holidays", false);

    StringBuilder finalUrl = new StringBuilder();
    if (isSchoolHolidays) {
      finalUrl.append("https://www.holidays-host.example/files/school_holidays/");
    } else {
      finalUrl.append("https://www.holidays-host.example/files/public_holidays/");
    }
    finalUrl.append(countryCode).append("/");
    finalUrl.append(filePath);

    URL urlConnect;
    ArrayList<String> lines = new ArrayList<>();
    Intent result;
    try {
      boolean isRegions;
      urlConnect = new URL(finalUrl.toString() + (isSchoolHolidays ? "_schoolholidays.txt" : "_public-holidays.txt"));
      InputStream inputStream = null;

      try {
        // Belgium's country path always gets the regions list. Other paths get it only when the
        // HEAD check finds no text/plain holidays file.
        isRegions = "be".equals(filePath) || !fileExists(urlConnect);
      } catch (Exception e) {
        // The HEAD request failed, so try to open the holidays file directly
        try {
          // The stream opened here is kept, so the same file is not requested a second time below.
          inputStream = urlConnect.openStream();
          isRegions = false;
        } catch (IOException e1) {
          isRegions = true;
        }
      }

      if (isRegions) {
        urlConnect = new URL(finalUrl.toString() + "_regions.txt");
      }

      // The stream is still null after a successful HEAD check or when the regions list is needed,
      // so the chosen URL is opened here.
      if (inputStream == null) {
        inputStream = urlConnect.openStream();
      }

      BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

      String line;
      try {
        while ((line = in.readLine()) != null) {
          if (line.trim().length() > 0) {
            // Only the regions list of country code be is localized; all other lines are added
            // unchanged.
            if (isRegions && "be".equals(countryCode)) {
              line = parseRegionForLanguage(line, new String[]{"nl", "fr", "de"});
            }
            lines.add(line);
          }
        }
      } finally {
        in.close();
      }

      result = new Intent();
      result.putStringArrayListExtra("lines", lines);
      result.putExtra("is_regions", isRegions);
    } catch (IOException e) {
      try {
        if (pendingResult != null) {
          pendingResult.send(1);
        }
      } catch (PendingIntent.CanceledException e1) {
        LogUtil.logException(e1);
      }
      return;
    }

    try {
      if (pendingResult != null) {
        pendingResult.send(this, 0, result);
      }
    } catch (PendingIntent.CanceledException e) {
      LogUtil.logException(e);
    }
  }


  /**
   * Picks the device-language part of a line that holds one name per language key, separated by
   * slashes. For keys nl, fr, de and the line A / B / C, a French locale gives B. The line comes
   * back unchanged when the language is not a key, the line has no slash, or the part count
   * differs from the key count.
   */
  private static String parseRegionForLanguage(String region, String[] languageKeys) {
    String language = Locale.getDefault().getLanguage();

    if (!Arrays.asList(languageKeys).contains(language)) {
      return region;
    }

    if (!region.contains("/")) {
      return region;
    }

    String[] split = region.split("/");
    if (split.length != languageKeys.length) {
      return region;
    }

    for (int i = 0; i < split.length; i++) {
      if (languageKeys[i].equals(language)) {
        return split[i].trim();
      }
    }

    return region;
  }


  /**
   * Sends a HEAD request and reports whether the reply looks like a plain-text holidays file.
   * Network errors propagate so the caller can fall back to a direct download.
   */
  private boolean fileExists(URL urlConnect) throws Exception {
    HttpsURLConnection connection = null;
    try {
      connection = (HttpsURLConnection) urlConnect.openConnection();
      connection.setRequestMethod("HEAD");

      return isTxtHolidayFile(connection);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }


  private boolean isTxtHolidayFile(HttpsURLConnection connection) {
    boolean result = false;
    Map<String, List<String>> headerFields = connection.getHeaderFields();
    if (headerFields != null && headerFields.get("Content-Type") != null) {
      List<String> contentType = headerFields.get("Content-Type");
      if (contentType != null && contentType.size() > 0) {
        // The first Content-Type value must match exactly, so text/plain; charset=utf-8 counts as
        // no holidays file.
        if (contentType.get(0).equals("text/plain")) {
          result = true;
        }
      }
    }
    return result;
  }
}
