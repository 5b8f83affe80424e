/*
 * Fills the rows of the month-view day popup with events that start on the touched day.
 * setEventsList filters the incoming items, moving birthdays to the top. It then precomputes each
 * row's time text and title into arrays parallel to the list, measures a shared time-column width
 * and calls notifyDataSetChanged. getView only binds from that state, so the list, the arrays and
 * the width must be replaced together through setEventsList. Taps and long presses on a row, and
 * taps on the optional map icon, go to the listener or to a maps intent.
 */
package com.welmerel.bizcal.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the event popup in the Month View.
 */
public class PopupAdapter extends BaseAdapter {

    private final MainActivity mActivity;

    private final PopupAdapterListener mPopupAdapterListener;

    /**
     * Only items whose start day equals this julian day are kept by getSuitableEvents.
     */
    private final int mTouchedJulianDay;
    private final int mJulianToday;
    private final int mTouchedYear;
    private final boolean mRightToLeftLayout;

    private List<BaseItem> mEventsList;
    /**
     * Indexed in step with mEventsList and rebuilt by each setEventsList call, so getView never
     * formats text itself.
     */
    private String[] mTimes;
    private String[] mTitles;

    private final int mPaddingAllDayItemStartEnd;
    private final int mPaddingAllDayItemTopBottom;
    private final int mAllDayCornerRounding;

    /**
     * Paint of the row's time TextView, used to measure time strings before any row is laid out.
     */
    private final Paint mTimeViewPaint;
    /**
     * Widest measured time text in the current list, including all-day padding, applied to every
     * row so that titles line up.
     */
    private int mTimeViewWidth;

