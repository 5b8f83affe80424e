/*
 * Supplies a sticky-header list of months from January 1900 through December 2050, one item per
 * month, grouped under one header per year. Rows and headers work out their year and month from
 * the adapter position alone. Both share one Calendar, which they set before formatting their
 * text.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.androidextensions.stickyrecyclerview.BindableViewHolder;
import com.welmerel.androidextensions.stickyrecyclerview.StickyHeadersRecyclerViewAdapter;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.calendar.R;

import java.util.Calendar;

class MonthYearPickerDialogAdapter extends StickyHeadersRecyclerViewAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Shared by both holder types and kept on day 1, so setting a month never rolls over; for
     * example, day 31 set to February would move into March.
     */
    private final Calendar mCalendar;

    MonthYearPickerDialogAdapter(Context context) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.DAY_OF_MONTH, 1);

        // start at 1900 with 151 years, one item per month
        Integer[] years = new Integer[151 * 12];
        // 151 * 12 = 1812 items. The stored values are not read when binding, which uses only the
        // position.
        for (int i = 0; i < years.length; i++) {
            years[i] = i + 1900;
        }
        setItems((Object[]) years, true);
    }

    @Override
    public long getHeaderId(int position) {
        // All twelve positions of a year share one id, so each year gets one header; position 25
        // gives 25 / 12 + 1900 = 1902.
        return (position / 12) + 1900;
    }

    @Override
    public BindableViewHolder getHeaderViewHolderInstance(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dialog_month_year_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public BindableViewHolder[] getItemViewHolderInstances(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.dialog_month_year_item, parent, false);
        return new BindableViewHolder[]{new ItemViewHolder(view)};
    }

    @Override
    public int getNumberOfDifferentItemViewTypes(int viewType) {
        return 1;
    }

    private class HeaderViewHolder extends BindableViewHolder {

        private final TextView yearText;

        HeaderViewHolder(View view) {
            super(view);
            yearText = view.findViewById(R.id.dialog_month_year_header_text);
        }

        @Override
        public void bind(Context context, Object item, int position) {
            // Only the year is set here; the calendar is then passed as the format argument of the
            // year string.
            int year = (position / 12) + 1900;
            mCalendar.set(Calendar.YEAR, year);
            yearText.setText(mContext.getString(R.string.year_date, mCalendar));
        }
    }

    private class ItemViewHolder extends BindableViewHolder {

        private final TextView monthText;
        private final View divider;

        ItemViewHolder(View view) {
            super(view);
            monthText = view.findViewById(R.id.dialog_month_year_item_text);
            divider = view.findViewById(R.id.dialog_month_year_item_divider);
        }

        @Override
        public void bind(Context context, Object item, int position) {
            // Position 1450 gives year 1450 / 12 + 1900 = 2020 and month 1450 % 12 = 10, which is
            // November because Calendar months start at 0.
            int year = (position / 12) + 1900;
            int month = position % 12;
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);

            // Start and end are the same instant. The DateUtils flags drop the day and the year,
            // and the calendar's own time zone id is used.
            String monthString = SharedDateTimeUtil.formatDateRange(mContext, mCalendar.getTimeInMillis(), mCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR, mCalendar.getTimeZone().getID());
            monthText.setText(monthString);
            // December, month 11, is the last row of a year block, so it has no divider before the
            // next header.
            divider.setVisibility(month != 11 ? View.VISIBLE : View.GONE);
        }
    }
}
