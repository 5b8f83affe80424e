package com.welmerel.bizcal.util.attachments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.appwidgets.configuration.importexport.ImportExportDialog;
import com.welmerel.bizcal.ui.settings.importexport.ImportExportActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.calendar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Storage Access Framework helpers of the import screens: the picker intent, a check that the
 * picked file is of the kind the screen imports, and a copy of the picked document into the app
 * folder, where the import screens look for files.
 */
public abstract class SAFUtil {

    private static final String[] CALENDAR_EXTENSIONS = {".ics", ".ical", ".icalendar"};
    private static final String[] SETTINGS_EXTENSIONS = {".bc2", ".bcs", ".bc2t", ".bc2b"};
    private static final String[] WIDGET_SETTINGS_EXTENSIONS = {".bcw"};

    /**
     * Picker for one openable document of the given MIME type.
     */
    public static Intent getImportFilesSAFIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type != null ? type : "*/*");
        // The picked file is copied, and the import screens keep the grant for later.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return intent;
    }

    /**
     * Calendar files have a MIME type of their own; the app's settings files have none, so any
     * file may be picked and the name is checked afterwards.
     */
    public static String getPickImportFileFromSafIntentType(Fragment fragment) {
        return getExtensions(fragment) == CALENDAR_EXTENSIONS ? "text/calendar" : "*/*";
    }

    /**
     * Null when the file name fits the screen that asked, else the message to show.
     */
    public static String getSafPickedFileWarningText(Activity activity, Fragment fragment, String fileName) {
        String[] extensions = getExtensions(fragment);
        String lowerCaseName = fileName != null ? fileName.toLowerCase(Locale.ROOT) : "";
        for (String extension : extensions) {
            if (lowerCaseName.endsWith(extension)) {
                return null;
            }
        }
        return activity.getString(R.string.saf_picked_file_wrong_type, fileName, TextUtils.join(", ", extensions));
    }

    /**
     * Copies the document into the app folder under its display name and returns the copy, or
     * null when nothing could be copied. A name without extension gets the one of the MIME type,
     * when that is known.
     */
    public static File copySAFPickedFile(Context context, Uri uri, String mimeType) {
        if (context == null || uri == null) {
            return null;
        }
        File folder = FileUtil.createAppRelatedFolder(context, false);
        if (folder == null) {
            return null;
        }

        String fileName = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(fileName)) {
            fileName = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        // Only the last name segment is kept, so the copy cannot leave the app folder.
        fileName = new File(fileName).getName();
        if (fileName.indexOf('.') < 0 && mimeType != null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null) {
                fileName = fileName + "." + extension;
            }
        }

        File outFile = new File(folder, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return outFile;
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            LogUtil.logException(e);
            // A partly written copy is not left behind.
            outFile.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * The widget settings dialog imports widget files, the import screen settings or calendar
     * files as its mode says.
     */
    private static String[] getExtensions(Fragment fragment) {
        if (fragment instanceof ImportExportDialog) {
            return WIDGET_SETTINGS_EXTENSIONS;
        }
        if (fragment != null && fragment.getActivity() instanceof ImportExportActivity
                && ((ImportExportActivity) fragment.getActivity()).mMode == ImportExportActivity.MODE_IMPORT_SETTINGS) {
            return SETTINGS_EXTENSIONS;
        }
        return CALENDAR_EXTENSIONS;
    }

    private static String queryDisplayName(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            LogUtil.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtil.logException(e);
            }
        }
    }
}
