/*
 * Lets the user pick a saved widget settings file (.bcw) and returns its properties to the host
 * activity as JSON. onCreate checks external storage, restores or creates the file adapter and
 * builds a SearchSdCard that fills it. The search starts once the views are inflated, is cancelled
 * and saved in onSaveInstanceState, and is rebuilt from that state in onResume. From Android R on,
 * a document picker path copies a chosen file and runs a search to list it. Importing compares the
 * file's widget type with the type given at launch and asks for confirmation when they differ.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.SearchSdCard;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.attachments.SAFUtil;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

public class ImportExportDialog extends BaseDialogFragment implements SearchSdCard.SearchFinished {

    LinearLayout mSafPickHintLayout;
    IconImageButton mSafPickHintDismissButton;
    LinearLayout mSafPickFileButton;
    LinearLayout mSafPickFileLayout;
    /**
     * Read from settings in onCreate and applied to the picker hint once the view exists.
     */
    boolean mShowSafHint;
    /**
     * The current background search. It is replaced in onResume and after a document pick, because
     * a task that was already started cannot be started again.
     */
    private SearchSdCard mSearch;
    private ListView mListViewFiles;
    private TextView mSettingsFileTitle;
    private TextView mTextviewNoFilesFound;
    /**
     * Shared with every SearchSdCard this fragment creates; each search adds the files it finds to
     * it.
     */
    private ImportFileBaseAdapter mFileAdapter;
    private ProgressBar mProgressBar;
    /**
     * Carried as an ordinal in intent extras and saved state. It stays null when none is given or
     * the ordinal is negative.
     */
    private WidgetType mCurrentWidgetType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle savedInstanceState2 = savedInstanceState;
        String former_state = null;

        if (savedInstanceState == null) {
            savedInstanceState2 = null;
        }

        //check for sd card
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // Without mounted storage, read-write or read-only, the activity closes with a toast
            // and no search is created.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        } else {
            if (savedInstanceState2 != null) {
                int oldPos = savedInstanceState2.getInt("key_file_position");
                Gson gson = Util.getGson();
                // The list comes back from JSON. The adapter constructor then reloads each entry
                // from its path, so files that no longer load are dropped.
                ArrayList<WidgetPropertiesFile> fileList = gson.fromJson(savedInstanceState2.getString("key_file_items"), new TypeToken<ArrayList<WidgetPropertiesFile>>() {
                }.getType());

                if (savedInstanceState2.containsKey("key_file_position") && fileList != null) {
                    mFileAdapter = new ImportFileBaseAdapter(mActivity, this, fileList);
                }

                if (oldPos != -1)
                    mFileAdapter.setSelectedPosition(oldPos);

                if (savedInstanceState2.containsKey("key_extra_current_widget_type")) {
                    int widgetType = savedInstanceState2.getInt("key_extra_current_widget_type");
                    // Indexes WidgetType.values() with the ordinal that onSaveInstanceState wrote.
                    if (widgetType >= 0)
                        mCurrentWidgetType = WidgetType.values()[widgetType];
                }


                // A saved search state lets the new search continue from where it stopped instead
                // of starting over.
                former_state = savedInstanceState2.getString("searchState");
            } else if (mActivity != null && mActivity.getIntent() != null) {
                Bundle extras = mActivity.getIntent().getExtras();
                if (extras != null && extras.containsKey("key_extra_current_widget_type")) {
                    int widgetType = extras.getInt("key_extra_current_widget_type");
                    if (widgetType >= 0)
                        mCurrentWidgetType = WidgetType.values()[widgetType];
                }
            }

            // When no list was restored, the search fills an empty adapter.
            if (mFileAdapter == null) {
                mFileAdapter = new ImportFileBaseAdapter(mActivity, this);
            }

            //start to search for files in background
            if (former_state != null) {
                // The search is created here but started only in getContentView or onResume.
                mSearch = new SearchSdCard(former_state, mFileAdapter,".bcw");
            } else {
                mSearch = new SearchSdCard(mFileAdapter,".bcw");
            }
            //add a listener so that we can check when the search is finished
            mSearch.addListener(this);
        }

        mShowSafHint = SettingsHelper.Maintenance.getImportFilesShowSafHint(mActivity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cancel closes the host activity with RESULT_CANCELED and no data.
        setNegativeButton(R.string.cancel, view -> mActivity.finish(Activity.RESULT_CANCELED, null));

        setPositiveButton(R.string.import_file, v -> {
            WidgetProperties props = mFileAdapter.getCurrentProperties();
            if (props != null) {
                // If the file was saved for a different widget type than the one given at launch,
                // including when none was given, a yes/no dialog asks first; yes leads to
                // finishWithWidget.
                if (mCurrentWidgetType != props.getWidgetType()) {
                    MessageDialogFragment.showDialog(mActivity, this, "TAG:message.dialog.fragment.import.export.widget", R.string.no, R.string.yes, bundle -> finishWithWidget(), null, getString(R.string.import_file), getString(R.string.widget_import_type));
                } else {
                    finish(props);
                }

            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_file_selected), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads the selection again because this runs later, from the confirmation dialog. It does
     * nothing if nothing is selected by then.
     */
    public void finishWithWidget() {
        WidgetProperties properties = mFileAdapter.getCurrentProperties();
        if (properties != null)
            finish(properties);
    }


    @Override
    public void callFinish() {
    }

    /**
     * Callback for the delete confirmation that the adapter's row button opens. The row is removed
     * only when the file was actually deleted. A missing position key gives -1 and leaves the list
     * unchanged.
     */
    public void deleteSettingsFile(Bundle userData) {
        if (userData != null) {
            String path = userData.getString("key_delete_widget_settings_filepath");

            if (ImportExport.deleteWidgetSettings(mActivity, path)) {
                int position = userData.getInt("key_delete_widget_settings_position", -1);
                if (position != -1)
                    mFileAdapter.removeItem(position);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle savedState = new Bundle();

        // The selection is saved as an index (-1 for none) and the items as JSON; onCreate
        // rebuilds the adapter from both.
        if (mFileAdapter != null) {
            //save position of selected file
            savedState.putInt("key_file_position", mFileAdapter.getSelectedPosition());

            //save list of files
            Gson gson = Util.getSimpleGson();
            savedState.putString("key_file_items", gson.toJson(mFileAdapter.getItems()));
        }

        if (mCurrentWidgetType != null) {
            savedState.putInt("key_extra_current_widget_type", mCurrentWidgetType.ordinal());
        }
        //save current state of searching files
        if (mSearch != null) {
            // Cancelling before reading the state fixes where the search stops. Removing the
            // listener keeps the cancelled task from calling back into this fragment.
            mSearch.cancel(true);
            savedState.putString("searchState", mSearch.getState());
            mSearch.removeListener(this);
        }

        outState.putAll(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search stopped in onSaveInstanceState() continues from its saved state.
        if (mSearch != null && mSearch.isCancelled()) {
            // A cancelled AsyncTask cannot be executed again, so a new task is built from the old
            // one's state.
            mSearch = new SearchSdCard(mSearch.getState(), mFileAdapter, ".bcw");
            mSearch.addListener(this);
            // If the saved state shows the search was complete, no task runs and finished()
            // updates the views directly.
            if (!mSearch.alreadyFinished()) {
                mSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                finished(mSearch.filesFound());
            }
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_widget_import_export, container, false);

        // references to views
        mProgressBar = view.findViewById(R.id.import_settings_progress_bar);
        mProgressBar.setIndeterminate(true);
        mSettingsFileTitle = (TextView) view.findViewById(R.id.setting_files_title);
        mTextviewNoFilesFound = (TextView) view.findViewById(R.id.calendars_import_no_files_found);
        mListViewFiles = (ListView) view.findViewById(R.id.settings_file_lv);
        // A tap only moves the selection; importing waits for the positive button.
        mListViewFiles.setOnItemClickListener((parent, view1, position, id1) -> fileSelected(position));
        mListViewFiles.setAdapter(mFileAdapter);
        mListViewFiles.setScrollbarFadingEnabled(false);

        mSafPickFileLayout = view.findViewById(R.id.widget_settings_import_saf_layout);
        mSafPickHintLayout = (LinearLayout) mSafPickFileLayout.findViewById(R.id.base_import_saf_pick_hint);
        mSafPickHintDismissButton = (IconImageButton) mSafPickFileLayout.findViewById(R.id.base_import_saf_pick_hint_dismiss);
        mSafPickFileButton = (LinearLayout) mSafPickFileLayout.findViewById(R.id.base_saf_pick_file_button);

        // The search starts here rather than in onCreate() because its callbacks touch
        // mProgressBar and the list, and those exist only after inflation. Without storage there
        // is no search: onCreate() has already finished the activity.
        if (mSearch != null && !mSearch.alreadyFinished()) {
            //start searching for files if the search has not finished yet
            mSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //if search is already done, remove all UI that refers to the search
            mProgressBar.setVisibility(View.GONE);
            mSettingsFileTitle.setVisibility(View.GONE);
        }

        // Before Android R the document picker area is hidden entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mSafPickFileLayout.setVisibility(View.GONE);
        } else {
            mSafPickFileButton.setOnClickListener(view12 -> {
                Intent intent = SAFUtil.getImportFilesSAFIntent(SAFUtil.getPickImportFileFromSafIntentType(this));

                try {
                    // onActivityResult routes request code 200 to handlePickedSafFile. A missing
                    // picker app is only logged.
                    startActivityForResult(intent, 200);
                } catch (ActivityNotFoundException e) {
                    LogUtil.logException(e);
                }
            });

            mSafPickHintDismissButton.setOnClickListener(view13 -> {
                // Stores the dismissal through SettingsHelper and hides the hint at once.
                SettingsHelper.Maintenance.setImportFilesShowSafHint(mActivity);
                mSafPickHintLayout.setVisibility(View.GONE);
            });

            mSafPickHintLayout.setVisibility(mShowSafHint ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.import_settings);
    }

    /**
     * Returns the chosen properties to the host activity as JSON under
     * key_extra_widget_properties, with RESULT_OK.
     */
    private void finish(WidgetProperties properties) {
        Gson gson = Util.getSimpleGson();
        Intent data = new Intent();
        data.putExtra("key_extra_widget_properties", gson.toJson(properties));
        mActivity.finish(Activity.RESULT_OK, data);
    }

    /**
     * setSelectedPosition also refreshes the list, so the radio buttons follow the new selection.
     */
    private void fileSelected(int position) {
        mFileAdapter.setSelectedPosition(position);
    }

    /**
     * Search callback that hides the progress UI. With no files the list is hidden, and the empty
     * text appears only before Android R, where the picker area is hidden.
     */
    @Override
    public void finished(boolean filesFound) {
        mProgressBar.setVisibility(View.GONE);
        mSettingsFileTitle.setVisibility(View.GONE);
        if (!filesFound) {
            mListViewFiles.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                mTextviewNoFilesFound.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The search reports the index of a file it was asked to find, and that index becomes the
     * selection.
     */
    @Override
    public void fileFound(int position) {
        fileSelected(position);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 is handled here; a cancelled result or one without data is
        // ignored.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handlePickedSafFile(data.getData());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The steps run in order: app folder, document name, the warning check on that name, then the
     * copy. A failure at any step shows a toast and stops. Persistent read and write access to the
     * URI is taken before the copy.
     */
    private void handlePickedSafFile(Uri uri) {
        File importFolder = FileUtil.createAppRelatedFolder(mActivity, false);
        if (importFolder == null) {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.error));
            return;
        }
        DocumentFile documentFile = DocumentFile.fromSingleUri(mActivity, uri);
        if (documentFile == null || documentFile.getName() == null) {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.error));
            return;
        }

        String warning = SAFUtil.getSafPickedFileWarningText(mActivity, this, documentFile.getName());

        if (warning != null) {
            SnackbarAndToastUtil.showDarkToast(mActivity, warning);
            return;
        }

        mActivity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        File file = SAFUtil.copySAFPickedFile(mActivity, uri, null);
        if (file == null) {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.error));
            return;
        }


        // The search runs in the background. The loop below scans only the items the adapter holds
        // at this moment. The search lists the copied file first and selects it through fileFound.
        mSearch = new SearchSdCard(mFileAdapter, ".bcw");
        mSearch.addListener(this);
        // findFile names the copied file so the search can report its position through fileFound.
        mSearch.findFile(file.getPath());
        mSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (int i = 0; i < mFileAdapter.getCount(); i++) {
            if (mFileAdapter.getFileName(i).equals(file.getName())) {
                fileFound(i);
                mListViewFiles.smoothScrollToPosition(i);
                break;
            }
        }

        // At least the copied file will be listed, so the list is shown and the empty text hidden.
        mListViewFiles.setVisibility(View.VISIBLE);
        mTextviewNoFilesFound.setVisibility(View.GONE);
    }

}
