/*
 * Base screen for importing a file. A SearchSdCard task fills a FileBaseAdapter with files
 * matching searchFileExtensions and calls back through fileFound and finished. The subclass's
 * fileSelected decides whether a file becomes the selection. When state is saved, the search is
 * cancelled and its state string stored; onCreate or onResume then starts a new SearchSdCard from
 * that string. From Android R on, a Storage Access Framework picker lets the user choose a file,
 * which is copied locally and added to or selected in the list. The import button passes the
 * adapter to importData once a file is selected.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.attachments.SAFUtil;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;

import java.io.File;
import java.util.ArrayList;

public abstract class BaseImportFragment extends BaseImportExportFragment implements SearchSdCard.SearchFinished {

    private static final String KEY_FILE_POS = "file_pos";
    private static final String KEY_FILE_ITEMS = "file_items";
    private static final String KEY_SEARCH_STATE = "search_state";

    /**
     * Launched through the activity and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_PICK_FILE_FROM_SAF = 200;

    private SearchSdCard mSearch;
    /**
     * Set when onSaveInstanceState cancels the search, so onResume knows to start it again.
     */
    private boolean mSearchStopped;
    TextView mListHeadline;
    ProgressBar mProgressBar;
    public ListView mFilesListView;
    TextView mNoFilesFound;
    Button mImportButton;
    LinearLayout mSafPickFileLayout;
    LinearLayout mSafPickFileButton;
    IconImageButton mSafPickHintDismissButton;
    protected ViewGroup mRightColumnLayout;
    private FileBaseAdapter mFileAdapter;
    public LinearLayout mSafPickHintLayout;
    public boolean mShowSafHint;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = savedInstanceState == null ? null : savedInstanceState;

        String searchState = null;
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so containsKey decides whether a saved
            // position exists. The adapter is restored only if the items were saved too.
            int selectedPos = bundle.getInt(KEY_FILE_POS);
            ArrayList<FileItem> items = (ArrayList<FileItem>) bundle.getSerializable(KEY_FILE_ITEMS);

            if (bundle.containsKey(KEY_FILE_POS) && items != null) {
                mFileAdapter = new FileBaseAdapter(getActivity(), selectedPos, items);
            }

            searchState = bundle.getString(KEY_SEARCH_STATE);
        }

        if (mFileAdapter == null) {
            mFileAdapter = new FileBaseAdapter(getActivity());
        }

        // A saved search state lets the search continue from where it stopped instead of starting
        // over.
        if (searchState != null) {
            mSearch = new SearchSdCard(searchState, mFileAdapter, searchFileExtensions());
        } else {
            mSearch = new SearchSdCard(mFileAdapter, searchFileExtensions());
        }

        mSearch.addListener(this);

        // A path passed in the arguments is handed to the search before it runs.
        String givenFilePath = getArguments() == null ? null : getArguments().getString("give_file_path");
        if (givenFilePath != null) {
            mSearch.findFile(givenFilePath);
        }

        mShowSafHint = SettingsHelper.Maintenance.getImportFilesShowSafHint(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_base_import, container, false);

        mRightColumnLayout = (ViewGroup) layout.findViewById(R.id.base_import_right_column_layout);
        mListHeadline = (TextView) layout.findViewById(R.id.base_import_files_title);
        mProgressBar = (ProgressBar) layout.findViewById(R.id.base_import_progress_bar);
        mFilesListView = (ListView) layout.findViewById(R.id.base_import_file_lv);
        mNoFilesFound = (TextView) layout.findViewById(R.id.base_import_no_files_found);
        mImportButton = (Button) layout.findViewById(R.id.calendars_im_export_execute_btn);

        mSafPickFileLayout = layout.findViewById(R.id.base_import_saf_layout);
        mSafPickHintLayout = layout.findViewById(R.id.base_import_saf_pick_hint);
        mSafPickHintDismissButton = layout.findViewById(R.id.base_import_saf_pick_hint_dismiss);
        mSafPickFileButton = layout.findViewById(R.id.base_saf_pick_file_button);

        // A finished search is not run again; the UI goes straight to its end state. The thread
        // pool executor runs the search in parallel rather than on the default serial AsyncTask
        // queue.
        if (!mSearch.alreadyFinished()) {
            mSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            finished(mSearch.filesFound());
        }

        // Below Android R the picker section is hidden, and the hint and its listeners are never
        // set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mSafPickFileLayout.setVisibility(View.GONE);
        } else {
            mSafPickFileButton.setOnClickListener(view -> {
                Intent intent = SAFUtil.getImportFilesSAFIntent(SAFUtil.getPickImportFileFromSafIntentType(this));
                try {
                    // If no app can handle the picker intent, the error is only logged.
                    mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_FILE_FROM_SAF);
                } catch (ActivityNotFoundException e) {
                    LogUtil.logException(e);
                }
            });

            mSafPickHintDismissButton.setOnClickListener(view -> {
                // Dismissing the hint stores the choice in settings, so onCreate reads it as
                // hidden next time.
                SettingsHelper.Maintenance.setImportFilesShowSafHint(mActivity);
                mSafPickHintLayout.setVisibility(View.GONE);
            });

            mSafPickHintLayout.setVisibility(mShowSafHint ? View.VISIBLE : View.GONE);
        }

        // When fileSelected returns false, the selection is cleared to -1 rather than left on the
        // old row.
        mFilesListView.setOnItemClickListener((adapter, view, pos, id) -> {
            boolean select = fileSelected(mFileAdapter.getFilePath(pos));
            mFileAdapter.setSelectedPosition(select ? pos : -1);
        });

        mImportButton.setOnClickListener(view -> {
            // -1 means no file is selected.
            if (mFileAdapter.getSelectedPosition() == -1) {
                Toast.makeText(getActivity(), getString(R.string.select_file_to_import), Toast.LENGTH_LONG).show();
            } else {
                // A running search is cancelled so import does not race with it. finished(true)
                // hides the progress bar without switching to the no-files message.
                if (mSearch.getStatus() == AsyncTask.Status.RUNNING) {
                    mSearch.cancel(true);
                    finished(true);
                }

                importData(mFileAdapter);
            }
        });

        mFilesListView.setAdapter(mFileAdapter);
        mFilesListView.setScrollbarFadingEnabled(false);

        mImportButton.setText(getString(R.string.import_file));

        return layout;
    }


    protected abstract int getHeadline();

    protected abstract void importData(FileBaseAdapter adapter);

    protected abstract String[] searchFileExtensions();

    @Override
    public BaseImportExportFragment.ListViewData getListViewData() {
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The file list and selection are saved so onCreate can rebuild the adapter without
        // searching again.
        outState.putInt(KEY_FILE_POS, mFileAdapter.getSelectedPosition());
        outState.putSerializable(KEY_FILE_ITEMS, mFileAdapter.getItems());

        if (mSearch != null) {
            // The search is cancelled and its listener removed, so the stopped task sends no more
            // callbacks to this fragment.
            mSearch.cancel(true);
            outState.putString(KEY_SEARCH_STATE, mSearch.getState());
            mSearch.removeListener(this);
            mSearchStopped = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search stopped in onSaveInstanceState() continues from its saved state.
        if (mSearchStopped) {
            mSearchStopped = false;
            // A new SearchSdCard is built because an AsyncTask instance can be executed only once.
            mSearch = new SearchSdCard(mSearch.getState(), mFileAdapter, searchFileExtensions());
            mSearch.addListener(this);
            if (!mSearch.alreadyFinished()) {
                mSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                finished(mSearch.filesFound());
            }
        }
    }

    @Override
    public void finished(boolean filesFound) {
        mProgressBar.setVisibility(View.GONE);
        mListHeadline.setText(getHeadline());

        // The no-files message replaces the list only below Android R; from R on the list stays,
        // since the picker can still add a file.
        if (!filesFound && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mFilesListView.setVisibility(View.GONE);
            mNoFilesFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void fileFound(int pos) {
        // Called by the search for each found file and by handlePickedSafFile; the subclass
        // decides whether the position is selected.
        boolean select = fileSelected(mFileAdapter.getFilePath(pos));
        mFileAdapter.setSelectedPosition(select ? pos : -1);
    }

    protected void addFileItem(FileItem item) {
        mFileAdapter.addItem(item);
        // The search is told about entries added outside its own scan.
        mSearch.fileAddedManually();
    }

    protected abstract boolean fileSelected(String givenFilePath);


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass, which handles 2342.
        if (requestCode == REQUEST_CODE_PICK_FILE_FROM_SAF) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri safSelectedFileUri = data.getData();
                if (safSelectedFileUri != null) {
                    handlePickedSafFile(safSelectedFileUri);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handlePickedSafFile(Uri safSelectedFileUri) {
        DocumentFile pickedFile = DocumentFile.fromSingleUri(mActivity, safSelectedFileUri);
        // A file whose name cannot be read gets the generic error toast.
        if (pickedFile != null && pickedFile.getName() != null) {
            // A non-null warning for the picked name stops the import before any permission is
            // taken or any copy is made.
            String warningMessage = SAFUtil.getSafPickedFileWarningText(mActivity, this, pickedFile.getName());
            if (warningMessage != null) {
                SnackbarAndToastUtil.showDarkToast(mActivity, warningMessage);
                return;
            }

            // A persistable read and write grant is taken on the URI before it is copied.
            mActivity.getContentResolver().takePersistableUriPermission(safSelectedFileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // A null result means the copy failed, and nothing is added to the list.
            File localFile = SAFUtil.copySAFPickedFile(mActivity, safSelectedFileUri, null);

            if (localFile == null) {
                SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.error));
                return;
            }

            boolean defaultSelected = false;
            // An existing entry with the same file name is selected and scrolled to instead of
            // being added again.
            for (int i = 0; i < mFileAdapter.getCount(); i++) {
                if (mFileAdapter.getFileName(i).equals(localFile.getName())) {
                    fileFound(i);
                    mFilesListView.smoothScrollToPosition(i);
                    defaultSelected = true;
                    break;
                }
            }
            if (!defaultSelected) {
                // The new item's position is unknown after addItem, so the loop finds it again by
                // path to select it.
                addFileItem(new FileItem(localFile.getName(), localFile.lastModified(), localFile.getPath()));
                for (int i = 0; i < mFileAdapter.getCount(); i++) {
                    if (mFileAdapter.getFilePath(i).equals(localFile.getPath())) {
                        fileFound(i);
                        mFilesListView.smoothScrollToPosition(i);
                        break;
                    }
                }
            }

            // The list is shown again in case finished had swapped it for the no-files message.
            mFilesListView.setVisibility(View.VISIBLE);
            mNoFilesFound.setVisibility(View.GONE);
        } else {
            SnackbarAndToastUtil.showDarkToast(mActivity, getString(R.string.error));
        }
    }
}
