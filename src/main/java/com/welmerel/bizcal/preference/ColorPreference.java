/*
 * Stores an int color, shows it in a preview image inside the widget layout and opens a color
 * picker on click. The choices come from an XML string array of color strings. The picker sends
 * its result to SettingsActivity.setColorToPref along with this preference's key. setValue
 * persists the color and triggers a rebind, which refreshes the preview.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.calendar.R;

public class ColorPreference extends BasePreference {
    /**
     * Stays empty unless the XML supplies a colors array.
     */
    private int[] mColorChoices = {};

    private ImageView mPreviewView;

    private int mValue = 0;

    private int mItemLayoutId = R.layout.dialog_colors_item;
    private int mNumColumns = 5;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs, 0);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
                com.welmerel.bizcal.R.styleable.ColorPreference, defStyle, defStyle);
        try {
            // Styleable indexes are 0 for the colors array, 1 for the item layout and 2 for the
            // column count. Missing attributes keep the field defaults.
            mItemLayoutId = typedArray.getResourceId(1, mItemLayoutId);
            mNumColumns = typedArray.getInteger(2, mNumColumns);
            final int colorsResId = typedArray.getResourceId(0, 0);
            if (colorsResId > 0) {
                String[] stringArray = typedArray.getResources().getStringArray(colorsResId);
                mColorChoices = new int[stringArray.length];
                // Color.parseColor throws IllegalArgumentException for an unrecognized string.
                for (int i = 0; i < stringArray.length; i++)
                    mColorChoices[i] = Color.parseColor(stringArray[i]);
            }
        } finally {
            typedArray.recycle();
        }

        // The item layout doubles as the widget, which must contain the dialog_colors_image
        // preview.
        setWidgetLayoutResource(mItemLayoutId);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        mPreviewView = (ImageView) holder.findViewById(R.id.dialog_colors_image);
        refreshPreview();
    }

    public void setValue(int value) {
        // A veto leaves the value and the preview unchanged. Otherwise notifyChanged rebinds the
        // row, and binding calls refreshPreview.
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(value);
            notifyChanged();
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();
        // The context must be a SettingsActivity or the cast throws. The current value and the
        // choices are passed to preselect the picker.
        ColorPickerDialogFragment.showDialog((SettingsActivity) getContext(), null, null, ((SettingsActivity) getContext())::setColorToPref, mColorChoices, mValue, true, false, 0, false, getKey(), null);
    }

    public void refreshPreview() {
        // Requires onBindViewHolder to have run first, because mPreviewView is set only there.
        mPreviewView.setImageDrawable(new ColorDrawable(mValue));
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The initial value also goes through the change listener. A missing persisted value falls
        // back to 0.
        setValue(restoreValue ? getPersistedInt(0) : (int) defaultValue);
    }
}
