/*
 * Empty activity that takes all of its behavior from BaseActivity.
 */
package com.welmerel.bizcal.debug;

import com.welmerel.bizcal.ui.BaseActivity;

public class DebugActivity extends BaseActivity {
}
