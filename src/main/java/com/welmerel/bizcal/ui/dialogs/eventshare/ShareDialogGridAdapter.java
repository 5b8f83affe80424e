/*
 * Shows share targets in a grid. Each position maps to a HistoryItem, and its ResolveInfo in the
 * supplied map gives the label and icon drawn on one TextView inflated from dialog_share_item. The
 * list and map are held as given and read on every bind. Items with no map entry get no label or
 * icon set. Icons are sized against the launcher large icon size read in the constructor.
 */
package com.welmerel.bizcal.ui.dialogs.eventshare;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.calendar.R;

import java.util.HashMap;
import java.util.List;

/*
    Share Dialog Adapter
 */

public class ShareDialogGridAdapter extends BaseAdapter {

    private final Activity mActivity;

    private final List<HistoryItem> mHistoryItems;
    private final HashMap<HistoryItem, ResolveInfo> mHistoryResolveMap;

    private final PackageManager mPackageManager;
    /**
     * Stays 0 when no ActivityManager is available, which turns off the scaling branch in getView.
     */
    private float mAppIconSize;

    public ShareDialogGridAdapter(Activity activity,
                                  List<HistoryItem> historyItems,
                                  HashMap<HistoryItem, ResolveInfo> historyResolveMap) {
        super();
        mActivity = activity;
        mHistoryItems = historyItems;
        mHistoryResolveMap = historyResolveMap;

        mPackageManager = activity.getPackageManager();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            mAppIconSize = activityManager.getLauncherLargeIconSize();
        }
    }

    @Override
    public int getCount() {
        return mHistoryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mHistoryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to an item only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this layout is cast to TextView below, so it must be a TextView.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.dialog_share_item, parent, false);
        }

        ResolveInfo resolveInfo = mHistoryResolveMap.get(mHistoryItems.get(position));
        if (resolveInfo != null) {
            TextView textView = (TextView) convertView;
            textView.setText(resolveInfo.loadLabel(mPackageManager));
            Drawable image = resolveInfo.loadIcon(mPackageManager);

            // Example: with a launcher size of 72 and an icon 48 wide, bounds become 0,0,72,72 and
            // setCompoundDrawables keeps them; a 72-wide icon takes the intrinsic-bounds path
            // instead. Height is forced to the same value, so the scaled icon is square.
            if (image != null && mAppIconSize > 0 && image.getIntrinsicWidth() != mAppIconSize) {
                // Icons whose size differs from the launcher icon size are scaled to it manually.
                image.setBounds(0, 0, (int) mAppIconSize, (int) mAppIconSize);
                textView.setCompoundDrawables(null, image, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            }
        }

        return convertView;
    }
}
