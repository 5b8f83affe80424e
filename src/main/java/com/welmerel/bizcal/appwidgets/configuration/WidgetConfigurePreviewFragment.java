/*
 * Draws a live preview of the widget being configured, using the properties and id of the hosting
 * WidgetConfigureActivity. Each redraw cancels any pending WidgetPreviewAsyncTask and starts a new
 * one on the thread-pool executor. The task's callback applies the returned views into the preview
 * layout. For the agenda type, the callback also attaches a PreviewFactoryAdapter to the list
 * inside the preview so its rows appear. The fragment keeps its own reference to the properties,
 * so setWidgetProperties must be called after the activity replaces its object.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.view.UntouchableLinearLayout;
import com.welmerel.calendar.R;

import java.util.List;

public class WidgetConfigurePreviewFragment extends Fragment {

	protected WidgetConfigureActivity mActivity;
	protected WidgetProperties mWidgetProperties;
	private int mAppWidgetId;
	private UntouchableLinearLayout mUntouchableLayout;
	private LinearLayout mLayout;
	private View mPreviewView;
	private WidgetPreviewAsyncTask mWidgetPreviewAsyncTask;
	private PreviewFactoryAdapter mPreviewFactoryAdapter;
	private LinearLayout.LayoutParams mDayWidgetHeight;
	private LinearLayout.LayoutParams mIconWidgetSize;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast means this fragment may only be hosted by WidgetConfigureActivity.
		mActivity = (WidgetConfigureActivity) getActivity();

		if (mActivity != null) {
			// This copies the reference. Replacing the activity's field later is not seen here
			// until setWidgetProperties runs.
			mWidgetProperties = mActivity.mWidgetProperties;
			mAppWidgetId = mActivity.mAppWidgetId;
			int dayWidgetCellHeight = (int) mActivity.getResources().getDimension(R.dimen.appwidget_day_widget_cell_height);
			mDayWidgetHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dayWidgetCellHeight);
			mDayWidgetHeight.gravity = Gravity.CENTER;
			// The icon width is 80 percent of the cell height, truncated. For example, 60 px gives
			// (int) 48.0 = 48.
			int iconWidgetHeight = (int) (dayWidgetCellHeight * 0.8f);
			mIconWidgetSize = new LinearLayout.LayoutParams(iconWidgetHeight, dayWidgetCellHeight);
			mIconWidgetSize.gravity = Gravity.CENTER;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.appwidget_fragment_config_preview, container, false);

		mLayout = (LinearLayout) view.findViewById(R.id.appwidget_config_preview_layout);

		mUntouchableLayout = view.findViewById(R.id.appwidget_config_preview_layout_untouchable);
		mUntouchableLayout.setVisibility(View.VISIBLE);

		return view;
	}

	public void setWidgetProperties() {
		// Redraws with the current adapter and without a database reload.
		mWidgetProperties = mActivity.mWidgetProperties;
		redrawPreview(false, false);
	}


	public void redrawPreview(boolean resetAdapter, boolean reloadItemsFromDatabase) {
		// This overload uses the view cache.
		redrawPreview(resetAdapter, reloadItemsFromDatabase, true);
	}

	public void redrawPreview(boolean resetAdapter, boolean reloadItemsFromDatabase, boolean useViewCache) {
		// Nothing is drawn until properties exist.
		if (mWidgetProperties != null) {
			if (mWidgetPreviewAsyncTask != null) {
				// A task that is still pending is cancelled before the new one is created.
				mWidgetPreviewAsyncTask.cancel(true);
			}

			mWidgetPreviewAsyncTask = new WidgetPreviewAsyncTask(mActivity, mWidgetProperties, mAppWidgetId, (reloadItemsFromDatabase2, views) -> {
				// The result is dropped when no views came back or the fragment's view has not
				// been created yet.
				if (views != null && mLayout != null) {

					mPreviewView = views.apply(mActivity.getApplicationContext(), mLayout);
					// If applying yields no view, the previous preview stays on screen.
					if (mPreviewView == null) {
						return;
					}

					mLayout.removeAllViews();
					mLayout.addView(mPreviewView);

					// The adapter is rebuilt on request or on the first run. Month and week get
					// none, and agenda gets a fresh one.
					if (resetAdapter || mPreviewFactoryAdapter == null) {
						switch (mWidgetProperties.getWidgetType()) {
							case MONTH:
							case WEEK:
								mPreviewFactoryAdapter = null;
								break;
							case AGENDA:
								// The null item list makes the adapter take its items from its
								// factory. The false flag means loading is left to
								// notifyFactoryDataChanged below.
								mPreviewFactoryAdapter = new PreviewFactoryAdapter(mActivity, mWidgetProperties, mAppWidgetId, null, false);
								break;
						}
					}

					if (mPreviewFactoryAdapter != null) {
						// A preview layout without this list gets no adapter attached.
						View listParent = mPreviewView.findViewById(R.id.appwidget_layout_list);
						if (listParent != null) {
							ListView agendaList = (ListView) listParent;
							agendaList.setAdapter(mPreviewFactoryAdapter);
							// This uses the reload flag delivered by the task's callback, not the
							// outer argument.
							mPreviewFactoryAdapter.notifyFactoryDataChanged(reloadItemsFromDatabase2);
						}
					}
				}
			});
			// The task receives the reload flag first and the view-cache flag second.
			mWidgetPreviewAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reloadItemsFromDatabase, useViewCache);
		}
	}

	public List<BaseItem> getItems() {
		if (mPreviewFactoryAdapter != null) {
			// Returns null while no agenda adapter exists.
			return mPreviewFactoryAdapter.getItems();
		}
		return null;
	}
}
