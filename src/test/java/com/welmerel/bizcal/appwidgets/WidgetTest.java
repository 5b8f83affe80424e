/*
 * Drives the month, week and agenda widgets end to end. Each test binds a chosen id in the shadow
 * AppWidgetManager, opens WidgetConfigureActivity for it and saves. It then reads back the views
 * the manager holds for that id, the images in the app's files directory, and the intents that
 * clicks start. setUp rebuilds the device, reinitializes EventLoader2 and adds one coloured
 * calendar before every test. Every step that posts work is followed by settle, so widget updates
 * have run before anything is read.
 */
package com.welmerel.bizcal.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.api.client.util.Base64;
import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.factory.WidgetService;
import com.welmerel.bizcal.appwidgets.provider.WidgetProvider;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderWeek;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.FileUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The launcher places the month, week and agenda widgets and opens their configuration
 * screen; the app draws them, reacts to their buttons and list rows, and imports saved settings.
 * The launcher's part is Robolectric's AppWidgetManager, which binds the ids and holds the views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * Colour of the test calendar; the month test counts grid pixels whose ARGB value equals this
     * exactly, so only pixels drawn in this colour without blending are counted.
     */
    private static final int CALENDAR_COLOR = 0xFF00C853;

    private Application mApp;
    private AppWidgetManager mManager;
    /**
     * Shadow of mManager, playing the launcher: it records installed provider infos, binds ids and
     * keeps the view last applied for each id.
     */
    private ShadowAppWidgetManager mHost;
    /**
     * Row id of the calendar made in setUp; every event the tests add goes into it.
     */
    private long mCalendarId;

    @Before
    public void setUp() {
        TestHost.device();
        mApp = TestHost.app();
        EventLoader2.reinitialize(mApp);
        mManager = AppWidgetManager.getInstance(mApp);
        mHost = shadowOf(mManager);
        // Without this permission bindAppWidgetIdIfAllowed in place returns false and its
        // assertTrue fails.
        mHost.setAllowedToBindAppWidgets(true);
        mCalendarId = TestHost.addCalendar("Home", CALENDAR_COLOR);
    }

    /** The launcher binds a new id to the provider the user picked, at 320 x 400 dp. */
    private int place(int appWidgetId, Class<? extends AppWidgetProvider> provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(mApp, provider);
        // Every provider gets the same configure component, which openConfiguration later reads
        // back through getAppWidgetInfo.
        info.configure = new ComponentName(mApp, WidgetConfigureActivity.class);
        // Installing the info before binding lets getAppWidgetInfo(id) find it afterwards.
        mHost.addInstalledProvider(info);
        Bundle options = new Bundle();
        // Min and max are equal, so the widget gets 320 x 400 dp whichever bound it reads.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        assertTrue(mManager.bindAppWidgetIdIfAllowed(appWidgetId, info.provider, options));
        // The caller picks the id instead of having one allocated, so a test can use ids such as 7
        // and 77 that share a leading digit.
        return appWidgetId;
    }

    /** Then it opens the provider's configuration screen for that id. */
    private WidgetConfigureActivity openConfiguration(int appWidgetId) {
        // The target component is resolved from the provider info bound in place, as a launcher
        // would resolve it.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(mManager.getAppWidgetInfo(appWidgetId).configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setup runs the full create-start-resume sequence, so the screen is showing before settle
        // lets its queued work finish.
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private void save(WidgetConfigureActivity activity) {
        // Tapping done in the action bar saves the settings. settle then lets the widget update it
        // triggers run before the result is checked.
        activity.findViewById(R.id.actionbar_done).performClick();
        settle();
        // A configuration screen that ends without RESULT_OK tells the launcher not to keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Widget redraws are throttled to one a second, so the clock is moved on as well. */
    private static void settle() {
        // Idling on both sides of the looper advance does three things in order. The first pass
        // flushes work already queued. The two-second advance fires delayed, throttled redraws.
        // The second pass handles whatever those redraws queued.
        TestHost.idle();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TestHost.idle();
    }

    private View widget(int appWidgetId) {
        // getViewFor gives the view last applied for the id; the assert turns a missing update
        // into a plain failure.
        View view = mHost.getViewFor(appWidgetId);
        assertNotNull(view);
        return view;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private File[] images(String prefix) {
        // Lists files in files/widget_images whose names start with prefix. listFiles returns null
        // when the folder is missing, which the assert reports. Callers end the prefix with an
        // underscore, so MONTH_7_ does not match the files of widget 77.
        File[] files = new File(mApp.getFilesDir(), "widget_images").listFiles((dir, name) -> name.startsWith(prefix));
        assertNotNull(files);
        return files;
    }

    /**
     * Counts pixels exactly equal to color across the whole bitmap; a pixel blended with its
     * background at a shape's edge does not match and is not counted.
     */
    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) {
                    count++;
                }
            }
        }
        return count;
    }

    private static String monthName(int monthsAhead) {
        Calendar calendar = Calendar.getInstance();
        // Pinning to the 1st before adding months keeps the result independent of today's day of
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, monthsAhead);
        // getMonths is indexed by the zero-based Calendar.MONTH value and gives names in the
        // default locale.
        return DateFormatSymbols.getInstance().getMonths()[calendar.get(Calendar.MONTH)];
    }

    private static void clearStartedActivities(Application app) {
        // Each call pops one recorded intent and the loop ends at null, so the queue is empty and
        // the next read sees only what the following step starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what was started before the step under test
        }
    }

    @Test
    public void monthWidgetIsConfiguredDrawnWithTheEventAndItsNextCellShowsTheNextMonth() {
        // Today's date as UTC midnight in epoch millis, since 86400000 ms is one day; epoch day
        // 20000, for example, becomes 1728000000000.
        long today = LocalDate.now().toEpochDay() * 86400000L;
        // The event spans exactly one day and is flagged all-day, so it lands on today's cell of
        // the current month.
        TestHost.addEvent(mCalendarId, "Dentist", today, today + 86400000L, true, null);
        int id = place(7, WidgetProvider.class);

        save(openConfiguration(id));

        // Placing from WidgetProvider must give the MONTH type.
        assertEquals(WidgetType.MONTH, SettingsHelper.Widget.getWidgetPreferences(mApp, id).getWidgetType());
        View widget = widget(id);
        // startsWith accepts any text that follows the month name in the header.
        assertTrue(text(widget, R.id.appwidget_layout_month_month).startsWith(monthName(0)));
        // the grid image is written for the launcher, which reads it back through the app's provider
        File[] images = images("MONTH_" + id + "_");
        // After the first save there is exactly one grid image for this id.
        assertEquals(1, images.length);
        assertNotNull(((ImageView) widget.findViewById(R.id.appwidget_layout_month_canvas)).getDrawable());
        // the all-day event is drawn as a bar in its calendar's colour
        assertTrue(countPixels(BitmapFactory.decodeFile(images[0].getPath()), CALENDAR_COLOR) > 50);
        // a second widget whose id begins with the same digit keeps its image when this one redraws
        int other = place(77, WidgetProvider.class);
        save(openConfiguration(other));

        // with the default settings the grid's last cell is the "next" button
        ViewGroup calendar = widget.findViewById(R.id.appwidget_layout_month_calendar);
        // The calendar's last child is its last week row, and that row's last child is its last
        // cell.
        ViewGroup lastWeek = (ViewGroup) calendar.getChildAt(calendar.getChildCount() - 1);
        lastWeek.getChildAt(lastWeek.getChildCount() - 1).performClick();
        settle();

        // One tap on the next cell moves the header one month ahead; monthName(1) also covers the
        // year turn, from December to January.
        assertTrue(text(widget(id), R.id.appwidget_layout_month_month).startsWith(monthName(1)));
        // Widget 77's single image must still be there after widget 7 redraws, because the
        // MONTH_7_ prefix does not match MONTH_77_ names.
        assertEquals(1, images("MONTH_" + other + "_").length);
    }

    @Test
    public void agendaWidgetListsTheEventAndATapOnItsRowOpensIt() {
        // Tomorrow at 10:00 local time, so the event lies in the future whatever time the test
        // runs.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        // A one-hour timed event; its returned row id is later compared with the data of the
        // opened intent.
        long eventId = TestHost.addEvent(mCalendarId, "Budget review", start.getTimeInMillis(),
                start.getTimeInMillis() + 3600000L, false, null);
        int id = place(8, WidgetProviderAgenda.class);

        save(openConfiguration(id));

        assertEquals(WidgetType.AGENDA, SettingsHelper.Widget.getWidgetPreferences(mApp, id).getWidgetType());
        ListView list = widget(id).findViewById(R.id.appwidget_layout_list);
        // the launcher binds the widget's list service with the adapter intent the widget set
        Intent adapterIntent = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent");
        // The service builds its factory from the same intent the widget set on its list, so the
        // rows are those a launcher would show.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(adapterIntent);
        // Called before the rows are read, as a host does when it first binds the factory.
        factory.onDataSetChanged();

        // the launcher's list adapter applies the factory's rows, as collection children, in the list
        List<View> rows = new ArrayList<>();
        // Stays -1 if no row carries the event's title, and the assert below then fails.
        int position = -1;
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews views = factory.getViewAt(i);
            ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
            rows.add(views.apply(mApp, list));
            // Rows without a title view give null and are skipped.
            View title = rows.get(i).findViewById(R.id.appwidget_listitem_text_title);
            if (title != null && "Budget review".equals(((TextView) title).getText().toString())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // getView returns each row already applied, so the list's children are the factory rows in
        // order and position indexes both.
        list.setAdapter(new ArrayAdapter<View>(mApp, 0, rows) {
            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                return getItem(i);
            }
        });
        // At 4000 px tall every row is laid out as a child, so getChildAt(position) is not null
        // even for a row far down the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);

        clearStartedActivities(mApp);
        // The click goes through the list's item-click handling, as a tap on the row would.
        list.performItemClick(list.getChildAt(position), position, position);
        settle();

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.welmerel.bizcal.EventActivity", opened.getComponent().getClassName());
        // The opened intent's data must be the event's content URI, that is, its row id appended
        // to Events.CONTENT_URI.
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), opened.getData());
    }

    @Test
    public void importedSettingsFileGivesTheWidgetItsTheme() throws Exception {
        // the device's shared storage holds a settings file saved earlier: Base64 of the widget
        // properties, with the light theme
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Default month-widget properties with only the theme changed to 1, so a successful import
        // shows up as theme 0 becoming 1.
        WidgetProperties saved = new WidgetProperties(WidgetType.MONTH, mApp);
        saved.setTheme(1);
        File folder = new File(FileUtil.PUBLIC_DIR_BUSINESS_CALENDAR_2_DOCUMENTS_CONFIG);
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        assertTrue(folder.isDirectory() || folder.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(folder, "light.bcw"))) {
            // The same chain the import reads back: the app's Gson turns the properties into JSON,
            // which is written as UTF-8 bytes encoded in Base64.
            out.write(Base64.encodeBase64(Util.getSimpleGson().toJson(saved).getBytes(StandardCharsets.UTF_8)));
        }
        // a file that holds no widget settings is left out of the list
        try (FileOutputStream out = new FileOutputStream(new File(folder, "broken.bcw"))) {
            out.write(Base64.encodeBase64("not json".getBytes(StandardCharsets.UTF_8)));
        }
        int id = place(9, WidgetProvider.class);
        WidgetConfigureActivity configuration = openConfiguration(id);
        // A fresh widget starts with theme 0, before any import.
        assertEquals(0, configuration.mWidgetProperties.getTheme());

        // without shared storage the import says so and closes
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The menu item starts DialogActivity for a result. Robolectric only records that start,
        // so the dialog is built by hand from the recorded intent.
        shadowOf(configuration).clickMenuItem(R.id.appwidget_config_import);
        DialogActivity closed = Robolectric.buildActivity(DialogActivity.class,
                shadowOf(configuration).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(closed.isFinishing());
        assertEquals(mApp.getString(R.string.sdcard_not_available), ShadowToast.getTextOfLatestToast());
        // Storage is mounted again so the second attempt reaches the file list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // overflow menu: import settings
        shadowOf(configuration).clickMenuItem(R.id.appwidget_config_import);
        Intent dialogIntent = shadowOf(configuration).getNextStartedActivityForResult().intent;
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        settle();
        ListView files = dialog.findViewById(R.id.settings_file_lv);
        // Only light.bcw is listed; broken.bcw decodes to text that is not widget settings.
        assertEquals(1, files.getAdapter().getCount());
        // Selects the only row before the positive button confirms it.
        files.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result is handed back to the configuration screen by hand, which then holds
        // the imported theme when save runs.
        shadowOf(configuration).receiveResult(dialogIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        save(configuration);

        assertEquals(1, SettingsHelper.Widget.getWidgetPreferences(mApp, id).getTheme());
        View header = widget(id).findViewById(R.id.appwidget_layout_configure_frame);
        // With theme 1 stored, the header's background is the first colour of the light theme.
        assertEquals(WidgetThemeColors.APPWIDGET_THEME_LIGHT[0], ((ColorDrawable) header.getBackground()).getColor());
    }

    @Test
    public void weekWidgetPlacedFromTheWeekProviderIsConfiguredAsAWeekWidget() {
        int id = place(10, WidgetProviderWeek.class);

        save(openConfiguration(id));

        assertEquals(WidgetType.WEEK, SettingsHelper.Widget.getWidgetPreferences(mApp, id).getWidgetType());
        // Placing from WidgetProviderWeek gives the WEEK type and writes one image under its own
        // prefix.
        assertEquals(1, images("WEEK_" + id + "_").length);
        assertEquals(7, ((ViewGroup) widget(id).findViewById(R.id.appwidget_layout_grid_calendar)).getChildCount());
    }

    @Test
    public void widgetWithoutSettingsAsksToBeSetUpAndOpensItsConfiguration() {
        // createWidget binds an id and applies the month layout without the configuration screen
        // ever running, so no settings exist for this id.
        int id = mHost.createWidget(WidgetProvider.class, R.layout.appwidget_layout_month);
        settle();

        TextView error = widget(id).findViewById(R.id.appwidget_layout_text_error);
        assertEquals(mApp.getString(R.string.widget_tap_to_configure), error.getText().toString());
        clearStartedActivities(mApp);
        // The error text is clickable, and its click must start the configuration for this same
        // id.
        error.performClick();

        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WidgetConfigureActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries the widget's id; the default of -1 would show up as a mismatch.
        assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
