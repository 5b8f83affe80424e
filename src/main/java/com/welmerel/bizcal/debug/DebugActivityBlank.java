/*
 * Second empty activity that inherits everything from BaseActivity.
 */
package com.welmerel.bizcal.debug;

import com.welmerel.bizcal.ui.BaseActivity;

public class DebugActivityBlank extends BaseActivity {
}
