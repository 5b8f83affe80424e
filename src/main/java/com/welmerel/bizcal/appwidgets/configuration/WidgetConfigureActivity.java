/*
 * Hosts the configuration screen for one home-screen widget: a preview fragment and a pager of
 * settings pages. onCreate restores or loads the widget's WidgetProperties. It takes the type from
 * stored properties or, for a new widget, from the provider class, and then shows the preview. The
 * fragments read and edit mWidgetProperties on this activity. finish(true) stores those properties
 * and reports RESULT_OK with the widget id, while finish(false) keeps the RESULT_CANCELED set in
 * onCreate. Both paths ask the provider to redraw the widget. Importing replaces the properties as
 * a whole and rebuilds the preview and the pages.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.viewpager.widget.ViewPager;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.configuration.importexport.ImportExportDialog;
import com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment;
import com.welmerel.bizcal.appwidgets.provider.HuaweiUpdateWorker;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderWeek;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.List;

public class WidgetConfigureActivity extends BaseActivity {

	/**
	 * Once the preview is shown this is false, and pressing back then asks whether to save or
	 * discard.
	 */
	protected boolean mShowConfigChoose = true;
	protected boolean mConfigChooseWasSelected;
	public WidgetProperties mWidgetProperties;
	public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ViewPager mPreferenceViewPager;
	private View mCustomView;
	private WidgetPreferencePagerAdapter mWidgetPreferencePagerAdapter;
	/**
	 * True when no properties were stored for this widget id at first start. Only then does a
	 * freshly created properties object get its theme derived from the app theme.
	 */
	private boolean mNewWidget;
	public CheckBoxPreference mPreferenceShowFullTitle;
	public IntListPreference mPrefClickOnDateStarts;
	public boolean mFlagRedrawPreview = false;
	public WidgetConfigurePreviewFragment mWidgetConfigurePreviewFragment;
	/**
	 * Provider class handed to WidgetProvider.updateWidget when the screen closes.
	 */
	protected Class<?> mWidgetProviderClass = WidgetProvider.class;
	public boolean mIsProFeatureEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Only a fresh start reads the intent and storage. After recreation the saved state is
		// authoritative, and it must use the same keys as onSaveInstanceState.
		if (savedInstanceState == null) {

			Intent intent = getIntent();
			// A missing extra keeps INVALID_APPWIDGET_ID, which makes the screen close below.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			if (mWidgetProperties == null) {
				mWidgetProperties = SettingsHelper.Widget.getWidgetPreferences(this, mAppWidgetId);
			}
			// Newness is judged from storage, independent of whether mWidgetProperties was already
			// set.
			mNewWidget = SettingsHelper.Widget.getWidgetPreferences(this, mAppWidgetId) == null;

		} else {
			mAppWidgetId = savedInstanceState.getInt("mAppWidgetId");
			// The properties round-trip as Gson JSON.
			mWidgetProperties = Util.getSimpleGson().fromJson(savedInstanceState.getString("mWidgetProperties"), WidgetProperties.class);
			mShowConfigChoose = savedInstanceState.getBoolean("mShowConfigChoose");
			mConfigChooseWasSelected = savedInstanceState.getBoolean("mConfigChooseWasSelected");
			mNewWidget = savedInstanceState.getBoolean("mNewWidget");
			mIsProFeatureEnabled = savedInstanceState.getBoolean("mIsProFeatureEnabled");
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules closing, so the rest of onCreate still runs with the invalid
			// id.
			finish();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.appwidget_activity_config);

		// The pro status is evaluated again here and overrides the value restored from saved
		// state.
		mIsProFeatureEnabled = ProUtil.isFeatureEnabled(this,this, 1);

		// The preview fragment comes from the layout, so it exists only after setContentView.
		// showWidgetPreviewFragment below calls into it.
		mWidgetConfigurePreviewFragment = (WidgetConfigurePreviewFragment) getSupportFragmentManager().findFragmentById(R.id.appwidget_fragment_configure);

		// The result is cancelled by default, so leaving any way other than finish(true) reports
		// the configuration as cancelled to the widget host.
		setResult(RESULT_CANCELED);

		initActionBar();

		mFlagRedrawPreview = true;
		// A newly placed widget has no stored properties yet; its type follows the provider it was
		// placed from.
		showWidgetPreviewFragment(mWidgetProperties != null ? mWidgetProperties.getWidgetType() : getWidgetTypeOfProvider());

		ThemeUtil.updateStatusBarIconColor(this, 0);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mAppWidgetId", mAppWidgetId);
		outState.putString("mWidgetProperties", Util.getSimpleGson().toJson(mWidgetProperties));
		outState.putBoolean("mShowConfigChoose", mShowConfigChoose);
		outState.putBoolean("mConfigChooseWasSelected", mConfigChooseWasSelected);
		outState.putBoolean("mNewWidget", mNewWidget);
		outState.putBoolean("mIsProFeatureEnabled", mIsProFeatureEnabled);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The toolbar home button closes without saving.
			finish(false);
			return true;
		} else if (item.getItemId() == R.id.appwidget_config_import) {
			// The import dialog is told the current type, so it asks before taking settings of
			// another widget kind.
			Bundle args = new Bundle();
			args.putInt("key_extra_current_widget_type", mWidgetProperties.getWidgetType().ordinal());
			// The request code 4321 is matched in onActivityResult.
			DialogActivity.open(this, 4321, ImportExportDialog.class, args);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.appwidget_config, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The import dialog returns the chosen settings as JSON. They replace the current ones, and
		// the preview and settings pages are rebuilt from them.
		if (requestCode == 4321 && resultCode == RESULT_OK && data != null) {
			mWidgetProperties = Util.getSimpleGson().fromJson(data.getStringExtra("key_extra_widget_properties"), WidgetProperties.class);
			// The preview fragment reads the properties from this activity, so the field must be
			// replaced before this call.
			mWidgetConfigurePreviewFragment.setWidgetProperties();
			initPreferenceAdapter();
		}
	}

	@Override
	public void onBackPressed() {
		if (!mShowConfigChoose) {

			// One path of the dialog saves and closes, and the other closes without saving.
			MessageDialogFragment.showDialog(
					this,
					null,
					"TAG:message.dialog.fragment.widget.save",
					R.string.discard,
					R.string.save,
					view -> finish(true),
					() -> finish(false),
					getString(R.string.save),
					getString(R.string.save_or_discard_edit)
			);

		} else {
			// Still on the choose screen, nothing has been edited, so the screen closes without
			// saving.
			finish(false);
		}
	}

	private void initActionBar() {

		// The close icon, the done button and the overflow icon are all tinted with the action bar
		// content colour of the current app theme.
		int theme = Settings.Themecolor.getTheme(this);
		int actionbarContentColor = ThemeUtil.getActionbarContentColor(this, theme);
		mToolbar.setNavigationIcon(Util.colorizeDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_24dp), actionbarContentColor));

		LayoutInflater inflater = LayoutInflater.from(mToolbar.getContext());
		mCustomView = inflater.inflate(R.layout.activity_widgetconfigure_actionbar, mToolbar, false);

		TextView doneView = mCustomView.findViewById(R.id.actionbar_done);
		doneView.setTextColor(actionbarContentColor);
		doneView.setCompoundDrawablesRelativeWithIntrinsicBounds(Util.colorizeDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check_24dp), actionbarContentColor), null, null, null);

		mToolbar.addView(mCustomView);

		mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), actionbarContentColor));

		// The done button saves and closes.
		mCustomView.findViewById(R.id.actionbar_done).setOnClickListener(v -> finish(true));
	}

	protected void showWidgetPreviewFragment(WidgetType type) {

		mConfigChooseWasSelected = false;
		mShowConfigChoose = false;
		int theme;

		// The type argument is used only when no properties exist yet. Existing properties keep
		// their own type.
		boolean propertiesCreated = mWidgetProperties == null;
		if (propertiesCreated) {
			mWidgetProperties = new WidgetProperties(type, this);
		}

		if (mNewWidget && propertiesCreated) {
			theme = Settings.Themecolor.getTheme(getApplicationContext());
			// For a new widget, app theme 2 gives widget theme 1 and any other app theme gives
			// widget theme 0. Stored or restored properties keep their theme.
			if (theme == 2) {
				mWidgetProperties.setTheme(1);
			} else {
				mWidgetProperties.setTheme(0);
			}
		}

		mWidgetConfigurePreviewFragment.setWidgetProperties();

		initPreferenceAdapter();

		setupFragmentActionBar(type.ordinal());
	}

	/**
	 * Each provider class stands for one widget type, as in WidgetProvider.onDeleted.
	 */
	private WidgetType getWidgetTypeOfProvider() {
		// An id with no provider info yields null here and falls through to MONTH. So does the
		// plain WidgetProvider class or any other provider.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(mAppWidgetId);
		String provider = info != null ? info.provider.getClassName() : null;
		if (WidgetProviderWeek.class.getName().equals(provider)) {
			return WidgetType.WEEK;
		} else if (WidgetProviderAgenda.class.getName().equals(provider)) {
			return WidgetType.AGENDA;
		}
		return WidgetType.MONTH;
	}

	private void initPreferenceAdapter() {
		// After an import the existing pager adapter is switched to the new type. The first call
		// creates the adapter and wires up the pager.
		if (mWidgetPreferencePagerAdapter != null) {
			mWidgetPreferencePagerAdapter.setWidgetType(mWidgetProperties.getWidgetType());
		} else {
			mWidgetPreferencePagerAdapter = new WidgetPreferencePagerAdapter(getSupportFragmentManager(), this, mWidgetProperties.getWidgetType());
			mPreferenceViewPager = (ViewPager) findViewById(R.id.appwidget_config_viewpager);
			mPreferenceViewPager.setAdapter(mWidgetPreferencePagerAdapter);
			// Keeps every settings page alive instead of the ViewPager default of one page on each
			// side.
			mPreferenceViewPager.setOffscreenPageLimit(mWidgetPreferencePagerAdapter.getCount());
			if (Util.isRightToLeft(this)) {
				// In right-to-left layouts the pager opens on its last page index.
				mPreferenceViewPager.setCurrentItem(mWidgetPreferencePagerAdapter.getCount() - 1, false);
			}
		}
	}

	private void setupFragmentActionBar(int widgetType) {
		mCustomView.setVisibility(View.VISIBLE);
		mToolbar.setTitle(null);
	}

	public void finish(boolean save) {
		
		if (save) {
			// The properties are stored before updateWidget below, so the redraw uses the saved
			// settings.
			SettingsHelper.Widget.setWidgetPreferences(this, mAppWidgetId, mWidgetProperties);

			if (EventUtil.deviceHasEmuiRom()) {
				try {
					// On EMUI devices a worker is scheduled. An IllegalStateException is only
					// logged, and saving still goes on.
					HuaweiUpdateWorker.scheduleWork(getApplicationContext(), false);
				} catch (IllegalStateException e) {
					LogUtil.logException(e);
				}
			}

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, resultValue);
		}

		// The widget is redrawn on both paths, including after discarding.
		WidgetProvider.updateWidget(this, mAppWidgetId, mWidgetProviderClass);
		finish();
	}

	public void callStartActivityForResult(Preference preference, Class<? extends BaseDialogFragment> type, Bundle bundle) {
		int requestCode = -1;

		if (preference != null) {
			// The request code is the preference order plus 10000, so order 3 gives 10003. Without
			// a preference it is -1 and the key passed is empty.
			requestCode = preference.getOrder() + 10000;
		}

		// The dialog is opened from the settings page currently shown. If that page has no
		// fragment, nothing opens.
		WidgetPreferenceFragment fragment = mWidgetPreferencePagerAdapter.getCurrentPreferenceFragment(mPreferenceViewPager.getCurrentItem());

		if (fragment != null) {
			DialogActivity.open(fragment, requestCode, type, bundle, preference != null ? preference.getKey() : "");
		}
	}

	/**
	 * Returns null when there is no preview fragment, and for month and week previews, which have
	 * no list adapter.
	 */
	public List<BaseItem> getItems() {
		if (mWidgetConfigurePreviewFragment != null) {
			return mWidgetConfigurePreviewFragment.getItems();
		}
		return null;
	}
}
