/*
 * Shows a message that the user must confirm with a checkbox before the positive button works,
 * then returns the choice to the activity. createBundle builds the argument bundle;
 * getContentView, getTitle and onActivityCreated read their texts from its keys. getContentView
 * reads and disables mPositiveButton, so that button must already exist when the content view is
 * built. finish copies the same arguments into the result intent and adds a boolean "choice"
 * extra.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

public class ImportantMessageDialogFragment extends BaseDialogFragment {

    /**
     * "negative" may be null; then no negative button is added. The checkbox text is always passed
     * through fromHtml, whatever isHtml says.
     */
    public static Bundle createBundle(String title, String mainText, String checkboxText, String positive, String negative, boolean isHtml) {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("main_text", mainText);
        b.putString("checkbox_text", checkboxText);
        b.putString("positive", positive);
        b.putString("negative", negative);
        b.putBoolean("html", isHtml);
        return b;
    }

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_important_message, root, false);

        TextView mainMessage = (TextView) view.findViewById(R.id.dialog_important_message);

        // The disabled color comes from the theme attribute numberpicker_number_disabled. The
        // default color is captured before the button is disabled, so checking the box can restore
        // it.
        TypedValue disabledNumbers = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, disabledNumbers, true);
        final int colorDisabled = ContextCompat.getColor(mActivity, disabledNumbers.resourceId);
        final int colorDefault = mPositiveButton.getCurrentTextColor();

        String text = getArguments().getString("main_text", null);
        if (!getArguments().getBoolean("html", false)) {
            // text between the first pair of quotes is shown in bold
            SpannableStringBuilder content = new SpannableStringBuilder(text);
            // Example: for 'Delete "Work" now' the quotes are at 7 and 12, so the span covers 8 to
            // 12 and only Work is bold. The quote marks stay plain, and a text without a closing
            // quote gets no bold.
            int startIndex = text.indexOf('\"');
            if (startIndex != -1) {
                int endIndex = text.indexOf('\"', startIndex + 1);
                if (endIndex != -1) {
                    content.setSpan(new StyleSpan(Typeface.BOLD), startIndex + 1, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            mainMessage.setText(content);
        } else {
            mainMessage.setText(Util.fromHtml(text));
        }

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_important_checkbox);
        String checkboxText = getArguments().getString("checkbox_text", null);
        checkbox.setText(Util.fromHtml(checkboxText));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPositiveButton.setEnabled(isChecked);
                mPositiveButton.setTextColor(isChecked ? colorDefault : colorDisabled);
            }
        });
        // positive button stays disabled until the checkbox is checked
        mPositiveButton.setEnabled(false);
        mPositiveButton.setTextColor(colorDisabled);
		return view;
	}

	@Override
	public String getTitle(Resources res) {
		return getArguments().getString("title", "");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setPositiveButton(getArguments().getString("positive"), new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		finish(true);
        	}
        });
        String neutralText = getArguments().getString("negative");
        if (neutralText != null) {
            setNegativeButton(neutralText, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(false);
                }
            });
        }
    }

	@Override
	public void callFinish() {
        // When this dialog is the activity's start fragment, the activity is cancelled with
        // RESULT_CANCELED and no data. Otherwise the result is RESULT_OK with choice false.
        if (mActivity.getStartFragment().equals(getTag())) {
            // quit
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            // same as the negative button
        	finish(false);
        }
	}

    /**
     * Both buttons end with RESULT_OK, so callers must read the "choice" extra. The copied
     * arguments let the caller see which message was answered.
     */
    public void finish(boolean positiveButton) {
        final Intent ret = new Intent();
        if (getArguments() != null) {
            ret.putExtras(getArguments());
        }
        ret.putExtra("choice", positiveButton);
        mActivity.finish(Activity.RESULT_OK, ret);
    }
}
