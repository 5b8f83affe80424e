/*
 * Shows a sideways-scrolling row of tabs for a ViewPager and keeps the row, the selected tab and a
 * coloured bar in step with the pager. setViewPager and setCustomTabAdapter may come in either
 * order, since each rebuilds the tabs through populateTabStrip, which does nothing until a pager
 * is set. The pager's page-change listener passes each drag position to the inner TabStrip, which
 * stores it and draws the bar, and scrolls the row so the moving tab stays near the left edge.
 * Selection is marked by setting the selected state on the tab views.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs over a ViewPager. A tab is the pager's page title, or a view from a TabAdapter when
 * one is set. Tapping a tab opens its page, and a bar under the selected tab follows the pager
 * while it is dragged. Tabs share the width when they fit and scroll sideways when they do not.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies custom tab views in place of the page titles.
     */
    public interface TabAdapter {
        int getCount();

        /**
         * Called once per position on every rebuild; a view returned without layout params gets
         * weighted wrap-content params, so they share spare width like the title tabs.
         */
        View getView(int position);

        CharSequence getPageTitle(int position);
    }

    private final TabStrip mTabStrip;
    /**
     * Pixels of the previous tab left showing at the left edge when the row scrolls to a tab.
     */
    private final int mTitleOffset;
    private ViewPager mViewPager;
    private TabAdapter mTabAdapter;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        // Starts at 0, which is SCROLL_STATE_IDLE, so a selection made before any drag is treated
        // as a jump.
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = mTabStrip.getChildCount();
            // A custom adapter's count may differ from the pager's page count, so pages without a
            // tab are ignored here.
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            mTabStrip.onPageScrolled(position, positionOffset);

            View selectedTab = mTabStrip.getChildAt(position);
            // Scrolls the row in step with the drag: at offset 0.5 on a tab 200 px wide, the row
            // moves 100 px past that tab's left edge.
            int extraOffset = selectedTab != null ? (int) (positionOffset * selectedTab.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without dragging gets no onPageScrolled calls, so the bar moves here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
            updateSelectedTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs stretch over the whole width when together they are narrower.
        setFillViewport(true);
        mTitleOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Colours of the selection bar; with several colours tab i uses colour i modulo their number.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Colours of the lines between tabs; a colour of 0 draws no line.
     */
    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    /**
     * Whether a thin line runs under the whole row, beneath the selection bar.
     */
    public void drawFullLine(boolean drawFullLine) {
        mTabStrip.setDrawFullLine(drawFullLine);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the earlier pager so it stops moving this row once it is replaced.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
        }
        populateTabStrip();
    }

    /**
     * Replaces the title tabs with the adapter's views; may be set before or after the pager.
     */
    public void setCustomTabAdapter(TabAdapter tabAdapter) {
        mTabAdapter = tabAdapter;
        populateTabStrip();
    }

    /**
     * Rebuilds every tab from scratch. The count comes from the custom adapter when one is set,
     * otherwise from the pager's adapter, and is 0 when that adapter is null.
     */
    private void populateTabStrip() {
        mTabStrip.removeAllViews();
        if (mViewPager == null) {
            return;
        }

        final PagerAdapter pagerAdapter = mViewPager.getAdapter();
        int count;
        if (mTabAdapter != null) {
            count = mTabAdapter.getCount();
        } else {
            count = pagerAdapter != null ? pagerAdapter.getCount() : 0;
        }

        for (int i = 0; i < count; i++) {
            View tabView;
            if (mTabAdapter != null) {
                tabView = mTabAdapter.getView(i);
            } else {
                // pagerAdapter is non-null here, because a null adapter gives a count of 0 and
                // this loop then never runs.
                tabView = createDefaultTabView(pagerAdapter.getPageTitle(i));
            }
            // Weight 1 lets the tabs split the extra width when fillViewport stretches the strip
            // wider than they need.
            if (tabView.getLayoutParams() == null) {
                tabView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            final int position = i;
            // The click reads mViewPager at tap time, so it goes to whichever pager is set by
            // then.
            tabView.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            mTabStrip.addView(tabView);
        }

        // Attaching sends no page-change callback for the page already showing, so the bar and the
        // selected state are set here.
        int current = mViewPager.getCurrentItem();
        mTabStrip.onPageScrolled(current, 0f);
        updateSelectedTab(current);
    }

    private TextView createDefaultTabView(CharSequence title) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        textView.setSingleLine(true);
        textView.setText(title);

        TypedValue outValue = new TypedValue();
        // Gives the tab the theme's touch feedback only when the theme defines that attribute;
        // otherwise the tab has no background.
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Exactly one tab is marked selected, or none when the position has no tab.
     */
    private void updateSelectedTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabCount = mTabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // Example: a tab at left 300, a drag offset of 100 and a title offset of 72 px (24 dp
            // at density 3) give a scroll of 328.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Keeps a little of the previous tab in view.
            if (tabIndex > 0 || positionOffset > 0) {
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Holds the tabs and draws the selection bar, the bottom line and the dividers.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        private final Paint mBottomLinePaint = new Paint();
        private final Paint mDividerPaint = new Paint();
        private final int mIndicatorThickness;
        private final int mBottomLineThickness;
        private final float mDividerHeight = 0.5f;

        private int[] mIndicatorColors = {0xff33b5e5};
        private int[] mDividerColors = {0x20000000};
        private boolean mDrawFullLine = true;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw when it has no background, so without this the bar, line
            // and dividers would not appear.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            float density = getResources().getDisplayMetrics().density;
            // A 3 dp bar; the bottom line and divider stroke are 1 dp but never thinner than 1 px.
            mIndicatorThickness = (int) (3 * density);
            mBottomLineThickness = Math.max(1, (int) (density));
            mBottomLinePaint.setColor(0x26000000);
            mDividerPaint.setStrokeWidth(Math.max(1, (int) density));
        }

        void setSelectedIndicatorColors(int... colors) {
            // A null or empty array falls back to the default, so the modulo in onDraw never
            // divides by zero.
            mIndicatorColors = colors != null && colors.length > 0 ? colors : new int[]{0xff33b5e5};
            invalidate();
        }

        void setDividerColors(int... colors) {
            // The fallback colour 0 makes onDraw skip every divider.
            mDividerColors = colors != null && colors.length > 0 ? colors : new int[]{0};
            invalidate();
        }

        void setDrawFullLine(boolean drawFullLine) {
            mDrawFullLine = drawFullLine;
            invalidate();
        }

        /**
         * Stores the left page of the drag and how far (0 to 1) the next page has come in, then
         * asks for a redraw.
         */
        void onPageScrolled(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            int childCount = getChildCount();

            if (mDrawFullLine) {
                canvas.drawRect(0, height - mBottomLineThickness, getWidth(), height, mBottomLinePaint);
            }

            // A stored position with no tab draws no bar, though the line and dividers are still
            // drawn.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTab = getChildAt(mSelectedPosition);
                int left = selectedTab.getLeft();
                int right = selectedTab.getRight();
                int color = mIndicatorColors[mSelectedPosition % mIndicatorColors.length];

                // Between two pages the bar spans part of both tabs and blends their colours.
                if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                    int nextColor = mIndicatorColors[(mSelectedPosition + 1) % mIndicatorColors.length];
                    if (color != nextColor) {
                        // The offset is the share of the next tab's colour: at 0.25 the result is
                        // a quarter next colour and three quarters current colour.
                        color = blendColors(nextColor, color, mSelectionOffset);
                    }
                    View nextTab = getChildAt(mSelectedPosition + 1);
                    // Moves linearly between the two tabs: at offset 0.25, a left of 0 and a next
                    // left of 200 give 50.
                    left = (int) (mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right);
                }

                mIndicatorPaint.setColor(color);
                canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
            }

            // The divider height is clamped to a 0 to 1 share of the strip and centred: at 0.5 and
            // a height of 48 px, the line is 24 px tall and starts at 12.
            int dividerHeightPx = (int) (Math.min(Math.max(0f, mDividerHeight), 1f) * height);
            int separatorTop = (height - dividerHeightPx) / 2;
            // A divider is drawn at the right edge of each tab except the last, and its colour
            // index wraps through the list.
            for (int i = 0; i < childCount - 1; i++) {
                int color = mDividerColors[i % mDividerColors.length];
                if (color == 0) {
                    continue;
                }
                View child = getChildAt(i);
                mDividerPaint.setColor(color);
                canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + dividerHeightPx, mDividerPaint);
            }
        }

        /**
         * Mixes only the red, green and blue channels, with ratio as the weight of color1;
         * Color.rgb makes the result fully opaque, so any alpha in the bar colours is lost.
         */
        private static int blendColors(int color1, int color2, float ratio) {
            float inverseRatio = 1f - ratio;
            float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
            float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
            float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
