/*
 * Declares an empty final class in the alerts package, with no members.
 */
package com.welmerel.bizcal.reminder.alerts;

public final class AlertUtils$$ExternalSyntheticApiModelOutline0 {
}
