/*
 * Saves a rendered widget bitmap as a PNG in the app's private widget_images folder and returns a
 * content URI for it, or null on bad input or any failure. Each save first deletes the earlier
 * images of the same widget type and id. It then writes a new file whose name ends with the
 * current time, so every save yields a different file and URI.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class FileProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.welmerel.calendar.fileprovider");

	static Uri saveWidgetImage(Context context, Bitmap bitmap, WidgetType widgetType, int appWidgetId) {
		// Widget ids of zero or below are rejected along with any null argument.
		if (context != null && bitmap != null && widgetType != null && appWidgetId > 0) {
			File filesRootDir = context.getFilesDir();
			File filesDir = new File(filesRootDir, "widget_images");

			if (!filesDir.isDirectory()) {
				if (!filesDir.mkdirs()) {
					return null;
				}
			}

			String fileNamePart = widgetType.toString() + "_"  + appWidgetId;
			String fileName = fileNamePart + "_" + System.currentTimeMillis();
			// The prefix ends with an underscore, so saving widget 1 deletes "TYPE_1_…" files but
			// leaves "TYPE_12_…" files alone.
			deleteOldImgs(filesDir, fileNamePart + "_");

			File file = new File(filesDir, fileName + ".png");
			if (!writeBitmap(context, file, bitmap)) {
				return null;
			}

			// The authority passed here matches the host of CONTENT_URI.
			return WidgetFileContentProvider.getUriForFile(context, "com.welmerel.calendar.fileprovider", file);
		}
		return null;
	}

	private static void deleteOldImgs(File file, String fileNamePart) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				if (child.getName().startsWith(fileNamePart)) {
					child.delete();
				}
			}
		}
	}

	/**
	 * Returns true once the PNG has been compressed into the stream and the stream is closed; an
	 * IOException is logged and gives false.
	 */
	private static boolean writeBitmap(Context context, File file, Bitmap bitmap) {
		if (context != null && file != null && bitmap != null) {
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(file.getPath());
				// PNG is a lossless format, the compression factor (100) is ignored
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
				fileOutputStream.flush();
				fileOutputStream.close();

				return true;
			} catch (IOException ex) {
				LogUtil.logException(ex);
				return false;
			} finally {
				// On the failure path the stream is closed here, and an error while closing is
				// only logged.
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException ex) {
						LogUtil.logException(ex);
					}
				}
			}
		}
		return false;
	}

}
