/*
 * Opens the calendar import or export screen, either from an explicit mode extra or from a file
 * handed over by another app. Once storage permission is present, init copies any incoming file to
 * a local folder, picks the mode from the copy's name and places the matching fragment, passing it
 * the file path. onSaveInstanceState stores the mode, so a recreated activity restores only the
 * toolbar title and skips init. Results for request 200 are passed on to the current fragment.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendarsFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ImportCalendarsFragment;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.attachments.SAFUtil;
import com.welmerel.calendar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImportExportActivity extends BaseActivity implements PermissionGroupHandlerCallback {

    public static final int REQUEST_PROGRESS = 2342;
    private static final int REQUEST_PRO_DISABLED = 9876;
    public static final int MODE_IMPORT_SETTINGS = 0;
    public static final int MODE_EXPORT_SETTINGS = 1;

    public static final int MODE_IMPORT_CALENDARS = 2;
    public static final int MODE_EXPORT_CALENDARS = 3;

    public static final String KEY_MODE = "mode";
    private static final String CURRENT_MODE = "mode";
    public static final String KEY_FILE_PATH = "give_file_path";
    private static final String GMAIL_PACKAGE_NAME = "com.google.android.gm.sapi";
    private static final String GMAIL_INDICATOR = "gmail-ls";

    /**
     * Set only by init; after a recreation it stays null because init is skipped.
     */
    private Fragment mFragment;
    public int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);
        // On recreation the fragment manager brings back the fragment by itself, so only the mode
        // and title are restored here; permission checks and file copying are not repeated.
        if(savedInstanceState != null) {
            mMode = savedInstanceState.getInt(CURRENT_MODE);
            setToolbarTitle(mMode);
            return;
        }
        ThemeUtil.updateToolbarElevation(this, mToolbar);

        // Without storage permission, the request reports back to permissionGranted or
        // permissionNotGranted, which either run init or close the screen.
        if (PermissionGroupHelper.hasStoragePermission(this, false)) {
            init();
        } else {
            requestStoragePermission(null, getString(R.string.permission_storage_desc), this);
        }
    }

    @Override
    public void permissionGranted(String[] permissions) {
        init();
    }

    @Override
    public void permissionNotGranted(String[] permissions) {
        finish();
    }

    private void init() {
        // The app folder is needed for the copies; if it can't be created, the screen closes with
        // a message.
        if (FileUtil.createAppRelatedFolder(this, false) == null) {
            Toast.makeText(ImportExportActivity.this, getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Intent intent = getIntent();
        Uri uri = null;
        Bundle args = null;

        //Process the intent and extract uri if necessary
        if (intent.getData() == null) {			//No uri available
            // With no data, the mode comes only from the KEY_MODE extra; a missing extra gives -1,
            // which the switch below treats as unknown and closes the screen.
            mMode = intent.getIntExtra(KEY_MODE, -1);
        } else if (stringContainsFileImportExtension(intent.getData().toString())) {		//.ics or .bc2 file ("open with")
            uri = copyIntentUriAttachment(intent);
            if(uri != null && uri.getPath() != null && new File(uri.getPath()).exists()) {
                // A copy named .bc2 or .bcs is a settings file; any other accepted name is treated
                // as calendar data.
                if(uri.getLastPathSegment() != null && (uri.getLastPathSegment().endsWith(".bc2") || uri.getLastPathSegment().endsWith(".bcs"))) {
                    //It's a settings file, show import settings view
                    mMode = MODE_IMPORT_SETTINGS;
                } else {
                    //It should be a calendar file, show import calendars view
                    mMode = MODE_IMPORT_CALENDARS;
                }
            } else {
                Toast.makeText(ImportExportActivity.this, getString(R.string.file_could_not_be_imported), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (GMAIL_INDICATOR.equals(intent.getData().getHost()) || GMAIL_PACKAGE_NAME.equals(intent.getData().getHost()) || (intent.getType() != null && (intent.getType().equals("text/calendar") || intent.getType().equals("application/octet-stream")))) {	//Import from Gmail or other app
            uri = copyIntentUriAttachment(intent);
            if(uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) {
                Toast.makeText(ImportExportActivity.this, getString(R.string.file_could_not_be_imported), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if(uri.getLastPathSegment() != null && (uri.getLastPathSegment().endsWith(".bc2") || uri.getLastPathSegment().endsWith(".bcs"))) {
                mMode = MODE_IMPORT_SETTINGS;
            } else {
                mMode = MODE_IMPORT_CALENDARS;
            }
        } else {
            // Any other URI is passed on without copying, and mMode keeps its current value.
            uri = intent.getData();
        }

        // args stays null when there is no file, so the fragment then gets no KEY_FILE_PATH.
        if (uri != null) {
            args = new Bundle();
            args.putString(KEY_FILE_PATH, uri.getPath());
        }

        // Only the two calendar modes create a fragment; every other value, including both
        // settings modes, ends the activity here.
        switch (mMode) {
            case MODE_IMPORT_CALENDARS:
                mFragment = new ImportCalendarsFragment();
                break;
            case MODE_EXPORT_CALENDARS:
                mFragment = new ExportCalendarsFragment();
                break;
            default:
                finish();
                return;
        }

        mFragment.setArguments(args);
        // commitAllowingStateLoss goes through even after the activity's state has been saved,
        // where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_im_export_view, mFragment).commitAllowingStateLoss();
        setToolbarTitle(mMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After this request the activity restarts itself with the original intent, so init runs
        // again from the start.
        if (requestCode == REQUEST_PRO_DISABLED) {
            finish();
            startActivity(getIntent());
        } else if(requestCode == 200){
            if(mFragment != null) {
                mFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the mode and toolbar title.
        outState.putInt(CURRENT_MODE, mMode);
    }

    //Copies the file behind the intent's uri to a local file and returns the uri of the copy
    private Uri copyIntentUriAttachment(Intent intent) {
        // A file in the app's own data folder is never copied out of it.
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
            // separator stops a sibling folder whose name extends dataDir from matching. A null
            // return makes init show the import error and close.
            if ("file".equals(intent.getData().getScheme()) && new File(intent.getData().getPath()).getCanonicalPath()
                    .startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            // If the path can't be resolved, nothing is copied.
            return null;
        }
        String path = null;
        Cursor returnCursor = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            Uri selectedFileUri = intent.getData();
            String fileName = null;
            if(selectedFileUri != null) {
                //Query file name
                returnCursor = getContentResolver().query(selectedFileUri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                if(returnCursor != null) {
                    // An empty cursor or a missing name column aborts the copy; the catch block
                    // then leaves path null, so the SAFUtil fallback below runs.
                    if (!returnCursor.moveToFirst())
                        throw new Exception();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex < 0) {
                        throw new Exception();
                    }

                    fileName = returnCursor.getString(nameIndex);
                    //Keep only the last name segment so the copy stays inside the target folder
                    if (fileName != null) {
                        // e.g. a display name "a/b/events.ics" becomes "events.ics".
                        fileName = new File(fileName).getName();
                    }
                }

                //Validate file name
                if(fileName != null) {
                    // Only the part from the last dot is tested: "events.ics" passes with ".ics",
                    // while "notes.txt" or a name with no dot throws and goes to the fallback.
                    int index = fileName.lastIndexOf(".");
                    if (index == -1) {
                        throw new Exception();
                    }
                    String extension = fileName.substring(index);
                    if (!stringContainsFileImportExtension(extension)) {
                        throw new Exception();
                    }
                }

                //Copy file
                File outFile;
                // From Android 10 (Q) the copy goes to the app's public documents folder, and on
                // older versions to a SimpleCalendar folder on external storage; an existing file
                // with the same name is overwritten.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    outFile = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG + fileName);
                } else {
                    outFile = new File(Environment.getExternalStorageDirectory() + "/SimpleCalendar/" + fileName);
                }
                path = outFile.getPath();
                in = getContentResolver().openInputStream(selectedFileUri);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[4096];
                int read;
                if(in != null) {
                    // Copies in chunks of 4096 bytes until read reports the end of the stream.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            // Make sure the file will be deleted if not all bytes have been written
            if(path != null) new File(path).delete();
            // Close file streams
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    LogUtil.logException(e1);
                }
            }
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    LogUtil.logException(e1);
                }
            }
            // Close cursor
            if(returnCursor != null) {
                returnCursor.close();
            }

            // Clearing path after a failure is what sends control to the SAFUtil fallback.
            path = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.logException(e);
                }
            }
            if (returnCursor != null) {
                returnCursor.close();
            }
        }

        // If nothing could be copied from the intent-URI, let SAFUtil copy the file from the uri
        if(path == null){
            try {
                // Any failure here, including a null result, returns null, which init reports as a
                // failed import.
                path = SAFUtil.copySAFPickedFile(this, intent.getData(), intent.getType()).getPath();
            } catch (Exception e) {
                LogUtil.logException(e);
                return null;
            }
        }

        // Returns a file URI, so init can check the copy with File.exists and read its name.
        return Uri.fromFile(new File(path));
    }


    private void setToolbarTitle(int mode) {
        // An unknown mode leaves the title unchanged.
        switch(mode) {
            case MODE_EXPORT_SETTINGS:
                mToolbar.setTitle(getString(R.string.export_settings)); break;
            case MODE_IMPORT_SETTINGS:
                mToolbar.setTitle(getString(R.string.import_settings)); break;
            case MODE_IMPORT_CALENDARS:
                mToolbar.setTitle(getString(R.string.import_calendars)); break;
            case MODE_EXPORT_CALENDARS:
                mToolbar.setTitle(getString(R.string.export_calendars)); break;
        }
    }

    /**
     * Null gives false. Matching is case-sensitive and looks anywhere in the string, so "x.ICS"
     * fails while "x.ics.bak" passes; ".bc2t" and ".bc2b" already contain ".bc2".
     */
    private boolean stringContainsFileImportExtension(String string) {
        if(string == null) {
            return false;
        }

        if(string.contains(".ics") || string.contains(".iCal") || string.contains(".icalendar") ||
                string.contains(".bc2") || string.contains(".bcs") || string.contains(".bc2t") || string.contains(".bc2b")) {
            return true;
        } else {
            return false;
        }
    }


}
