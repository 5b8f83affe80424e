/*
 * Base activity that applies the stored theme and app language before the window is built, and
 * styles a toolbar each time a content view is set. It records the theme, layout direction and
 * both privacy opt-ins in onCreate; on each resume, restartIfNeeded compares them with current
 * settings and recreates either the activity or the whole process. A tag stack of nested wrapper
 * dialog fragments is written to the saved-instance bundle and read back on recreation, so the top
 * dialog can still be dismissed. Permission requests build a handler that also receives the
 * results, and a theme A/B test can send a one-time retention report on a background thread.
 */
package com.welmerel.bizcal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.provider.HuaweiUpdateWorker;
import com.welmerel.bizcal.data.googleplay.GoogleAvailability;
import com.welmerel.bizcal.data.googleplay.RealGoogleAvailability;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.DrawerIconDrawable;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.base.WrapperDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsFragment;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class BaseActivity extends AppCompatActivity {
    /**
     * Indexed by the language setting minus one, because setting position 0 means the system
     * default; entries with an -r region part are turned into region locales by
     * getLocaleFromLanguage.
     */
    public static final String[] LANGUAGES = {
            "de", "en", "es", "fr", "it", "pl", "ru", "ko", "ja", "cs",
            "zh-rCN", "nl", "pt-rBR", "tr", "zh-rTW", "da", "sk", "el-rGR",
            "ar", "he", "hu", "uk", "sv", "id", "fa"};

    /**
     * Static, so it is shared by all instances; set in onCreate before setAppLanguage can replace
     * the default locale, and refreshed from each new configuration.
     */
    public static String sDefSystemLanguage;

    public Toolbar mToolbar;

    /**
     * Snapshots taken in onCreate that restartIfNeeded compares with the current settings; a
     * mismatch triggers a restart.
     */
    private boolean mFlurryAnalytics;
    private boolean mFlurryCrashReporting;
    private boolean mRightToLeftLayout;

    public GoogleAvailability mGoogleAvailability;
    /**
     * Null until first queried; setIsGoogleSyncEnabled fills both this and mGoogleTaskSyncEnabled
     * at once.
     */
    private Boolean mGoogleCalendarSyncEnabled;
    private Boolean mGoogleTaskSyncEnabled;

    /**
     * Tags of the wrapper dialogs opened through changeDialogFragment, with the current dialog on
     * top; saved and restored across recreation.
     */
    private final Stack<String> mDialogFragmentTagStack = new Stack<>();
    /**
     * Dialog for the tag on top of the stack; popParentDialogFragment dismisses it.
     */
    private WrapperDialogFragment mCurrentWrapperDialogFragment;
    /**
     * Handler from the latest permission request; each request replaces it, so only the latest
     * request gets the forwarded results.
     */
    private PermissionGroupHandler mPermissionGroupHandler;

    /**
     * Theme id applied in onCreate, possibly adjusted by ThemeUtil.followSystemTheme;
     * restartIfNeeded compares the stored setting with it.
     */
    private int mThemeId;
    /**
     * Last background color given to setToolbarColor, where 0 stands for the theme's own action
     * bar color.
     */
    protected int mToolbarBackgroundColor;

    private static final String KEY_EXTRA_DIALOG_FRAGMENT_TAG_STACK = "key.extra.dialog.fragment.tag.stack";

    private static final String KEY_AB_TEST_DEFAULT_THEME_SIMPLE = "default_theme_simple";

    /**
     * Stored as test progress once the 3-day retention report has been started, so later calls
     * skip it.
     */
    private static final int PROGRESS_REPORTED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the theme is read because it may store theme 2 as the default for new
        // installs.
        initializeOrUpdateABTest();
        mThemeId =  Settings.Themecolor.getTheme(this);
        boolean followSystemTheme = SettingsHelper.Themecolor.getFollowSystemTheme(this);
        mFlurryAnalytics = Settings.Privacy.getAnalyticsOptIn(this);
        mFlurryCrashReporting = Settings.Privacy.getCrashlyticsOptIn(this);
        mRightToLeftLayout = Util.isRightToLeft(this);
        // setTheme is called before super.onCreate so the window and inflated views use the chosen
        // style.
        if (checkChangeTheme(this)) {
            // Only from Android 10 (API Q) onward is the selected theme id passed through
            // followSystemTheme.
            if (followSystemTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mThemeId = ThemeUtil.followSystemTheme(this, mThemeId);
            }
            setTheme(ThemeUtil.getSelectedThemeStyle(mThemeId));
        }

        // Read before setAppLanguage calls Locale.setDefault, so it holds whatever default was in
        // effect at that point.
        sDefSystemLanguage = Locale.getDefault().getLanguage();
        setAppLanguage(this);

        super.onCreate(savedInstanceState);

        // After recreation the tag stack is rebuilt in its saved order, and the fragment manager's
        // restored fragment for the top tag becomes current again, so the next pop can dismiss it.
        if (savedInstanceState != null) {
            ArrayList<String> dialogFragmentStackList = savedInstanceState.getStringArrayList(KEY_EXTRA_DIALOG_FRAGMENT_TAG_STACK);
            mDialogFragmentTagStack.addAll(dialogFragmentStackList);
            if (!mDialogFragmentTagStack.isEmpty()) {
                String tag = mDialogFragmentTagStack.peek();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment instanceof WrapperDialogFragment) {
                    mCurrentWrapperDialogFragment = (WrapperDialogFragment) fragment;
                }
            }
        }
        // An IllegalStateException from scheduling is logged, so it does not abort activity
        // creation.
        if (EventUtil.deviceHasEmuiRom()) {
            try {
                HuaweiUpdateWorker.scheduleWork(this, true);
            } catch (IllegalStateException e) {
                LogUtil.logException(e);
            }
        }
    }

    /**
     * Called from both onCreate and onResume, so each branch is guarded by stored state and acts
     * only once. Example: a user past the install cutoff with no stored test start and onboarding
     * position 3 gets theme 2 and position 1000; the next call sees 1000 and skips. Users
     * installed before the cutoff are never touched.
     */
    private void initializeOrUpdateABTest() {
        // test only for users who installed the app after the test start date
        if (Util.getInstallationDate(this) > 1686909600000L) {
            // users still in onboarding without a recorded test start get theme 2 as default
            long simpleThemeTestStart = SettingsHelper.ABTesting.getTestStartForABTest(this, KEY_AB_TEST_DEFAULT_THEME_SIMPLE);
            // A stored start of 0 means no test start was recorded. Such users get theme 2 unless
            // the onboarding position is 1000, which is stored with it so the default is given once
            // and a theme chosen later is kept.
            if (simpleThemeTestStart == 0 && SettingsHelper.Setup.getOnboardingPosition(this) != 1000) {
                Settings.Themecolor.setTheme(this, 2);
                SettingsHelper.Setup.setOnboardingPosition(this, 1000);
            } else if (simpleThemeTestStart != 0){
                // Progress holds PROGRESS_REPORTED once the report has been started; any other
                // value means it is still pending.
                int progress = SettingsHelper.ABTesting.getTestProgressForABTest(this, KEY_AB_TEST_DEFAULT_THEME_SIMPLE);
                boolean simpleThemeTestReported3Days = progress == PROGRESS_REPORTED;
                // if 3 days are reached and test has not been reported to the server
                if (System.currentTimeMillis() - simpleThemeTestStart > 259200000L && !simpleThemeTestReported3Days) {
                    // Falls back to -1 when no group was stored, which getThemeNameForReport
                    // reports as light.
                    int assignedTheme = SettingsHelper.ABTesting.getTestValueForABTest(this, KEY_AB_TEST_DEFAULT_THEME_SIMPLE, -1);
                    String tag = getThemeNameForReport(assignedTheme);
                    reportToServer(tag, "retained_3_days");
                    // Progress is stored right after the request thread starts, not after it
                    // succeeds, so a failed request is never retried.
                    SettingsHelper.ABTesting.setTestProgressForABTest(this, KEY_AB_TEST_DEFAULT_THEME_SIMPLE, PROGRESS_REPORTED);
                }
            }
        }
    }

    /**
     * Sends a GET request with OkHttp on a new thread so the network call stays off the calling
     * thread; any exception, including a null country from the lookup, is swallowed and the caller
     * is never told the result.
     */
    private void reportToServer(String group, String action) {
        Thread t = new Thread(() -> {
            try {
                String country = LocationUtil.getUserCountry(BaseActivity.this);
                country = country.toUpperCase(Locale.ROOT);
                OkHttpClient client = new OkHttpClient();
                // HttpUrl.Builder encodes the group, country and action values as query
                // parameters.
                HttpUrl url = new HttpUrl.Builder()
                        .scheme("https")
                        .host("www.vendor-reports.example")
                        .addPathSegments("simplecalendar/report_theme_simple_new.php")
                        .addQueryParameter("group", group)
                        .addQueryParameter("country", country)
                        .addQueryParameter("action", action)
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                // execute() blocks only the worker thread; closing the response at once releases
                // the connection without reading the body.
                client.newCall(request).execute().close();
            } catch (Exception ignored) {}
        });
        t.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copied to an ArrayList because Bundle stores string lists, not stacks; Stack iterates
        // from bottom to top, so addAll in onCreate restores the same order.
        outState.putStringArrayList(KEY_EXTRA_DIALOG_FRAGMENT_TAG_STACK, new ArrayList<>(mDialogFragmentTagStack));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar can only be found once the layout is attached, so styling runs after
        // super.setContentView in both overloads.
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    /**
     * Sets the App-language according to language setting.
     *
     * @param context The app context to set the changed language.
     */
    public static void setAppLanguage(Context context) {
        // A null context is ignored, and setting position 0 leaves the system locale untouched.
        if (context != null) {
            int languageSettingPosition = Settings.LanguageAndHandling.getLanguage(context);
            // if non-default language is set in settings, use the corresponding language
            if (languageSettingPosition != 0) {
                // Setting position p selects LANGUAGES[p - 1]; for example 2 gives "en" and 19
                // gives "ar", and the layout direction follows the locale, so right-to-left
                // languages mirror the layout.
                Locale locale = getLocaleFromLanguage(LANGUAGES[languageSettingPosition - 1]);
                Locale.setDefault(locale);
                Resources resources = context.getResources();
                Configuration configuration = resources.getConfiguration();
                configuration.locale = locale;
                configuration.setLayoutDirection(locale);
                // Writes the changed configuration back to this context's resources, so later
                // string and layout lookups through it use the new locale.
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    /**
     * Codes with an -r region suffix become language-plus-country locales, such as "pt-rBR" giving
     * pt_BR; any other code becomes a language-only locale, such as "de" giving Locale("de").
     */
    public static Locale getLocaleFromLanguage(String language) {
        switch (language) {
            case "zh-rCN":
                return Locale.SIMPLIFIED_CHINESE;
            case "zh-rTW":
                return Locale.TRADITIONAL_CHINESE;
            case "pt-rBR":
                return new Locale("pt", "BR");
            case "el-rGR":
                return new Locale("el", "GR");
            default:
                return new Locale(language);
        }
    }

    /**
     * Called from both setContentView overloads; a layout without R.id.toolbar leaves mToolbar
     * null and skips all styling. The title is cleared, and the navigation icon depends on whether
     * this is MainActivity.
     */
    public void setupToolbar() {
        mToolbar = findViewById(R.id.toolbar);

        int themeId = Settings.Themecolor.getTheme(this);
        int actionbarContentColor = ThemeUtil.getActionbarContentColor(BaseActivity.this, themeId);
        if (mToolbar != null) {
            mToolbar.setTitleTextColor(actionbarContentColor);
            // Subtitle keeps the content color's RGB at alpha 160 of 255, about 63% opacity.
            mToolbar.setSubtitleTextColor(Color.argb(160, Color.red(actionbarContentColor), Color.green(actionbarContentColor), Color.blue(actionbarContentColor)));
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
            }
            // create icon for animating drawer toggle
            if (this instanceof MainActivity) {
                DrawerIconDrawable drawerIconDrawable = new DrawerIconDrawable(getResources());
                drawerIconDrawable.setParameter(0f);
                ((MainActivity)this).mDrawerIconDrawable = drawerIconDrawable;
                if (!Util.drawerIsShownPermanently(this)) {
                    mToolbar.setNavigationIcon(Util.colorizeDrawable(drawerIconDrawable, actionbarContentColor));
                    mToolbar.setNavigationContentDescription(R.string.open_navigation_drawer);
                }
            } else {
                // Every other activity gets the themed back arrow, toolbar background and status
                // bar color.
                setNavigationIconArrowBack(themeId, actionbarContentColor);
            }
        }
    }

    /**
     * Requires mToolbar to be set. In a right-to-left layout the arrow is auto-mirrored so it
     * points the other way; a null drawable skips mirroring and goes to colorizeDrawable
     * unchanged.
     */
    public void setNavigationIconArrowBack(int themeId, int actionbarContentColor) {
        Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24dp);
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            if (navigationIcon != null) {
                navigationIcon.setAutoMirrored(true);
            }
        }
        mToolbar.setNavigationIcon(Util.colorizeDrawable(navigationIcon, actionbarContentColor));
        mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(this, themeId)));
        mToolbar.setNavigationContentDescription(R.string.go_back);
        getWindow().setStatusBarColor(ThemeUtil.getStatusbarColor(this, themeId));
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Requires a toolbar found by setupToolbar. An actionbarColor of 0 restores theme colors for
     * text, icons, background and status bar; any other value paints the toolbar with it, derives
     * the status bar color from it unless the drawer is shown permanently, and tints icons with
     * overlayColor, or white when that is 0.
     */
    public void setToolbarColor(int actionbarColor, int overlayColor) {
        int themeId = Settings.Themecolor.getTheme(this);
        int actionbarContentColor = ThemeUtil.getActionbarContentColor(BaseActivity.this, themeId);
        mToolbarBackgroundColor = actionbarColor;
        if (actionbarColor == 0) {
            mToolbar.setTitleTextColor(actionbarContentColor);
            mToolbar.setSubtitleTextColor(Color.argb(160, Color.red(actionbarContentColor), Color.green(actionbarContentColor), Color.blue(actionbarContentColor)));
            mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), actionbarContentColor));
            mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), actionbarContentColor));
            mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(this, themeId)));
            getWindow().setStatusBarColor(ThemeUtil.getStatusbarColor(this, themeId));
            ThemeUtil.updateStatusBarIconColor(this, ThemeUtil.getStatusbarColor(this, themeId));
        } else {
            mToolbar.setBackground(new ColorDrawable(mToolbarBackgroundColor));
            if (!Util.drawerIsShownPermanently(this)) {
                // Status bar takes the variant that ThemeUtil.getDarkerLighterColor computes from
                // the toolbar color, and icon contrast is then chosen from the toolbar color.
                getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(mToolbarBackgroundColor, true));
                ThemeUtil.updateStatusBarIconColor(this, mToolbarBackgroundColor);
            }
            // without an overlay color, the icons are white
            if (overlayColor == 0) {
                mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), Color.WHITE));
                mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), Color.WHITE));
            } else {
                mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), overlayColor));
                mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), overlayColor));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, so the 3-day report can fire on the first resume after the
        // interval, not only at creation.
        initializeOrUpdateABTest();
        restartIfNeeded();
    }

    /**
     * Restarts activity if needed.
     */
    public void restartIfNeeded() {
        int themeId = Settings.Themecolor.getTheme(this);
        boolean rightToLeftLayout = Util.isRightToLeft(this);
        boolean flurryAnalytics = Settings.Privacy.getAnalyticsOptIn(this);
        boolean flurryCrashReporting = Settings.Privacy.getCrashlyticsOptIn(this);

        // Theme and layout-direction changes recreate only this activity, while opt-in changes
        // restart the process through ProcessPhoenix; more than one check can fire in the same
        // call.
        if (themeId != mThemeId) {
            // The new instance opens at the theme preferences, titled with the widget theme
            // string.
            doRestart(ThemeColorPreferences.class.getName(), getString(R.string.widget_theme));
        }

        if (rightToLeftLayout != mRightToLeftLayout) {
            doRestart(SettingsFragment.class.getName(), getString(R.string.settings));
        }

        if (flurryCrashReporting != mFlurryCrashReporting) {
            doApplicationRestart(SettingsFragment.class.getName(), getString(R.string.settings));
        }

        if (flurryAnalytics != mFlurryAnalytics) {
            doApplicationRestart(SettingsFragment.class.getName(), getString(R.string.settings));
        }
    }

    /**
     * True for any Activity that is not a DialogActivity, and for any context whose stored theme
     * is not 1; always false for WidgetConfigureActivity. Example: a DialogActivity gives false
     * with theme 1 and true with theme 3.
     */
    public static boolean checkChangeTheme(Context context) {
        return (((!(context instanceof DialogActivity) && context instanceof Activity)
                || Settings.Themecolor.getTheme(context) != 1)
                && !(context instanceof WidgetConfigureActivity));
    }

    /**
     * The tag is pushed before the dialog is shown, so the stack top always names the dialog
     * becoming current; show commits the new transaction under that tag.
     */
    public void changeDialogFragment (WrapperDialogFragment destinationParentDialog, String destinationTag) {
        mDialogFragmentTagStack.add(destinationTag);
        destinationParentDialog.show(getSupportFragmentManager().beginTransaction(), destinationTag);
        mCurrentWrapperDialogFragment = destinationParentDialog;
    }

    /**
     * Dismisses and pops the top dialog, then makes the dialog for the new top tag current; if no
     * fragment has that tag, the previous reference is kept. An emptied stack clears the
     * reference.
     */
    public void popParentDialogFragment() {
        if (!mDialogFragmentTagStack.isEmpty()) {
           mCurrentWrapperDialogFragment.dismiss();
           mDialogFragmentTagStack.pop();
        }

        if (mDialogFragmentTagStack.isEmpty()) {
            mCurrentWrapperDialogFragment = null;
        } else {
            String tag = mDialogFragmentTagStack.peek();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                mCurrentWrapperDialogFragment = (WrapperDialogFragment) fragment;
            }
        }
    }

    /**
     * Requests the calendar permission.
     *
     * @param receiverFragment        The fragment to receive the permission result callback (may be null).
     * @param prologMessage           The string of a rational message for the dialog why the permission is needed.
     * @param permissionGroupCallback The callback to cancel permission request by user.
     */
    public void requestCalendarPermission(Fragment receiverFragment, String prologMessage,
                                          PermissionGroupHandlerCallback permissionGroupCallback) {
        requestPermission(receiverFragment, prologMessage, PermissionGroup.CALENDAR, permissionGroupCallback);
    }

    /**
     * Requests the notification permission.
     *
     * @param receiverFragment        The fragment to receive the permission result callback (may be null).
     * @param prologMessage           The string of a rational message for the dialog why the permission is needed.
     * @param permissionGroupCallback The callback to cancel permission request by user.
     */
    public void requestNotificationPermission(Fragment receiverFragment, String prologMessage,
                                              PermissionGroupHandlerCallback permissionGroupCallback) {
        requestPermission(receiverFragment, prologMessage, PermissionGroup.NOTIFICATION, permissionGroupCallback);
    }

    /**
     * Requests the storage permission.
     *
     * @param receiverFragment The fragment to receive the permission result callback (may be null).
     * @param prologMessage The string of a rational message for the dialog why the permission is needed.
     */
    public void requestStoragePermission(Fragment receiverFragment, String prologMessage,
                                         PermissionGroupHandlerCallback permissionGroupCallback) {
        requestPermission(receiverFragment, prologMessage, PermissionGroupHelper.getStoragePermissionArray(),
                permissionGroupCallback);
    }

    /**
     * Each call creates a new handler, which shows the prolog message as part of asking for the
     * permission group.
     */
    private void requestPermission(Fragment receiverFragment, String prologMessage,
                                   String[] permissionGroup, PermissionGroupHandlerCallback permissionGroupCallback) {
        mPermissionGroupHandler = new PermissionGroupHandler(this, receiverFragment, permissionGroup,
                permissionGroupCallback);
        mPermissionGroupHandler.requestPermissionWithProlog(prologMessage);
    }

    /**
     * Forwards the permission result to the current permission group handler.
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are dropped when no request has been made in this instance; super is not called,
        // so the handler is the only recipient here.
        if (mPermissionGroupHandler != null) {
            mPermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Starts a new instance of the same class opened at the given fragment and title, then
     * finishes this one, so onCreate runs again with the current settings.
     */
    private void doRestart(String fragmentClassName, String title) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("initialFragment", fragmentClassName);
        intent.putExtra("initialTitle", title);
        startActivity(intent);
        finish();
    }

    /**
     * Restarts the whole process with the same extras, so process-wide state is set up again from
     * the new opt-in values.
     */
    private void doApplicationRestart(String fragmentClassName, String title) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("initialFragment", fragmentClassName);
        intent.putExtra("initialTitle", title);

        ProcessPhoenix.triggerRebirth(this, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With shortcuts disabled, or for any key but Escape, default handling applies; Escape
        // consumes the event and acts as Back only when its own setting is on.
        if (!Util.enableKeyboardShortcuts(this)) {
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                if (Settings.KeyboardShortcuts.getKeyboardShortcutEsc(this)) {
                    onBackPressed();
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // keep track of the system language when it changes while the app is running
        sDefSystemLanguage = newConfig.locale.getLanguage();
    }

    /**
     * Created on first use and reused afterwards, unless the public field is replaced.
     */
    public GoogleAvailability getGoogleAvailability() {
        if (mGoogleAvailability == null) {
            mGoogleAvailability = new RealGoogleAvailability(this);
        }

        return mGoogleAvailability;
    }

    /**
     * Sets both flags together, so whichever getter runs first initializes the other as well.
     */
    private void setIsGoogleSyncEnabled(Context context) {
        mGoogleCalendarSyncEnabled = false;
        mGoogleTaskSyncEnabled = false;
    }

    /**
     * Fills the flag on first call, then unboxes the stored value.
     */
    public boolean isGoogleCalendarSyncEnabled() {
        if (mGoogleCalendarSyncEnabled == null) {
            setIsGoogleSyncEnabled(this);
        }

        return mGoogleCalendarSyncEnabled;
    }

    public boolean isGoogleTaskSyncEnabled() {
        if (mGoogleTaskSyncEnabled == null) {
            setIsGoogleSyncEnabled(this);
        }

        return mGoogleTaskSyncEnabled;
    }

    /**
     * Delegates to the calendar rule, so web and regular calendar accounts are hidden or shown
     * together.
     */
    public boolean hideGoogleWebCalendarAccountSuffix() {
        return hideGoogleCalendarAccountSuffix();
    }

    /**
     * Hidden when isMicrosoftSyncEnabled is false and either calendar sync is off or
     * getGoogleAvailability reports Play services unavailable.
     */
    public boolean hideGoogleCalendarAccountSuffix() {
        return !BizCalApplication.isMicrosoftSyncEnabled()
                && (!isGoogleCalendarSyncEnabled() || !getGoogleAvailability().isGooglePlayServicesAvailable());
    }

    /**
     * Delegates to the task rule, so web and regular task accounts follow the same check.
     */
    public boolean hideGoogleWebTaskAccountSuffix() {
        return hideGoogleTaskAccountSuffix();
    }

    /**
     * Task suffixes depend only on isMicrosoftSyncEnabled, not on the task sync flag.
     */
    public boolean hideGoogleTaskAccountSuffix() {
        return !BizCalApplication.isMicrosoftSyncEnabled();
    }
    /**
     * Any theme id other than 0, including the -1 fallback for an unset group, is reported as
     * "light".
     */
    private String getThemeNameForReport(int themeId) {
        return themeId == 0 ? "dark" : "light";
    }
}
