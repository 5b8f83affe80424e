/*
 * Fills a preview ListView with rows that a widget factory describes, applying each described row
 * into a real view. The constructor builds the factory from the widget properties, and only the
 * agenda type is accepted. getCount, getView and getItems then delegate to that factory.
 * notifyFactoryDataChanged(boolean) pushes the current properties into the factory and allows a
 * database reload for that one refresh only. It then redraws the list and turns the reload off
 * again.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactory;
import com.welmerel.bizcal.appwidgets.factory.WidgetFactoryAgenda;
import com.welmerel.bizcal.data.model.BaseItem;

import java.util.List;

public class PreviewFactoryAdapter extends ArrayAdapter<Object> {
	private final Context pContext;
	private final int pAppwidgetId;
	private final WidgetProperties pWidgetProperties;
	private WidgetFactory pWidgetFactory;

	public List<BaseItem> mItems;

	public PreviewFactoryAdapter(Context context, WidgetProperties widgetProperties, int appWidgetId, List<BaseItem> items, boolean fillFactory) {
		super(context, 0);

		pContext = context;
		pWidgetProperties = widgetProperties;
		pAppwidgetId = appWidgetId;
		mItems = items;

		// initFactory runs before the properties are pushed into the factory. When there are no
		// properties or the id is 0, no factory is made, and the list shows 20 blank TextViews. A
		// month or week type with a valid id throws instead.
		initFactory(fillFactory);

		if (pWidgetFactory != null) {
			pWidgetFactory.setWidgetProperties(widgetProperties);
		}
	}

	@Override
	public int getCount() {
		if (pWidgetFactory != null) {
			int count = pWidgetFactory.getCount();
			// The row count is capped at 20. A factory with 35 rows gives 20, one with 7 rows
			// gives 7, and no factory gives 20.
			if (count < 20) {
				return count;
			}
		}
		return 20;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public List<BaseItem> getItems() {
		// Items handed to the constructor take precedence over whatever the factory has loaded.
		if (mItems != null) {
			return mItems;
		} else {
			return pWidgetFactory.getItems();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (pWidgetFactory != null) {
			return pWidgetFactory.getViewAt(position).apply(pContext.getApplicationContext(), parent);
		} else {
			return new TextView(pContext.getApplicationContext());
		}
	}

	private void initFactory(boolean fillFactory) {
		if (pWidgetProperties != null && pAppwidgetId != 0) {
			switch (pWidgetProperties.getWidgetType()) {
				case AGENDA:
					pWidgetFactory = new WidgetFactoryAgenda(pContext, pAppwidgetId, pWidgetProperties, false, mItems, fillFactory);
					break;
				default:
					throw new IllegalArgumentException("Illegal WidgetType");
			}
		}
	}

	public void notifyFactoryDataChanged(boolean fillFactory) {
		if (pWidgetFactory != null) {
			pWidgetFactory.setWidgetProperties(pWidgetProperties);
			// The reload flag stays on only across onDataSetChanged and the list redraw below. It
			// is cleared afterwards so that later refreshes do not hit the database again.
			pWidgetFactory.setReloadItemsFromDatabase(fillFactory);
			pWidgetFactory.onDataSetChanged();
		}
		notifyDataSetChanged();
		if (pWidgetFactory != null) {
			pWidgetFactory.setReloadItemsFromDatabase(false);
		}
	}

	/**
	 * Refreshes the factory from the items it already holds, without loading and without notifying
	 * the list.
	 */
	public void notifyFactoryDataChanged() {
		if (pWidgetFactory != null) {
			pWidgetFactory.onDataSetChangedWithoutDataLoading();
		}
	}
}
