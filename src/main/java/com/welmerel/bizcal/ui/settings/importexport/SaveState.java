/*
 * Holds the progress flags and the pending directory queue of a folder search, and serialises all
 * of them to JSON with Gson.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import com.google.gson.Gson;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class SaveState {
    private boolean mBizcalFolderSearched = false;
    private boolean mQueueInitialized = false;
    private boolean mSearchFinished = false;
    private boolean mFilesFound = false;
    /**
     * A blocking queue implementation, safe to share between threads.
     */
    public Queue<File> mDirectories = new LinkedBlockingQueue<>();

    boolean isBizcalFolderSearched() {
        return mBizcalFolderSearched;
    }

    /**
     * The flag is set only when false is passed; true leaves it as it is, and nothing resets it.
     */
    void bizcalFolderSearched(boolean bizcalFolderSearched) {
        if(!bizcalFolderSearched) {
            mBizcalFolderSearched = true;
        }
    }

    boolean isQueueInitialized() {
        return mQueueInitialized;
    }

    void queueInitialized(boolean queueInitialized) {
        if(!queueInitialized) {
            mQueueInitialized = true;
        }
    }

    void searchFinished() {
        mSearchFinished = true;
    }

    boolean isSearchFinished() {
        return mSearchFinished;
    }

    void filesFound() {
        mFilesFound = true;
    }

    boolean isFileFound() {
        return mFilesFound;
    }

    String save() {
        // Locking on SearchSdCard.FINISHED keeps serialisation from overlapping other code
        // synchronized on that object.
        synchronized (SearchSdCard.FINISHED){
            return new Gson().toJson(this);
        }
    }
}
