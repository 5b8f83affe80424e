package com.welmerel.bizcal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Auto-complete field whose text wraps over several lines instead of scrolling sideways, while
 * the keyboard still shows a done key rather than a new-line key. Enter is left to the owner's
 * key listener.
 */
public class MultiLineAutoCompleteTextView extends WordSuggestionsAutoCompleteTextView {

    public MultiLineAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontallyScrolling(false);
        setMaxLines(Integer.MAX_VALUE);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // A multi-line field asks for no enter action; clearing that gives the done key back.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_UNSPECIFIED) {
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        return connection;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getWindowToken() != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
