package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.PopupMenu;
import androidx.core.graphics.ColorUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.util.SharedColorUtil;
import java.util.HashMap;

public class MultiDayView extends View implements View.OnTouchListener, GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener,
        View.OnGenericMotionListener, PopupMenu.OnMenuItemClickListener {

    private final Paint mPaintRect = new Paint();
    protected Paint mPaintRectBorder = new Paint();

    protected Paint mPaintBodyBG = new Paint();
    private final Paint mPaintCurrentTimeLine = new Paint();
    private final TextPaint mPaintColoredText = new TextPaint();
    private final Paint mPaintOverlappingBorder = new Paint();

    private final Rect mBounds = new Rect();
    private Rect mRect = new Rect();
    protected StaticLayout[] mLayouts = null;

    protected int mWidth;
    protected int mHeight;

    protected Context mContext;

    private int mDayNumber;
    private int mColorActiveIndicator;
    private int mColorDisabledEvents;
    private int mColorTriangleDefault;
    private int mColorTriangleTop;
    private int mColorTriangleBottom;
    private int mJulianStartDay;
    private int mJulianToday;

    protected float mHeightBarTop;
    protected float mWidthBarLeft;
    private float mWidthPerDay;
    private float mHeightPerHour;
    private float mHeightPerMinute;
    private float mRoundCorners;
    private float mPaddingAllDayEvent;
    private float mEventMinHeight;
    private float mEventMinHeightTwoLines;
    private float mEventMinVerticalTextAreaBeforeScroll;
    private float mTextLayoutExtraSpace;
    private float mTextPadding;
    private float mTextMinWidth;

    private float mDraggedEventShadowY1;
    private float mDraggedEventShadowY2;
    private float mCurrentTimeLineY1;
    private float mCurrentTimeLineY2;
    private float mHeightAllDayArea;
    private float mHeightForEvents;
    private float mHandleTopX;
    private float mHandleTopY;
    private float mHandleBottomX;
    private float mHandleBottomY;
    private float mHandleHeight;
    private float mHandleWidth;
    private float mIndentOverlapping;

    private boolean mIsDarkTheme;
    private boolean mShowTimes;
    private boolean mShowColorizedDays;

    private int mFadePastEventsAlpha;
    private HashMap<Integer, Integer> mColorizedDays;

    // Layout Variables
    private boolean mRightToLeftLayout;

    // Drag & Drop
    private int mDragAndDropMode;

    private boolean mOverlappingItemsMode;
    private boolean mIndicateStatus;

    private float mDraggedEventX;
    private float mDraggedEventY;

    private BaseItem mDraggedEvent;
    private int mDraggedEventIndex;
    private boolean mDraggedEventShowHandles;
    private boolean mDragAndDropResizeAndMoveCopiedEvent;

    protected boolean mUseForPrinting;
    protected boolean mOnlyDrawFrame;
    private boolean mDragActive;

    private String mActiveEventInstanceId;

    private Bitmap mBitmapHandleTop;
    private Bitmap mBitmapHandleBottom;

    private float mHandleTopBottomLineHeight;
    private float mTextPaddingReduceVertical;
    private float mTranslateX;
    private float mTranslateY;

    /**
     * Draws one timed event into its day column, either as the event itself or as the dragged copy
     * following the finger. If the event lies fully outside the visible event area, it only
     * updates the colors of the top and bottom overflow indicators. mPaintRect, mPaintBodyBG and
     * the text paints are shared by all events, so every alpha or flag change made here must be
     * undone or set explicitly.
     */
    private void drawOneEvent(Canvas canvas, BaseItem event, int day, int index,
                              boolean isDraggedCopy) {

        // While an item is being dragged in mode 1, or in mode 2 with
        // mDragAndDropResizeAndMoveCopiedEvent, the original at the dragged index is hidden. Only
        // the copy (isDraggedCopy) is drawn.
        if (index == mDraggedEventIndex && !isDraggedCopy) {
            if (mDragAndDropMode == 1 || (mDragAndDropMode == 2 && mDragAndDropResizeAndMoveCopiedEvent)) {
                return;
            }
        }

        if (event.isMarkedForDeletion()) {
            return;
        }

        boolean multiSelectionEvent = isMultiSelectionEvent(event);

        // Multi-day events are cut at the day borders
        int startMinute = event.getStartMinute();
        int endMinute = event.getEndMinute();
        // Each multi-day segment is cut to its own day: continuation segments start at minute 0,
        // and segments that go on to a later day end at 1440 (24 * 60).
        if (event.isMultiDayDuplicate()) {
            startMinute = 0;
        }
        if (event.getEndDay() > event.getStartDay()) {
            endMinute = 1440;
        }

        // Compute left and right coordinates
        int maxColumns = event.getMaxColumns();
        float left;
        float right;
        // In right-to-left layout the day columns are mirrored, so day 0 is the rightmost column;
        // for example, with 7 days, day 0 uses slot 6.
        if (maxColumns == 1) {
            if (mRightToLeftLayout) {
                left = -mTranslateX + mWidthPerDay * (mDayNumber - day - 1) + 1;
            } else {
                left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1;
            }
            right = left + mWidthPerDay - 2;
        } else {
            int column = event.getColumn();
            // Overlapping mode indents each column by column * mIndentOverlapping from the start
            // edge, and every column reaches to the far edge of the day.
            if (mOverlappingItemsMode) {
                if (mRightToLeftLayout) {
                    left = -mTranslateX + mWidthPerDay * (mDayNumber - day - 1) + 1;
                    right = -mTranslateX + (mDayNumber - day - 1) * mWidthPerDay - 1
                            + (mWidthPerDay - column * mIndentOverlapping);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1 + column * mIndentOverlapping;
                    right = -mTranslateX + mWidthBarLeft + mWidthPerDay * (day + 1) - 1;
                }
            } else {
                // Side-by-side columns share the day width after a 1px margin on each side and a
                // 2px gap between columns. Example: width 102 and 3 columns give (102 - 2 - 4) / 3
                // = 32, with left edges at offsets 1, 35 and 69.
                float columnWidth = (mWidthPerDay - 2 - (maxColumns - 1) * 2) / maxColumns;
                if (mRightToLeftLayout) {
                    left = -mTranslateX + (mDayNumber - day - 1) * mWidthPerDay + 1
                            + (mWidthPerDay - column * (columnWidth + 2) - columnWidth);
                } else {
                    left = -mTranslateX + mWidthBarLeft + mWidthPerDay * day + 1 + column * (columnWidth + 2);
                }
                right = left + columnWidth;
            }
        }

        // Compute top and bottom coordinates
        float top = mHeightBarTop + mHeightAllDayArea + startMinute * mHeightPerMinute - mTranslateY + 1;
        float bottom = mHeightBarTop + mHeightAllDayArea + endMinute * mHeightPerMinute - mTranslateY - 1;
        // Very short events are stretched to mEventMinHeight. If that pushes them past the end of
        // the day, they are shifted up so the bottom sits at 24:00.
        if (bottom - top < mEventMinHeight) {
            bottom = top + mEventMinHeight;
            float maxBottom = mHeightBarTop + mHeightAllDayArea + mHeightPerHour * 24 - mTranslateY;
            if (bottom > maxBottom) {
                top = maxBottom - mEventMinHeight;
                bottom = top + mEventMinHeight;
            }
        }

        // Draw the dragged copy at the current drag position
        if (isDraggedCopy && mDragActive) {
            float height = bottom - top;
            float width = mWidthPerDay - 2;
            left = mDraggedEventX;
            top = mDraggedEventY;
            right = left + width;
            bottom = top + height;
        }

        float drawLeft;
        boolean isEventVisible = (bottom >= mHeightBarTop + mHeightAllDayArea && top <= mHeightBarTop + mHeightAllDayArea + mHeightForEvents);

        if (isEventVisible) {
            boolean colorizeDay = mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(event.getStartDay());
            // Only the frame is drawn for events with availability 1 if the status is indicated, or always in frame mode
            boolean setDefaultColor = (((Event) event).getAvailability() == 1 && mIndicateStatus) || mOnlyDrawFrame;

            //set the text color
            TextPaint currentPaintText;
            if (setDefaultColor) {
                currentPaintText = mPaintColoredText;
                // The active event is filled with the indicator color even in frame mode, so its
                // text is white (-1) and setDefaultColor is cleared.
                if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !isDraggedCopy && !multiSelectionEvent) {
                    mPaintColoredText.setColor(-1);
                    setDefaultColor = false;
                } else if (colorizeDay) {
                    mPaintColoredText.setColor(SharedColorUtil.getReadableColorOnColorizedDay(mColorizedDays.get(event.getStartDay()), event.getColor(), 2f, false));
                } else {
                    mPaintColoredText.setColor(event.getTextColorOnBlankBg());
                }
            } else {
                currentPaintText = getTextPaint(event);
            }
            // The paint is shared between events, so strike-through must be cleared explicitly for
            // events that are not cancelled.
            if (((Event) event).getEventCancelled()) {
                currentPaintText.setFlags(currentPaintText.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                currentPaintText.setFlags(currentPaintText.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Figure out which rectangle in which to draw the text
            StaticLayout layout = null;
            float widthForTextLayout = mTextMinWidth;
            float heightForTextLayout = (bottom + mTextLayoutExtraSpace) - (top - mTextPaddingReduceVertical + mTextPadding);

            mRect.set(
                    Math.round(left + mTextPadding),
                    Math.round(top - mTextPaddingReduceVertical + mTextPadding),
                    Math.round(right - mTextPadding),
                    Math.round(bottom + mTextLayoutExtraSpace));

            // The full multi-line layout is used when times are hidden or the event is tall enough
            // for two lines. Otherwise a single-line layout is built.
            if (!mShowTimes || bottom - top >= mEventMinHeightTwoLines) {

                int topTextLimit = Math.round(mHeightBarTop + mHeightAllDayArea + 1 - mTextPaddingReduceVertical + mTextPadding);

                // When the event top is scrolled under the header, the text moves down to stay
                // visible while at least mEventMinVerticalTextAreaBeforeScroll remains. After that
                // it is pinned to the last part of the event and scrolls away with it.
                if (mRect.top < topTextLimit && mRect.bottom - topTextLimit > mEventMinVerticalTextAreaBeforeScroll) {
                    //handle top scrolled out
                    heightForTextLayout -= (topTextLimit - mRect.top);
                    mRect.top = topTextLimit;
                } else if (mRect.top < topTextLimit) {
                    heightForTextLayout -= (mRect.bottom - mEventMinVerticalTextAreaBeforeScroll) - mRect.top;
                    mRect.top = Math.round((float) mRect.bottom - mEventMinVerticalTextAreaBeforeScroll);
                }
                layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                        mRect.width(), false, isDraggedCopy || multiSelectionEvent, mTextMinWidth, null);
            } else {

                if (mRightToLeftLayout) {
                    // For right-to-left layout the layout width is at least the width of the
                    // title's first word.
                    String titleText = event.getEventTitleOrNoTitle(mContext);

                    if (titleText != null) {
                        int title_end = titleText.indexOf(" ");
                        if (title_end != -1) {
                            titleText = titleText.substring(0, title_end);
                        }

                        currentPaintText.getTextBounds(titleText, 0, titleText.length(), mBounds);
                        widthForTextLayout = Math.max(mBounds.width(), mTextMinWidth);
                    }

                    layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                            mRect.width(), true, isDraggedCopy || multiSelectionEvent, widthForTextLayout, null);

                } else {
                    // The rect is widened by five view widths only for this call and restored
                    // right after. The width argument stays the unwidened width.
                    int extraSpace = mWidth * 5;
                    mRect.right += extraSpace;

                    layout = getEventLayout(mLayouts, index, event, currentPaintText, mRect,
                            mRect.width() - extraSpace, true, isDraggedCopy || multiSelectionEvent, mTextMinWidth, null);
                    mRect.right -= extraSpace;
                }
            }

            if (mRightToLeftLayout) {
                drawLeft = left;
            } else {
                // In left-to-right layout the event is clipped so it never covers the left time
                // bar.
                drawLeft = Math.max(mWidthBarLeft + 1, left);
            }

            // Clip the rectangle to the visible event area
            float drawTop = Math.max(mHeightBarTop + mHeightAllDayArea + 1, top);
            float drawBottom = Math.min(mHeightBarTop + mHeightAllDayArea + mHeightForEvents - 1, bottom);

            // Fill color precedence: disabled events in mode 1, then the dragged original in mode
            // 2, then the active event, then the event color. The event color is faded for past
            // events, either to a lighter or darker calendar color in overlapping mode or to
            // mFadePastEventsAlpha otherwise. Frame-only events that are not the dragged copy with
            // handles keep the previous color, because their fill uses mPaintBodyBG instead.
            if (mDragAndDropMode == 1 && !event.isCanModify()) {
                mPaintRect.setColor(mColorDisabledEvents);
            } else if (mDragAndDropMode == 2 && index == mDraggedEventIndex && !isDraggedCopy) {
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (mActiveEventInstanceId != null && mActiveEventInstanceId.equals(event.getId()) && !isDraggedCopy) {
                mPaintRect.setColor(mColorActiveIndicator);
            } else if (!setDefaultColor || (isDraggedCopy && mDraggedEventShowHandles)) {
                if (fadeEvent(event)) {
                    if (mOverlappingItemsMode) {
                        if (mIsDarkTheme) {
                            mPaintRect.setColor(SharedColorUtil.getDarkerCalendarColor(event.getColor()));
                        } else {
                            mPaintRect.setColor(SharedColorUtil.getLighterCalendarColor(event.getColor(), 0.45f));
                        }
                    } else {
                        mPaintRect.setColor(ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha));
                    }
                } else {
                    mPaintRect.setColor(event.getColor());
                }
            }

            // Draw the event only if it has a width
            if (right > drawLeft) {
                //draw actual event rect
                if (isDraggedCopy || multiSelectionEvent) {
                    // Once dragging has started, the body background is not drawn under the copy,
                    // so the translucent copy shows what lies beneath it.
                    if (!mDragActive) {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);
                    }

                    if (setDefaultColor) {
                        mPaintBodyBG.setAlpha(190);
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);
                        mPaintBodyBG.setAlpha(255);

                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintRectBorder);

                        if (multiSelectionEvent) {
                            drawMultiSelectionMarker(canvas, drawLeft, drawTop, right, drawBottom);
                        }
                    } else if (multiSelectionEvent) {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners,
                                mRoundCorners, mPaintRect);
                        mPaintRect.setAlpha(255);
                        drawMultiSelectionMarker(canvas, drawLeft, drawTop, right, drawBottom);
                    } else {
                        mPaintRect.setAlpha(190);

                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners,
                                mRoundCorners, mPaintRect);
                        mPaintRect.setAlpha(255);
                    }

                    //set rect as shadow
                    if (!multiSelectionEvent) {
                        mDraggedEventShadowY1 = drawTop;
                        mDraggedEventShadowY2 = drawBottom;
                    }

                } else {
                    if (setDefaultColor) {

                        float borderRight = right;
                        // When printing, the border of the last day column is pulled in by
                        // mPaddingAllDayEvent.
                        if (mUseForPrinting && day == mDayNumber - 1) {
                            borderRight -= mPaddingAllDayEvent;
                        }

                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintBodyBG);

                        mPaintRectBorder.setColor(event.getTextColorOnBlankBg());
                        canvas.drawRoundRect(drawLeft, drawTop, borderRight, drawBottom, mRoundCorners, mRoundCorners, mPaintRectBorder);
                    } else {
                        canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintRect);

                        // Indented overlapping columns get an extra border so they stand apart
                        // from the event underneath.
                        if (mOverlappingItemsMode && maxColumns > 1 && event.getColumn() > 0) {
                            canvas.drawRoundRect(drawLeft, drawTop, right, drawBottom, mRoundCorners, mRoundCorners, mPaintOverlappingBorder);
                        }
                    }
                }

                // Draw current time line
                if (mJulianStartDay + day == mJulianToday && mCurrentTimeLineY1 >= drawTop
                        && mCurrentTimeLineY2 <= drawBottom && !isDraggedCopy && !multiSelectionEvent) {
                    canvas.drawRect(drawLeft, mCurrentTimeLineY1, right, mCurrentTimeLineY2, mPaintCurrentTimeLine);
                }

                // Text needs the unclipped event width, not the width left after clipping, to
                // reach mTextMinWidth.
                boolean drawText = (right - left >= mTextMinWidth);

                if (layout != null && drawText) {
                    int rectTextWidth = mRect.right - mRect.left;
                    int lineCount = layout.getLineCount();
                    int blockHeight = 0;

                    int line = 0;

                    // Counts only the lines whose bottoms fit in the available height. If no line
                    // fits, blockHeight stays 0 and the clip is just 2px tall.
                    while (line < lineCount) {
                        int linePos = layout.getLineBottom(line);
                        if (linePos <= heightForTextLayout) {
                            blockHeight = linePos;
                            line++;
                        } else {
                            break;
                        }
                    }

                    canvas.save();
                    // After the translate, the clip rect is relative to the text origin, so its
                    // right edge comes from the saved width.
                    canvas.translate(mRect.left, mRect.top);
                    mRect.left = 0;
                    mRect.right = rectTextWidth; //important to set so clipRect is not affected by translate
                    mRect.top = 0;
                    mRect.bottom = blockHeight + 2;
                    canvas.clipRect(mRect);

                    layout.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            // Overflow indicator color: the first event (-1 means unset) or events of the same
            // color give the event color. A mix of colors falls back to mColorTriangleDefault.
            // Past events add mFadePastEventsAlpha.
            if (bottom < mHeightBarTop + mHeightAllDayArea) {
                mColorTriangleTop = fadeEvent(event) ?
                        mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ?
                                ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) :
                                ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha)
                        :
                        mColorTriangleTop != -1 && mColorTriangleTop != event.getColor() ?
                                mColorTriangleDefault : event.getColor();
            } else if (top > mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                mColorTriangleBottom = fadeEvent(event) ?
                        mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ?
                                ColorUtils.setAlphaComponent(mColorTriangleDefault, mFadePastEventsAlpha) :
                                ColorUtils.setAlphaComponent(event.getColor(), mFadePastEventsAlpha)
                        :
                        mColorTriangleBottom != -1 && mColorTriangleBottom != event.getColor() ?
                                mColorTriangleDefault : event.getColor();
            }
            drawLeft = left;
        }

        // Resize handles are drawn only on the dragged copy. Each edge line is drawn only when it
        // overlaps the event area.
        if (isDraggedCopy && mDraggedEventShowHandles) {

            // Draw edging
            if (top + mHandleTopBottomLineHeight > mHeightBarTop + mHeightAllDayArea && top < mHeightBarTop + mHeightAllDayArea + mHeightForEvents) {
                canvas.drawRect(drawLeft + (mRoundCorners / 2), top, right - (mRoundCorners / 2), top + mHandleTopBottomLineHeight, mPaintRect);
            }

            if (bottom - mHandleTopBottomLineHeight < mHeightBarTop + mHeightAllDayArea + mHeightForEvents && bottom > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawRect(drawLeft + (mRoundCorners / 2), bottom - mHandleTopBottomLineHeight, right - (mRoundCorners / 2), bottom, mPaintRect);
            }

            // The handle size is read once from the bitmap, scaled to the canvas density. Both
            // handles share that size.
            if (mHandleWidth == 0) {
                mHandleWidth = mBitmapHandleTop.getScaledWidth(canvas);
                mHandleHeight = mBitmapHandleTop.getScaledHeight(canvas);
            }

            // Handles are placed relative to the event's top-left and bottom-right corners.
            mHandleTopX = left - (mHandleWidth / 2.36f);
            mHandleTopY = top - (mHandleHeight / 1.335f);
            mHandleBottomX = right - (mHandleWidth / 1.85f);
            mHandleBottomY = bottom - (mHandleHeight / 3.92f);

            // Handles are clamped into the visible column range. When the event sticks out past an
            // edge, the overhang is added so the handle moves with the event.
            if (mRightToLeftLayout) {
                if (drawLeft < 0) {
                    //event not on screen
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f) + drawLeft;
                } else {
                    mHandleTopX = Math.max(mHandleTopX, -mHandleWidth / 3.1f);
                }

                if (right > mWidth - mWidthBarLeft) {
                    //event not on screen
                    mHandleBottomX = Math.min(mHandleBottomX, (mWidth - mWidthBarLeft) - mHandleWidth / 1.55f) + (right - mWidth + mWidthBarLeft);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, (mWidth - mWidthBarLeft) - mHandleWidth / 1.55f);
                }
            } else {
                if (left < drawLeft) {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f) - (drawLeft - left);
                } else {
                    mHandleTopX = Math.max(mHandleTopX, mWidthBarLeft - mHandleWidth / 3.1f);
                }

                if (right > mWidth) {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f) + (right - mWidth);
                } else {
                    mHandleBottomX = Math.min(mHandleBottomX, mWidth - mHandleWidth / 1.55f);
                }
            }

            // The top handle appears only on the segment holding the event's original start day,
            // and the bottom handle only for events that start and end on the same day.
            if (mDraggedEvent.getMultiDayOriginalStartDay() == mDraggedEvent.getStartDay() &&
                    ((!mRightToLeftLayout && mHandleTopX < mWidth && mHandleTopX + mHandleWidth > mWidthBarLeft) ||
                            (mRightToLeftLayout && mHandleTopX < (mWidth - mWidthBarLeft) && mHandleTopX + mHandleWidth > 0)) &&
                    mHandleTopY < mHeight && mHandleTopY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                // Draw the top handle only if it is visible
                canvas.drawBitmap(mBitmapHandleTop, mHandleTopX, mHandleTopY, mPaintRect);
            }

            if (mDraggedEvent.getStartDay() == mDraggedEvent.getEndDay() &&
                    ((!mRightToLeftLayout && mHandleBottomX < mWidth && mHandleBottomX + mHandleWidth > mWidthBarLeft) ||
                            (mRightToLeftLayout && mHandleBottomX < (mWidth - mWidthBarLeft) && mHandleBottomX + mHandleWidth > 0)) &&
                    mHandleBottomY < mHeight && mHandleBottomY + mHandleHeight > mHeightBarTop + mHeightAllDayArea) {
                canvas.drawBitmap(mBitmapHandleBottom, mHandleBottomX, mHandleBottomY, mPaintRect);
            }
        }
    }
}