    public PopupAdapter(MainActivity activity, int touchedJulianDay, int julianToday, int touchedYear,
                                                        ListView listView, PopupAdapterListener popupAdapterListener) {
        mActivity = activity;
        mEventsList = new ArrayList<>();
        mPopupAdapterListener = popupAdapterListener;
        mTouchedJulianDay = touchedJulianDay;
        mJulianToday = julianToday;
        mTouchedYear = touchedYear;
        mRightToLeftLayout = Util.isRightToLeft(activity);
        mPaddingAllDayItemStartEnd = (int) activity.getResources().getDimension(R.dimen.day_popup_item_allday_padding_start_end);
        mPaddingAllDayItemTopBottom = (int) activity.getResources().getDimension(R.dimen.day_popup_item_allday_padding_top_bottom);
        mAllDayCornerRounding = (int) activity.getResources().getDimension(R.dimen.day_popup_item_allday_corner_rounding);

        // The template row is inflated into a throwaway LinearLayout only to obtain a Paint with
        // the same text style as the real rows.
        ViewGroup layoutInflaterView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.popup_row_item_time, new LinearLayout(activity));
        mTimeViewPaint = ((TextView) layoutInflaterView.findViewById(R.id.popup_row_event_time)).getPaint();
    }

    @Override
    public int getCount() {
        return mEventsList != null ? mEventsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEventsList != null ? mEventsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which change whenever the list is replaced, hence hasStableIds
        // returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // New rows cache their child views in a ViewHolder stored as the tag, and recycled rows
        // reuse it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.popup_row_layout, parent, false);

            holder = new ViewHolder();
            holder.rowEventTimeLayout = convertView.findViewById(R.id.popup_row_event_time_layout);
            holder.rowEventTime = convertView.findViewById(R.id.popup_row_event_time);
            holder.rowEventTitle = convertView.findViewById(R.id.popup_row_event_title);
            holder.mapIcon = convertView.findViewById(R.id.popup_row_event_map);

            if (mRightToLeftLayout) {
                holder.rowEventTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind because a recycled row still holds the listener of its
        // earlier position; the item is read from the list at click time.
        convertView.setOnClickListener(v -> {
            if (mPopupAdapterListener != null) {
                mPopupAdapterListener.onItemClick(mEventsList.get(position));
            }
        });

        // The long press is consumed even when there is no listener, so no plain click follows it.
        convertView.setOnLongClickListener(v -> {
            if (mPopupAdapterListener != null) {
                mPopupAdapterListener.onItemLongClick(mEventsList.get(position));
            }
            return true;
        });

        // A position past the end of the list gets the view back unbound.
        if (position >= mEventsList.size()) {
            return convertView;
        }

        holder.rowEventTime.setText(mTimes[position]);

        // Every row gets the shared width computed in setEventsList, not the width of its own
        // text.
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rowEventTimeLayout.getLayoutParams();
        params.width = mTimeViewWidth;
        holder.rowEventTimeLayout.setLayoutParams(params);

        final BaseItem event = (BaseItem) getItem(position);
        // All-day items show their time on a rounded, padded shape in the event colour, with white
        // or black text as the item chooses. Other items clear the background, since a recycled
        // row may still carry that shape.
        if (event.isAllDay()) {
            final ShapeAppearanceModel shapeAppearanceModel = new ShapeAppearanceModel()
                    .toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, mAllDayCornerRounding)
                    .build();
            final MaterialShapeDrawable background = new MaterialShapeDrawable(shapeAppearanceModel);
            background.setFillColor(ColorStateList.valueOf(event.getColor()));
            background.setPadding(mPaddingAllDayItemStartEnd, mPaddingAllDayItemTopBottom, mPaddingAllDayItemStartEnd, mPaddingAllDayItemTopBottom);
            ViewCompat.setBackground(holder.rowEventTime, background);
            if (event.getTextColorOnColoredBgIsWhite()) {
                holder.rowEventTime.setTextColor(Color.WHITE);
            } else {
                holder.rowEventTime.setTextColor(Color.BLACK);
            }
        } else {
            holder.rowEventTime.setBackground(null);
            holder.rowEventTime.setTextColor(event.getTextColorOnBlankBg());
        }

        holder.rowEventTitle.setText(mTitles[position]);

        // Hidden first on each bind so that a recycled row never keeps the icon of another event.
        holder.mapIcon.setVisibility(View.GONE);

        if (Settings.Month.getMonthShowMapIconInPopup(mActivity) && !TextUtils.isEmpty(event.getLocation())) {
            final HashMap<Integer, String[]> actions = LocationUtil.getActionsFromLocationString(mActivity, event.getLocation());
            final int initiateOnMapPos = LocationUtil.getMatchingLocationAction(actions);

            // The icon appears only when the matched action key is 0. Its click reads entry 0 of
            // the same map and passes the first string there to the maps intent.
            if (initiateOnMapPos == 0) {
                //change icon on tablets
                if (Util.isTablet(mActivity)) {
                    holder.mapIcon.setImageResource(R.drawable.ic_map_24dp);
                }

                holder.mapIcon.setVisibility(View.VISIBLE);
                holder.mapIcon.setOnClickListener(v -> {
                    final String[] selectedAction = actions.get(0);

                    if (selectedAction != null) {
                        //use location of action
                        final Intent mapIntent = IntentUtil.getIntentMaps(selectedAction[0]);

                        // If no app can handle the maps intent, the exception is logged and a hint
                        // toast is shown instead of crashing.
                        try {
                            mActivity.startActivity(mapIntent);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.logException(e);
                            Toast.makeText(mActivity, mActivity.getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        return convertView;
    }

    /**
     * The width restarts at 0 so that a new, shorter set of times can narrow the column. For
     * example, timed texts of 40 and 55 px plus an all-day text of 40 px with 8 px side padding
     * give 40 + 2 × 8 = 56 px.
     */
    public void setEventsList(List<BaseItem> eventsList) {
        mTimeViewWidth = 0;
        mEventsList = getSuitableEvents(eventsList);

        final int size = mEventsList.size();
        mTimes = new String[size];
        mTitles = new String[size];
        for (int i = 0; i < size; i++) {
            mTimes[i] = getFullEventTime(mEventsList.get(i));
            mTitles[i] = mEventsList.get(i).getEventTitleOrNoTitle(mActivity);

            int timeWidth = (int) mTimeViewPaint.measureText(mTimes[i]);
            if (mEventsList.get(i).isAllDay()) {
                timeWidth += 2 * mPaddingAllDayItemStartEnd;
            }
            //use the largest width for normalized view display
            mTimeViewWidth = Math.max(timeWidth, mTimeViewWidth);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the row's time text from the four-slot array that DateTimeUtil fills. With the end
     * time always shown, or for ordinary timed items, slot 3 is used. All-day items and multi-day
     * duplicates join slots 0 and 1.
     */
    private String getFullEventTime(BaseItem event) {
        final boolean is24HoursFormat = DateFormat.is24HourFormat(mActivity);
        final boolean alwaysShowEndTime = Settings.Month.getMonthShowEndTimeInPopup(mActivity);

        final String[] dateTimeArray = new String[4];

        DateTimeUtil.getListItemTimes(dateTimeArray, event, mActivity, is24HoursFormat, alwaysShowEndTime, mTouchedYear, mJulianToday, false, 3);

        final String time;
        if (alwaysShowEndTime) {
            time = dateTimeArray[3];
        } else if (event.isAllDay() || event.isMultiDayDuplicate()) {
            time = dateTimeArray[0] + dateTimeArray[1];
        } else {
            time = dateTimeArray[3];
        }

        final String expTime;
        // Because the text starts with "0", the first "0" is the leading one. For example, "08:00
        // – 09:30" becomes "8:00 – 9:30" after this step and the en-dash step below.
        if (time.startsWith("0")) {    //hour starts with 0 -> remove it
            expTime = time.replaceFirst("0", "");

        } else {
            expTime = time;

        }

        // Only the first en dash followed by a space and a zero is trimmed, which strips the
        // leading zero of the end time.
        if (expTime.contains("\u2013 0")) {
            return expTime.replaceFirst("\u2013 0", "\u2013 ");
        }
        return expTime;
    }

    /**
     * Returns a new list holding only items that start on the touched day, and an empty list for
     * null or empty input. Birthdays go in at positionBirthday, keeping their order at the top.
     * Other items go in at positionMain, which counts every kept item, so they land at the end.
     * For example, [A, B1, C, B2] with B1 and B2 birthdays gives [B1, B2, A, C].
     */
    private List<BaseItem> getSuitableEvents(List<BaseItem> eventsList) {
        if (eventsList != null && eventsList.size() > 0) {
            final List<BaseItem> listWithoutMultiDayEvents = new ArrayList<>(eventsList.size());

            int positionMain = 0;
            int positionBirthday = 0;

            for (BaseItem event : eventsList) {

                if (event.getStartDay() == mTouchedJulianDay) {

                    if (event instanceof Birthday) {   //add birthdays to top
                        listWithoutMultiDayEvents.add(positionBirthday, event);
                        positionBirthday++;
                    } else {
                        listWithoutMultiDayEvents.add(positionMain, event);
                    }
                    positionMain++;
                }
            }
            return listWithoutMultiDayEvents;
        } else {
            return new ArrayList<>();
        }
    }

    private static class ViewHolder {
        private LinearLayout rowEventTimeLayout;
        private TextView rowEventTime;
        private TextView rowEventTitle;
        private ImageButton mapIcon;
    }

    /**
     * Receives the item behind a tapped or long-pressed row.
     */
    public interface PopupAdapterListener {
        void onItemClick(BaseItem event);
        void onItemLongClick(BaseItem event);
    }
}
