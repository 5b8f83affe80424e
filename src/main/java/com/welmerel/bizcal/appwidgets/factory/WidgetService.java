/*
 * Supplies the list factory for agenda widgets, taking the widget id from an intent extra, which
 * defaults to 0.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {


		int appWidgetId = intent.getIntExtra("appwidget.intent.update.appwidget.ids", 0);

		return new WidgetFactoryAgenda(this, appWidgetId, null, true);
	}

}
