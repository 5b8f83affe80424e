/*
 * Checks when the start of the main screen shows the ads-consent and rate-us dialogs. Each case
 * sets the install age, starts a fresh MainActivity, runs pending work, and looks up the shown
 * dialog fragment.
 */
package com.welmerel.bizcal.ui.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.welmerel.bizcal.TestHost;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.calendar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dialogs of the app's start: the ads consent a week after the install, rate-us after
 * four days and then not within ninety. The install time is the one the package manager keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentAndRateUsTest {

    @Before
    public void setUp() {
        TestHost.device();
        EventLoader2.reinitialize(TestHost.app());
    }

    @Test
    public void consentShowsAWeekAfterInstallAndGoProOpensTheProDialog() {
        TestHost.installedDaysAgo(6);
        // Six days is under a week, so no consent dialog appears.
        assertNull(GoProTest.shown(start(), AdvertOrProDialogFragment.class));

        TestHost.installedDaysAgo(8);
        MainActivity activity = start();
        AdvertOrProDialogFragment consent = GoProTest.shown(activity, AdvertOrProDialogFragment.class);
        assertNotNull(consent);

        // Tapping the go-pro button in the consent dialog opens the pro dialog in the same
        // activity.
        consent.requireView().findViewById(R.id.advert_or_pro_dialog_fab_go_pro).performClick();
        TestHost.idle();
        assertNotNull(GoProTest.shown(activity, ProDialogFragment.class));
    }

    @Test
    public void rateUsShowsAfterFourDaysAndNotAgainWithinNinety() {
        TestHost.installedDaysAgo(3);
        // Three days is under four, so there is no prompt.
        assertNull(GoProTest.shown(start(), RateUsDialogFragment.class));

        TestHost.installedDaysAgo(5);
        assertNotNull(GoProTest.shown(start(), RateUsDialogFragment.class));

        // The start just after the prompt was shown gets no second prompt.
        assertNull(GoProTest.shown(start(), RateUsDialogFragment.class));
    }

    private static MainActivity start() {
        // Each call builds a new activity, so each one is a separate start of the app.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle();
        return activity;
    }
}
