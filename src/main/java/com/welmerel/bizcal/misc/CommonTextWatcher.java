/*
 * Leaves two TextWatcher callbacks empty, so subclasses implement only onTextChanged.
 */
package com.welmerel.bizcal.misc;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class CommonTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
