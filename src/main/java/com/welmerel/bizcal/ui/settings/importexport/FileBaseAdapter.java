/*
 * Backs a list of files, each row showing a name, an optional date-and-time line and a radio
 * button, with at most one row marked as selected. addItem(File) keeps entries ordered newest
 * first and shifts the selected index so the same entry stays marked. getView draws each row
 * through a recycled ViewHolder and checks the radio of the selected row. Callers change the
 * selection through setSelectedPosition, which triggers a redraw.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileBaseAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * -1 means no row is selected, so getView leaves every radio unchecked.
     */
    private int mSelectedPosition = -1;
    private boolean mRightToLeftLayout;
    private ArrayList<FileItem> mItems = new ArrayList<>();

    public FileBaseAdapter(Context context) {
        mContext = context;
        mRightToLeftLayout = Util.isRightToLeft(context);
    }

    public FileBaseAdapter(Context context, int selectedPosition, ArrayList<FileItem> mItems) {
        this.mItems = mItems;
        mContext = context;
        mSelectedPosition = selectedPosition;
        mRightToLeftLayout = Util.isRightToLeft(context);
    }

    /**
     * A file whose name is already listed is skipped with -1. Otherwise the file goes before the
     * first entry modified earlier than it, so a list sorted newest first stays that way. Example:
     * entries at times 300 and 100 plus a new file at 200 give 300, 200, 100, and the method
     * returns index 1. A file with an equal time goes after the existing entry.
     */
    public int addItem(File file) {
        for (FileItem item : mItems) {
            if (item.getName().equals(file.getName())) {
                return -1;
            }
        }
        FileItem tempItem = new FileItem(file.getName(), file.lastModified());
        int insertionIndex = -1;
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).compareTo(tempItem) < 0) {
                mItems.add(i, new FileItem(file.getName(), file.lastModified(), file.getAbsolutePath()));
                insertionIndex = i;
                break;
            }
        }
        if (insertionIndex == -1) {
            mItems.add(new FileItem(file.getName(), file.lastModified(), file.getAbsolutePath()));
            insertionIndex = mItems.size() - 1;
        }

        // An insert at or before the selected row pushes that row down one place; e.g. selection 1
        // and insertion index 0 make the selection 2.
        if (mSelectedPosition != -1 && mSelectedPosition >= insertionIndex) {
            mSelectedPosition++;
        }

        return insertionIndex;
    }

    /**
     * Appends at the end, without the name check or the ordering that addItem(File) applies.
     */
    public void addItem(FileItem item) {
        mItems.add(item);
    }

    public String getFilePath(int position) {
        return mItems.get(position).getPath();
    }

    public String getFileName(int position) {
        return mItems.get(position).getName();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public ArrayList<FileItem> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_file_item, parent, false);
            holder = new ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.dialog_list_primary);
            holder.fileTimeStamp = (TextView) convertView.findViewById(R.id.dialog_list_secondary);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.dialog_list_radio);
            // In a right-to-left layout, file names are still laid out left to right.
            if (mRightToLeftLayout) {
                holder.fileName.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.fileName.setText(mItems.get(position).getName());
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        // A time of 0 or less, which File.lastModified gives when the time can't be read, hides
        // the timestamp line; setting VISIBLE explicitly undoes that on a recycled row.
        if (mItems.get(position).lastModified() > 0) {
            holder.fileTimeStamp.setVisibility(View.VISIBLE);
            holder.fileTimeStamp.setText(mItems.get(position).lastModifiedAsString(mContext).concat(" ").concat(timeFormat.format(new Date(mItems.get(position).lastModified()))));
        } else {
            holder.fileTimeStamp.setVisibility(View.GONE);
        }
        holder.radioButton.setChecked(position == mSelectedPosition);
        return convertView;
    }

    public static class ViewHolder {
        RadioButton radioButton;
        TextView fileName;
        TextView fileTimeStamp;
    }
}
