/*
 * Tests the go-pro path against a billing client shadow that this test sets up with a price. It
 * opens drawer row 2, checks the card's price and the locked feature 4, then buys through the
 * card. After the purchase, the stored pro status unlocks week multi-selection and hides the card.
 * A second start with the store unreachable keeps that status.
 */
package com.welmerel.bizcal.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.inappbilling.ShadowBillingClientBuilder;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Go pro against a store that only this test sets up: the client's price on the drawer card,
 * the purchase through the card, and the pro status that computeProStatus stores from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingClientBuilder.class, instrumentedPackages = "com.android.billingclient.api")
public class GoProPurchaseTest {

    @Before
    public void setUp() {
        TestHost.device();
        TestHost.installedDaysAgo(0);
        EventLoader2.reinitialize(TestHost.app());
        // The price given here is the one the drawer card has to show.
        ShadowBillingClientBuilder.store("4,99 €");
    }

    @Test
    public void purchasedProUnlocksMultiSelectionAndHidesTheCard() {
        MainActivity activity = TestHost.openFromDrawer(2);
        assertEquals("for only 4,99 €", ((TextView) activity.findViewById(R.id.drawer_gopro_item_price)).getText().toString());
        // Before the purchase, feature 4 is locked.
        assertFalse(ProUtil.isFeatureEnabled(activity, activity, 4));

        // A click on the card runs the purchase; idling lets the billing callbacks finish.
        activity.findViewById(R.id.drawer_gopro_item_layout).performClick();
        TestHost.idle();

        assertTrue(ProUtil.isSimpleCalendarProStatus(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_gopro_item_layout).getVisibility());
        // Multi-selection now opens an action mode instead of the pro dialog.
        Shadows.shadowOf(activity).clickMenuItem(R.id.week_multi_selection);
        TestHost.idle();
        assertTrue(((WeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content)).hasActiveActionMode());
        assertNull(GoProTest.shown(activity, ProDialogFragment.class));

        // At the next start the store can't be reached: the stored status still holds.
        ShadowBillingClientBuilder.sReachable = false;
        // A fresh activity is started from the drawer for the next start.
        MainActivity next = TestHost.openFromDrawer(2);
        assertEquals(View.GONE, next.findViewById(R.id.drawer_gopro_item_layout).getVisibility());
        assertTrue(ProUtil.isFeatureEnabled(next, next, 4));
    }
}
