package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I4ScreensTmpTest {
    static void shot(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        Bitmap crop = Bitmap.createScaledBitmap(Bitmap.createBitmap(b, 440, 720, 220, 80), 880, 320, false);
        try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/" + name + "_crop.png")) { crop.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    static void frames(View root) {
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        }
    }
    @Test
    public void screens() throws Exception {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        long cal = TestHost.addCalendar("Work", 0xFF1E88E5);
        long cal2 = TestHost.addCalendar("Home", 0xFFE53935);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 10); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        TestHost.addEvent(cal, "Dentist", c.getTimeInMillis(), c.getTimeInMillis() + 3600000L, false, null);
        TestHost.addEvent(cal2, "Team lunch", c.getTimeInMillis() + 3 * 3600000L, c.getTimeInMillis() + 4 * 3600000L, false, null);
        Calendar d = (Calendar) c.clone(); d.add(Calendar.DAY_OF_YEAR, -5);
        TestHost.addEvent(cal2, "Gym", d.getTimeInMillis(), d.getTimeInMillis() + 3600000L, false, "FREQ=WEEKLY");
        Calendar u = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")); u.set(2026, Calendar.DECEMBER, 24, 0, 0, 0); u.set(Calendar.MILLISECOND, 0);
        TestHost.addEvent(cal, "Christmas Eve", u.getTimeInMillis(), u.getTimeInMillis() + 86400000L, true, null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        View root = a.getWindow().getDecorView();
        shot(root, "month");
        TestHost.idle();
        shot(root, "month2");
        MonthView mv = a.findViewById(R.id.month_monthview);
        Calendar gs = Calendar.getInstance(); gs.setTimeInMillis(mv.getStartDay());
        int cell = (int) Math.round((c.getTimeInMillis() - gs.getTimeInMillis()) / 86400000d - 0.4);
        float x = (cell % 7 + 0.5f) * mv.getWidth() / 7f, y = (cell / 7 + 0.5f) * mv.getHeight() / 6f;
        long t = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestHost.idle();
        PopupWindow p = Shadows.shadowOf(TestHost.app()).getLatestPopupWindow();
        View pv = p.getContentView().getRootView();
        System.out.println("POPUP " + pv.getWidth() + "x" + pv.getHeight() + " " + p.getWidth() + "x" + p.getHeight());
        pv.measure(View.MeasureSpec.makeMeasureSpec(Math.max(p.getWidth(), 300), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(Math.max(p.getHeight(), 200), View.MeasureSpec.EXACTLY));
        pv.layout(0, 0, pv.getMeasuredWidth(), pv.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(pv.getMeasuredWidth(), pv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        pv.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/popup.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        p.dismiss();
        TestHost.idle();
        DrawerLayout dl = a.findViewById(R.id.main_drawer_layout);
        dl.openDrawer(GravityCompat.START);
        frames(root);
        shot(root, "drawer");
        dl.closeDrawer(GravityCompat.START);
        frames(root);
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_go_to));
        TestHost.idle();
        frames(root);
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f);
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View dv = ((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                dv.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                Bitmap b2 = Bitmap.createBitmap(dv.getMeasuredWidth(), dv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                dv.draw(new Canvas(b2));
                try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/goto_month.png")) { b2.compress(Bitmap.CompressFormat.PNG, 100, o); }
            }
        }
    }

    @Test
    public void agendaGoTo() throws Exception {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putInt("start_view", 4).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        View root = a.getWindow().getDecorView();
        shot(root, "agenda");
        a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.main_go_to));
        TestHost.idle();
        frames(root);
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f);
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View dv = ((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                dv.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                Bitmap b2 = Bitmap.createBitmap(dv.getMeasuredWidth(), dv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                dv.draw(new Canvas(b2));
                try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/goto_day.png")) { b2.compress(Bitmap.CompressFormat.PNG, 100, o); }
            }
        }
    }

    @Test
    public void noPermission() throws Exception {
        Robolectric.setupContentProvider(com.welmerel.stubs.calendarprovider.CalendarProviderStub.class, android.provider.CalendarContract.AUTHORITY);
        EventLoader2.reinitialize(TestHost.app());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        View root = a.getWindow().getDecorView();
        frames(root);
        shot(root, "noperm");
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f);
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                View dv = ((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView();
                dv.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
                Bitmap b2 = Bitmap.createBitmap(dv.getMeasuredWidth(), dv.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                dv.draw(new Canvas(b2));
                try (FileOutputStream o = new FileOutputStream("/tmp/hc/i4/perm.png")) { b2.compress(Bitmap.CompressFormat.PNG, 100, o); }
            }
        }
    }
}
