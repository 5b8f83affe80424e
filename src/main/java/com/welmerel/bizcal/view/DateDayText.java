/*
 * Draws one agenda header line: a date string followed by an upper-cased day string, optionally
 * with a week number after a comma, on one shared baseline at the bottom of the view. setText
 * stores the strings, measures the date's ink width with the paint that will draw it, and requests
 * a redraw. onDraw then places the day text that width plus a fixed margin away from the date.
 * Colours come from theme attributes, and sizes come from dimensions scaled by the agenda header
 * font percentage in settings, all resolved once in init. In right-to-left layouts the date is
 * anchored at the end edge and both texts extend leftwards.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Locale;

public class DateDayText extends View {

    private Context mContext;

    private TextPaint mDateTextPaint;
    private Paint mDayTextPaint;
    private Paint mTodayDateTextPaint;
    private Paint mTodayDayTextPaint;
    private Rect mRect;
    private String mDateText;
    private String mDayText;
    private String mWeeknumberText;
    /**
     * Ink width of the current date string from getTextBounds, not its advance width; onDraw
     * offsets the day text by it.
     */
    private float mDateTextWidth;
    private float mDateTextMargin;
    /**
     * Descent of the date font below its baseline, read once in init; onDraw raises the shared
     * baseline by this much so the date's descenders stay inside the view.
     */
    private float mDateTextDescent;

    private int mColorNormal;
    private int mColorDateToday;
    private int mColorDayToday;

    private boolean mIsToday;
    private boolean mIsRtl;

    public DateDayText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mRect = new Rect();
        mIsRtl = Util.isRightToLeft(mContext);

        final TypedValue typedValue = new TypedValue();

        mDateTextPaint = new TextPaint();
        mDateTextPaint.setAntiAlias(true);
        mDateTextPaint.setTextSize(getDateTextFontSize(mContext));
        mContext.getTheme().resolveAttribute(R.attr.agenda_header_text_date, typedValue, true);
        mColorNormal = ContextCompat.getColor(mContext, typedValue.resourceId);
        mContext.getTheme().resolveAttribute(R.attr.agenda_header_text_date_today, typedValue, true);
        mColorDateToday = ContextCompat.getColor(mContext, typedValue.resourceId);
        mContext.getTheme().resolveAttribute(R.attr.agenda_header_text_day_today, typedValue, true);
        mColorDayToday = ContextCompat.getColor(mContext, typedValue.resourceId);
        mDateTextPaint.setColor(mColorNormal);
        mDateTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The copy keeps the normal date paint's size and anti-aliasing, then takes the
        // regular-weight face and today colour, so today's date is heavier than the light face
        // used on other days.
        mTodayDateTextPaint = new Paint(mDateTextPaint);
        mTodayDateTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mTodayDateTextPaint.setColor(mColorDateToday);

        mDayTextPaint = new Paint();
        mDayTextPaint.setAntiAlias(true);
        mDayTextPaint.setTextSize(getDayTextFontSize(mContext));
        mTodayDayTextPaint = new Paint();
        mTodayDayTextPaint.setAntiAlias(true);
        mTodayDayTextPaint.setTextSize(getDayTextFontSize(mContext));
        mContext.getTheme().resolveAttribute(R.attr.agenda_header_text_day, typedValue, true);
        mDayTextPaint.setColor(ContextCompat.getColor(mContext, typedValue.resourceId));
        mTodayDayTextPaint.setColor(mColorDayToday);
        mDayTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        mTodayDayTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mDateTextMargin = getResources().getDimensionPixelSize(R.dimen.agenda_header_text_margin);
        mDateTextDescent = mDateTextPaint.getFontMetrics().descent;
    }

    public void setText(String dateText, String dayText, boolean isToday, boolean hasAllDays) {
        mDateText = dateText;
        mDayText = dayText.toUpperCase(Locale.getDefault());
        mIsToday = isToday;
        // The date is measured with the same paint that will draw it because the light and regular
        // faces give different widths, and onDraw spaces the day text from this measurement.
        if (isToday) {
            mTodayDateTextPaint.getTextBounds(mDateText, 0, mDateText.length(), mRect);
        } else {
            mDateTextPaint.getTextBounds(mDateText, 0, mDateText.length(), mRect);
        }

        if (mDayText.length() == 0) {
            mWeeknumberText = "";
        }

        mDateTextWidth = mRect.width();
        invalidate();
    }

    public void setText(String dateText, String dayText, String weeknumberText, boolean isToday, boolean hasAllDays) {
        setText(dateText, dayText, isToday, hasAllDays);
        // The week number is assigned after the four-argument setText, so it overrides the
        // clearing done there for an empty day text; the redraw requested by invalidate runs later
        // and sees this value.
        mWeeknumberText = weeknumberText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until setText has been called at least once.
        if (mDayText == null || mDateText == null) {
            return;
        }

        float baselineY = getHeight() - mDateTextDescent;
        float xDateStart = getPaddingStart();
        if (mIsRtl) {
            // In RTL the anchor becomes the start padding measured from the right edge, and right
            // alignment makes the date end there. Example: width 300 and padding 16 give x 284.
            xDateStart = getWidth() - xDateStart;
            mDateTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTodayDateTextPaint.setTextAlign(Paint.Align.RIGHT);
        }

        canvas.drawText(mDateText, xDateStart, baselineY,
                mIsToday ? mTodayDateTextPaint : mDateTextPaint);

        float xDayStart;
        if (mIsRtl) {
            mDayTextPaint.setTextAlign(Paint.Align.RIGHT);
            mTodayDayTextPaint.setTextAlign(Paint.Align.RIGHT);
            // The day text begins one date width plus the margin past the date, measured leftwards
            // in RTL. Example in LTR: padding 16, date width 40 and margin 8 put the day at x 64.
            xDayStart = xDateStart - mDateTextWidth - mDateTextMargin;
        } else {
            xDayStart = xDateStart + mDateTextWidth + mDateTextMargin;
        }

        if (TextUtils.isEmpty(mWeeknumberText)) {
            canvas.drawText(mDayText, xDayStart, baselineY,
                    mIsToday ? mTodayDayTextPaint : mDayTextPaint);
        } else {
            // With a week number, the day and week number are drawn as one string in the day
            // paint, separated by a comma and two spaces.
            canvas.drawText(mDayText + ",  " + mWeeknumberText, xDayStart, baselineY,
                    mIsToday ? mTodayDayTextPaint : mDayTextPaint);
        }
    }

    private float getDateTextFontSize(Context context) {
        // Scales the base dimension by the header font percentage in float arithmetic. Example: 40
        // px at 80 gives 32.0.
        return getResources().getDimensionPixelSize(R.dimen.agenda_header_text_date) * Settings.UiFontsize.getFontAgendaHeader(context) / 100f;
    }

    private float getDayTextFontSize(Context context) {
        int fontSize = Settings.UiFontsize.getFontAgendaHeader(context);
        // Day text never shrinks below 70 percent of its base size, unlike the date. Integer
        // arithmetic truncates: 30 px at 50 gives 30 * 70 / 100 = 21, and 25 px at 75 gives 18.
        if (fontSize >= 70) {
            return getResources().getDimensionPixelSize(R.dimen.agenda_header_text_day) * fontSize / 100;
        } else {
            return getResources().getDimensionPixelSize(R.dimen.agenda_header_text_day) * 70 / 100; // Minimum size
        }
    }
}
