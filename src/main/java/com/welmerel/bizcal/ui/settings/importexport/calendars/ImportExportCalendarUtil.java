/*
 * Turns a duration string such as "PT45S" or "P1DT2H30M" into milliseconds by parsing the digits
 * between its D, T, H, M and S markers; empty input gives 0, and any parse error is logged and
 * gives 0.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import com.welmerel.bizcal.util.LogUtil;

public abstract class ImportExportCalendarUtil {

	static long durationToMilli(String duration) {


		if (duration.length() == 0) {
			return 0;
		}
		long milli = 0;
		// Drops the leading P, so "1DT2H30M" yields 1 day, 2 hours and 30 minutes, which is
		// 95,400,000 ms.
		duration = duration.substring(1);
		try {
			int daysIndex = duration.lastIndexOf("D");
			if (daysIndex != -1)
				milli += Long.parseLong(duration.substring(0, daysIndex)) * 1000 * 60 * 60 * 24;

			int hoursIndex = duration.lastIndexOf("T");

			if (hoursIndex == -1)
				hoursIndex = duration.lastIndexOf("D");

			int hoursIndexEnd = duration.lastIndexOf("H");
			if (hoursIndexEnd != -1)
				milli += Long.parseLong(duration.substring(hoursIndex + 1, hoursIndexEnd)) * 1000 * 60 * 60;

			int minutesIndexEnd = duration.lastIndexOf("M");
			if (minutesIndexEnd != -1) {
				// Minutes start after whichever of T, D or H comes last, and a leading T is
				// stripped before parsing.
				String test = duration.substring(Math.max(hoursIndex, hoursIndexEnd) + 1, minutesIndexEnd);
				if (test.startsWith("T"))
					test = test.substring(1);
				milli += Long.parseLong(test) * 1000 * 60;
			}

			int secondsIndexEnd = duration.lastIndexOf("S");
			if (secondsIndexEnd != -1) {
				String test = duration.substring(Math.max(minutesIndexEnd, Math.max(hoursIndex, hoursIndexEnd)) + 1, secondsIndexEnd);
				if (test.startsWith("T"))
					test = test.substring(1);
				milli += Long.parseLong(test) * 1000;
			}
		} catch (Exception e) {
			LogUtil.logException(e);
			milli = 0;
		}

		return milli;
	}
}
