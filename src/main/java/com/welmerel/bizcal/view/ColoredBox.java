/*
 * Draws a square or strip-shaped colored box for an agenda or task row that shows either a
 * day-count or time bitmap, or a check or error icon, and flips between them with an animation.
 * Callers size it through setColorBoxLayoutAndSize, fill it through setDays, and switch state
 * through toggleChecked, setChecked or setError, and each path ends in a redraw. The inner
 * CabAnimator drives one shared value from 0 to 2 through the flipFraction property. Values up to
 * 1 show the front face shrinking, and values above 1 show the icon face growing. For layout modes
 * 0 and 1 the same animation also widens the view's LinearLayout params, while other modes squeeze
 * the background toward its center.
 */
package com.welmerel.bizcal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

/**
 * The view's layout params are cast to LinearLayout.LayoutParams when resizing, so it must sit
 * inside a LinearLayout.
 */
public class ColoredBox extends View {

    private Context mContext;
    private Resources mResources;
    private Paint mPaint;
    /**
     * Holds the flip value that every draw method reads; see CabAnimator.
     */
    private CabAnimator mAnimator;
    private Paint mBigTextPaint;
    private Paint mSmallTextPaint;
    private Paint mAmPmTextPaint;
    private Paint mLetterTextPaint;
    private Paint mTimeBackgroundPaint;
    private Paint mCheckedBackgroundPaint;
    private Paint mEmoticonBackgroundPaint;
    /**
     * Front-face image drawn by drawTime: either the rendered day-count text or a cached today
     * arrow, replaced on each setDays call.
     */
    private Bitmap mTimeBitmap;
    private Bitmap mCheckedBitmap;
    private Bitmap mErrorBitmap;
    private Bitmap mEmoticonBitmap;
    /**
     * Arrow bitmaps for a zero day count are built lazily, once per color, and then reused, so the
     * icon size picked on first use stays for later calls.
     */
    private Bitmap mTodayBitmapBlack;
    private Bitmap mTodayBitmapWhite;
    private String mBigText;
    private String mSmallText;
    private String mAmPmText;

    private Rect mRect;
    private Matrix mMatrix;

    /**
     * Layout mode: 0 collapses the box to zero width, 1 is a narrow strip, and any other value is
     * a square; -1 until setColorBoxLayoutAndSize runs.
     */
    private int mColorBoxLayout = -1;
    private int mColorBoxSize;
    /**
     * Width of the fully checked box, always equal to the box height.
     */
    private int mColorBoxMaxWidth = -1;
    /**
     * Resting unchecked width; -1 means not yet set, and drawBackground then falls back to the
     * canvas width.
     */
    private int mColorBoxWidth = -1;
    private int mColorBoxMargin;
    private int mColorBoxHeight = -1;
    /**
     * Very large box height, the reference against which setTextSizes scales text in the square
     * layout.
     */
    private int mColorBoxDefaultSize;

    private boolean mChecked;
    private boolean mError;
    private boolean mEventTextColorAlwaysBlack;
    private boolean mAdjustEventTextColor;
    private boolean mDrawEmoticon;
    private boolean mDrawEmoticonInTask;
    private boolean mFadePastEvents;
    private boolean mIsBirthday;
    private boolean mDrawCalendarColorBehindEmoticon; // Only used in agenda list
    private boolean mDrawCalendarColorBehindTaskEmoticon;
    /**
     * Set by setDays; drawTime uses it to choose whether the agenda or the task
     * emoticon-background setting applies.
     */
    private boolean mUsedForTasks = false;

    private int mFadePastEventsAlpha;
    private int mFadePastEventsTextColorLightTheme;
    private int mTextMargin;

    private float mBigTextWidth;
    private float mBigTextHeight;
    /**
     * Corner radius for every background, 0 when round corners are off in settings.
     */
    private float mRoundCorners;

    private String mItemId;

