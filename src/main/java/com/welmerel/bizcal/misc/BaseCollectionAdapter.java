/*
 * Supplies an array of BaseCollection items to an adapter view, drawing the selected item as a
 * name only and each drop-down row as a color swatch beside the name. The text color rule is read
 * from settings once, in the constructor, and each getView call then applies it. A null array is
 * shown as an empty list.
 */
package com.welmerel.bizcal.misc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class BaseCollectionAdapter extends BaseAdapter {
    private final Context mContext;
    private BaseCollection[] mCollections;

    boolean mAdjustEventTextColor;
    boolean mBaseCollectionTextColorAlwaysBlack;

    public BaseCollectionAdapter(Context context, BaseCollection[] baseCollections) {
        mContext = context;
        mCollections = baseCollections;

        // A setting of 1 picks black or white per collection color, 2 forces black, and any other
        // value leaves white. Changes made later are not seen by this adapter.
        mAdjustEventTextColor = Settings.Ui.getTextColor(context) == 1;
        mBaseCollectionTextColorAlwaysBlack = Settings.Ui.getTextColor(context) == 2;
    }

    @Override
    public int getCount() {
        return mCollections != null ? mCollections.length : 0;
    }

    @Override
    public BaseCollection getItem(int position) {
        return mCollections[position];
    }

    @Override
    public long getItemId(int position) {
        String id = mCollections[position].getId();
        // Hashing can give the same id to two different ids, and a null id maps to -1.
        return id != null ? id.hashCode() : -1;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// An inflated view is reused on later calls, so its text and color are set again each
			// time.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_editevent_calendar_text, parent, false);
		}
		((TextView) convertView.findViewById(R.id.editevent_cal_item_text)).setText(mCollections[position].getName());
        if (Util.isRightToLeft(mContext)) {
            convertView.findViewById(R.id.editevent_cal_item_text).setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // With setting 1, each collection's own color decides black or white text, so the color
        // may differ from row to row.
        if (mBaseCollectionTextColorAlwaysBlack || (mAdjustEventTextColor && SharedColorUtil.isTextColorOnColoredBgBlack(mCollections[position].getColor()))) {
            ((TextView) convertView).setTextColor(Color.BLACK);
        } else {
            ((TextView) convertView).setTextColor(Color.WHITE);
        }

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_editevent_calendar_dropdown, parent, false);
		}
		convertView.findViewById(R.id.editevent_cal_item_color).setBackgroundColor(mCollections[position].getColor());
		((TextView) convertView.findViewById(R.id.editevent_cal_item_text)).setText(mCollections[position].getName());
		return convertView;
	}
}
