package com.welmerel.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.stubs.server.LocalHostsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, run by the README's start command: does the host's part only. It declares what a
 * device would have (the calendar provider stand-in, the local servers), sends the launcher intent, lets
 * the activity come up, writes a picture of the screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.device();
        // A fresh install: the package manager reports the install time as now.
        TestHost.installedDaysAgo(0);
        // A device creates the app's providers when its process starts (WorkManager's and the ads
        // SDK's start-up providers among them); Robolectric only when first asked.
        for (ProviderInfo provider : TestHost.app().getPackageManager().getPackageInfo(
                TestHost.app().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            TestHost.resolver().acquireContentProviderClient(provider.authority).close();
        }
        LocalHostsServer.start(443);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.welmerel.calendar", MainActivity.class.getName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            TestHost.idle();
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            drawAsDevice(root, new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            LocalHostsServer.stop();
        }
    }

    /**
     * Draws as a device's renderer does, where each view draws on a canvas of its own size (the
     * month view sizes its grid by its canvas): each view on a bitmap of its size, put at its place.
     */
    private static void drawAsDevice(View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        if (view instanceof ViewGroup) {
            Drawable background = view.getBackground();
            if (background != null) {
                canvas.save();
                canvas.translate(location[0], location[1]);
                background.setBounds(0, 0, view.getWidth(), view.getHeight());
                background.draw(canvas);
                canvas.restore();
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                drawAsDevice(((ViewGroup) view).getChildAt(i), canvas);
            }
        } else {
            Bitmap own = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(own));
            canvas.drawBitmap(own, location[0], location[1], null);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