    public ColoredBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mResources = getResources();
        mColorBoxDefaultSize = (int) mContext.getResources().getDimension(R.dimen.agenda_item_colored_box_verylarge);
        TypedValue typedValue = new TypedValue();

        // Text color setting: 1 turns on adjusted text color (black unless the item is past, in
        // setDays), 2 forces black, and any other value leaves both flags false and the text
        // white.
        mAdjustEventTextColor = (Settings.Ui.getTextColor(mContext) == 1);
        mEventTextColorAlwaysBlack = (Settings.Ui.getTextColor(mContext) == 2);

        mTextMargin = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_margin);
        mRect = new Rect();

        mBigTextPaint = new Paint();
        mBigTextPaint.setAntiAlias(true);
        mBigTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true);
        mSmallTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        mAmPmTextPaint = new Paint();
        mAmPmTextPaint.setAntiAlias(true);
        mAmPmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        mLetterTextPaint = new Paint();
        mLetterTextPaint.setAntiAlias(true);

        mColorBoxMargin = (int) mContext.getResources().getDimension(R.dimen.spacing_major);

        // Sets unscaled sizes; setColorBoxLayoutAndSize calls it again once the box dimensions are
        // known.
        setTextSizes();

        mTimeBackgroundPaint = new Paint();

        mCheckedBackgroundPaint = new Paint();
        // The checked background comes from a theme attribute, so it follows the current theme;
        // its brightness also decides whether the check and error icons are black or white.
        mContext.getTheme().resolveAttribute(R.attr.agenda_item_timebox_checked, typedValue, true);
        mCheckedBackgroundPaint.setColor(ContextCompat.getColor(mContext, typedValue.resourceId));

        mMatrix = new Matrix();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Animates flipFraction from 0 to 2 over 350 ms, and each value change redraws the whole
        // view.
        mAnimator = new CabAnimator("flipFraction", 0.0f, 2.0f, 350) {
            @Override
            public void invalidateArea() {
                invalidate();
            }
        };

        mDrawEmoticon = Settings.UiEmoticons.getEmoticonsAgenda(mContext);
        mDrawEmoticonInTask = Settings.UiEmoticons.getEmoticonsTasks(mContext);
        mFadePastEvents = Settings.Ui.getFadePastEvents(mContext);
        mFadePastEventsAlpha = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mContext)) ? 75 : 150;
        mFadePastEventsTextColorLightTheme = ContextCompat.getColor(mContext, R.color.fade_text_color_light_theme);

        // Calendar color behind emoticons applies only when emoticons are enabled for the same
        // list.
        mDrawCalendarColorBehindEmoticon = Settings.UiEmoticons.getEmoticonsAgendaWithCalendarColor(mContext) && mDrawEmoticon;
        mDrawCalendarColorBehindTaskEmoticon = Settings.UiEmoticons.getEmoticonsTasksWithCalendarColor(mContext) && mDrawEmoticonInTask;

        // The emoticon background paint exists only when one of these flags is on, and setDays and
        // drawTime touch it only under the same flags.
        if (mDrawCalendarColorBehindEmoticon || mDrawCalendarColorBehindTaskEmoticon) {
            mEmoticonBackgroundPaint = new Paint();
            mEmoticonBackgroundPaint.setAntiAlias(true);
            mEmoticonBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        mRoundCorners = Settings.Ui.getRoundCorners(mContext) ? getResources().getDimension(R.dimen.colored_box_round_corners) : 0.0f;
    }

    /**
     * Computes the height from the size code and the width from the layout mode, then writes both
     * into the LinearLayout params and rescales the text. Example: size code 3 in layout 1 gives a
     * width of height/5, while size code 2 in layout 1 gives height/4.
     */
    public void setColorBoxLayoutAndSize(int colorBoxLayout, int colorBoxSize) {
        // Resizing is skipped mid-animation or while an error shows, since in strip layouts the
        // animator's update listener writes the same layout params.
        if (mAnimator.isStarted() || mError) {
            return;
        }

        mColorBoxLayout = colorBoxLayout;

        if (mContext == null) {
            return;
        }

        mColorBoxSize = colorBoxSize;
        mColorBoxHeight = getBoxSizeInPixels(mContext, colorBoxSize);

        // An unknown size code yields -1, in which case the previous width is kept.
        if (mColorBoxHeight > -1) {
            switch (mColorBoxLayout) {
                case 1:
                    mColorBoxWidth = mColorBoxHeight / (colorBoxSize == 3 ? 5 : 4);
                    break;

                case 0:
                    mColorBoxWidth = 0;
                    break;

                default:
                    mColorBoxWidth = mColorBoxHeight;
                    break;
            }
        }
        mColorBoxMaxWidth = mColorBoxHeight;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();

        if (layoutParams != null) {
            // A checked box keeps its full square width and, in layout 0, the margin grown during
            // the check animation, so rebinding matches the animation's end state.
            if (mChecked) {
                layoutParams.width = mColorBoxMaxWidth;

                if (mColorBoxLayout == 0) {
                    layoutParams.rightMargin = mColorBoxMargin;
                }
            } else {
                layoutParams.width = mColorBoxWidth;

                if (mColorBoxLayout == 0) {
                    layoutParams.rightMargin = 0;
                }
            }
            layoutParams.height = mColorBoxHeight;

            requestLayout();
        }

        setTextSizes();
    }

    // Estimates the header padding for the given layout mode and box size.
    public static int getHeaderPadding(Context context, int layoutMode, int boxSize) {

        int padding = 0;

        // Returns the major spacing, doubled for layouts other than 0, plus the box width that
        // layout produces; a null context yields 0. Example: 16 px spacing, layout 1 and a 48 px
        // box of size code 2 give 32 + 12 = 44.
        if (context != null) {
            padding = (int) context.getResources().getDimension(R.dimen.spacing_major);

            if (layoutMode != 0) {
                padding = padding * 2;
            }

            int boxSizeInPixels = getBoxSizeInPixels(context, boxSize);

            // Unknown size codes fall back to the large box size, so the padding still reserves
            // room for a box.
            if (boxSizeInPixels < 0) {
                boxSizeInPixels = (int) context.getResources().getDimension(R.dimen.agenda_item_colored_box_large);
            }

            switch (layoutMode) {
                case 0:
                    break;

                case 1:
                    int factor = boxSize == 3 ? 5 : 4;
                    padding += boxSizeInPixels / factor;
                    break;

                default:
                    padding += boxSizeInPixels;
                    break;
            }
        }

        return padding;
    }

    /**
     * Maps size codes 0 to 4 to dimension resources, truncated to whole pixels; any other code
     * returns -1, which callers treat as unknown.
     */
    public static int getBoxSizeInPixels(Context context, int boxSize) {

        float size = 0;

        switch (boxSize) {
            case 0:
                size = context.getResources().getDimension(R.dimen.agenda_item_colored_box_small);
                break;

            case 1:
                size = context.getResources().getDimension(R.dimen.agenda_item_colored_box_medium);
                break;

            case 2:
                size = context.getResources().getDimension(R.dimen.agenda_item_colored_box_large);
                break;

            case 3:
                size = context.getResources().getDimension(R.dimen.agenda_item_colored_box_verylarge);
                break;

            case 4:
                size = context.getResources().getDimension(R.dimen.task_sub_colored_box);
                break;

            default:
                size = -1;
                break;
        }

        return (int) size;
    }

    /**
     * Only the square layout mode 2 with a width already set scales text by box height. Example: a
     * 36 px box against a 48 px default gives a factor of 0.75, so 20 px big text becomes 15 px.
     * The day indicator size ignores the factor and is only cut to 67 percent for size code 4.
     */
    private void setTextSizes() {
        int smallTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_text_small);
        int bigTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_text_big);
        int amPmTextSize = mResources.getDimensionPixelSize(R.dimen.agenda_item_colored_box_ampm);
        int dayIndicatorSize = mResources.getDimensionPixelSize(R.dimen.task_item_colored_box_day_indicator_size);

        if (mColorBoxWidth > 0 && mColorBoxLayout == 2) {
            float factor = mColorBoxHeight / (float) mColorBoxDefaultSize;
            smallTextSize = (int) (smallTextSize * factor);
            bigTextSize = (int) (bigTextSize * factor);
            amPmTextSize = (int) (amPmTextSize * factor);
            dayIndicatorSize = mColorBoxSize == 4 ? Math.round(dayIndicatorSize * 0.67f) : dayIndicatorSize;
        }

        mBigTextPaint.setTextSize(bigTextSize);
        mSmallTextPaint.setTextSize(smallTextSize);
        mAmPmTextPaint.setTextSize(amPmTextSize);
        mLetterTextPaint.setTextSize(dayIndicatorSize);
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void setBirthday(boolean isBirthday) {
        mIsBirthday = isBirthday;
    }

    /**
     * Prepares the task front face: turns the day count into text or a today arrow, picks black or
     * white, renders the result to mTimeBitmap and stores the background color.
     */
    public void setDays(int color, boolean inPast, int days, String projectLetter, boolean recurringTask) {
        mSmallText = null;
        mAmPmText = null;
        mUsedForTasks = true;
        boolean smallSize = mColorBoxSize == 4;

        boolean rtl = Util.isRightToLeft(mContext);

        // Counts below -99 are clamped to -99, positive counts over 99 show as >99, and counts
        // over 10000 show no text. Right-to-left locales get language-specific digits, except for
        // the >99 label.
        if (days < -99) {
            mBigText = rtl ? Util.getLanguageSpecificDigit(-99) : "-99";
        } else if (days < 0) {
            mBigText = rtl ? Util.getLanguageSpecificDigit(days) : Integer.toString(days);
        } else if (days == 0) {
            mBigText = null;

            // The arrow is white exactly when the text color chosen below is white, so the today
            // arrow matches the text color used for other counts.
            if (!mEventTextColorAlwaysBlack && (!mAdjustEventTextColor || inPast)) {
                if (mTodayBitmapWhite == null) {
                    mTodayBitmapWhite = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, smallSize ? R.drawable.ic_arrow_forward_18dp : R.drawable.ic_arrow_forward_24dp), Color.WHITE, 0, 0, rtl);
                }
                mTimeBitmap = mTodayBitmapWhite;
            } else {
                if (mTodayBitmapBlack == null) {
                    mTodayBitmapBlack = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, smallSize ? R.drawable.ic_arrow_forward_18dp : R.drawable.ic_arrow_forward_24dp), Color.BLACK, 0, 0, rtl);
                }
                mTimeBitmap = mTodayBitmapBlack;
            }
        } else if (days > 10000) {
            mBigText = null;
        } else if (days > 99) {
            mBigText = ">99";
        } else {
            mBigText = "+" + (rtl ? Util.getLanguageSpecificDigit(days) : Integer.toString(days));
        }

        int textColor = Color.WHITE;

        if ((!inPast && mAdjustEventTextColor) || mEventTextColorAlwaysBlack) {
            textColor = Color.BLACK;
        }

        mLetterTextPaint.setColor(textColor);

        // With no text, mRect keeps the bounds from the previous measurement, and those bounds
        // size the blank bitmap drawn for counts over 10000.
        if (mBigText != null) {
            mLetterTextPaint.getTextBounds(mBigText, 0, mBigText.length(), mRect);
        }

        mBigTextHeight = mRect.height();
        mBigTextWidth = mRect.width();

        // A zero count keeps the arrow bitmap chosen above instead of rendering text.
        if (days != 0) {
            drawDaysBitmap();
        }

        mTimeBackgroundPaint.setColor(color);

        if (mDrawCalendarColorBehindTaskEmoticon) {
            mEmoticonBackgroundPaint.setColor(color);
        }

        invalidate();
    }

    /**
     * Renders the day text into a fresh bitmap padded by the text margin. The width is the text
     * width plus three margins, the height is the text height plus one plus two margins, and the
     * baseline sits one margin above the bottom. Example: 30 by 20 px text with a 4 px margin
     * gives a 42 by 29 bitmap, with the text drawn at x 6, y 25.
     */
    private void drawDaysBitmap() {
        int bitmapWidth = (int) (mBigTextWidth + (mTextMargin)) + mTextMargin * 2;
        int bitmapHeight = (int) mBigTextHeight + 1 + mTextMargin * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        float startX = mTextMargin + 2;
        float startY = bitmapHeight - mTextMargin;

        Canvas canvas = new Canvas(bitmap);

        if (mBigText != null) {
            canvas.drawText(mBigText, startX, startY, mLetterTextPaint);
        }
        canvas.setMatrix(mMatrix);

        mTimeBitmap = bitmap;
    }

    /**
     * Checking plays the flip forward from 0 to 2; unchecking plays it in reverse, from 2 back to
     * 0.
     */
    public void toggleChecked() {
        mChecked = !mChecked;
        mAnimator.startAnimation(!mChecked);
    }

    /**
     * Sets the state without animation and resets the flip value to 0, so onDraw shows the resting
     * face for the new state at once.
     */
    public void setChecked(boolean isChecked) {
        mChecked = isChecked;
        mAnimator.stopAnimation();
        invalidate();
    }

    /**
     * Plays the flip forward to the error icon. When it ends, the CabAnimator listener schedules
     * the reverse flip after 1300 ms, and the end of that reverse run clears mError.
     */
    public void setError() {
        mError = true;
        mAnimator.startAnimation(false);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean hasError() {
        return mError;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The flip value decides the face: above 1 the icon face, at or below 1 the front face.
        // When no animation runs, a checked or errored box shows its icon whatever the value.
        float val = mAnimator.getValue();

        if (mError) {
            if (val > 1.0f || !mAnimator.isStarted()) {
                // The icon color follows the checked background's brightness; the bitmap is built
                // once and cached.
                if (mErrorBitmap == null) {
                    int color = SharedColorUtil.isTextColorOnColoredBgBlack(mCheckedBackgroundPaint.getColor()) ? Color.BLACK : Color.WHITE;
                    mErrorBitmap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_clear_24dp), color, 0, 0);
                }

                drawCheck(canvas, mErrorBitmap);
            } else {
                drawTime(canvas);
            }
        } else if (mChecked) {
            if (val > 1.0f || !mAnimator.isStarted()) {
                if (mCheckedBitmap == null) {
                    int color = SharedColorUtil.isTextColorOnColoredBgBlack(mCheckedBackgroundPaint.getColor()) ? Color.BLACK : Color.WHITE;
                    mCheckedBitmap = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_check_24dp), color, 0, 0);
                }

                drawCheck(canvas, mCheckedBitmap);
            } else {
                drawTime(canvas);
            }
        } else {
            // An unchecked box shows the check icon only while a reverse flip is still above 1.
            // The cached icon may not exist yet if the box was never checked, and drawCheck then
            // draws only the background.
            if (val > 1.0f) {
                drawCheck(canvas, mCheckedBitmap);
            } else {
                drawTime(canvas);
            }
        }
    }

    /**
     * Draws the checked background, then the icon scaled around the view center.
     */
    private void drawCheck(Canvas canvas, Bitmap icon) {
        drawBackground(canvas, mCheckedBackgroundPaint);

        if (icon != null) {
            float val = mAnimator.getValue();
            float scale;
            // Traced on the flip value, the scale is 0 at 1, rises linearly to 1 at 1.9 and about
            // 1.06 at 1.95, then falls back to exactly 1 at 2, giving a small overshoot. A stopped
            // animation draws the icon at full size.
            if (!mAnimator.isStarted()) {
                scale = 1.0f;
            } else if (val < 1.9 || (val < 1.95)) {
                scale = (val - 1.0f) / .9f;
            } else {
                scale = (1.0f - (.05f) - (val - 1.95f)) / .9f;
            }
            float rotationX = 1.0f - scale;
            // Centers the unscaled icon, then shifts it by half the size the scale removes, so the
            // scaled icon stays centered; for example, a 48 px icon at scale 0.5 moves a further
            // 12 px.
            float translateX = ((canvas.getWidth() - icon.getWidth()) / 2.0f) + (icon.getWidth() * rotationX / 2.0f);
            float translateY = ((canvas.getHeight() - icon.getHeight()) / 2.0f) + (icon.getHeight() * rotationX / 2.0f);
            mMatrix.reset();
            mMatrix.postScale(scale, scale);
            canvas.save();
            canvas.translate(translateX, translateY);
            canvas.drawBitmap(icon, mMatrix, mPaint);
            canvas.restore();
        }
    }

    /**
     * Draws the front face: the matching background, then, in square layouts only, the bitmap
     * squeezed horizontally as the flip value goes from 0 to 1. Strip layouts 0 and 1 show only
     * the background.
     */
    private void drawTime(Canvas canvas) {
        if (mTimeBitmap != null) {
            // A bitmap equal to the emoticon bitmap gets the calendar color behind it only when
            // the setting for its list, agenda or task, is on; otherwise no background is drawn.
            if (!mTimeBitmap.sameAs(mEmoticonBitmap)) {
                drawBackground(canvas, mTimeBackgroundPaint);
            } else if (((mDrawCalendarColorBehindEmoticon && !mUsedForTasks) || (mDrawCalendarColorBehindTaskEmoticon && mUsedForTasks)) && mTimeBitmap.sameAs(mEmoticonBitmap)) {
                drawBackground(canvas, mEmoticonBackgroundPaint);
            }

            if (mColorBoxLayout != 0 && mColorBoxLayout != 1) {
                // The horizontal scale is 1 minus the flip value, and the translation adds half
                // the removed width to keep the bitmap centered; at flip 0.25 a 40 px bitmap is
                // drawn 30 px wide and shifted 5 px.
                float val = 1.0f - mAnimator.getValue();
                float rotationX = 1.0f - val;
                float translateX = ((getWidth() - mTimeBitmap.getWidth()) / 2.0f) + (mTimeBitmap.getWidth() * rotationX / 2.0f);
                float translateY = (getHeight() - mTimeBitmap.getHeight()) / 2.0f;
                mMatrix.reset();
                mMatrix.postScale(val, 1.0f);
                canvas.save();
                canvas.translate(translateX, translateY);
                canvas.drawBitmap(mTimeBitmap, mMatrix, mPaint);
                canvas.restore();
            }
        }
    }

    private void drawBackground(Canvas canvas, Paint paint) {
        float val = mAnimator.getValue();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Once set, the box dimensions override the canvas size.
        if (mColorBoxWidth >= 0) {
            width = mColorBoxWidth;
        }
        if (mColorBoxHeight >= 0) {
            height = mColorBoxHeight;
        }

        // Strip layouts grow from the left: the unchecked width is the larger of the resting width
        // and the height times half the flip value. Example: with height 48 and resting width 12,
        // flip 1 gives 24 and flip 2 gives 48.
        if (mColorBoxLayout == 0 || mColorBoxLayout == 1) {
            if (mChecked) {
                width = mColorBoxMaxWidth;
            } else {
                width = Math.max(mColorBoxWidth, (int) (mColorBoxHeight * val / 2f));
            }

            canvas.drawRoundRect(0, 0, width, height, mRoundCorners, mRoundCorners, paint);
        } else {
            float startX;

            // Square layouts shrink toward the center during a flip. The value is folded so that 0
            // and 2 give the full width and 1 gives none. Example: a 48 px width at flip 0.5 or
            // 1.5 draws from 12 to 36.
            if (mAnimator.isStarted()) {
                startX = (val > 1.0f) ? (2.0f - val) : val;
                startX = startX * width / 2.0f;
            } else {
                startX = 0;
            }

            float endX = width - startX;
            canvas.drawRoundRect(startX, 0, endX, height, mRoundCorners, mRoundCorners, paint);
        }
    }

    /**
     * ObjectAnimator finds this setter by reflection from the property name flipFraction, so
     * renaming it breaks the animation.
     */
    public void setFlipFraction(float frac) {
        mAnimator.setValue(frac);
    }

    /**
     * Owns one ObjectAnimator at a time and caches its latest value; the outer view reads that
     * value while drawing and shares mError and the layout fields with it.
     */
    private abstract class CabAnimator {
        private final long mDuration;
        private final float mStartValue;
        private final float mEndValue;
        private final String mPropertyName;
        private ObjectAnimator mAnimator = null;
        private float mValue;
        private boolean mReversing = false;

        /**
         * Shared across runs: the end of a reverse run clears the error state, and the end of a
         * forward run while in error schedules the flip back.
         */
        private final Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (mReversing) {
                    mReversing = false;
                    mError = false;
                } else if (mError) {
                    postDelayed(() -> startAnimation(true), 1300);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };

        private CabAnimator(String propertyName, float startValue, float endValue, long duration) {
            mPropertyName = propertyName;
            mStartValue = startValue;
            mEndValue = endValue;

            // The quarter duration for narrow layouts is applied per run, in createAnimator.
            mDuration = duration;
        }

        public abstract void invalidateArea();

        /**
         * Builds a fresh animator per run, so the duration and resize behavior follow the current
         * layout mode; strip layouts run a quarter as long, 87 ms for 350 ms after integer
         * division.
         */
        private ObjectAnimator createAnimator() {
            ObjectAnimator animator = ObjectAnimator.ofFloat(ColoredBox.this, mPropertyName, mStartValue, mEndValue);
            animator.setDuration((mColorBoxLayout == 0 || mColorBoxLayout == 1) ? mDuration / 4 : mDuration);
            animator.setInterpolator(new LinearInterpolator());
            // Redraws once more after the last frame, so the final face is painted.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    invalidateArea();
                }
            });

            if (mColorBoxLayout == 0 || mColorBoxLayout == 1) {
                // For strip layouts, each frame resizes the view: the width grows from the resting
                // width up to the full square at value 2, and layout 0 also grows its right margin
                // from 0 to the full spacing.
                animator.addUpdateListener(valueAnimator -> {
                    float value = (Float) valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                    layoutParams.width = Math.max(mColorBoxWidth, (int) (mColorBoxMaxWidth * (value / 2.0f)));
                    layoutParams.height = mColorBoxHeight;
                    if (mColorBoxLayout == 0) {
                        layoutParams.rightMargin = (int) (mColorBoxMargin * (value / 2.0f));
                    }
                    requestLayout();
                });
            }

            animator.addListener(mAnimatorListener);
            return animator;
        }

        /**
         * Redraws only when the value actually changes.
         */
        public void setValue(float value) {
            if (mValue != value) {
                mValue = value;
                invalidateArea();
            }
        }

        public float getValue() {
            return mValue;
        }

        /**
         * Cancels any running flip first. That cancellation runs its end callback before
         * mReversing is updated, so the callback sees the old direction. A reverse run goes from 2
         * down to 0.
         */
        private void startAnimation(boolean reverse) {
            if (mAnimator != null) {
                mAnimator.cancel();
            }

            mAnimator = createAnimator();
            mReversing = reverse;

            if (reverse) {
                mAnimator.reverse();
            } else {
                mAnimator.start();
            }
        }

        /**
         * Drops the animator entirely and resets the value to 0, which redraws the resting face.
         */
        private void stopAnimation() {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }

            mReversing = false;
            setValue(0);
        }

        /**
         * False before the first run and after stopAnimation.
         */
        private boolean isStarted() {
            return mAnimator != null && mAnimator.isStarted();
        }
    }
}
