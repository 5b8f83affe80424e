/*
 * Gson TypeToken subclass that keeps ArrayList<BirthdayAccount> as a full runtime type, since
 * erasure drops the list's element type.
 */
package com.welmerel.bizcal.data.settings;

import com.welmerel.bizcal.data.model.birthday.BirthdayAccount;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class SettingsHelper$Birthday$1 extends TypeToken<ArrayList<BirthdayAccount>> {
}
