/*
 * Abstract AppCompat activity base with a public screenshot-mode flag that defaults to false.
 */
package com.welmerel.bizcal.debug.screenshot;

import androidx.appcompat.app.AppCompatActivity;

public abstract class ScreenshotActivity extends AppCompatActivity {
    public boolean mScreenshotMode = false;
}
