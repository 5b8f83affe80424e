/*
 * Dials a phone number from an activity. When the number holds comma or semicolon pause and wait
 * characters, it is also copied to the clipboard so the user can paste the digits after the pause.
 * Samsung devices first try a tel-action-no-chooser URI and fall back to the standard dial screen
 * on any exception.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.welmerel.calendar.R;

import java.util.regex.Pattern;

public abstract class ConferenceUtil {

	private final static Pattern PATTERN_END_OF_NUMBER = Pattern.compile("[^;,#0123456789]");
	/**
	 * Matches a run of commas or semicolons followed by digits and an optional #, such as
	 * ",,1234#".
	 */
	private final static Pattern PATTERN_CONFERENCE_INFO = Pattern.compile("[,;]+\\d+#?,*\\d*#?");
	private final static Pattern PATTERN_GOOGLE_MEET_INFO = Pattern.compile("\\d#+");

	public static void dialNumber(String number, Activity activity) {
		number = number.replace("tel:", "");
		// Comma and semicolon are the pause and wait characters in dial strings.
		boolean numberWillBeSentAfterConnect = number.contains(",") || number.contains(";");
		if (Build.MANUFACTURER.contains("samsung")){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel-action-no-chooser:" + number));
			try {
				activity.startActivity(intent);
				// numbers with pauses or waits are also copied to the clipboard, without a toast
				if (numberWillBeSentAfterConnect) {
					copyNumberToClipboard(number, false, activity);
				}

			} catch (Exception e) {
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
				activity.startActivity(dialIntent);
				if (numberWillBeSentAfterConnect) {
					copyNumberToClipboard(number, true, activity);
				}

			}
		} else {
			// Uri.encode escapes the comma, semicolon and # so they survive in the tel: URI.
			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
			activity.startActivity(dialIntent);
			// The number is copied, with a toast, only when the device is not in the list below.
			if (numberWillBeSentAfterConnect && !conferenceNumbersAreWorking()) {
				copyNumberToClipboard(number, true, activity);
			}
		}
	}

	private static void copyNumberToClipboard(String number, boolean toastNotificationRequired, Activity activity) {
		ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager != null) {
			ClipData clip = ClipData.newPlainText(activity.getString(R.string.phone_number), number);
			clipboardManager.setPrimaryClip(clip);
		}

		if (toastNotificationRequired)
			Toast.makeText(activity, activity.getString(R.string.number_copied_to_clipboard), Toast.LENGTH_SHORT).show();
	}

	private static boolean conferenceNumbersAreWorking() {

		// devices whose dialer is expected to handle pauses and waits in numbers
		return Build.MANUFACTURER.contains("HTC") || Build.MANUFACTURER.contains("Sony") || Build.MODEL.contains("Nexus");
	}

}
