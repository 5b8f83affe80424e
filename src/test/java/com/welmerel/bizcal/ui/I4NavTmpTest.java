package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.os.Looper;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashSet;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class I4NavTmpTest {
    @Test
    public void nav() throws Exception {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        for (int p : new int[]{0, 2, 3, 4, 6, -2, 1, 7}) {
            try {
                a.onNavigationChange(p);
                TestHost.idle();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                System.out.println("NAV " + p + " ok -> " + a.getSelectedPosition() + " title=" + a.getSupportActionBar().getTitle() + " sub=" + a.getSupportActionBar().getSubtitle()
                        + " next=" + Shadows.shadowOf(a).peekNextStartedActivity());
            } catch (Throwable t) {
                System.out.println("NAV " + p + " FAIL " + t);
                StackTraceElement[] st = t.getStackTrace();
                for (int i = 0; i < Math.min(8, st.length); i++) System.out.println("   " + st[i]);
                a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
                TestHost.idle();
            }
        }
    }

    @Test
    public void fab() throws Exception {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean("fab_enabled", true)
                .putStringSet("fab_views", new HashSet<>(Arrays.asList("1", "4"))).putStringSet("fab_actions", new HashSet<>(Arrays.asList("1"))).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        android.view.View fab = a.findViewById(R.id.main_create);
        System.out.println("FAB vis=" + fab.getVisibility() + " shown=" + fab.isShown());
        I4ScreensTmpTest.shot(a.getWindow().getDecorView(), "fab");
        ((com.getbase.floatingactionbutton.FloatingActionsMenu) fab).expand();
        TestHost.idle();
        a.findViewById(R.id.main_create_event).performClick();
        TestHost.idle();
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        System.out.println("FAB started " + i + " extras=" + (i != null ? i.getExtras() : null));
    }
}
