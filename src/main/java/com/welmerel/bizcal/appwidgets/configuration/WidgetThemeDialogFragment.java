/*
 * Shows a grid of widget theme previews, one cell per theme title, and hands the chosen index back
 * to the hosting DialogActivity. createBundle packs the title, the widget properties as JSON, the
 * widget id and up to ten list items; onCreate unpacks them into per-theme arrays sized by the
 * title count. onActivityCreated starts PreviewTask on the thread pool, which fills the shared
 * arrays of RemoteViews, bitmaps, error flags and list adapters, then renders each preview on the
 * main thread and refreshes the grid. Tapping a cell finishes with RESULT_OK and its position,
 * unless the theme needs the pro feature and it is not enabled, which cancels with -1.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetThemeColors;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.SquareImageView;
import com.welmerel.calendar.R;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WidgetThemeDialogFragment extends BaseDialogFragment {

    /**
     * Indexed by grid position; a true entry marks a theme that requires the pro feature.
     */
    private boolean[] mProPositions;
    private MultiRowListAdapter mAdapter;
    private String[] mTitles;
    /**
     * Created in onCreate with mTitles.length entries, like the other per-theme arrays, and passed
     * by reference to PreviewTask, which writes into them; index i means theme i in every one of
     * them.
     */
    private Bitmap[] mBitmaps;
    private RemoteViews[] mRemoteViews;
    private int mAppWidgetId;
    private WidgetProperties[] mWidgetProperties;
    private boolean mIsProFeatureEnabled;
    /**
     * Edge length in pixels of a preview cell, a sixth of display width plus height: a 1080 x 1920
     * display gives (1080 + 1920) / 6 = 500.
     */
    private int mSize;
    /**
     * False for week and month widgets, true for agenda; it is passed to the providers and decides
     * whether the agenda preview adapter gets the list items.
     */
    private boolean mShowingContent;
    private BitmapDrawable mWallpaper;
    private String mStringLoading;
    private String mStringError;
    private List<BaseItem> mListItems;
    private PreviewFactoryAdapter[] mPreviewFactoryAdapters;
    private PreviewTask mPreviewTask;
    private boolean[] mError;
    private int mDayWidgetHeight;

    /**
     * When titleText is null no "title" key is written, so getTitle falls back to the select_color
     * string. Properties go through the simple Gson and items through the full Gson, matching how
     * onCreate reads each back.
     */
    public static Bundle createBundle(String titleText, int selectedPositon, WidgetProperties widgetProperties, int appWidgetId, List<BaseItem> itemList) {
        Bundle args = new Bundle();

        if(titleText != null)
            args.putString("title", titleText);

        args.putInt("selected_position", selectedPositon);
        args.putString("widget_properties", Util.getSimpleGson().toJson(widgetProperties));
        args.putInt("appwidget_id", appWidgetId);
        if(itemList != null) {
            // Only the first ten items are serialized; subList gives a view of the caller's list
            // rather than a new list.
            if(itemList.size() > 10) {
                itemList = itemList.subList(0, 10);
            }
            args.putString("appwidget_list_items", Util.getGson().toJson(itemList));
        }

        return args;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        if(getArguments() != null) {
            String serializedWidgetProperties = getArguments().getString("widget_properties", null);
            if(serializedWidgetProperties != null) {
                if (StoreUtil.hideNotActivatedProFeatures()) {
                    mTitles = getResources().getStringArray(R.array.appwidget_theme_names_icon);
                } else {
                    mTitles = getResources().getStringArray(R.array.appwidget_theme_names);
                }
                mProPositions = WidgetThemeColors.APPWIDGET_THEMING_PRO_FEATURE;
                mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);
                // Each slot gets its own instance parsed from the same JSON, because PreviewTask
                // calls setTheme(i) on each one and a shared instance would carry a single theme
                // for all cells.
                if (mTitles != null) {
                    mBitmaps = new Bitmap[mTitles.length];
                    mError = new boolean[mTitles.length];
                    mPreviewFactoryAdapters = new PreviewFactoryAdapter[mTitles.length];
                    mRemoteViews = new RemoteViews[mTitles.length];
                    mWidgetProperties = new WidgetProperties[mTitles.length];
                    for(int i = 0; i < mTitles.length; i++) {
                        mWidgetProperties[i] = Util.getSimpleGson().fromJson(serializedWidgetProperties, WidgetProperties.class);
                    }
                }
            }
        }

        setHasOptionsMenu(true);

        // All copies come from one JSON string, so the first one stands for the widget type. If
        // the arguments lacked properties the array is null and mShowingContent stays false.
        if(mWidgetProperties != null) {
            switch (mWidgetProperties[0].getWidgetType()) {
                case WEEK:
                case MONTH:
                    mShowingContent = false;
                    break;
                case AGENDA:
                    mShowingContent = true;
                    break;
            }
        }


        mStringLoading = mActivity.getString(R.string.loading);
        mStringError = mActivity.getString(R.string.error_preview);

        String itemsJson = getArguments().getString("appwidget_list_items");
        if(itemsJson != null) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // BaseItem objects instead of untyped maps.
            mListItems = Util.getGson().fromJson(itemsJson, new TypeToken<ArrayList<BaseItem>>() {
            }
            .getType());
        }

        mAppWidgetId = getArguments().getInt("appwidget_id");

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mSize = (size.x + size.y) / 6;

        // Eighty percent of the day cell height dimension, converted to int; it is handed to
        // PreviewTask with the other sizes.
        mDayWidgetHeight = (int)(0.8f * mActivity.getResources().getDimension(
                R.dimen.appwidget_day_widget_cell_height));


        // The wallpaper is drawn once into an mSize square RGB_565 bitmap and reused as the
        // background of every cell. If memory runs out the error is logged, mWallpaper stays null
        // and cells show no wallpaper.
        try {
            Drawable wallpaper = WidgetChooseFragment.getWallpaperDrawable(mActivity);
            if(wallpaper != null) {
                wallpaper.setBounds(0, 0, mSize, mSize);
                Bitmap bitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                wallpaper.draw(canvas);
                mWallpaper = new BitmapDrawable(mActivity.getResources(), bitmap);
            }
        }
        catch(OutOfMemoryError ex) {
            LogUtil.logOutOfMemory(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The close icon is tinted with the action bar content color of the current app theme so
        // it stays visible on the toolbar.
        if(mToolbar != null) {
            mToolbar.setNavigationIcon(
                    ContextCompat.getDrawable(mActivity, R.drawable.ic_clear_24dp));
            int contentColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
            Util.colorizeDrawable(mToolbar.getNavigationIcon(), contentColor);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task copies the mAdapter reference when it is built, so it has to be created after
        // getContentView has assigned the adapter, or progress updates would have no adapter to
        // notify.
        mPreviewTask = new PreviewTask(mActivity, mWidgetProperties, mDayWidgetHeight, mSize, mBitmaps, mRemoteViews, mAppWidgetId,
                mShowingContent, mPreviewFactoryAdapters, mListItems, mError, mAdapter);
        mPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.appwidget_dialog_grid, container, false);

        mAdapter = new MultiRowListAdapter();

        GridView list = (GridView) view.findViewById(R.id.dialog_grid);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view1, position, id) -> {
            // Locked pro themes cancel the dialog instead of returning their index, so the caller
            // never receives a position it may not use.
            if (mProPositions != null && mProPositions[position] && !mIsProFeatureEnabled) {
                callFinish();
            } else {
                finish(Activity.RESULT_OK, position);
            }
        });

        return view;
    }

    /**
     * Gives the host access to the running task.
     */
    public PreviewTask getPreviewTask() {
        return mPreviewTask;
    }

    @Override
    public String getTitle(Resources r) {
        // Uses the "title" argument, else the select_color string; without any arguments the title
        // is empty.
        return getArguments() != null ? getArguments().getString("title", r.getString(R.string.select_color)) : "";
    }

    @Override
    public void callFinish() {
        // Cancelling reports position -1, which lies outside every valid grid index.
        finish(Activity.RESULT_CANCELED, -1);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_widget_theme_preview);
    }

    /**
     * The result intent carries the index under "selected_position", the same key createBundle
     * uses for the incoming selection.
     */
    public void finish(int resultCode, int position) {
        Intent resultData = new Intent();
        resultData.putExtra("selected_position", position);
        mActivity.finish(resultCode, resultData);
    }

    /**
     * One cell per theme title; item ids are the positions themselves and no item objects are
     * exposed.
     */
    private class MultiRowListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTitles != null ? mTitles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            View view;

            // A new cell inflates the card layout and caches its child views in a ViewHolder tag;
            // recycled cells reuse that holder so no lookups repeat on scroll.
            if(convertView == null) {
                view = LayoutInflater.from(mActivity).inflate(R.layout.appwidget_layout_config_cardview, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.card = (CardView) view.findViewById(R.id.appwidget_config_chooseitem);
                viewHolder.imageText = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_chooseitem_text);
                viewHolder.image = (SquareImageView) viewHolder.card.findViewById(R.id.appwidget_config_chooseitem_image);
                viewHolder.text = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_griditem_text);
                viewHolder.textPro = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_griditem_text_pro);
                view.setTag(viewHolder);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.text.setText(mTitles[position]);

            // The pro label is set in both branches because recycled views may still carry the
            // visibility of an earlier position.
            if(mProPositions != null && mProPositions[position] && !mIsProFeatureEnabled) {
                viewHolder.textPro.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.textPro.setVisibility(View.GONE);
            }

            setBitmapToView(position, viewHolder.image, viewHolder.imageText);

            return view;
        }
    }

    /**
     * Picks one of three states for a cell: the rendered bitmap if present, an error text if the
     * task flagged the index, or a loading text while the preview is still pending. Text states
     * use the theme's preview color as background and its date text color.
     */
    private void setBitmapToView(int position, SquareImageView imageView, TextView textView) {
        imageView.setBackground(mWallpaper);
        if(mBitmaps != null) {
            if (mBitmaps[position] != null) {
                imageView.setImageBitmap(mBitmaps[position]);
                textView.setVisibility(View.GONE);
            } else if(mError[position]) {
                imageView.setImageBitmap(null);
                textView.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
                textView.setTextColor(mWidgetProperties[position].getColorTextDate());
                textView.setText(mStringError);
                textView.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageBitmap(null);
                textView.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
                textView.setTextColor(mWidgetProperties[position].getColorTextDate());
                textView.setText(mStringLoading);
                textView.setVisibility(View.VISIBLE);
            }
        }
        // no previews available
        else {
            imageView.setImageBitmap(null);
            textView.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
            textView.setTextColor(mWidgetProperties[position].getColorTextDate());
            textView.setText(mStringError);
            textView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Static, holding the activity only through a WeakReference, so the task does not keep the
     * fragment itself alive while it runs.
     */
    public static class PreviewTask extends AsyncTask<Void, Integer, Bitmap> {

        private final int mMeasureSpecWidth;
        private final int mMeasureSpecHeight;
        private final WidgetProperties[] mWidgetProperties;
        private final Bitmap[] mBitmaps;
        private final RemoteViews[] mRemoteViews;
        private final int mAppWidgetId;
        private final boolean mShowingContent;
        private final PreviewFactoryAdapter[] mPreviewFactoryAdapters;
        private final List<BaseItem> mListItems;
        private final boolean[] mError;
        private final MultiRowListAdapter mAdapter;
        private int mDstWidth;
        private final WeakReference<Activity> mActivity;

        public PreviewTask(Activity context, WidgetProperties[] widgetProperties, int dayWidgetHeight, int size, Bitmap[] bitmaps, RemoteViews[] remoteViews,
                           int appWidgetId, boolean showingContent, PreviewFactoryAdapter[] previewfactoryAdapters, List<BaseItem> listItems,
                           boolean[] error, MultiRowListAdapter adapter) {
            mActivity = new WeakReference<>(context);
            mWidgetProperties = widgetProperties;
            mBitmaps = bitmaps;
            mRemoteViews = remoteViews;
            mAppWidgetId = appWidgetId;
            mShowingContent = showingContent;
            mPreviewFactoryAdapters = previewfactoryAdapters;
            mListItems = listItems;
            mError = error;
            mAdapter = adapter;

            // Previews are laid out at twice their final size and drawn at half scale: with size
            // 500, mDstWidth is 350, views are measured at 700 x 700 and the bitmap ends up 350 x
            // 350.
            mDstWidth = (int) (0.7f * (float)size);
            mMeasureSpecWidth = View.MeasureSpec.makeMeasureSpec(2 * mDstWidth, View.MeasureSpec.EXACTLY);
            mMeasureSpecHeight = View.MeasureSpec.makeMeasureSpec((int)(0.7f * (float)size) * 2, View.MeasureSpec.EXACTLY);
        }

        @Override
        protected Bitmap doInBackground(Void... unused) {
            // Runs on a background thread and builds the RemoteViews for each theme in order,
            // publishing every index so the main thread can render or flag it.
            if(mBitmaps != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mActivity.get().getApplicationContext());
                for (int i = 0; i < mBitmaps.length; i++) {
                    // Sets theme i on copy i before building, so each index renders its own theme.
                    mWidgetProperties[i].setTheme(i);
                    try {
                        switch (mWidgetProperties[i].getWidgetType()) {
                            case WEEK:
                                // Week and month providers get 2 * mDstWidth for both dimensions,
                                // matching the exact measure specs used later.
                                mRemoteViews[i] = new WidgetProviderUtilWeek(mActivity.get(), mAppWidgetId, 0,
                                        -666999666L, true, false, false)
                                        .updateWeekWidget(appWidgetManager, mWidgetProperties[i], false, mShowingContent, 2 * mDstWidth, 2 * mDstWidth, false);
                                break;
                            case MONTH:
                                mRemoteViews[i] = new WidgetProviderUtilMonth(mActivity.get(), mAppWidgetId, 0,
                                        -666999666L, true)
                                        .updateMonthWidget(appWidgetManager, mWidgetProperties[i], false, mShowingContent, 2 * mDstWidth, 2 * mDstWidth, false);
                                break;
                            case AGENDA:
                                // Agenda widgets also need a PreviewFactoryAdapter for their list;
                                // it gets the sample items only when mShowingContent is true.
                                mRemoteViews[i] = new WidgetProviderUtilAgendaTask(mActivity.get(), mAppWidgetId, 0, true)
                                        .updateAgendaTaskWidget(appWidgetManager, mWidgetProperties[i], true);
                                mPreviewFactoryAdapters[i] = new PreviewFactoryAdapter(mActivity.get(), mWidgetProperties[i], mAppWidgetId, mShowingContent ? mListItems : null, true);
                                break;
                        }
                    } catch (OutOfMemoryError ex) {
                        // On running out of memory the index is marked as failed and its partial
                        // results are cleared, so onProgressUpdate produces no bitmap for it.
                        mError[i] = true;
                        mRemoteViews[i] = null;
                        mPreviewFactoryAdapters[i] = null;
                        LogUtil.logOutOfMemory(ex);
                    }

                    // Published even after a failure, so each index is resolved to a bitmap or an
                    // error and no cell stays on "loading".
                    publishProgress(i);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... index) {
            // Runs on the main thread, where the RemoteViews are inflated, measured, laid out and
            // drawn into a bitmap.
            int i = index[0];
            Bitmap bitmap = null;
            if(mRemoteViews[i] != null) {
                View appWidgetView = mRemoteViews[i].apply(mActivity.get().getApplicationContext(), null);
                if(appWidgetView != null) {
                    try {
                        // Agenda previews get the prepared adapter set on their ListView and told
                        // to load data, so the list rows appear in the drawn bitmap.
                        if(mPreviewFactoryAdapters[i] != null) {
                            ((ListView) appWidgetView.findViewById(R.id.appwidget_layout_list)).setAdapter(mPreviewFactoryAdapters[i]);
                            mPreviewFactoryAdapters[i].notifyFactoryDataChanged();
                        }
                        // Exact measure specs force the doubled size; after layout the canvas is
                        // scaled by 0.5 so the full view fits a bitmap half as wide and half as
                        // tall.
                        appWidgetView.measure(mMeasureSpecWidth, mMeasureSpecHeight);

                        int width = appWidgetView.getMeasuredWidth();
                        int height = appWidgetView.getMeasuredHeight();
                        appWidgetView.layout(0, 0, width, height);
                        Bitmap.Config format = Bitmap.Config.ARGB_8888;
                        // Only indices 2, 3 and 13 get RGB_565; all other themes keep ARGB_8888
                        // with its alpha channel.
                        if(i == 2 || i == 3 || i == 13) // these themes are rendered with RGB_565
                            format = Bitmap.Config.RGB_565;
                        bitmap = Bitmap.createBitmap(width / 2, height / 2, format);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.scale(0.5f, 0.5f);
                        appWidgetView.draw(canvas);
                    } catch (OutOfMemoryError ex) {
                        bitmap = null;
                        mError[i] = true;
                        LogUtil.logOutOfMemory(ex);
                    }
                }
            }
            // The error flag is recomputed from the result, so any index without a bitmap,
            // whatever the reason, shows the error text.
            mBitmaps[i] = bitmap;
            mError[i] = bitmap == null;
            // Rebinds the grid so setBitmapToView picks up the new bitmap or error state.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Bitmap unused) {

        }

    }

    /**
     * Caches the child views of one grid cell.
     */
    private static class ViewHolder {
        public CardView card;
        public SquareImageView image;
        public TextView imageText;
        public TextView text;
        public TextView textPro;
    }
}
