/*
 * Resolves and creates the app's storage folders: the constants join the public Documents and
 * Pictures paths with a SimpleCalendar subfolder, and createAppRelatedFolder picks one folder by
 * flag and API level, creating it on demand.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public abstract class FileUtil {

    public static final String PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() + "/" + "SimpleCalendar" + "/";

    public static final String PUBLIC_DIR_BUSINESS_CALENDAR_2_PICTURES = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + "SimpleCalendar" + "/";

    public static final String PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG = PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS + "Config/";

    /**
     * Returns the text after the last dot, or null for null, dotless or dot-ending names:
     * "a.tar.gz" gives "gz" and "notes." gives null.
     */
    public static String getExtension(String fileName){
        if (fileName != null) {
            int index = fileName.lastIndexOf(".");
            if (index != -1 && index != fileName.length()-1) {
                return fileName.substring(index + 1);
            }
        }
        return null;
    }

    /**
     * Shared events use internal app storage; otherwise API 29 and up uses the Documents Config
     * path, and older versions use the external storage root.
     */
    public static File createAppRelatedFolder(Context context, boolean sharedEvents) {
        final File folder;

        if (sharedEvents) {
            folder = new File(context.getApplicationContext().getFilesDir(), "sharedEvents");
        } else {
            if (Build.VERSION.SDK_INT >= 29) {
                folder = new File(PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
            }else {
                folder = new File(Environment.getExternalStorageDirectory() + "/" + "SimpleCalendar" + "/");
            }
        }

        // mkdirs returns false for a folder that already exists, hence the exists check; null
        // means the folder could not be created and did not already exist.
        if (folder.mkdirs() || folder.exists()) {
            return folder;
        }else {
            return null;
        }
    }

}
