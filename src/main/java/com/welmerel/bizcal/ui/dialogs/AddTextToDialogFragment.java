/*
 * A dialog that lets the user add text to item titles (mode 0) or descriptions (other modes) at
 * one of three radio positions, the third of which is a replace option shown only in mode 0. The
 * arguments built by createBundle supply the title, mode and button labels. The stored default
 * position per mode preselects a button, and saved state overrides both. initComponents recomputes
 * which replace fields are visible after every click. finish validates replace text against item
 * titles parsed from the activity intent, saves the chosen position as the new default and returns
 * the choices in an Intent through the activity's finish.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.content.AddTextToAdapter;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;

public class AddTextToDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private AutoCompleteTextView mAddTextView;
    private AutoCompleteTextView mReplaceTextView;
    private TextView mReplaceCompleteTitleTextView;
    private IconImageButton mReplaceCompleteTextToggleButton;
    private LinearLayout mReplaceLayout;

    private AppCompatRadioButton mRadioButton1;
    private AppCompatRadioButton mRadioButton2;
    private AppCompatRadioButton mRadioButton3;

    /**
     * When true, the replace input is hidden and a placeholder text view shows instead, and finish
     * skips the check that the text occurs in a title.
     */
    private boolean mReplaceCompleteText;
    /**
     * Parsed from the activity intent's JSON extra; used only to check that replace text occurs in
     * at least one title.
     */
    private BaseItem[] mItems;

    /**
     * 0 uses the title settings and shows the third button. Any other value uses the description
     * settings, and 1 hides the third button.
     */
    private int mMode;

    public static Bundle createBundle(String title, int mode, String radioButton1, String radioButton2, String radioButton3) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("mode", mode);
        bundle.putString("radio_1", radioButton1);
        bundle.putString("radio_2", radioButton2);
        bundle.putString("radio_3", radioButton3);
        return bundle;
    }

    private int getSelectedButton() {
        // The third button wins over the second, and the second over the first; if none is
        // checked, the result is 1.
        return mRadioButton3.isChecked() ? 3 : (mRadioButton2.isChecked() ? 2 : 1);
    }

    @Override
    public String getTitle(Resources res) {
        Bundle args = getArguments();
        return args != null ? args.getString("title", "") : "";
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_text_to, container, false);

        Bundle args = getArguments();
        int selectedButton;
        String radio1, radio2, radio3;
        // All views and fields are set up only when arguments exist.
        if (args != null) {
            mMode = args.getInt("mode", 0);
            mReplaceCompleteText = false;
            if (mMode == 0) {
                // The default position comes from the per-mode setting and is replaced below if
                // saved state exists.
                selectedButton = SettingsHelper.Week.getAddTextToTitleDefaultPosition(mActivity);
            } else {
                selectedButton = SettingsHelper.Week.getAddTextToDescriptionDefaultPosition(mActivity);
            }

            radio1 = args.getString("radio_1", null);
            radio2 = args.getString("radio_2", null);
            radio3 = args.getString("radio_3", null);

            mReplaceCompleteTitleTextView = v.findViewById(R.id.dialog_replace_complete_text_view);

            // Saved values take precedence over the arguments. The saved height keeps the
            // placeholder text view the same size as the input it replaces.
            if (savedInstanceState != null) {
                radio1 = savedInstanceState.getString("radio_1", radio1);
                radio2 = savedInstanceState.getString("radio_2", radio2);
                radio3 = savedInstanceState.getString("radio_3", radio3);
                mMode = savedInstanceState.getInt("mode", 0);
                selectedButton = savedInstanceState.getInt("selected_button", 1);
                mReplaceCompleteText = savedInstanceState.getBoolean("replace_complete_text");
                mReplaceCompleteTitleTextView.setMinHeight(savedInstanceState.getInt("text_view_height"));
            }

            mAddTextView = v.findViewById(R.id.dialog_text);
            mReplaceTextView = v.findViewById(R.id.dialog_replace_text);
            mReplaceLayout = v.findViewById(R.id.dialog_replace_layout);
            mReplaceCompleteTextToggleButton = v.findViewById(R.id.dialog_replace_complete_toggle_button);
            mReplaceCompleteTextToggleButton.setOnClickListener(this);
            // One adapter serves both fields; a threshold of 1 shows suggestions after the first
            // typed character.
            AddTextToAdapter adapter = new AddTextToAdapter(mActivity, mMode);
            mAddTextView.setAdapter(adapter);
            mAddTextView.setThreshold(1);
            mReplaceTextView.setAdapter(adapter);
            mReplaceTextView.setThreshold(1);

            mRadioButton1 = v.findViewById(R.id.dialog_radio_button_1);
            mRadioButton1.setText(radio1);
            mRadioButton1.setOnClickListener(this);

            mRadioButton2 = v.findViewById(R.id.dialog_radio_button_2);
            mRadioButton2.setText(radio2);
            mRadioButton2.setOnClickListener(this);

            mRadioButton3 = v.findViewById(R.id.dialog_radio_button_3);
            if (mMode == 0) {
                mRadioButton3.setText(radio3);
                mRadioButton3.setOnClickListener(this);
            } else if (mMode == 1) {
                mRadioButton3.setVisibility(View.GONE);
            }

            // Any value other than 1 or 2 checks the third button; for example, a saved 3 selects
            // replace.
            if (selectedButton == 1) {
                mRadioButton1.setChecked(true);
            } else if (selectedButton == 2) {
                mRadioButton2.setChecked(true);
            } else {
                mRadioButton3.setChecked(true);
            }

            initComponents();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Items arrive as a JSON array of BaseItem; when the extra is missing, mItems stays null
        // and replace validation is skipped.
        if (mActivity.getIntent() != null) {
            String itemsExtra = mActivity.getIntent().getStringExtra("untouched_value_1");
            if (itemsExtra != null) {
                mItems = Util.getGson().fromJson(itemsExtra, BaseItem[].class);
            }
        }

        setPositiveButton(R.string.ok, view -> finish());

        // A cancel button is added only when this dialog is the activity's start fragment,
        // matching the branch in callFinish.
        if (mActivity.getStartFragment().equals(getTag())) {
            setNegativeButton(R.string.cancel, view -> callFinish());
        }

        if (mRadioButton3.isChecked()) {
            mReplaceTextView.requestFocus();
        } else {
            mAddTextView.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("radio_1", mRadioButton1.getText().toString());
        outState.putString("radio_2", mRadioButton2.getText().toString());
        outState.putString("radio_3", mRadioButton3.getText().toString());
        outState.putInt("selected_button", getSelectedButton());
        outState.putInt("mode", mMode);
        outState.putBoolean("replace_complete_text", mReplaceCompleteText);
        // Stores the taller of the two inputs so the placeholder can be restored to that minimum
        // height.
        outState.putInt("text_view_height", Math.max(mAddTextView.getHeight(), mReplaceTextView.getHeight()));
    }

    @Override
    public void callFinish() {
        // As the start fragment, the dialog cancels the activity. Otherwise it goes through
        // finish, which returns RESULT_OK unless validation stops it.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish();
        }
    }

    public void finish() {
        int selectedButton = getSelectedButton();

        String textToReplace = mReplaceTextView.getText().toString();
        // Replace text is checked only in title mode with the third button selected, partial
        // replacement, and at least one item. Example: titles "Team sync" and "Lunch" accept
        // "sync" but reject "Call", which sets an error and keeps the dialog open. Empty text
        // always passes, because every string contains "".
        if (mMode == 0 && selectedButton == 3 && !mReplaceCompleteText && mItems != null && mItems.length > 0) {
            boolean replaced = false;
            for (BaseItem item : mItems) {
                if (item.getTitle().contains(textToReplace)) {
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                mReplaceTextView.setError(mActivity.getString(R.string.text_not_found));
                mReplaceTextView.requestFocus();
                return;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("text", mAddTextView.getText().toString());
        intent.putExtra("text_to_replace", textToReplace);
        intent.putExtra("selected_button", selectedButton);
        intent.putExtra("replace_complete_text", mReplaceCompleteText);

        // The chosen position becomes the new default for this mode, so the next opening
        // preselects it.
        if (mMode == 0) {
            SettingsHelper.Week.setAddTextToTitleDefaultPosition(mActivity, selectedButton);
        } else if (mMode == 1) {
            SettingsHelper.Week.setAddTextToDescriptionDefaultPosition(mActivity, selectedButton);
        }

        mActivity.finish(Activity.RESULT_OK, intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Resize mode is set on the window before super so the dialog shrinks above the keyboard.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Exclusivity is enforced by hand: each click checks one button and clears the other two.
        if (v == mRadioButton1) {
            mRadioButton1.setChecked(true);
            mRadioButton2.setChecked(false);
            mRadioButton3.setChecked(false);
        } else if (v == mRadioButton2) {
            mRadioButton2.setChecked(true);
            mRadioButton1.setChecked(false);
            mRadioButton3.setChecked(false);
        } else if (v == mRadioButton3) {
            mRadioButton3.setChecked(true);
            mRadioButton1.setChecked(false);
            mRadioButton2.setChecked(false);
        } else if (v == mReplaceCompleteTextToggleButton) {
            mReplaceCompleteText = !mReplaceCompleteText;
            // Matching the placeholder's minimum height to the taller input keeps the row from
            // jumping when the two swap visibility.
            mReplaceCompleteTitleTextView.setMinHeight(Math.max(mAddTextView.getHeight(), mReplaceTextView.getHeight()));
        }

        // Every click, including the toggle, re-derives visibility, icon and hint.
        initComponents();
    }

    private void initComponents() {
        // The replace layout appears only with the third button. Within it, either the replace
        // input or the placeholder is visible, depending on mReplaceCompleteText.
        mReplaceLayout.setVisibility(mRadioButton3.isChecked() ? View.VISIBLE : View.GONE);
        mReplaceTextView.setVisibility(mReplaceCompleteText ? View.GONE : View.VISIBLE);
        mReplaceCompleteTitleTextView.setVisibility(mReplaceCompleteText ? View.VISIBLE : View.GONE);
        mReplaceCompleteTextToggleButton.setImageDrawable(ContextCompat.getDrawable(mActivity, mReplaceCompleteText ? R.drawable.ic_search_off_24dp : R.drawable.ic_search_24dp));
        mAddTextView.setHint(mRadioButton3.isChecked() ? R.string.replace_with : R.string.text_to_add);

        // Focus moves to the replace field only when it is actually visible.
        if (mRadioButton3.isChecked() && !mReplaceCompleteText) {
            mReplaceTextView.requestFocus();
        }
    }

}
