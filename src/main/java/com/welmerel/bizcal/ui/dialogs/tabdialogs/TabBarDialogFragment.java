/*
 * Abstract base for dialog content that shows several pages in a ViewPager with a tab strip above
 * it. Subclasses supply tab titles, icon resource ids, content descriptions and the page views.
 * getContentView builds the pager adapter from the icons when there are any and otherwise from the
 * titles, and it adds a custom tab adapter only in the icon case. In right-to-left layouts the
 * strip is forced left-to-right, and setPage and both adapters mirror positions with count -
 * position - 1, so logical tab 0 ends up at the far right. onCreate must run before
 * getContentView, and setOffscreenPageLimit, setPage and hideTabs do nothing until getContentView
 * has created the views.
 */
package com.welmerel.bizcal.ui.dialogs.tabdialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.welmerel.calendar.R;

abstract class TabBarDialogFragment extends DialogContentFragment {

    /**
     * Gap between a tab's icon and its title. It is read from the dialog padding in onCreate, and
     * a tab with no title text uses 0 instead.
     */
    private int mDrawableTextPadding;

    ViewPager mViewPager;
    SlidingTabLayout mSlidingTabLayout;
    /**
     * Read once in onCreate; every position mirroring in this class depends on it.
     */
    boolean mRightToLeftLayout;
    /**
     * Created only when getTabDrawableResIds returns an array. It stays null for title-only tabs,
     * so the strip keeps its default tab views.
     */
    TabAdapterWrapper mTabAdapterWrapper;

    @SuppressWarnings("unused")
    TabBarDialogFragment() {
        super();
    }

    TabBarDialogFragment(int requestCode, int preSelectionIndex, Fragment manager, OnPositiveButtonClickedListener positiveListener, OnNegativeButtonClickedListener negativeListener, OnCancelledListener cancelledListener, OnDialogFinishedListener dismissListener) {
        super(requestCode, preSelectionIndex, manager, positiveListener, negativeListener, cancelledListener, dismissListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because getContentView and both adapters consult it on every position
        // lookup.
        mRightToLeftLayout = Util.isRightToLeft(mActivity);
        mDrawableTextPadding = (int) getResources().getDimension(R.dimen.dialog_padding);
    }

    @Override
    protected View getContentView(Bundle savedInstanceState) {
        View contentView = inflateThemedView(mActivity, getContentViewResId());

        // Icons take precedence. When this array is non-null, it sets the page count and the
        // titles only decorate the tabs. Otherwise getTabTitles sets both the page count and the
        // page titles.
        int[] drawableResIds = getTabDrawableResIds();
        TabsPagerAdapter pagerAdapter;
        if (drawableResIds != null) {
            pagerAdapter = new TabsPagerAdapter(drawableResIds);
            // set custom tab adapter
            mTabAdapterWrapper = new TabAdapterWrapper(drawableResIds);

            // Both arrays are optional. Setting titles switches the tab views from plain icons to
            // icon-plus-text layouts, and without descriptions the tabs get no tooltip.
            if (getTabContentDescriptions() != null) {
                mTabAdapterWrapper.setTabContentDescriptions(getTabContentDescriptions());
            }
            if (getTabTitles() != null) {
                mTabAdapterWrapper.setTabTitles(getTabTitles());
            }
        } else {
            pagerAdapter = new TabsPagerAdapter(getTabTitles());
        }
        mViewPager = contentView.findViewById(R.id.dialog_viewpager);

        mViewPager.setAdapter(pagerAdapter);
        mSlidingTabLayout = contentView.findViewById(R.id.dialog_tablayout);

        // With the round-corner setting on, the tab strip gets a card-shaped background.
        if (Settings.Ui.getRoundCorners(mActivity)) {
            mSlidingTabLayout.setBackgroundResource(R.drawable.card_top_secondary_bg_new);
        }

        mSlidingTabLayout.drawFullLine(false);
        // The theme attribute holds a color resource reference, so its resourceId is resolved to
        // an actual color for the selection indicator.
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.active_indicator, typedValue, true);
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(mActivity, typedValue.resourceId));
        // 0 as a color is fully transparent, so no dividers are visible between tabs.
        mSlidingTabLayout.setDividerColors(0);
        // The strip stays left-to-right because the adapters already reverse the order with count
        // - position - 1.
        if (mRightToLeftLayout) {
            mSlidingTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        mSlidingTabLayout.setViewPager(mViewPager);
        if (mTabAdapterWrapper != null)
            mSlidingTabLayout.setCustomTabAdapter(mTabAdapterWrapper);

        return contentView;
    }

