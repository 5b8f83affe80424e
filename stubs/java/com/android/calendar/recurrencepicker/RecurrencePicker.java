// Stand-in for com.android.calendar.recurrencepicker.RecurrencePicker of the AOSP calendar app (not
// served by any registry): a plain repeat editor. A frequency (does not repeat, daily, weekly,
// monthly, yearly), an interval, the weekdays of a weekly rule, the day or weekday of a monthly one,
// the end (forever, until a date, a number of times) and, for tasks, "repeat from completion date".
// getRrule writes the choice as an RRULE through EventRecurrence.
package com.android.calendar.recurrencepicker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.calendarcommon2.EventRecurrence;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrencePicker extends ScrollView {
    private static final String[] FREQUENCY_NAMES = {"Does not repeat", "Daily", "Weekly", "Monthly", "Yearly"};
    private static final int[] FREQUENCIES = {0, EventRecurrence.DAILY, EventRecurrence.WEEKLY,
            EventRecurrence.MONTHLY, EventRecurrence.YEARLY};
    private static final String[] UNITS = {"", "day", "week", "month", "year"};
    private static final String[] END_NAMES = {"Forever", "Until a date", "For a number of events"};
    private static final int END_NEVER = 0;
    private static final int END_BY_DATE = 1;
    private static final int END_BY_COUNT = 2;
    private static final int DEFAULT_COUNT = 10;
    private static final String[] ORDINALS = {"first", "second", "third", "fourth"};

    public interface OnShowDatePickerListener {
        /**
         * Asks for a date picker on the given end date; the month is zero-based, as in Calendar.
         */
        void onShowDatePicker(int year, int month, int day);
    }

    private OnShowDatePickerListener mOnShowDatePickerListener;
    private final boolean mIsTask;

    private long mStartTime;
    private String mTimeZone;
    private Calendar mStart;
    private int mUntilYear;
    private int mUntilMonth;
    private int mUntilDay;
    // The rule as given to init and as this picker writes it back before any change: an
    // unchanged picker returns the given rule, with any parts it does not show.
    private String mInitialRrule;
    private String mInitialBuiltRrule;

    private Spinner mFrequencySpinner;
    private LinearLayout mIntervalRow;
    private EditText mInterval;
    private TextView mIntervalUnit;
    private LinearLayout mWeekdayRow;
    private final ToggleButton[] mWeekdays = new ToggleButton[7];
    private RadioGroup mMonthlyGroup;
    private RadioButton mMonthlyByDate;
    private RadioButton mMonthlyByWeekday;
    private LinearLayout mEndRow;
    private Spinner mEndSpinner;
    private Button mUntilButton;
    private EditText mCount;
    private TextView mCountLabel;
    private CheckBox mFromCompletionDate;

    /**
     * The theme value is the app's colour theme setting; the views take their colours from the
     * context's theme, which the caller sets from the same setting.
     */
    public RecurrencePicker(Context context, int theme, boolean isTask, boolean isUseCompletionDate) {
        super(context);
        mIsTask = isTask;

        int padding = dp(16);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mFrequencySpinner = makeSpinner(FREQUENCY_NAMES);
        content.addView(mFrequencySpinner);

        // "Every [n] weeks"
        mIntervalRow = new LinearLayout(context);
        mIntervalRow.setGravity(Gravity.CENTER_VERTICAL);
        mIntervalRow.addView(makeLabel("Every"));
        mInterval = makeNumberField();
        mIntervalRow.addView(mInterval);
        mIntervalUnit = makeLabel("");
        mIntervalRow.addView(mIntervalUnit);
        content.addView(mIntervalRow);

        // Weekday toggles in the order of the locale's week.
        mWeekdayRow = new LinearLayout(context);
        String[] shortDays = new DateFormatSymbols().getShortWeekdays();
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int calendarDay = (firstDay - 1 + i) % 7 + 1;
            ToggleButton toggle = new ToggleButton(context);
            toggle.setText(shortDays[calendarDay]);
            toggle.setTextOn(shortDays[calendarDay]);
            toggle.setTextOff(shortDays[calendarDay]);
            toggle.setMinWidth(0);
            toggle.setMinimumWidth(0);
            toggle.setPadding(0, toggle.getPaddingTop(), 0, toggle.getPaddingBottom());
            mWeekdays[calendarDay - 1] = toggle;
            mWeekdayRow.addView(toggle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        content.addView(mWeekdayRow);

        mMonthlyGroup = new RadioGroup(context);
        mMonthlyByDate = new RadioButton(context);
        mMonthlyByDate.setId(View.generateViewId());
        mMonthlyGroup.addView(mMonthlyByDate);
        mMonthlyByWeekday = new RadioButton(context);
        mMonthlyByWeekday.setId(View.generateViewId());
        mMonthlyGroup.addView(mMonthlyByWeekday);
        content.addView(mMonthlyGroup);

        // End: forever, until [date], for [n] events
        mEndRow = new LinearLayout(context);
        mEndRow.setGravity(Gravity.CENTER_VERTICAL);
        mEndSpinner = makeSpinner(END_NAMES);
        mEndRow.addView(mEndSpinner);
        mUntilButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        mUntilButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnShowDatePickerListener != null) {
                    mOnShowDatePickerListener.onShowDatePicker(mUntilYear, mUntilMonth, mUntilDay);
                }
            }
        });
        mEndRow.addView(mUntilButton);
        mCount = makeNumberField();
        mEndRow.addView(mCount);
        mCountLabel = makeLabel("events");
        mEndRow.addView(mCountLabel);
        content.addView(mEndRow);

        mFromCompletionDate = new CheckBox(context);
        mFromCompletionDate.setText("Repeat from completion date");
        mFromCompletionDate.setChecked(isUseCompletionDate);
        content.addView(mFromCompletionDate);

        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        mFrequencySpinner.setOnItemSelectedListener(selectionListener);
        mEndSpinner.setOnItemSelectedListener(selectionListener);
        mInterval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateViews();
            }
        });

        init(System.currentTimeMillis(), null, null, false);
    }

    public void setOnShowDatePickerListener(OnShowDatePickerListener listener) {
        mOnShowDatePickerListener = listener;
    }

    /**
     * Shows the rule of an event starting at startTime in the given zone; a null or empty rule
     * shows "Does not repeat". The end is read from the rule itself (no UNTIL or COUNT means
     * forever), so repeatForever adds nothing to it.
     */
    public void init(long startTime, String timeZone, String rrule, boolean repeatForever) {
        mStartTime = startTime;
        mTimeZone = timeZone;
        mStart = Calendar.getInstance(timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault());
        mStart.setTimeInMillis(startTime);
        int startDay = mStart.get(Calendar.DAY_OF_WEEK) - 1;

        EventRecurrence recurrence = new EventRecurrence();
        if (!TextUtils.isEmpty(rrule)) {
            recurrence.parse(rrule);
        }

        int frequencyIndex = 0;
        for (int i = 1; i < FREQUENCIES.length; i++) {
            if (FREQUENCIES[i] == recurrence.freq) {
                frequencyIndex = i;
            }
        }
        mFrequencySpinner.setSelection(frequencyIndex);
        mInterval.setText(String.valueOf(Math.max(1, recurrence.interval)));

        for (int i = 0; i < 7; i++) {
            mWeekdays[i].setChecked(false);
        }
        if (recurrence.freq == EventRecurrence.WEEKLY && recurrence.bydayCount > 0) {
            for (int i = 0; i < recurrence.bydayCount; i++) {
                mWeekdays[EventRecurrence.day2TimeDay(recurrence.byday[i])].setChecked(true);
            }
        } else {
            mWeekdays[startDay].setChecked(true);
        }

        mMonthlyByDate.setText("On day " + mStart.get(Calendar.DAY_OF_MONTH));
        mMonthlyByWeekday.setText("On the " + positionName(getStartPosition()) + " "
                + new DateFormatSymbols().getWeekdays()[startDay + 1]);
        mMonthlyGroup.check(recurrence.freq == EventRecurrence.MONTHLY && recurrence.bydayCount > 0
                ? mMonthlyByWeekday.getId() : mMonthlyByDate.getId());

        // Until a month after the start unless the rule says otherwise.
        Calendar until = (Calendar) mStart.clone();
        until.add(Calendar.MONTH, 1);
        setUntil(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        mCount.setText(String.valueOf(recurrence.count > 0 ? recurrence.count : DEFAULT_COUNT));
        int end = END_NEVER;
        if (recurrence.count > 0) {
            end = END_BY_COUNT;
        } else if (recurrence.until != null) {
            end = END_BY_DATE;
            Time time = new Time();
            // A UTC end is shown on its date in the event's zone.
            if (time.parse(recurrence.until) && timeZone != null) {
                time.switchTimezone(timeZone);
            }
            setUntil(time.year, time.month, time.monthDay);
        }
        mEndSpinner.setSelection(end);

        updateViews();
        mInitialRrule = rrule;
        mInitialBuiltRrule = buildRrule();
    }

    /**
     * Sets the end date (month zero-based) and makes the rule end on it.
     */
    public void setEndDate(int year, int month, int day) {
        setUntil(year, month, day);
        mEndSpinner.setSelection(END_BY_DATE);
        updateViews();
    }

    /**
     * The chosen rule, e.g. "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE", or null for "Does not repeat".
     */
    public String getRrule() {
        String rrule = buildRrule();
        if (mInitialRrule != null && TextUtils.equals(rrule, mInitialBuiltRrule)) {
            return mInitialRrule;
        }
        return rrule;
    }

    /**
     * 1 when a task repeats from its completion date, else 0.
     */
    public int getRepeatFromCompletionDate() {
        return mIsTask && mFromCompletionDate.isChecked() ? 1 : 0;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.mStartTime = mStartTime;
        state.mTimeZone = mTimeZone;
        state.mRrule = buildRrule();
        state.mInitialRrule = mInitialRrule;
        state.mInitialBuiltRrule = mInitialBuiltRrule;
        state.mFromCompletionDate = mFromCompletionDate.isChecked();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            if (state != null) {
                super.onRestoreInstanceState(state);
            }
            return;
        }
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        init(savedState.mStartTime, savedState.mTimeZone, savedState.mRrule, false);
        mInitialRrule = savedState.mInitialRrule;
        mInitialBuiltRrule = savedState.mInitialBuiltRrule;
        mFromCompletionDate.setChecked(savedState.mFromCompletionDate);
    }

    private String buildRrule() {
        int frequency = FREQUENCIES[mFrequencySpinner.getSelectedItemPosition()];
        if (frequency == 0) {
            return null;
        }

        EventRecurrence recurrence = new EventRecurrence();
        recurrence.freq = frequency;
        int interval = getInterval();
        if (interval > 1) {
            recurrence.interval = interval;
        }

        if (frequency == EventRecurrence.WEEKLY) {
            int count = 0;
            for (ToggleButton day : mWeekdays) {
                if (day.isChecked()) {
                    count++;
                }
            }
            // No day chosen: the start's weekday.
            int startDay = mStart.get(Calendar.DAY_OF_WEEK) - 1;
            recurrence.byday = new int[Math.max(1, count)];
            recurrence.bydayNum = new int[Math.max(1, count)];
            if (count == 0) {
                recurrence.byday[0] = EventRecurrence.timeDay2Day(startDay);
                count = 1;
            } else {
                int n = 0;
                for (int day = 0; day < 7; day++) {
                    if (mWeekdays[day].isChecked()) {
                        recurrence.byday[n++] = EventRecurrence.timeDay2Day(day);
                    }
                }
            }
            recurrence.bydayCount = count;
        } else if (frequency == EventRecurrence.MONTHLY
                && mMonthlyGroup.getCheckedRadioButtonId() == mMonthlyByWeekday.getId()) {
            recurrence.byday = new int[]{EventRecurrence.timeDay2Day(mStart.get(Calendar.DAY_OF_WEEK) - 1)};
            recurrence.bydayNum = new int[]{getStartPosition()};
            recurrence.bydayCount = 1;
        }

        int end = mEndSpinner.getSelectedItemPosition();
        if (end == END_BY_DATE) {
            // The end of the chosen day in the event's zone, written in UTC.
            Calendar until = Calendar.getInstance(mStart.getTimeZone());
            until.clear();
            until.set(mUntilYear, mUntilMonth, mUntilDay, 23, 59, 59);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            recurrence.until = format.format(until.getTime());
        } else if (end == END_BY_COUNT) {
            recurrence.count = Math.max(1, parseNumber(mCount, DEFAULT_COUNT));
        }
        return recurrence.toString();
    }

    /**
     * The start's weekday position in its month: 1 to 4, or -1 when it is in the month's last
     * seven days and past the fourth.
     */
    private int getStartPosition() {
        int position = (mStart.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
        return position > 4 ? -1 : position;
    }

    private static String positionName(int position) {
        return position < 0 ? "last" : ORDINALS[position - 1];
    }

    private int getInterval() {
        return Math.max(1, parseNumber(mInterval, 1));
    }

    private static int parseNumber(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void setUntil(int year, int month, int day) {
        mUntilYear = year;
        mUntilMonth = month;
        mUntilDay = day;
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        mUntilButton.setText(DateFormat.getMediumDateFormat(getContext()).format(date.getTime()));
    }

    private void updateViews() {
        int frequencyIndex = mFrequencySpinner.getSelectedItemPosition();
        boolean repeats = frequencyIndex > 0;
        mIntervalRow.setVisibility(repeats ? VISIBLE : GONE);
        mIntervalUnit.setText(repeats ? UNITS[frequencyIndex] + (getInterval() == 1 ? "" : "s") : "");
        mWeekdayRow.setVisibility(FREQUENCIES[frequencyIndex] == EventRecurrence.WEEKLY ? VISIBLE : GONE);
        mMonthlyGroup.setVisibility(FREQUENCIES[frequencyIndex] == EventRecurrence.MONTHLY ? VISIBLE : GONE);
        mEndRow.setVisibility(repeats ? VISIBLE : GONE);
        int end = mEndSpinner.getSelectedItemPosition();
        mUntilButton.setVisibility(end == END_BY_DATE ? VISIBLE : GONE);
        mCount.setVisibility(end == END_BY_COUNT ? VISIBLE : GONE);
        mCountLabel.setVisibility(end == END_BY_COUNT ? VISIBLE : GONE);
        mFromCompletionDate.setVisibility(mIsTask && repeats ? VISIBLE : GONE);
    }

    private Spinner makeSpinner(String[] entries) {
        Spinner spinner = new Spinner(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return spinner;
    }

    private TextView makeLabel(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setPadding(dp(4), 0, dp(4), 0);
        return label;
    }

    private EditText makeNumberField() {
        EditText field = new EditText(getContext());
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setEms(3);
        field.setGravity(Gravity.CENTER);
        field.setSelectAllOnFocus(true);
        return field;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static class SavedState extends BaseSavedState {
        long mStartTime;
        String mTimeZone;
        String mRrule;
        String mInitialRrule;
        String mInitialBuiltRrule;
        boolean mFromCompletionDate;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mStartTime = in.readLong();
            mTimeZone = in.readString();
            mRrule = in.readString();
            mInitialRrule = in.readString();
            mInitialBuiltRrule = in.readString();
            mFromCompletionDate = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(mStartTime);
            out.writeString(mTimeZone);
            out.writeString(mRrule);
            out.writeString(mInitialRrule);
            out.writeString(mInitialBuiltRrule);
            out.writeInt(mFromCompletionDate ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
