/*
 * Shows a dialog grid of theme choices and returns the chosen theme id to the hosting
 * DialogActivity; each cell shows a rendered month preview in that theme. The MonthView asks for
 * events through onLoadRequest, the shared EventLoader2 answers through onLoadComplete, and each
 * answer starts a ThemePreviewDialogTask. That task writes into the fragment's own mBitmaps and
 * mError arrays and refreshes the adapter after each slot, so every cell moves from loading to
 * image or error. The load listener is added in onResume and removed in onPause, where any running
 * task is also cancelled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.SquareImageView;
import com.welmerel.calendar.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemeColorPreferencePreviewDialogFragment extends BaseDialogFragment implements MonthView.LoadRequestListener, EventLoader2.LoadCompleteListener {

    private LinearLayout mThemePreview;
    private EventLoader2 mEventLoader;
    private MonthView mMonthView;
    private DialogActivity mActivity;

    /**
     * Checked together with mThemingProFeature for each position: a locked cell shows the pro
     * label, and a click on it cancels the dialog instead of selecting.
     */
    private boolean mIsProFeatureEnabled;
    /**
     * Last event list delivered by the loader, kept so it can be saved across a configuration
     * change and given back to the month view without a new load.
     */
    private List<BaseItem> mEvents;
    private MultiRowListAdapter mAdapter;
    /**
     * The length of mTitles fixes the cell count, and mBitmaps and mError get the same length in
     * onCreate; a null bitmap with no error flag means that cell is still loading.
     */
    private String[] mTitles;
    private Bitmap[] mBitmaps;
    private boolean[] mError;
    private boolean mShowingContent = false;

    private ThemePreviewDialogTask mThemePreviewDialogTask;
    /**
     * Maps a grid position to the theme id used for rendering and returned to the caller, built
     * from THEME_ORDER: position 0 maps to 2 and position 1 maps to 3.
     */
    private HashMap<Integer, Integer> mThemeIdOrder;
    /**
     * Half the edge of the square preview bitmap; the task renders at twice this value.
     */
    private int mSize;

    /**
     * Placeholder colours for each position, shown behind the overlay text while a cell has no
     * bitmap; indexed like mTitles.
     */
    private static final int[] THEMECOLOR_THEME_PREVIEW_COLORS = {Color.WHITE, 0xFF202020};
    private static final int[] THEMECOLOR_THEME_PREVIEW_TEXT_COLORS = {0xFF333333, 0xFF9F9F9F};
    private static boolean[] mThemingProFeature = new boolean[]{false, false};
    private static final int[] THEME_ORDER = new int[]{2, 3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
        mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);
        mThemeIdOrder = initConvertedThemeIds();
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Averages the two screen sides and divides by three: a 1080 by 1920 screen gives (1080 +
        // 1920) / 6 = 500, so previews are measured at exactly 1000 by 1000 pixels.
        mSize = (screenSize.x + screenSize.y) / 6;
        mEventLoader = EventLoader2.getInstance(mActivity);
        // Both arrays are sized from the title resource, so each adapter position has a bitmap
        // slot and an error flag.
        mTitles = getResources().getStringArray(R.array.pref_theme_titles);
        mBitmaps = new Bitmap[mTitles.length];
        mError = new boolean[mTitles.length];
    }

    private HashMap<Integer, Integer> initConvertedThemeIds() {
        HashMap<Integer, Integer> converter = new HashMap<>();

        for (int i = 0; i < THEME_ORDER.length; i++)
            converter.put(i, THEME_ORDER[i]);

        return converter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Events are kept only when the activity is being recreated for a configuration change and
        // some have already arrived; onActivityCreated reads them back under the same key.
        if (mActivity.isChangingConfigurations() && mEvents != null)
            outState.putParcelableArrayList("events", new ArrayList<>(mEvents));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (mToolbar != null) {
            int tooltipColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
            Drawable tooltip = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_clear_24dp), tooltipColor);
            mToolbar.setNavigationIcon(tooltip);
        }

        // Inflated with attachToRoot false; in this fragment the layout is only handed to the task
        // to be drawn into bitmaps.
        mThemePreview = (LinearLayout) inflater.inflate(R.layout.fragment_themecolor_preview, container, false);
        mMonthView = (MonthView) mThemePreview.findViewById(R.id.themecolor_preview_month_view);
        // Six week rows, the same count that is passed to init in onActivityCreated.
        mMonthView.setWeeksToDraw(6);

        LinearLayout header = (LinearLayout) mThemePreview.findViewById(R.id.themecolor_preview_month_header_weekdays);
        MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, header, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes this fragment as the month view's load request listener, which is the route by
        // which event loads are requested.
        mMonthView.init(System.currentTimeMillis(), 6, null, null, null, this, null, null);

        // On recreation the saved events are shown at once and rendering starts straight away;
        // mBitmaps was allocated afresh in onCreate, so every cell starts again in the loading
        // state.
        if (savedInstanceState != null) {
            mEvents = savedInstanceState.getParcelableArrayList("events");
            mMonthView.setEvents(mEvents);
            mThemePreviewDialogTask = new ThemePreviewDialogTask(mActivity, mSize, (FloatingActionButton) mThemePreview.findViewById(R.id.themecolor_preview_fab),
                    mBitmaps, mError, mAdapter, mThemePreview, mThemeIdOrder, mMonthView);
            mThemePreviewDialogTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before initialLoad means a load started here already finds this fragment
        // listening.
        mEventLoader.addLoadCompleteListener(this);
        mMonthView.initialLoad();
    }

    /**
     * Reads the fragment's arrays directly instead of holding its own data, so a
     * notifyDataSetChanged call from the task is enough to show new bitmaps.
     */
    public class MultiRowListAdapter extends BaseAdapter {

        MultiRowListAdapter() {
        }

        @Override
        public int getCount() {
            return mTitles != null ? mTitles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item objects are used; clicks are handled by position in getContentView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The row is inflated and its child views are looked up once, then reused through the
            // view tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.themecolor_preview_dialog_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.card = (CardView) convertView.findViewById(R.id.themecolor_preview_dialog_item_one);
                viewHolder.imageText = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_text);
                viewHolder.image = (SquareImageView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_image);
                viewHolder.text = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_griditem_one_text);
                viewHolder.textPro = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_text_pro);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.text.setText(mTitles[position]);

            // The pro label is shown only for a pro-only theme while the feature is off; the click
            // listener applies the same test to block selection.
            if (mThemingProFeature[position] && !mIsProFeatureEnabled)
                viewHolder.textPro.setVisibility(View.VISIBLE);
            else
                viewHolder.textPro.setVisibility(View.GONE);

            setBitmapToView(position, viewHolder.image, viewHolder.imageText);

            return convertView;
        }

        /**
         * Picks one of three states from the shared arrays: a finished bitmap hides the overlay
         * text, an error flag shows the error text, and otherwise loading text appears over the
         * position's placeholder colours. A null bitmap array is shown as an error.
         */
        private void setBitmapToView(int position, SquareImageView image, TextView imageText) {
            image.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.brand_grey));
            if (mBitmaps != null) {
                if (mBitmaps[position] != null) {
                    image.setImageBitmap(mBitmaps[position]);
                    imageText.setVisibility(View.GONE);
                } else if (mError[position]) {
                    image.setImageBitmap(null);
                    imageText.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
                    imageText.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
                    imageText.setText(getString(R.string.error_preview));
                    imageText.setVisibility(View.VISIBLE);
                } else {
                    image.setImageBitmap(null);
                    imageText.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
                    imageText.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
                    imageText.setText(getString(R.string.loading));
                    imageText.setVisibility(View.VISIBLE);
                }
            } else {
                image.setImageBitmap(null);
                imageText.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
                imageText.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
                imageText.setText(getString(R.string.error_preview));
                imageText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_grid, container, false);

        mAdapter = new MultiRowListAdapter();
        GridView gridView = (GridView) v.findViewById(R.id.theme_dialog_grid_view);
        // A click on a locked pro theme cancels the whole dialog. Any other click returns
        // RESULT_OK with the position, which finish maps to a theme id.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (mThemingProFeature[position] && !mIsProFeatureEnabled)
                callFinish();
            else
                finish(Activity.RESULT_OK, position);
        });
        gridView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.pref_themecolor_dialog_title);
    }

    @Override
    public void callFinish() {
        // Cancelling passes -1, which has no entry in mThemeIdOrder, so the lookup in finish
        // yields null for the result extra.
        finish(Activity.RESULT_CANCELED, -1);
    }

    private static class ViewHolder {
        private CardView card;
        private TextView text;
        private TextView textPro;
        private SquareImageView image;
        private TextView imageText;
    }

    public void finish(int resultCode, int themeSelect) {
        Intent intent = new Intent();
        // The grid position becomes the theme id here; for example, position 1 becomes theme 3.
        intent.putExtra("selected_theme", mThemeIdOrder.get(themeSelect));
        // The task is cancelled before the activity finishes, so no further progress updates reach
        // the adapter.
        if (mThemePreviewDialogTask != null && !mThemePreviewDialogTask.isCancelled()) {
            mThemePreviewDialogTask.cancel(true);
        }
        mActivity.finish(resultCode, intent);
    }

    //
    // CALLBACKS
    //

    @Override
    public void onLoadComplete(List<BaseItem> events, HashMap<Integer, Integer> colorMap, boolean more, String startTime, int index, int requestID) {
        // The month view gets the events before the task starts, so the previews are drawn with
        // them.
        mMonthView.setEvents(events);
        mEvents = events;

        // isAdded skips rendering when the callback arrives after the fragment has left its
        // activity.
        if (isAdded()) {
            mThemePreviewDialogTask = new ThemePreviewDialogTask(mActivity, mSize, (FloatingActionButton) mThemePreview.findViewById(R.id.themecolor_preview_fab),
                    mBitmaps, mError, mAdapter, mThemePreview, mThemeIdOrder, mMonthView);
            mThemePreviewDialogTask.execute();
        }
    }

    @Override
    public void onLoadRequest(int julianDay, int week, int daysCount, int requestId) {
        // Forwards the month view's range request to the shared loader; the answer returns through
        // onLoadComplete while this fragment is registered.
        if (mEventLoader != null)
            mEventLoader.loadEvents(julianDay, week, daysCount, requestId, null, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The running task is also cancelled, and a later
        // load completion starts a fresh one.
        mEventLoader.removeLoadCompleteListener(this);
        if (mThemePreviewDialogTask != null && !mThemePreviewDialogTask.isCancelled()) {
            mThemePreviewDialogTask.cancel(true);
        }
    }
}