    /**
     * Does nothing when called before getContentView, because mViewPager is still null then.
     */
    void setOffscreenPageLimit(int limit) {
        if (mViewPager != null)
            mViewPager.setOffscreenPageLimit(limit);
    }

    /**
     * page is a logical index. In right-to-left layouts it is mirrored using the pager's page count:
     * with 4 tabs, page 1 becomes item 2.
     */
    public void setPage(int page) {
        if (mViewPager != null) {
            int newPage = page;

            if (mRightToLeftLayout) {
                newPage = mViewPager.getAdapter().getCount() - page - 1;
            }
            mViewPager.setCurrentItem(newPage);
        }
    }

    /**
     * The layout must contain dialog_viewpager and dialog_tablayout, which getContentView looks up
     * by id. Subclasses may override this to use another layout with the same ids.
     */
    public int getContentViewResId() {
        return R.layout.dialog_tabtoolbar;
    }

    /**
     * Hides the strip only; paging by swipe or setPage still works.
     */
    void hideTabs() {
        if (mSlidingTabLayout != null)
            mSlidingTabLayout.setVisibility(View.GONE);
    }

    /**
     * Supplies the page count and page titles when getTabDrawableResIds returns null, and the tab
     * text when it does not.
     */
    protected abstract String[] getTabTitles();

    /**
     * A non-null result turns on icon tabs, and its length fixes the number of pages.
     */
    protected abstract int[] getTabDrawableResIds();

    /**
     * Per-tab tooltip and accessibility text, indexed by logical position. Tabs beyond its length
     * get none.
     */
    protected abstract String[] getTabContentDescriptions();

    /**
     * position is logical, already mirrored in right-to-left layouts. The returned view is the
     * page object that isViewFromObject compares and destroyItem removes.
     */
    protected abstract View getTabContentView(LayoutInflater inflater, ViewGroup root, int position);

    /**
     * An empty or null title clears the text and drops the drawable padding, so the icon is not
     * shifted by a gap.
     */
    private void setTabTitleTextToTextView(View tabTitleView, String tabTitle) {
        IconTextView tabTitleTextView = tabTitleView.findViewById(R.id.dialog_tab_title);
        if (!TextUtils.isEmpty(tabTitle)) {
            tabTitleTextView.setCompoundDrawablePadding(mDrawableTextPadding);
            tabTitleTextView.setText(tabTitle);
        } else {
            tabTitleTextView.setCompoundDrawablePadding(0);
            tabTitleTextView.setText(null);
        }
    }

    /**
     * Builds the strip's tab views when icons exist. It uses an icon-plus-text layout if titles
     * were set and a bare icon view otherwise.
     */
    private class TabAdapterWrapper implements SlidingTabLayout.TabAdapter {

        private final int[] mDrawableResIds;
        /**
         * Height given to every tab, taken from the theme's actionBarSize. It is 0 if the
         * attribute does not resolve, since 0 is the default passed to getDimension.
         */
        private final int mActionbarHeight;
        private String[] mTabContentDescriptions;
        private String[] mTabTitles;

        TabAdapterWrapper(int[] drawableResIds) {
            mDrawableResIds = drawableResIds;

            TypedArray typedArray = mActivity.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            mActionbarHeight = (int) typedArray.getDimension(0, 0);
            // The TypedArray is returned to its pool only after the value has been read from it.
            typedArray.recycle();
        }

