/*
 * Turns a list of entry strings into the views of a dialog's title spinner. The closed spinner
 * shows a title line and a subtitle line, and the open list shows one text row per entry. The
 * constructor's arrays are read by position in both view methods, so mEntries sets the item count
 * and the index range. The optional title and text arrays are used only when present, or when
 * their length matches mEntries.
 */
package com.welmerel.bizcal.ui.dialogs.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.calendar.R;

/**
 * The entries passed to super set the adapter's item count. Layout id 0 is never inflated, because
 * both view methods override inflation.
 */
class DialogTitleAdapter extends ArrayAdapter<String> {
    private final Activity mActivity;
    private final String mTitle;
    private final String[] mEntries, mTitles, mEntriesDropdown;

    DialogTitleAdapter(Activity activity, String title, String[] entries, String[] titles, String[] entriesDropdown) {
        super(activity, 0, entries);
        mActivity = activity;
        mTitle = title;
        mEntries = entries;
        mTitles = titles;
        mEntriesDropdown = entriesDropdown;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View wrapperView = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_content_fragment_title_spinner_header_layout);
        TextView title = wrapperView.findViewById(R.id.dialog_content_fragment_title_spinner_title);
        TextView subtitle = wrapperView.findViewById(R.id.dialog_content_fragment_title_spinner_subtitle);

        if (mTitle != null) {
            title.setText(mTitle);
            subtitle.setText(mEntries[position]);
        } else if (mTitles != null && mTitles.length == mEntries.length) {
            title.setText(mTitles[position]);
            subtitle.setText(mEntries[position]);
        } else {
            title.setText(mEntries[position]);
            subtitle.setVisibility(View.GONE);
        }

        return wrapperView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View wrapperView;
        ViewHolder holder;
        // Recycled rows carry their ViewHolder in the view tag, which skips findViewById on reuse.
        if (convertView == null) {
            wrapperView = DialogContentFragment.inflateThemedView(mActivity, R.layout.dialog_android_spinner_item_layout);
            holder = new ViewHolder();
            holder.title = wrapperView.findViewById(R.id.dialog_spinner_item_title);
            wrapperView.setTag(holder);
        } else {
            wrapperView = convertView;
            holder = (ViewHolder) wrapperView.getTag();
        }

        // The dropdown-specific text is used only when its length matches mEntries; otherwise the
        // plain entry is shown.
        if (mEntriesDropdown != null && mEntriesDropdown.length == mEntries.length) {
            holder.title.setText(mEntriesDropdown[position]);
        } else {
            holder.title.setText(mEntries[position]);
        }
        return wrapperView;
    }

    private static class ViewHolder {
        TextView title;
    }
}
