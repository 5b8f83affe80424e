/*
 * Renders one preview bitmap per theme slot by recolouring a single shared preview layout, its
 * month view and its floating button for each theme in turn, then drawing the layout onto an
 * RGB_565 canvas. Views and arrays are held through weak references, so the task does not keep
 * them alive. Results go straight into the caller's bitmap and error arrays, and after each slot a
 * progress update refreshes the caller's adapter. Slots are drawn one after another because every
 * slot reuses the same views.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ThemePreviewDialogTask extends AsyncTask<Void, Void, Void> {

    private final int mMeasureSpec;
    private final WeakReference<Activity> mActivity;
    private final WeakReference<FloatingActionButton> mFab;
    private final WeakReference<MonthView> mMonthView;
    private final WeakReference<LinearLayout> mThemePreview;
    private final WeakReference<ThemeColorPreferencePreviewDialogFragment.MultiRowListAdapter> mAdapter;
    /**
     * These point at the caller's own arrays, not copies, so writes here are what the adapter
     * reads.
     */
    private final WeakReference<boolean[]> mError;
    private final WeakReference<Bitmap[]> mBitmaps;
    private final WeakReference<HashMap<Integer, Integer>> mThemeIdOrder;

    ThemePreviewDialogTask(Activity activity, int size, FloatingActionButton fab,
                           Bitmap[] bitmaps, boolean[] error, ThemeColorPreferencePreviewDialogFragment.MultiRowListAdapter adapter,
                           LinearLayout themePreview, HashMap<Integer, Integer> themeIdOrder, MonthView monthView) {
        mActivity = new WeakReference<>(activity);
        // One exact spec is used for both width and height, so each bitmap is square: a size of
        // 500 gives 1000 by 1000.
        mMeasureSpec = View.MeasureSpec.makeMeasureSpec(size * 2, View.MeasureSpec.EXACTLY);
        mFab = new WeakReference<>(fab);
        mBitmaps = new WeakReference<>(bitmaps);
        mError = new WeakReference<>(error);
        mAdapter = new WeakReference<>(adapter);
        mThemePreview = new WeakReference<>(themePreview);
        mThemeIdOrder = new WeakReference<>(themeIdOrder);
        mMonthView = new WeakReference<>(monthView);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the loop. Position -1 renders with fallback theme 1 and
        // the bitmap is dropped, so what remains is theme 1's colours on the shared views and one
        // measure, layout and draw pass.
        getBitmapFromView(setupViewPreview(-1));
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bitmap[] bitmaps = mBitmaps.get();
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.length; i++) {
                LinearLayout v = null;
                // If the layout or theme map is gone, v stays null and getBitmapFromView turns it
                // into a 10 by 10 placeholder, so the slot is filled and not flagged as an error.
                try {
                    v = setupViewPreview(i);
                } catch (IllegalStateException ise) {
                    // preview could not be set up, a placeholder bitmap is created instead
                }
                // OutOfMemoryError is an Error, not an Exception, so it passes the catches in
                // getBitmapFromView and lands here. The slot keeps what it held (null on a fresh
                // array) and is flagged, so the adapter shows the error text.
                try {
                    bitmaps[i] = getBitmapFromView(v);
                } catch (OutOfMemoryError error) {
                    mError.get()[i] = true;
                    LogUtil.logOutOfMemory(error);
                }
                // One update per slot, so each cell changes as soon as its bitmap or error is
                // ready.
                publishProgress();
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Runs on the main thread; if the adapter has been collected there is nothing to refresh.
        ThemeColorPreferencePreviewDialogFragment.MultiRowListAdapter adapter = mAdapter.get();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Applies one theme's colours to the shared preview views and returns the layout for drawing;
     * the views keep these colours until the next call.
     */
    private LinearLayout setupViewPreview(int position) {
        LinearLayout themePreview = mThemePreview.get();
        HashMap<Integer, Integer> themeIdOrder = mThemeIdOrder.get();
        if (themePreview == null || themeIdOrder == null)
            throw new IllegalStateException("Preview layout is no longer available");
        IconTextView actionBar = ((IconTextView) themePreview.findViewById(R.id.themecolor_preview_actionbar));
        LinearLayout header = (LinearLayout) themePreview.findViewById(R.id.themecolor_preview_month_header_weekdays);
        // Moves the weekday header above its sibling views in drawing order.
        header.bringToFront();

        // Only real positions use the map: 0 gives theme 2, 1 gives theme 3, and -1 or an unmapped
        // position falls back to 1.
        Integer themeId = themeIdOrder.get(position);
        int theme = (position >= 0 && themeId != null) ? themeId : 1;

        int todayColor;
        int lastNextMonthBackgroundColor;
        int gridBackgroundColor;
        int headerWeekdaysColor;
        int dividersColor;
        int dayNumberPresentColor;
        int dayNumberPastColor;
        int dayNumberTodayColor;
        int actionbarColor = ThemeUtil.getActionbarColor(mActivity.get(), theme);
        String actionbarText;

        int fabColor = ThemeUtil.getFabColors(mActivity.get(), theme)[0];
        int[] weekdaysColors = getWeekdaysColors(theme);
        int actionbarTextColor;

        // Theme 3 selects the dark palette with white action bar text; every other theme,
        // including 2 and the fallback 1, uses the white palette with black text.
        if (theme != 3) {
            todayColor = Settings.Themecolor.getTodayColorWhite(mActivity.get());
            lastNextMonthBackgroundColor = Settings.Themecolor.getLastNextMonthBackgroundColorWhite(mActivity.get());
            gridBackgroundColor = ContextCompat.getColor(mActivity.get(), R.color.month_grid_bg_present);
            headerWeekdaysColor = ContextCompat.getColor(mActivity.get(), R.color.month_header_weekdays);
            actionbarText = mActivity.get().getString(R.string.pref_theme_snow_white);
            dividersColor = ContextCompat.getColor(mActivity.get(), R.color.month_grid_dividers);
            dayNumberPresentColor = ContextCompat.getColor(mActivity.get(), R.color.month_day_number_present);
            dayNumberPastColor = ContextCompat.getColor(mActivity.get(), R.color.month_day_number_past);
            dayNumberTodayColor = ContextCompat.getColor(mActivity.get(), R.color.month_day_number_today);
            actionbarTextColor = Color.BLACK;
        } else {
            todayColor = Settings.Themecolor.getTodayColorFullDark(mActivity.get());
            lastNextMonthBackgroundColor = Settings.Themecolor.getLastNextMonthBackgroundColorFullDark(mActivity.get());
            gridBackgroundColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_grid_bg_present);
            headerWeekdaysColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_header_weekdays);
            actionbarText = mActivity.get().getString(R.string.pref_theme_full_dark);
            dividersColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_grid_dividers);
            dayNumberPresentColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_day_number_present);
            dayNumberPastColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_day_number_past);
            dayNumberTodayColor = ContextCompat.getColor(mActivity.get(), R.color.dark_month_day_number_today);
            actionbarTextColor = Color.WHITE;
        }

        mFab.get().setColorNormal(fabColor);
        Drawable addDrawable = ContextCompat.getDrawable(mActivity.get(), R.drawable.ic_add_18dp);
        if (addDrawable != null)
            mFab.get().setIconDrawable(Util.colorizeDrawable(addDrawable, (theme == 2 || theme == 22 ? Color.BLACK : Color.WHITE)));

        header.setBackgroundColor(gridBackgroundColor);
        // Casts every header child to TextView, matching the weekday labels the fragment added to
        // this header.
        for (int i = 0; i < header.getChildCount(); i++) {
            ((TextView) header.getChildAt(i)).setTextColor(headerWeekdaysColor);
        }

        actionBar.setVisibility(View.VISIBLE);
        actionBar.setBackgroundColor(actionbarColor);
        actionBar.setText(actionbarText);
        actionBar.setTextColor(actionbarTextColor);
        actionBar.setIconColor(actionbarTextColor);

        // Seven weekday colours, indexed from Sunday as built by getWeekdaysColors.
        mMonthView.get().setColorBGWeekDays(weekdaysColors);
        mMonthView.get().setColorBGToday(todayColor);
        mMonthView.get().setLastNextMonthBackgroundColor(lastNextMonthBackgroundColor);
        mMonthView.get().setPaintLineColor(dividersColor);
        mMonthView.get().setDayNumberPresentColor(dayNumberPresentColor);
        mMonthView.get().setDayNumberPastColor(dayNumberPastColor);
        mMonthView.get().setDayNumberTodayColor(dayNumberTodayColor);
        mMonthView.get().invalidateLastNextMonthBackgroundColor(theme);

        return mThemePreview.get();
    }

    /**
     * Index 0 is Sunday through 6 for Saturday; theme 3 reads the full dark settings and any other
     * theme reads the white settings.
     */
    private int[] getWeekdaysColors(int theme) {
        int[] weekdaysColors = new int[7];
        if (theme != 3) {
            weekdaysColors[0] = Settings.Themecolor.getSundayColorWhite(mActivity.get());
            weekdaysColors[1] = Settings.Themecolor.getMondayColorWhite(mActivity.get());
            weekdaysColors[2] = Settings.Themecolor.getTuesdayColorWhite(mActivity.get());
            weekdaysColors[3] = Settings.Themecolor.getWednesdayColorWhite(mActivity.get());
            weekdaysColors[4] = Settings.Themecolor.getThursdayColorWhite(mActivity.get());
            weekdaysColors[5] = Settings.Themecolor.getFridayColorWhite(mActivity.get());
            weekdaysColors[6] = Settings.Themecolor.getSaturdayColorWhite(mActivity.get());
        } else {
            weekdaysColors[0] = Settings.Themecolor.getSundayColorFullDark(mActivity.get());
            weekdaysColors[1] = Settings.Themecolor.getMondayColorFullDark(mActivity.get());
            weekdaysColors[2] = Settings.Themecolor.getTuesdayColorFullDark(mActivity.get());
            weekdaysColors[3] = Settings.Themecolor.getWednesdayColorFullDark(mActivity.get());
            weekdaysColors[4] = Settings.Themecolor.getThursdayColorFullDark(mActivity.get());
            weekdaysColors[5] = Settings.Themecolor.getFridayColorFullDark(mActivity.get());
            weekdaysColors[6] = Settings.Themecolor.getSaturdayColorFullDark(mActivity.get());
        }
        return weekdaysColors;
    }

    /**
     * Measures the view at the square spec, lays it out at the origin and draws it into a new
     * RGB_565 bitmap. A failure while drawing is logged and the partly drawn bitmap is kept. A
     * failure while measuring, laying out or creating the bitmap is logged and gives a 10 by 10
     * placeholder, as does a null view. Errors such as OutOfMemoryError are not caught here.
     */
    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            try {
                view.measure(mMeasureSpec, mMeasureSpec);

                bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(bitmap);
                // Layout uses the measured size, so the view fills the bitmap exactly.
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

                try {
                    view.draw(canvas);
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            } catch (Exception e) {
                LogUtil.logException(e);
                bitmap = Bitmap.createBitmap(10,10, Bitmap.Config.RGB_565);
            }
        } else
            bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);

        return bitmap;
    }
}
