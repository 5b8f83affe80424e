package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A grid of mDayNumber day columns starting at mJulianStartDay, with a top bar, an all-day area
 * and hourly lines, mirrored in right-to-left layout; it handles its own touch, gesture, scale,
 * double-tap, generic motion and popup menu events.
 */
public class MultiDayView extends View implements
		View.OnTouchListener, GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener,
		View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {
    protected Paint mPaintLine = new Paint();
    private final Paint mPaintWeekStartLine = new Paint();
    private final Paint mPaintRect = new Paint();
    private final Paint mPaintBGBorderToday = new Paint();
	//Paint for the Allday area
	protected Paint mPaintAllDayAreaBG = new Paint();
    private final TextPaint mPaintWhiteText = new TextPaint();
    private final TextPaint mPaintBlackText = new TextPaint();
    private final TextPaint mPaintColoredText = new TextPaint();
    private final TextPaint mPaintFadePastEventsLightThemeText = new TextPaint();
    /**
     * Indexed 0 for Sunday through 6 for Saturday.
     */
    private final int[] mColorBGWeekDays = new int[7];
   
    
    private int mCurrentLinesAllDayEvents = 0;
    // The text padding of the eventRects (needed for all day events)
    private float mTextPaddingTopAllDayEvent;
    //the padding of the all day events
    private float mPaddingAllDayEvent;
    //height of an all day event
    private float mAllDayEventHeight;
    private float mEventTextSize;
    private float mEventMinHeight;
    private float mEventMinHeightTwoLines;

	private int mAllDayTextClipBottom1Line;
    private int mAllDayTextClipBottom2Lines;
    private float mAllDayTextFontSpacing;

	private boolean mTimeFormat24Hours;
    // working calendar, used for temporary calculations
    private final Calendar mCalendar = Calendar.getInstance();
    private int mDayNumber;
    protected float mFontSizeTitleFactor;

    // Trigger for fast scrolling
    private boolean mFastScroll = false;
    
    private final HeaderAnimator mHeaderAnimator = new HeaderAnimator();
    private final AllDayAreaAnimator mAllDayAreaAnimator = new AllDayAreaAnimator();
    protected boolean mAllDayAreaCanBeCollapsed;
  
	private long mStartDay;
	//minimum height of the text area when this Event is affected by scrolling
	private float mEventMinVerticalTextAreaBeforeScroll;

	private int mNumberOfHorizontalLines;
	private final Rect mBounds = new Rect();
	private float mWidthPerDay;
	private float mWidthDayLong;
	private float mWidthDayShort;
	private float mWidthDayVeryShort;
	private float mWidthDayOnlyNumber;
	private float mHeightPerHour;
	private float mHeightAllDayArea;
	protected float mHeightBarTop;
	protected int mWidth;
	protected int mHeight;
	private float mHeightForEvents;
	private float mTodayBorderWidth;
	private boolean mOverlappingItemsMode;
	private float mTextLayoutExtraSpace;
	private float mIndentOverlapping;
	private int mColorBodyBG;
	protected boolean mDrawBGWeekdays;
	private int mColorToday;
	private boolean mShowColorizedDays;
    private HashMap<Integer, Integer> mColorizedDays;
	private int mWeekStartDay;
	private int mJulianToday;
	private int mJulianStartDay;
	private int mAbbrevDayStrings;
	private float mDragVerticalAccuracy;
	private float mDaysTopPaddingLeft;
	protected boolean mCalculateTextSizesCalled;
	private float mTimeTextWidth;
	private float mTextPaddingReduceVertical;
	private float mTextMinWidth;
	private float mTextPadding;
	protected float mWidthBarLeft;
	private float mTranslateX;
	private float mTranslateY;
	
	private final String[] mDayOfWeekStrings;
	
	private boolean mRightToLeftLayout;
   
    protected Context mContext;

	// snap interval (in hours) used when dragging items vertically
	private void recalculateDragAndDropAccuracy() {
		int dragAndDropInterval = Settings.Week.getWeekDragAndDropInterval(mContext);
		// An interval of 0 means automatic: the snap step, in hours, follows the hour height in
		// dp, so 60 dp per hour snaps to 5 minutes. A set interval is in minutes, so 15 gives
		// 0.25.
		if(dragAndDropInterval == 0) {
			// Converted to dp so the thresholds hold across screen densities.
			float heightPerHourDp = mHeightPerHour / getResources().getDisplayMetrics().density;
			if(Util.isWindows() && Util.drawerIsShownPermanently(mContext)) {
				heightPerHourDp /= 1.4f;
			}
			if(heightPerHourDp > 200) {
				mDragVerticalAccuracy = 1 / 60f;
			} else if(heightPerHourDp > 55) {
				mDragVerticalAccuracy = 5 / 60f;
			} else if(heightPerHourDp > 35) {
				mDragVerticalAccuracy = 0.25f;
			} else if(heightPerHourDp > 20) {
				mDragVerticalAccuracy = 0.5f;
			} else {
				mDragVerticalAccuracy = 1f;
			}
		} else {
			mDragVerticalAccuracy = dragAndDropInterval / 60f;
		}
	}

   private void animateAllDayArea() {
        if (!mFastScroll && mAllDayAreaCanBeCollapsed) {
            // Animated only when not fast scrolling and the area can collapse; otherwise the
            // height is set at once. Two lines of 40 px with 4 px padding give 2 * 44 + 4 = 92 px;
            // with no lines only the padding remains.
            mAllDayAreaAnimator.init(mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)
                    + mPaddingAllDayEvent);
            post(mAllDayAreaAnimator);
        } else {
            mHeightAllDayArea = mCurrentLinesAllDayEvents * (mAllDayEventHeight + mPaddingAllDayEvent)
                    + mPaddingAllDayEvent;
        }
    }

	private void addHeader() {
		mHeaderAnimator.init(false);
		post(mHeaderAnimator);
	}

	private void removerHeader() {
		mHeaderAnimator.init(true);
		post(mHeaderAnimator);
	}
	
	private void calculateTextSizes() {
		mCalculateTextSizesCalled = true;
		float newSize;
		// Text scale shrinks as more days are shown and is clamped to 0.85..1.15. With 7 days f =
		// 1; with 1 day 1 / 0.8 = 1.25, clamped to 1.15; with 14 days 1 / 1.233 ≈ 0.81, clamped to
		// 0.85.
		float f = (mDayNumber - 7) / 30f;
		f = 1 / (f + 1);
		f = Math.min(f, 1.15f);
		f = Math.max(f, 0.85f);
		newSize = f;
		if (mFontSizeTitleFactor != 1.0f)
			newSize =  newSize * mFontSizeTitleFactor;
		mPaintWhiteText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintBlackText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintColoredText.setTextSize(Math.round(mEventTextSize * newSize));
        mPaintFadePastEventsLightThemeText.setTextSize(Math.round(mEventTextSize * newSize));
        if(mTimeFormat24Hours) {
			mPaintWhiteText.getTextBounds("88:88", 0, 5, mBounds);
			mTextMinWidth = mBounds.width() * 0.8f;
		} else {
			mPaintWhiteText.getTextBounds("88:8888", 0, 7, mBounds);
			mTextMinWidth = mBounds.width() * 0.55f;
		}
		// Height and width here still come from the time string measured above.
		float newTextHeight = mBounds.height();
		float reduceTextPaddingPart0 = (mPaintWhiteText.getFontSpacing() - newTextHeight) / 2f;
		
		mTextPaddingReduceVertical = reduceTextPaddingPart0;
		
		// Beyond three days the padding shrinks to two thirds.
		if(mDayNumber > 3) {
			mTextPadding = Math.round(reduceTextPaddingPart0 * 0.67);
		} else {
			mTextPadding = Math.round(reduceTextPaddingPart0);
		}
		
		mTimeTextWidth = mBounds.width() + mTextPadding * 2;
		
		
		// This overwrites mBounds, so the time-text height and width must be read before this
		// line; moving those reads below it would size events by the "AgT" bounds.
		mPaintColoredText.getTextBounds("AgT", 0, 3, mBounds);
		
		mAllDayTextFontSpacing = mPaintColoredText.getFontSpacing();
        mAllDayTextClipBottom1Line = (Math.round(mAllDayEventHeight));
        // The two-line clip uses three font spacings when they fit within twice the one-line
        // height, otherwise two; the comparison uses the full event height, before the padding is
        // subtracted below.
        mAllDayTextClipBottom2Lines = mAllDayTextFontSpacing * 3 < mAllDayTextClipBottom1Line * 2 ? Math.round(mAllDayTextFontSpacing * 3) : Math.round(mAllDayTextFontSpacing * 2);
        mAllDayTextClipBottom1Line -= Math.round(mPaddingAllDayEvent);

		mTextPaddingTopAllDayEvent = (mAllDayEventHeight - mBounds.height()) / 2f - (mAllDayTextFontSpacing - mBounds.height()) / 2f - 1;
		
		mEventMinHeight = newTextHeight + mTextPadding * 4;
		mEventMinHeightTwoLines = newTextHeight + mTextPadding * 2 + mPaintWhiteText.getFontSpacing() - mTextLayoutExtraSpace;
        mEventMinVerticalTextAreaBeforeScroll = mTextPadding + mPaintWhiteText.getFontSpacing() * 2;
	}
	
	private void dayNumberChanged() {
		if(mWidth != 0) {
			computeMaxColumnAllDayEvents();
			calculateTextSizes();
			// With a 1080 px view and an 80 px bar over 7 days this gives 1001 / 7 = 143 px per
			// day.
			mWidthPerDay = (mWidth - mWidthBarLeft + 1f) / mDayNumber;
			if(mOverlappingItemsMode)
			    mIndentOverlapping = mWidthPerDay / 4;
			// Needs mWidthPerDay from the line above.
			recalculateDayPaddingAndStrings();

		}
	}
	private void recalculateDayPaddingAndStrings() {
		int oldAbbrevDayStrings = mAbbrevDayStrings;
		if (mWidthPerDay > mWidthDayLong) {
			mAbbrevDayStrings = DateUtils.LENGTH_LONG;
			recalculateDaysTopPaddingLeft(mWidthDayLong);
		} else if (mWidthPerDay > mWidthDayShort) {
			mAbbrevDayStrings = DateUtils.LENGTH_SHORT;
			recalculateDaysTopPaddingLeft(mWidthDayShort);
		} else if (mWidthPerDay > mWidthDayVeryShort) {
			mAbbrevDayStrings = DateUtils.LENGTH_SHORTEST;
			recalculateDaysTopPaddingLeft(mWidthDayVeryShort);
		} else {
			mAbbrevDayStrings = -1;
			recalculateDaysTopPaddingLeft(mWidthDayOnlyNumber);
		}
		
		// Day names are rebuilt only when the abbreviation level changes; at -1 only numbers are
		// shown and the old strings are kept.
		if(mAbbrevDayStrings != oldAbbrevDayStrings) {
			recalculateDayStrings();
		}
	}
	private void recalculateDayStrings() {
		if(mAbbrevDayStrings != -1) {
			for(int i = 0; i < 7; i++) 
				mDayOfWeekStrings[i] = DateUtils.getDayOfWeekString(1 + i, mAbbrevDayStrings) + " ";
		}
	}
	
	private void recalculateDaysTopPaddingLeft(float headersStringWidth) {
		float defaultTopPaddingLeft = getResources().getDimension(R.dimen.week_bar_top_padding_left);
		// When the column is less than two default paddings wider than the label, the label is
		// centered instead, and the padding never goes below 0.
		if(mWidthPerDay - headersStringWidth < 2 * defaultTopPaddingLeft) {
			mDaysTopPaddingLeft = (mWidthPerDay - headersStringWidth) / 2f;
			if(mDaysTopPaddingLeft < 0) {
				mDaysTopPaddingLeft = 0;
			}
		} else {
			mDaysTopPaddingLeft = defaultTopPaddingLeft;
		}
	}
	
	private void drawAllDayAreaBGAndLines(Canvas c) {
		if(mRightToLeftLayout) {
			c.drawRect(0, mHeightBarTop + 1, mWidth - mWidthBarLeft - 1, mHeightBarTop + mHeightAllDayArea - 1, mPaintAllDayAreaBG);
		} else {
			c.drawRect(mWidthBarLeft + 1, mHeightBarTop + 1, mWidth, mHeightBarTop + mHeightAllDayArea - 1, mPaintAllDayAreaBG);
		}

        mCalendar.setTimeInMillis(mStartDay);
        // Zero-based weekday with Sunday as 0, matching mColorBGWeekDays; it wraps at 7 below in
        // step with currentDay.
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		int currentDay = mJulianStartDay;
        // While scrolled horizontally a partial column shows at each edge, so one extra day is
        // drawn.
        int dayNumberPlus = 0;
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = mJulianStartDay + mDayNumber + dayNumberPlus;
        
        float xPosition = 0;
        if(mRightToLeftLayout) {
        	xPosition = -mTranslateX + ((float) mDayNumber - 1) * mWidthPerDay;
        } else {
        	xPosition = -mTranslateX + mWidthBarLeft;
        }
        
        while (currentDay < dayNumber) {
	        
	        int color;
            boolean drawBorder = false;

            // A colorized day's color wins over the today color; today gets the border only when
            // it is also colorized.
            if(mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(currentDay)) {
                color = mColorizedDays.get(currentDay);
                if(currentDay == mJulianToday)
                    drawBorder = true;
            } else if (currentDay == mJulianToday) {
                color = mColorToday;
            }
            else {
	        	color = mColorBGWeekDays[day];
	        }
	        // Columns whose color equals the body background are left unpainted, and none are
	        // painted unless mDrawBGWeekdays is set.
	        if(color != mColorBodyBG && mDrawBGWeekdays) {
	        	mPaintRect.setColor(color);

                if(drawBorder) {
                    float xBorder = xPosition;
                    if (!mRightToLeftLayout)
                        xBorder = Math.max(xPosition, mWidthBarLeft + 1);
                    c.drawRect(xBorder, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    // Today's border here has left, right and top strips but no bottom;
                    // drawBGColors draws left, right and bottom, so together they frame the day
                    // across both areas.
                    c.drawRect(xBorder, mHeightBarTop + 1, xBorder + mTodayBorderWidth, mHeightBarTop + mHeightAllDayArea - 1, mPaintBGBorderToday);
                    c.drawRect(xPosition + mWidthPerDay - mTodayBorderWidth, mHeightBarTop + 1, xPosition + mWidthPerDay,mHeightBarTop + mHeightAllDayArea - 1, mPaintBGBorderToday);
                    c.drawRect(xBorder, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + 1 + mTodayBorderWidth, mPaintBGBorderToday);
                }
                else {
                    if(mRightToLeftLayout)
                        c.drawRect(xPosition, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    else {
                        // In left-to-right layout the fill starts right of the left bar, so a
                        // column scrolled under the bar does not paint over it.
                        float usedWidth = Math.max(xPosition, mWidthBarLeft + 1);
                        c.drawRect(usedWidth, mHeightBarTop + 1, xPosition + mWidthPerDay, mHeightBarTop + mHeightAllDayArea - 1, mPaintRect);
                    }
                }

            }
				
	        		
	        currentDay++;	
        	day++;
        	
	       	if(day >= 7) day -= 7;
	       	
	       	if(mRightToLeftLayout) {
	       		xPosition -= mWidthPerDay;
	       	} else {
	       		xPosition += mWidthPerDay;
	       	}
		}

        currentDay = mJulianStartDay;
		
		if(mRightToLeftLayout) {
			xPosition = -mTranslateX;
		} else {
			xPosition = -mTranslateX + mWidthBarLeft;
		}
		while (currentDay < dayNumber) {
			// Second pass draws the column dividers; in left-to-right layout lines at or left of
			// the bar are skipped.
			if(xPosition > mWidthBarLeft || mRightToLeftLayout)
	        	c.drawLine(xPosition, mHeightBarTop + 1, xPosition, mHeightBarTop + mHeightAllDayArea - 1, mPaintLine);
            currentDay++;
        	xPosition += mWidthPerDay;
        	

		}
	}

    private void drawBGColors(Canvas c) {
        mCalendar.setTimeInMillis(mStartDay);
        int day = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        int currentDay = mJulianStartDay;
        int dayNumberPlus = 0;
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = mJulianStartDay + mDayNumber + dayNumberPlus;

        float xPosition = 0;
        if(mRightToLeftLayout) {
            xPosition = -mTranslateX + ((float) mDayNumber - 1) * mWidthPerDay;
        } else {
            xPosition = -mTranslateX + mWidthBarLeft;
        }

        while (currentDay < dayNumber) {

            int color;
            boolean drawBorder = false;

            if(mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(currentDay)) {
                color = mColorizedDays.get(currentDay);
                if(currentDay == mJulianToday)
                    drawBorder = true;
            } else if (currentDay == mJulianToday) {
                color = mColorToday;
            }
            else {
                color = mColorBGWeekDays[day];
            }
            
	                if(color != mColorBodyBG){
                        mPaintRect.setColor(color);
                        float usedWidth = xPosition;
                        if (!mRightToLeftLayout)
                            usedWidth = Math.max(xPosition, mWidthBarLeft);
                        c.drawRect(usedWidth, mHeightBarTop + mHeightAllDayArea + 1, xPosition + mWidthPerDay, mHeight, mPaintRect);

                        if(drawBorder) {
                            c.drawRect(usedWidth, mHeightBarTop + mHeightAllDayArea + 1, usedWidth + mTodayBorderWidth, mHeight, mPaintBGBorderToday);
                            c.drawRect(xPosition + mWidthPerDay - mTodayBorderWidth, mHeightBarTop + mHeightAllDayArea + 1, xPosition + mWidthPerDay, mHeight, mPaintBGBorderToday);
                            c.drawRect(usedWidth, mHeight - mTodayBorderWidth, xPosition + mWidthPerDay, mHeight, mPaintBGBorderToday);
                        }

                    }
            currentDay++;
            day++;

            if(day >= 7) day -= 7;

            if(mRightToLeftLayout) {
                xPosition -= mWidthPerDay;
            } else {
                xPosition += mWidthPerDay;
            }
        }

    }
	private void drawHorizontalLines(Canvas c) {
		// The first line sits one hour below the top of the event area, shifted up by the part of
		// an hour scrolled past. With 100 px per hour and mTranslateY 250, it lands 50 px below
		// that top.
		float y = mHeightBarTop + mHeightAllDayArea - (mTranslateY % (mHeightPerHour)) + mHeightPerHour;
		float[] horizontalLines = new float[mNumberOfHorizontalLines * 4];
		for(int i = 0; i < mNumberOfHorizontalLines * 4; i = i + 4) {
			horizontalLines[i] = (mRightToLeftLayout) ? 0 : mWidthBarLeft;
    	    horizontalLines[i+1] = y;
    	    horizontalLines[i+2] = (mRightToLeftLayout) ? mWidth - mWidthBarLeft : mWidth;
    	    horizontalLines[i+3] = y;
    	    y += mHeightPerHour;
		}
        
		c.drawLines(horizontalLines, mPaintLine);
	    //if we don't fill the screen we want the bottom line to be visible
		if(y != mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
		    if(mRightToLeftLayout) {
	            c.drawLine(0, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mWidth - mWidthBarLeft, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mPaintLine);
	        } else {
	            c.drawLine(mWidthBarLeft, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mWidth, mHeightBarTop + mHeightAllDayArea + mHeightForEvents, mPaintLine);
	        }
		}
	}
	private void drawVerticalLines(Canvas c) {
		float x = 0;
		if(mRightToLeftLayout) {
			// In right-to-left layout x starts one column early because the loop adds the width
			// before each line, so the first line falls at -mTranslateX.
			x = -mTranslateX - mWidthPerDay;
		} else {
			x = -mTranslateX + mWidthBarLeft;
		}
		
		float[] vertialLines = new float[mDayNumber * 4];
		for(int i = 0; i < mDayNumber * 4; i = i + 4) {
			x += mWidthPerDay;
			vertialLines[i] = x;
			vertialLines[i+1] = mHeightBarTop + mHeightAllDayArea;
			vertialLines[i+2] = x;
			vertialLines[i+3] = mHeight;
		}
		
		c.drawLines(vertialLines, mPaintLine );
	}
	
	private void drawWeekStartDivider(Canvas c, boolean cutOffByHeader, boolean goesToBottom) {
		// The weekday is read from mCalendar as it stands, so mCalendar must already hold
		// mStartDay; drawAllDayAreaBGAndLines and drawBGColors leave it that way, so this method
		// has to run after one of them.
		int weekDay = mCalendar.get(Calendar.DAY_OF_WEEK);
		int currentDay = mJulianStartDay + 1;
        int dayNumberPlus = 0;
        if(mTranslateX != 0) dayNumberPlus = 1;
        int dayNumber = currentDay + mDayNumber + dayNumberPlus;
        // cutOffByHeader starts the line right below the top bar, taking in the all-day area;
        // goesToBottom runs it to the view bottom instead of stopping at the all-day area.
        float top = (cutOffByHeader) ? mHeightBarTop : mHeightBarTop + mHeightAllDayArea;
        float bottom = (goesToBottom) ? mHeight : mHeightBarTop + mHeightAllDayArea;
       // With the offset currentDay - mJulianStartDay - 1, the first pass is the left edge of the
       // first column; one pass more than the columns covers both edges.
       while (currentDay < dayNumber + 1) {

            // weekDay runs 1..7 as Calendar.DAY_OF_WEEK does, so mWeekStartDay is compared in that
            // numbering.
            if(weekDay == mWeekStartDay) {
            	float x = 0;
            	if(mRightToLeftLayout) {
            		x = -mTranslateX + mWidth - mWidthBarLeft - mWidthPerDay * (currentDay - mJulianStartDay - 1);
            	} else {
            		x = -mTranslateX + mWidthBarLeft + mWidthPerDay * (currentDay - mJulianStartDay - 1) ;
            	}
        		if(x > mWidthBarLeft || mRightToLeftLayout)
            		c.drawLine(x, top, x, bottom, mPaintWeekStartLine);
            }

           currentDay++;
           weekDay++;
           
           if(weekDay > 7) {
        	   weekDay = weekDay - 7;
           }

		}
	}


}
