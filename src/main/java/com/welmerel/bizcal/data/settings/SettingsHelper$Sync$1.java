/*
 * Gson TypeToken subclass keeping ArrayList<Account> as a runtime type, so a typed list of Android
 * accounts can be deserialized.
 */
package com.welmerel.bizcal.data.settings;

import android.accounts.Account;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class SettingsHelper$Sync$1 extends TypeToken<ArrayList<Account>> {
}
