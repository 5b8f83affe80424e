package com.welmerel.bizcal.ui.settings.importexport;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.Serializable;

/**
 * Ordered only by modification time, so two different files with the same time compare as 0.
 */
public class FileItem implements Comparable<FileItem>, Serializable{

    /**
     * Fixed so serialized items stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 7526472295622776147L;

    private long mLastMod;
    private String mName;
    private String mPath;

    /**
     * Leaves the path null; used where only name and time matter.
     */
    public FileItem(String name, long lastMod) {
        mName = name;
        mLastMod = lastMod;
    }

    public FileItem(String name, long lastMod, String path) {
        mName = name;
        mLastMod = lastMod;
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public long lastModified() {
        return mLastMod;
    }

    public String getPath() {
        return mPath;
    }

    public String lastModifiedAsString(Context context) {
        return DateUtils.formatDateTime(context, mLastMod, DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Compares two FileItems on the basis of their time of last modification.
     *
     * @param another {@link FileItem} to compare to this one.
     * @return a negative integer if this FileItem has an earlier time of last
     *         modification than the specified FileItem, zero if they have the same
     *         time of last modification, or a positive integer if this FileItem
     *         is more recently modified than {@code another}.
     */
    @Override
    public int compareTo(FileItem another) {
        return Long.compare(mLastMod, another.lastModified());
    }
}
