package com.welmerel.bizcal.ui.settings.importexport;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.BaseAdapter;

import com.google.gson.Gson;
import com.welmerel.bizcal.appwidgets.configuration.importexport.ImportFileBaseAdapter;
import com.welmerel.bizcal.appwidgets.configuration.importexport.WidgetPropertiesFile;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches the external storage in the background for files with the given extensions and adds
 * them to a file adapter. The app's own folder is searched first, then the whole storage,
 * breadth first. The progress can be saved with getState and resumed by a new instance, so a
 * recreated screen goes on where the old one stopped.
 */
public class SearchSdCard extends AsyncTask<Void, File, Void> {

    /**
     * Lock for the search state, which the background search changes while the UI thread may save
     * it.
     */
    static final Object FINISHED = new Object();

    private final SaveState mState;
    private final FileBaseAdapter mFileAdapter;
    private final ImportFileBaseAdapter mImportFileAdapter;
    private final String[] mExtensions;
    private final ArrayList<SearchFinished> mListeners = new ArrayList<>();
    private String mFileToFind;

    public interface SearchFinished {
        void finished(boolean filesFound);

        void fileFound(int position);
    }

    public SearchSdCard(FileBaseAdapter adapter, String... extensions) {
        this(null, adapter, null, extensions);
    }

    public SearchSdCard(String state, FileBaseAdapter adapter, String... extensions) {
        this(state, adapter, null, extensions);
    }

    public SearchSdCard(ImportFileBaseAdapter adapter, String... extensions) {
        this(null, null, adapter, extensions);
    }

    public SearchSdCard(String state, ImportFileBaseAdapter adapter, String... extensions) {
        this(state, null, adapter, extensions);
    }

    private SearchSdCard(String state, FileBaseAdapter fileAdapter, ImportFileBaseAdapter importFileAdapter, String[] extensions) {
        mFileAdapter = fileAdapter;
        mImportFileAdapter = importFileAdapter;
        mExtensions = extensions != null ? extensions : new String[0];
        mState = restoreState(state);
    }

    /**
     * A state that cannot be read starts the search over.
     */
    private static SaveState restoreState(String state) {
        if (state != null) {
            try {
                SaveState saveState = new Gson().fromJson(state, SaveState.class);
                if (saveState != null) {
                    return saveState;
                }
            } catch (RuntimeException e) {
                LogUtil.logException(e);
            }
        }
        return new SaveState();
    }

    public void addListener(SearchFinished listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(SearchFinished listener) {
        mListeners.remove(listener);
    }

    /**
     * The file at this path is listed first, whatever its extension, and reported to the
     * listeners through fileFound.
     */
    public void findFile(String path) {
        mFileToFind = path;
    }

    /**
     * Returns null if the state cannot be written; the next search then starts over.
     */
    public String getState() {
        try {
            return mState.save();
        } catch (RuntimeException e) {
            LogUtil.logException(e);
            return null;
        }
    }

    public boolean alreadyFinished() {
        synchronized (FINISHED) {
            return mState.isSearchFinished();
        }
    }

    public boolean filesFound() {
        synchronized (FINISHED) {
            return mState.isFileFound();
        }
    }

    /**
     * Counts a file that was added to the adapter outside the search.
     */
    public void fileAddedManually() {
        synchronized (FINISHED) {
            mState.filesFound();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (mFileToFind != null) {
            File file = new File(mFileToFind);
            if (file.isFile()) {
                publishProgress(file);
            }
        }

        File appFolder = getAppFolder();

        if (!mState.isBizcalFolderSearched()) {
            if (appFolder != null) {
                searchFolder(appFolder, false);
            }
            if (isCancelled()) {
                return null;
            }
            synchronized (FINISHED) {
                mState.bizcalFolderSearched(false);
            }
        }

        if (!mState.isQueueInitialized()) {
            synchronized (FINISHED) {
                File root = Environment.getExternalStorageDirectory();
                if (root != null) {
                    mState.mDirectories.add(root);
                }
                mState.queueInitialized(false);
            }
        }

        while (!isCancelled()) {
            File directory;
            synchronized (FINISHED) {
                directory = mState.mDirectories.peek();
            }
            if (directory == null) {
                break;
            }

            // The app folder was searched already.
            if (appFolder == null || !appFolder.equals(directory)) {
                searchFolder(directory, true);
            }

            // A folder leaves the queue only when it is done, so a cancelled search lists it
            // again when resumed.
            if (!isCancelled()) {
                synchronized (FINISHED) {
                    mState.mDirectories.poll();
                }
            }
        }

        if (!isCancelled()) {
            synchronized (FINISHED) {
                mState.searchFinished();
            }
        }

        return null;
    }

    /**
     * Publishes the matching files of one folder. Subfolders are queued when queueSubfolders is
     * set, otherwise they are searched at once. Hidden folders are skipped.
     */
    private void searchFolder(File folder, boolean queueSubfolders) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (isCancelled()) {
                return;
            }
            if (file.isDirectory()) {
                if (!file.getName().startsWith(".")) {
                    if (queueSubfolders) {
                        synchronized (FINISHED) {
                            mState.mDirectories.add(file);
                        }
                    } else {
                        searchFolder(file, false);
                    }
                }
            } else if (hasExtension(file.getName())) {
                publishProgress(file);
            }
        }
    }

    private boolean hasExtension(String name) {
        String lowerCaseName = name.toLowerCase(Locale.ROOT);
        for (String extension : mExtensions) {
            if (extension != null && lowerCaseName.endsWith(extension.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder the app exports to and copies opened files into.
     */
    private static File getAppFolder() {
        if (Build.VERSION.SDK_INT >= 29) {
            return new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        } else {
            return new File(Environment.getExternalStorageDirectory() + "/" + "SimpleCalendar" + "/");
        }
    }

    @Override
    protected void onProgressUpdate(File... files) {
        for (File file : files) {
            int position;
            BaseAdapter adapter;
            if (mFileAdapter != null) {
                position = mFileAdapter.addItem(file);
                adapter = mFileAdapter;
            } else {
                position = mImportFileAdapter.addItem(file);
                adapter = mImportFileAdapter;
            }

            if (position != -1) {
                synchronized (FINISHED) {
                    mState.filesFound();
                }
                adapter.notifyDataSetChanged();
            }

            if (mFileToFind != null && mFileToFind.equals(file.getPath())) {
                // An already listed file keeps its place.
                if (position == -1) {
                    position = getPosition(file);
                }
                if (position != -1) {
                    for (SearchFinished listener : new ArrayList<>(mListeners)) {
                        listener.fileFound(position);
                    }
                }
            }
        }
    }

    private int getPosition(File file) {
        if (mFileAdapter != null) {
            for (int i = 0; i < mFileAdapter.getCount(); i++) {
                if (file.getName().equals(mFileAdapter.getFileName(i))) {
                    return i;
                }
            }
        } else {
            ArrayList<WidgetPropertiesFile> items = mImportFileAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (file.getAbsolutePath().equals(items.get(i).getPath())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        boolean filesFound = filesFound();
        for (SearchFinished listener : new ArrayList<>(mListeners)) {
            listener.finished(filesFound);
        }
    }
}
