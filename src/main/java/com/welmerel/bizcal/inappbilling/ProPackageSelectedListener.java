/*
 * Callback that receives the id of a chosen pro package.
 */
package com.welmerel.bizcal.inappbilling;

public interface ProPackageSelectedListener {
    void onProPackageSelected(int id);
}
