package com.welmerel.bizcal.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderWeek;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetScratchTest {
    private static void shot(android.view.View v, String name) throws Exception {
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 640, 800);
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(640, 800, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(b);
        c.drawColor(0xFF3366AA);
        v.draw(c);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/hc/j19/" + name + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test
    public void shots() throws Exception {
        TestHost.device();
        Application app = TestHost.app();
        com.welmerel.bizcal.data.ops.EventLoader2.reinitialize(app);
        long cal = TestHost.addCalendar("Home", 0xFF00C853);
        long today = java.time.LocalDate.now().toEpochDay() * 86400000L;
        TestHost.addEvent(cal, "Dentist", today, today + 86400000L, true, null);
        java.util.Calendar st = java.util.Calendar.getInstance(); st.add(java.util.Calendar.DAY_OF_YEAR, 1); st.set(java.util.Calendar.HOUR_OF_DAY, 10); st.set(java.util.Calendar.MINUTE, 0);
        TestHost.addEvent(cal, "Budget review", st.getTimeInMillis(), st.getTimeInMillis() + 3600000L, false, null);
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager h = shadowOf(m);
        h.setAllowedToBindAppWidgets(true);
        Class<?>[] ps = {com.welmerel.bizcal.appwidgets.provider.WidgetProvider.class, WidgetProviderWeek.class, com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda.class};
        for (int i = 0; i < 3; i++) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(app, ps[i]);
            h.addInstalledProvider(info);
            Bundle o = new Bundle();
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320); o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
            o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400); o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
            m.bindAppWidgetIdIfAllowed(20 + i, info.provider, o);
            WidgetConfigureActivity a = Robolectric.buildActivity(WidgetConfigureActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 20 + i)).setup().get();
            TestHost.idle(); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); TestHost.idle();
            shot(a.getWindow().getDecorView(), "config" + i);
            a.findViewById(R.id.actionbar_done).performClick();
            TestHost.idle(); ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); TestHost.idle();
            shot(h.getViewFor(20 + i), "widget" + i);
        }
    }

    @Test
    public void themeDialog() {
        TestHost.device();
        Application app = TestHost.app();
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager h = shadowOf(m);
        h.setAllowedToBindAppWidgets(true);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetProviderWeek.class);
        h.addInstalledProvider(info);
        m.bindAppWidgetIdIfAllowed(5, info.provider, new Bundle());
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        WidgetConfigureActivity a = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        TestHost.idle();
        a.findViewById(R.id.appwidget_theme).performClick();
        Intent dialogIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        long t = System.currentTimeMillis();
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        TestHost.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestHost.idle();
        System.err.println("DBG theme dialog ms=" + (System.currentTimeMillis() - t));
        GridView grid = dialog.findViewById(R.id.dialog_grid);
        grid.performItemClick(null, 1, 1);
        shadowOf(a).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        TestHost.idle();
        assertEquals(1, a.mWidgetProperties.getTheme());
        assertEquals(WidgetType.WEEK, a.mWidgetProperties.getWidgetType());
    }
}
