/*
 * Builds a grid of widget-type tiles. Each tile shows the type's preview image over the device
 * wallpaper, its title, and a pro badge when the type is pro-only and the pro feature is off.
 * onCreate reads the column count, the wallpaper and the pro status from the hosting
 * WidgetConfigureActivity. onCreateView then lays the WidgetType values out row by row, and each
 * filled tile's background view is tagged with the type's index.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.SquareImageView;
import com.welmerel.calendar.R;

public class WidgetChooseFragment extends Fragment {

	/**
	 * The tile tags are indices into this array, so they follow the declaration order of
	 * WidgetType.
	 */
	private static final WidgetType[] WIDGET_TYPES = WidgetType.values();
	private int mColumns = 2;
	public boolean mIsProFeatureEnabled;
	private WidgetConfigureActivity mActivity;
	private Drawable mWallpaperDrawable;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast means this fragment may only be hosted by WidgetConfigureActivity.
		mActivity = (WidgetConfigureActivity) getActivity();

		if (mActivity != null) {
			mColumns = mActivity.getResources().getInteger(R.integer.widget_config_grid_columns);
			mWallpaperDrawable = getWallpaperDrawable(mActivity);
			// Without a host, the defaults remain: two columns, no wallpaper and no pro feature.
			mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.appwidget_fragment_config_choose, container, false);

		LinearLayout gridLayout = (LinearLayout) view.findViewById(R.id.appwidget_config_gridlayout);

		LinearLayout rowLayout;
		View itemRoot;
		SquareImageView image;
		View imageBackground;
		TextView text;
		TextView textPro;
		// Rows start every mColumns types. With 3 types and 2 columns, the row at i=0 holds j=0
		// and j=1, and the row at i=2 holds j=2 and j=3. Slot j=3 lies past the end and stays as
		// an empty filler tile.
		for (int i = 0; i < WIDGET_TYPES.length; i = i + mColumns) {
			View rowRoot = inflater.inflate(R.layout.appwidget_fragment_config_choose_row, container, false);
			rowLayout = (LinearLayout) rowRoot.findViewById(R.id.appwidget_config_gridrow);
			for (int j = i; j < i + mColumns; j++) {
				// When features that are not activated are hidden, the row stops at the last
				// type's index. That leaves out the final type and the filler slots after it in
				// that row. With 3 types and 2 columns, the second row ends up empty.
				if (StoreUtil.hideNotActivatedProFeatures() && j == WIDGET_TYPES.length -1) {
					break;
				}
				itemRoot = inflater.inflate(R.layout.appwidget_fragment_config_choose_item, rowLayout, false);
				imageBackground = itemRoot.findViewById(R.id.appwidget_config_chooseitem_background_rel);
				image = (SquareImageView) itemRoot.findViewById(R.id.appwidget_config_chooseitem_image);
				text = (TextView) itemRoot.findViewById(R.id.appwidget_config_griditem_text);
				textPro = (TextView) itemRoot.findViewById(R.id.appwidget_config_griditem_text_pro);
				// Slots past the last type are still added unfilled, so every row keeps the same
				// number of cells.
				if (j < WIDGET_TYPES.length) {
					image.setBackgroundDrawable(mWallpaperDrawable);
					image.setImageResource(WIDGET_TYPES[j].getPreviewDrawableResourceId());
					text.setText(WIDGET_TYPES[j].getStringResourceId());
					textPro.setVisibility(WIDGET_TYPES[j].isProOnly() && !mIsProFeatureEnabled ? View.VISIBLE : View.GONE);
					imageBackground.setVisibility(View.VISIBLE);
					imageBackground.setTag(j);
				}
				rowLayout.addView(imageBackground);
			}
			gridLayout.addView(rowRoot);
		}

		return view;
	}

	@SuppressLint("MissingPermission")
	public static Drawable getWallpaperDrawable(Context context) {
		if (!PermissionGroupHelper.hasStoragePermission(context, true)) {
			return null;
		}
		try {
			return WallpaperManager.getInstance(context).getDrawable();
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		return null;
	}
}
