/*
 * List adapter for widget settings files. Each row shows a color swatch, a title, the last
 * modified date and time, a radio selection and a delete button. Files are read from disk as
 * Base64-encoded JSON into WidgetPropertiesFile entries. addItem inserts each entry so that newer
 * files come first. mSelectedPosition indexes mItems, is -1 when nothing is selected, and shifts
 * on inserts and removals. The delete button opens a confirmation through ImportExportDialog,
 * whose deleteSettingsFile then calls removeItem.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;
import com.google.api.client.util.Base64;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ImportFileBaseAdapter extends BaseAdapter {

    private final BaseActivity mActivity;
    private final ArrayList<WidgetPropertiesFile> mItems;
    private final ImportExportDialog mFragment;
    /**
     * Index into mItems of the chosen file, or -1 for none. addItem and removeItem keep it
     * pointing at the same file.
     */
    private int mSelectedPosition = -1;

    public ImportFileBaseAdapter(BaseActivity activity, ImportExportDialog f){
        mActivity = activity;
        mFragment = f;
        mItems = new ArrayList<>();
    }

    /**
     * Rebuilds the items from saved entries by reloading each path. Entries that fail to load or
     * no longer exist are dropped.
     */
    public ImportFileBaseAdapter(BaseActivity activity, ImportExportDialog f, ArrayList<WidgetPropertiesFile> items){
        mActivity = activity;
        mFragment = f;
        mItems = new ArrayList<>();

        if (items != null) {
            for (WidgetPropertiesFile entry : items) {
                WidgetPropertiesFile file = null;
                try {
                    file = loadFile(entry.getPath());
                } catch (IOException e) {
                    LogUtil.logException(e);
                }

                if (file != null) {
                    mItems.add(file);
                }
            }
        }
    }

    /**
     * Returns the insert position. It returns -1 when a file with the same name is already listed
     * or the file cannot be loaded.
     */
    public int addItem(File fileToAdd){
        WidgetPropertiesFile file = null;
        int position = -1;

        // check if file is already in List
        if (fileToAdd != null) {
            for (WidgetPropertiesFile file_ : mItems) {
                // Matches on the last path segment only, so equal names in different folders count
                // as duplicates.
                String[] path = file_.getPath().split("/");
                if (path[path.length - 1].equals(fileToAdd.getName())) {
                    return position;
                }
            }
        }

        try {
            file = loadFile(fileToAdd.getPath());
        } catch (IOException e) {
            LogUtil.logException(e);
        }

        if (file != null){
            boolean added = false;
            for (int i = 0; i < mItems.size(); i++){
                WidgetPropertiesFile fileI = mItems.get(i);
                // Inserts before the first item with an older lastMod, keeping newest first. For
                // example, with lastMods 300 and 100, a new 200 skips 300 (not older) and lands at
                // index 1, before 100.
                if (fileI.compareTo(file) < 0) {
                    mItems.add(i, file);
                    added = true;
                    position = i;
                    break;
                }
            }

            // When the file is older than every item, or the list is empty, it is appended at the
            // end.
            if (!added){
                mItems.add(file);
                position = mItems.size() - 1;
            }

        }
        //update position of selected file
        if (position != -1 && mSelectedPosition != -1 && mSelectedPosition >= position) {
            // An insert at or before the selection pushes it down by one; for example, with
            // selection 2, an insert at 1 makes the selection 3.
            mSelectedPosition++;
        }
        return position;
    }

    public void removeItem(int position) {
        mItems.remove(position);
        // keep the selection pointing at the same file
        if (mSelectedPosition == position) {
            mSelectedPosition = -1;
        } else if (mSelectedPosition > position) {
            // For example, with selection 3, removing index 1 makes the selection 2.
            mSelectedPosition--;
        }
        notifyDataSetChanged();
    }

    /**
     * Reads the whole file, decodes it from Base64 and parses the JSON into WidgetProperties. It
     * returns null for a null path, a missing file or JSON null, and throws IOException on read or
     * parse errors.
     */
    private WidgetPropertiesFile loadFile(String path) throws IOException {
        WidgetPropertiesFile widgetPropertiesFile = null;

        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                byte[] buffer = new byte[(int) file.length()];

                DataInputStream inputStream = new DataInputStream(new FileInputStream(file));

                inputStream.readFully(buffer);
                inputStream.close();
                buffer = Base64.decodeBase64(buffer);

                Gson gson = Util.getSimpleGson();
                String json = new String(buffer);
                WidgetProperties widgetProps;
                try {
                    widgetProps = gson.fromJson(json, WidgetProperties.class);
                } catch (JsonParseException e) {
                    // Parse errors are wrapped so that callers handle them like read failures.
                    throw new IOException(e);
                }

                if (widgetProps != null) {
                    String filenameWithoutEnding = file.getName();

                    String title;

                    // Default-formatted names get a title from the theme name array, indexed by
                    // the widget's theme. Other names use the file name without .bcw.
                    if (ImportExport.isStringFormattedByDefault(mFragment.getActivity(), filenameWithoutEnding)) {
                        title = widgetProps.getWidgetType().toString() + " - \"" + (mFragment.getResources().getStringArray(R.array.appwidget_theme_names))[widgetProps.getTheme()] + "\"";
                    } else {
                        if (filenameWithoutEnding.endsWith(".bcw")) {
                            // replace removes every occurrence of .bcw, not only the ending.
                            filenameWithoutEnding = filenameWithoutEnding.replace(".bcw", "");
                        }
                        title = widgetProps.getWidgetType().toString() + " - \"" + filenameWithoutEnding + "\"";
                    }
                    widgetPropertiesFile = new WidgetPropertiesFile(widgetProps, title, file.getAbsolutePath(), file.lastModified(), widgetProps.getColorBackground());
                }
            }
        }
        return widgetPropertiesFile;
    }

    public ArrayList<WidgetPropertiesFile> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size(): 0;
    }

    @Override
    public Object getItem(int position) {
        return mItems != null ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null when nothing is selected.
     */
    public WidgetProperties getCurrentProperties() {
        if (mItems != null && mSelectedPosition >= 0) {
            return mItems.get(mSelectedPosition).getWidgetProperties();
        }

        return null;
    }

    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return mSelectedPosition;
    }

    /**
     * Returns the display title built in loadFile, not the file's name on disk.
     */
    public String getFileName(int position){
        return mItems.get(position).getTitle();
    }

    /**
     * Rows reuse their views through the ViewHolder stored as the row's tag.
     */
    @Override
    public View getView(int position, final View convertView1, ViewGroup parent) {
        // defines the view that will represent the row
        View convertView = convertView1;
        final ViewHolder holder;

        if (convertView == null) {
            // inflates the view from its xml resource
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.adapter_widget_import_item, parent, false);

            holder = new ViewHolder();
            holder.color = (ImageView)convertView.findViewById(R.id.dialog_list_color);
            holder.fileName = (TextView) convertView.findViewById(R.id.dialog_list_primary);
            holder.fileTimeStamp = (TextView) convertView.findViewById(R.id.dialog_list_secondary);
            holder.buttonDelete = (IconImageButton) convertView.findViewById(R.id.dialog_list_delete);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.dialog_list_radio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final WidgetPropertiesFile file = (WidgetPropertiesFile) getItem(position);

        holder.color.setBackgroundColor(file.getColor());

        String primaryText = file.getTitle();

        holder.fileName.setText(primaryText);

        String dateFormat = android.text.format.DateFormat.getTimeFormat(mFragment.getActivity()).format(new Date(file.getLastMod()));
        // Shows the date from getLastModifiedAsString followed by the time in the device's time
        // format.
        holder.fileTimeStamp.setText(file.getLastModifiedAsString(mFragment.getActivity()).concat(" ").concat(dateFormat));

        boolean selected = position == mSelectedPosition;
        holder.radioButton.setChecked(selected);

        // The position is captured when the row is bound. It travels with the path to
        // deleteSettingsFile when the user confirms.
        holder.buttonDelete.setOnClickListener(v -> {
            Bundle arguments = new Bundle();
            arguments.putString("key_delete_widget_settings_filepath", file.getPath());
            arguments.putInt("key_delete_widget_settings_position", position);
            MessageDialogFragment.showDialog(mActivity, mFragment, "TAG:message.dialog.fragment.delete.settings.file", R.string.cancel, R.string.ok, mFragment::deleteSettingsFile, null, mFragment.getString(R.string.delete), mFragment.getString(R.string.file_delete_confirm), arguments);
        });

        return convertView;
    }

    private static class ViewHolder {
        public RadioButton radioButton;
        public ImageView color;
        public TextView fileName;
        public TextView fileTimeStamp;
        public IconImageButton buttonDelete;
    }

}
