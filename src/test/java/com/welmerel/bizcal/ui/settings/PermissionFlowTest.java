/*
 * Follows the calendar permission from a first start without it: the prolog dialog, the system
 * request it hands over to, and the answer delivered to onRequestPermissionsResult. It also covers
 * a later start after a lasting refusal, which leads to the app's settings page instead. setUp
 * denies both calendar permissions on the shadow application before the main activity is built,
 * adds one event and opens the agenda. The tests then grant or deny through the shadow and feed
 * the matching result array back by hand. find digs the dialogs' content fragments out of nested
 * fragment managers by tag.
 */
package com.welmerel.bizcal.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.AgendaFragment;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The calendar permission as the app asks for it at start, through BaseActivity's
 * PermissionGroupHandler and the PermissionDialogFragment prolog.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

    /**
     * Both read and write; the shadow grants and denies them together, while the result arrays
     * passed to onRequestPermissionsResult can split them.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private MainActivity mActivity;

    @Before
    public void setUp() {
        TestHost.device();
        // The user has not given the calendar permission yet.
        Shadows.shadowOf(TestHost.app()).denyPermissions(CALENDAR);
        EventLoader2.reinitialize(TestHost.app());
        long calendarId = TestHost.addCalendar("Work", 0xFF1E88E5);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        // Today in the 10 o'clock hour, lasting one hour (3,600,000 ms), so the agenda and today's
        // month cell have exactly one event to show once the permission exists.
        TestHost.addEvent(calendarId, "Dentist", today.getTimeInMillis(), today.getTimeInMillis() + 3600000L, false, null);
        // Opened on the agenda (the view extra the widgets send), whose rows name the events.
        mActivity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("extra_view", 4)).setup().get();
        TestHost.idle();
    }

    @Test
    public void deniedPermissionShowsExplanationAndGrantingLoadsEvents() {
        PermissionDialogFragment prolog = (PermissionDialogFragment) find(mActivity.getSupportFragmentManager(),
                "TAG:permission.dialog.fragment.prolog");
        assertNotNull(prolog);
        View view = prolog.requireView();
        String text = ((TextView) view.findViewById(R.id.dialog_permission_prolog_text)).getText().toString();
        // The prolog text is the calendar description with the app name filled in.
        assertEquals(mActivity.getString(R.string.permission_calendar_desc, mActivity.getString(R.string.app_name)), text);

        // "Allow" hands over to the system's request.
        view.findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(mActivity).getLastRequestedPermission();
        // The request must cover the whole calendar group, compared as an array in order.
        assertArrayEquals(PermissionGroup.CALENDAR, request.requestedPermissions);

        // The user grants it; the shown view loads again with the provider's events.
        Fragment before = mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The shadow is granted before the result arrives, so any later permission check by the
        // app agrees with the result array.
        Shadows.shadowOf(TestHost.app()).grantPermissions(CALENDAR);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestHost.idle();
        Fragment after = mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // A new AgendaFragment instance, not the old one, shows the view was rebuilt after the
        // grant.
        assertTrue(after instanceof AgendaFragment && after != before);
        ListAdapter rows = ((StickyListHeadersListView) mActivity.findViewById(R.id.agenda_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            // Only BaseItem entries carry a title, so other adapter entries are skipped; the title
            // list serves as the failure message and shows what was loaded.
            if (item instanceof BaseItem) {
                titles.add(((BaseItem) item).getTitle());
            }
        }
        assertTrue(titles.toString(), titles.contains("Dentist"));
    }

    @Test
    public void partlyGrantedGroupCountsAsNotGranted() {
        // The shadow keeps both permissions denied here; only the result array passed next claims
        // a partial grant.
        ShadowActivity.PermissionsRequest request = allowInProlog();
        Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content);

        // Reading granted but writing denied: the group is not granted, the view is not rebuilt.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        TestHost.idle();
        // Reference equality: the same fragment instance means nothing was reloaded for a
        // half-granted group.
        assertTrue(shown == mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content));
    }

    @Test
    public void aRefusalOfTheSystemRequestLeadsToTheAppSettingsNextTime() {
        refuseForGood();

        // A second main activity in the same test stands for the next start; after the refusal it
        // must show the explanation that leads to the settings, not the prolog.
        MainActivity next = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestHost.idle();
        assertNull(find(next.getSupportFragmentManager(), "TAG:permission.dialog.fragment.prolog"));
        assertNotNull(find(next.getSupportFragmentManager(), "TAG:permission.dialog.fragment.system.explanation"));
    }

    @Test
    public void aPermissionGivenInTheAppSettingsShowsTheEventsOnReturn() {
        refuseForGood();
        // The app starts again in a new process, on the month view.
        EventLoader2.reinitialize(TestHost.app());
        // The controller is kept so the activity can be stopped and restarted around the visit to
        // the app's settings page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity next = controller.get();
        TestHost.idle();

        // "Settings" opens the app's details page, where the user gives the permission.
        find(next.getSupportFragmentManager(), "TAG:permission.dialog.fragment.system.explanation").requireView()
                .findViewById(R.id.dialog_android_positive_button).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(next).getNextStartedActivity().getAction());
        // Stopping before the grant and restarting after it mirrors leaving for the system page
        // and coming back; no permission result is delivered, so the app has to notice the
        // permission on return.
        controller.pause().stop();
        Shadows.shadowOf(TestHost.app()).grantPermissions(CALENDAR);
        controller.restart().start().resume();
        TestHost.idle();

        ListView list = TestHost.monthDayPopup(next, Calendar.getInstance());
        // Exactly one row, the event added in setUp, in today's popup of the month view.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Dentist", ((BaseItem) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theExplanationShowsItsButtonsOnAPhone() {
        // Runs at a phone size with native graphics, so layout yields real sizes and positions.
        View view = find(mActivity.getSupportFragmentManager(), "TAG:permission.dialog.fragment.prolog").requireView();
        View window = view.getRootView();
        for (int id : new int[]{R.id.dialog_android_positive_button, R.id.dialog_android_negative_button}) {
            View button = view.findViewById(id);
            int[] location = new int[2];
            button.getLocationInWindow(location);
            // Each button must have a height, and its bottom edge must lie within the root view's
            // height, so neither button is pushed off screen.
            assertTrue(button.getHeight() > 0 && location[1] + button.getHeight() <= window.getHeight());
        }
    }

    /** Taps "Allow" in the prolog and returns the system request it hands over to. */
    private ShadowActivity.PermissionsRequest allowInProlog() {
        find(mActivity.getSupportFragmentManager(), "TAG:permission.dialog.fragment.prolog").requireView()
                .findViewById(R.id.dialog_android_positive_button).performClick();
        TestHost.idle();
        return Shadows.shadowOf(mActivity).getLastRequestedPermission();
    }

    /** "Allow" in the prolog, then "don't ask again": the system refuses and offers no rationale any more. */
    private void refuseForGood() {
        // Both entries are denied, as the system answers once the user has chosen not to be asked
        // again.
        ShadowActivity.PermissionsRequest request = allowInProlog();
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        TestHost.idle();
    }

    /** The content fragments of the dialogs sit in their wrapper dialog's child fragments. */
    static Fragment find(FragmentManager manager, String tag) {
        // A direct tag match in this manager wins. Otherwise the child manager of every fragment
        // is searched depth first, and the first match is returned. The result is null when no
        // manager at any depth holds the tag.
        Fragment found = manager.findFragmentByTag(tag);
        if (found != null) {
            return found;
        }
        for (Fragment fragment : manager.getFragments()) {
            found = find(fragment.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