        public void setTabContentDescriptions(String[] tabContentDescriptions) {
            mTabContentDescriptions = tabContentDescriptions;
        }

        public void setTabTitles(String[] tabTitles) {
            mTabTitles = tabTitles;
        }

        @Override
        public int getCount() {
            return mDrawableResIds != null ? mDrawableResIds.length : 0;
        }

        @Override
        public View getView(int position) {
            // For example, with 3 tabs in a right-to-left layout, strip position 0 shows logical
            // tab 2.
            int correctedPosition = mRightToLeftLayout ? (getCount() - position - 1) : position;

            // automatically add tab title if tab titles exist,
            // else add icons
            if (mTabTitles != null) {
                View tabTitleView = inflateThemedView(mActivity, R.layout.dialog_tab_title_with_drawable);
                // A weight of 1 makes all tabs share the strip width equally.
                tabTitleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mActionbarHeight, 1));
                IconTextView tabTitleTextView = tabTitleView.findViewById(R.id.dialog_tab_title);
                // The drawable array defines getCount, so this index is always in range. Titles
                // and descriptions may be shorter, so they are bounds-checked below.
                Drawable titleDrawable = ContextCompat.getDrawable(mActivity, mDrawableResIds[correctedPosition]);
                tabTitleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(titleDrawable, null, null, null);
                // Tabs past the end of the titles array keep the layout's default text.
                if (mTabTitles != null && correctedPosition < mTabTitles.length) {
                    setTabTitleTextToTextView(tabTitleView, mTabTitles[correctedPosition]);
                }
                if (mTabContentDescriptions != null && correctedPosition < mTabContentDescriptions.length) {
                    String contentDescription = mTabContentDescriptions[correctedPosition];
                    Util.setTooltipText(tabTitleView, contentDescription);
                }
                return tabTitleView;
            } else {
                IconImageView iconImageView = (IconImageView) inflateThemedView(mActivity, R.layout.dialog_tab_title_icon);
                iconImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mActionbarHeight, 1));
                iconImageView.setImageResource(mDrawableResIds[correctedPosition]);
                if (mTabContentDescriptions != null && correctedPosition < mTabContentDescriptions.length) {
                    iconImageView.setContentDescription(mTabContentDescriptions[correctedPosition]);
                    // The tooltip reuses the content description that was just set.
                    Util.setTooltipText(iconImageView, iconImageView.getContentDescription());
                }

                // A borderless ripple background is applied only when round corners are on.
                if (Settings.Ui.getRoundCorners(mActivity)) {
                    TypedValue outValue = new TypedValue();
                    mActivity.getTheme().resolveAttribute(
                            R.attr.selectableItemBackgroundBorderless, outValue, true);
                    iconImageView.setBackgroundResource(outValue.resourceId);
                }
                return iconImageView;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns null because the custom tab views carry their own titles.
            return null;
        }
    }

    /**
     * Page adapter whose count comes from the icons first, then from the titles, and is 0 when
     * both are null.
     */
    private class TabsPagerAdapter extends PagerAdapter {

        private int[] mDrawableResIds;
        private String[] mTitles;

        TabsPagerAdapter(int[] drawableResIds) {
            mDrawableResIds = drawableResIds;
        }

        TabsPagerAdapter(String[] titles) {
            mTitles = titles;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int correctedPosition = position;
            if (mRightToLeftLayout) {
                correctedPosition = getCount() - position - 1;
            }
            // Gets the inflater from the container's context and passes the mirrored, logical
            // index to the subclass.
            return getTabContentView((LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE), container, correctedPosition);
        }

        @Override
        public int getCount() {
            if (mDrawableResIds != null) {
                return mDrawableResIds.length;
            }
            if (mTitles != null) {
                return mTitles.length;
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so an identity comparison is enough.
            return object == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int correctedPosition = position;
            if (mRightToLeftLayout) {
                correctedPosition = getCount() - position - 1;
            }
            // Only title-based adapters return page titles; with icons, mTitles is null.
            return mTitles != null ? mTitles[correctedPosition] : null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }

}
