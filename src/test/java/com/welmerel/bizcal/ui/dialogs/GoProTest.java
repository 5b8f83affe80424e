package com.welmerel.bizcal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Go pro on this host: no store, so the billing client reports no purchase and no price.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProTest {

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.installedDaysAgo(0);
        EventLoader2.reinitialize(TestHost.app());
    }

    @Test
    public void withoutPurchaseMultiSelectionStaysLockedAndOffersGoPro() {
        MainActivity activity = TestHost.openFromDrawer(2);

        Shadows.shadowOf(activity).clickMenuItem(R.id.week_multi_selection_pro);
        TestHost.idle();

        WeekFragment week = (WeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertFalse(week.hasActiveActionMode());
        ProDialogFragment pro = shown(activity, ProDialogFragment.class);
        assertNotNull(pro);
        // The client has no price: the dialog and the drawer card leave it out.
        assertNull(activity.getProItemPrice());
        assertEquals(View.GONE, pro.requireView().findViewById(R.id.dialog_pro_item_price).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_gopro_item_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_gopro_item_price).getVisibility());

        // Buying needs the store, which isn't there: everything stays locked.
        pro.requireView().findViewById(R.id.dialog_positive_button_card).performClick();
        TestHost.idle();
        assertFalse(ProUtil.isFeatureEnabled(activity, activity, 4));
        assertFalse(week.hasActiveActionMode());
    }

    /** The added fragment of the class, in the activity or in a dialog's own fragments. */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            T found = find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
