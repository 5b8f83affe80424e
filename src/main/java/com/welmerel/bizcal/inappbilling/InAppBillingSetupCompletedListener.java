/*
 * Declares one callback with no arguments and no result, which implementers receive when notified.
 */
package com.welmerel.bizcal.inappbilling;

public interface InAppBillingSetupCompletedListener {
    void onInAppBillingSetupCompleted();
}
