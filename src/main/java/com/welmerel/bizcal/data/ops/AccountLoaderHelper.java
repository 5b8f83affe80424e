/*
 * Looks up the device accounts of type com.welmerel.calendar through the AccountManager system
 * service, and returns null when the context or the service is missing.
 */
package com.welmerel.bizcal.data.ops;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public abstract class AccountLoaderHelper {
	public static Account[] loadBC2Accounts(Context context) {
		if(context == null) return null;

		AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

		if(am != null) {
			return am.getAccountsByType("com.welmerel.calendar");
		}

		return null;
	}
}
