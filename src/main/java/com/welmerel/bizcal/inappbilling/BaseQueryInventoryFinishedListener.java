/*
 * Callback that runs once an inventory refresh has finished.
 */
package com.welmerel.bizcal.inappbilling;

public interface BaseQueryInventoryFinishedListener {
    void onQueryInventoryFinished();
}
