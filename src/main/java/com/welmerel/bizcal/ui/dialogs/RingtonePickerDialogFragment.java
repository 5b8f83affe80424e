package com.welmerel.bizcal.ui.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;

/**
 * Single choice list of the device's notification sounds, headed by "silent" and, if asked for,
 * the default notification sound. On OK the chosen Uri is returned as a string under
 * "primary_titles"; silent is returned as "".
 */
public class RingtonePickerDialogFragment extends ListPickerDialogFragment {
    private final ArrayList<String> mUris = new ArrayList<>();

    /**
     * A null or empty uri preselects silent.
     */
    public static Bundle createBundle(String title, String uri, boolean showDefault) {
        final Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putString("ringtone_uri", uri);
        args.putBoolean("show_default", showDefault);
        return args;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        final ArrayList<String> titles = new ArrayList<>();

        titles.add(getString(R.string.silent));
        mUris.add("");

        if (args.getBoolean("show_default")) {
            titles.add(getString(R.string.default_notification_sound));
            mUris.add(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        }

        try {
            RingtoneManager ringtoneManager = new RingtoneManager(mActivity);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());
                    if (uri != null) {
                        titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                        mUris.add(uri.toString());
                    }
                }
                cursor.close();
            }
        } catch (RuntimeException e) {
            // Without media access only silent and default are offered.
            LogUtil.logException(e);
        }

        String currentUri = args.getString("ringtone_uri");
        int selectedPosition = mUris.indexOf(currentUri == null ? "" : currentUri);

        // The list picker builds its rows from these arguments.
        args.putStringArray("primary_titles", titles.toArray(new String[0]));
        args.putInt("selected_position", selectedPosition);
    }

    /**
     * Without a selection the uri the dialog was opened with is returned unchanged.
     */
    @Override
    public void finish(int result) {
        final int[] selected = mAdapter.getSelectedPositions();
        String uri;
        if (selected.length > 0) {
            uri = mUris.get(selected[0]);
        } else {
            uri = getArguments().getString("ringtone_uri", "");
        }

        final Intent data = new Intent();
        data.putExtra("primary_titles", uri);
        mActivity.finish(result, data);
    }
}
