package com.welmerel.bizcal.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * AutoCompleteTextView that still gets the keyboard's own word suggestions. The platform marks
 * such fields as auto-completing, which makes many keyboards hide their suggestion strip; that
 * flag is left out of what the keyboard is told, while the drop-down suggestions keep working.
 */
public class WordSuggestionsAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public WordSuggestionsAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        return connection;
    }
}
