/*
 * Abstract billing contract that holds the host activity and declares setup, purchase checks,
 * price lookup, inventory refresh and a last-query flag. Implementations also receive pro-package
 * selections through ProPackageSelectedListener.
 */
package com.welmerel.bizcal.inappbilling;

import android.app.Activity;

public abstract class BaseInAppBilling implements ProPackageSelectedListener {
    protected Activity mActivity;

    public abstract void setupInAppBilling(InAppBillingSetupCompletedListener inAppBillingSetupCompletedListener);
    public abstract void refreshPurchases();
    public abstract boolean itemPurchased(int id);
    public abstract String getPriceForItem(String sku);
    public abstract void updateInventory(boolean moreItems, BaseQueryInventoryFinishedListener baseQueryInventoryFinishedListener);
    public abstract boolean getLastQuerySuccessful();
}
