/*
 * Shows a title, a summary and a seek bar in one horizontal row, and maps each seek-bar step to an
 * integer value as progress * increment + minimum. Styled attributes read at inflation supply the
 * title, the summary format, the step, the minimum and the maximum. When the pro flag is set and
 * the feature check fails, the bar is disabled and the summary shows a pro-feature text in the pro
 * colour. Dragging updates the value and summary live, while setValue and setTitle push state back
 * into the views through update().
 */
package com.welmerel.bizcal.appwidgets.configuration.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.calendar.R;

public class PreferenceSeekBar extends LinearLayout implements View.OnClickListener {

	private Context mContext;
	private SeekBar mSeekBar;
	private int mIncrement;
	private int mMinNumber;
	private int mValue;
	private String mTitle, mSummaryBase;
	private boolean mIsPro;
	private TextView txtSummary;
	private OnValueChangedListener mOnValueChangedListener;
	private boolean mIsWidgetThemingEnabled;

	public PreferenceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		mContext = context;

		// Attributes are read by position in the styleable array, with defaults of step 1, minimum
		// 0 and maximum 100 when an attribute is absent.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.welmerel.bizcal.R.styleable.PreferenceSeekBar, defStyle, defStyle);
		mTitle = typedArray.getString(6);
		mSummaryBase = typedArray.getString(5);
		mIsPro = typedArray.getBoolean(3, false);
		mIncrement = typedArray.getInt(0, 1);
		mMinNumber = typedArray.getInt(2, 0);
		int max = typedArray.getInt(1, 100);
		typedArray.recycle();
		// Theming is enabled whenever the pro flag is false; only pro rows depend on the feature
		// check.
		mIsWidgetThemingEnabled = !mIsPro || ProUtil.isFeatureEnabled(null, mContext, 1);


        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row only takes clicks while the feature is locked, and the onClick handler below
        // does nothing with them.
        setClickable(!mIsWidgetThemingEnabled);

        if(!mIsWidgetThemingEnabled) {
            setOnClickListener(this);
        }

		LayoutInflater.from(mContext).inflate(R.layout.appwidget_preference_seekbar, this, true);
		TextView txtTitle = findViewById(R.id.appwidget_title);
		txtTitle.setText(mTitle);

		txtSummary = findViewById(R.id.appwidget_summary);
		// The summary format receives the current value as its single integer argument, so it
		// needs one integer placeholder such as "%d".
		txtSummary.setText(mIsWidgetThemingEnabled ? String.format(mSummaryBase, mValue) : mContext.getString(R.string.pro_feature));
		if(!mIsWidgetThemingEnabled) {
			txtSummary.setTextColor(ContextCompat.getColor(mContext, R.color.color_pro));
		}

		mSeekBar = findViewById(R.id.appwidget_seekbar);
		// The bar counts steps, not values: with minimum 5, maximum 60 and step 5 this gives (60 -
		// 5) / 5 = 11 steps, covering 5 to 60; a range that is not a multiple of the step is
		// truncated by integer division.
		mSeekBar.setMax(((max - mMinNumber) / mIncrement));
		// This is the inverse mapping, and integer division rounds a value between two steps down
		// to the lower step.
		mSeekBar.setProgress((mValue - mMinNumber) / mIncrement);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 3 with step 5 and minimum 5 gives 3 * 5 + 5 = 20.
				mValue = progress * mIncrement + mMinNumber;
				if (mIsWidgetThemingEnabled) {
					txtSummary.setText(String.format(mSummaryBase, mValue));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The listener gets only the value left when the finger is lifted, not each
				// intermediate step.
				if (mOnValueChangedListener != null) {
					mOnValueChangedListener.onValueChanged(mValue);
				}
			}
		});

		mSeekBar.setEnabled(mIsWidgetThemingEnabled);
	}

	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		mOnValueChangedListener = onValueChangedListener;
	}

	/**
	 * Setting the progress can fire onProgressChanged, which recomputes mValue from the step
	 * position.
	 */
	private void update() {
		txtSummary.setText(mIsWidgetThemingEnabled ? String.format(mSummaryBase, mValue) : mContext.getString(R.string.pro_feature));
		mSeekBar.setProgress((mValue - mMinNumber) / mIncrement);
		invalidate();
		requestLayout();
	}

	public String getTitle() {
		return mTitle;
	}

	@SuppressWarnings("SameParameterValue")
	public void setTitle(String title) {
		mTitle = title;
		((TextView) findViewById(R.id.appwidget_title)).setText(mTitle);
		update();
	}

	@SuppressWarnings({"BooleanParameter", "SameParameterValue"})
	public void setPro(boolean isPro) {
		mIsPro = isPro;
		update();
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
		update();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Receives the chosen value once a drag ends.
	 */
	public interface OnValueChangedListener {
		public void onValueChanged(int value);
	}

}
