/*
 * Abstracts a yes or no check of whether Google Play services can be used.
 */
package com.welmerel.bizcal.data.googleplay;

public interface GoogleAvailability {
    boolean isGooglePlayServicesAvailable();
}
