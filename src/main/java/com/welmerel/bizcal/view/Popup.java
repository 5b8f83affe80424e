/*
 * Shows the items of one touched day in a PopupWindow placed over that day's cell in a month grid,
 * and sends taps on it on to the activity. The constructor records the touched day, today and the
 * cell's screen rect, then init inflates the layout, builds the headline, list adapter and empty
 * text. showInMonthView must run before updatePopupWindowMonthView, because it stores the parent
 * view and its height and fills the adapter. updatePopupWindowMonthView measures every row to size
 * the window, and getPopupLocationOnMonthView turns that size into x and y. The two share
 * mCalculatedPopupWidth and mPopupBottomOrTop across repeated updates.
 */
package com.welmerel.bizcal.view;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class Popup 
implements android.view.View.OnClickListener, PopupAdapter.PopupAdapterListener{
	/**
	 * Static, so it is shared by all instances and replaced each time init runs.
	 */
	private static Resources mRes; 
	//Class fields
	private TextView emptyView;
	private TextView mPopupHeadline;
	/**
	 * Height reserved for the empty text when the day has no items.
	 */
	private int mMinimumRowHeight;
	/**
	 * Zero until the first update. After that it only grows, up to the screen width, so a repeated
	 * update never narrows the popup.
	 */
	private int mCalculatedPopupWidth;
	private int mJulianToday;
	private int mTouchedJulianDay;
	private int mTouchedYear;
	private int mDayOfTheMonth;
	private long mDayStartTime;
	private String mTodaysWeekday;
	private int mPopupDropdownExtraPadding;
	private int mHeaderHeight;
	private int mHeaderIconWidth;
	/**
	 * Left plus right padding of the root layout, added to each measured row width so the padding
	 * does not clip content.
	 */
	private int mPopupBackgroundShadowPadding;
	private int mPopupTabletPadding;
    // Result of updatePopup will be set to the correct int depending on whether the popup shows
    // above or below the selected day. This is important to determine the correct extra padding
    private int mPopupBottomOrTop = 0;
    /**
     * Captured in showInMonthView and used as the usable height when checking whether the popup
     * fits above or below the cell.
     */
    private int mParentRootViewHeight;
    /**
     * Copy of the touched cell's rect. It stays all zero if the caller passes null.
     */
    private final Rect mPopupLocation = new Rect();
	private float mMinimumWidth;

	//Objects
	private final MainActivity mActivity;
	private PopupWindow mPopupWindow;
	private PopupAdapter mPopupAdapter;
	private LinearLayout mRootView;
	private View mParentView;

	@Override
	public void onItemClick(BaseItem item) {
		// Dismiss first, then reset the touched day to -1, so the popup no longer counts as open
		// for a day before the editor opens.
		mPopupWindow.dismiss();
		setTouchedJulianDay(-1);
		mActivity.editEvent(item, true);
	}
	
	@Override
	public void onItemLongClick(BaseItem item) {
		// Birthdays and modifiable items open the editor. Any other item is handed to copyEvents
		// as a one-element array.
		if(item instanceof Birthday || item.isCanModify()) {
			mActivity.editEvent(item);
		} else {
			mActivity.copyEvents(new BaseItem[]{item}, false, false);
		}
		
		mPopupWindow.dismiss();
	}
	
	public Popup(MainActivity a, int julianDay, Rect popupLocationRect, long time) {
		this.mActivity = a;

		if(a == null) {
			return;
		}
		mTouchedJulianDay = julianDay;
		// Today's Julian day is read from the current clock before temp is moved to the touched
		// time, because the same Calendar is reused.
		Calendar temp = Calendar.getInstance();
		mJulianToday = SharedDateTimeUtil.getJulianDay(temp);
		temp.setTimeInMillis(time);
		mTouchedYear = temp.get(Calendar.YEAR);
		mDayOfTheMonth = temp.get(Calendar.DAY_OF_MONTH);
		mTodaysWeekday = DateFormat.format("EEEE ", temp).toString();
		mDayStartTime = time;
		// init has to run after the date fields are set, because the headline and adapter read
		// them.
		init();

		// Copied field by field, so later changes to the caller's rect do not move the popup.
		if (popupLocationRect != null) {
			mPopupLocation.top = popupLocationRect.top;
			mPopupLocation.bottom = popupLocationRect.bottom;
			mPopupLocation.right = popupLocationRect.right;
			mPopupLocation.left = popupLocationRect.left;
		}
	}

	@SuppressLint({"InflateParams", "ObsoleteSdkInt"})
	private void init() {
		mRes = mActivity.getResources();
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		mRootView = (LinearLayout) inflater.inflate(R.layout.popup_day,null);

		//Initialize popup window
		mPopupWindow = new PopupWindow(mActivity);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.animation_popup_up);
		mMinimumWidth = mRes.getDimension(R.dimen.day_popup_minimum_width);
		// Header height uses a separate dimension on Windows. The icon width always uses the
		// standard header height.
		mHeaderHeight = (int) mRes.getDimension(Util.isWindows()? R.dimen.day_popup_header_height_windows : R.dimen.day_popup_header_height);
		mHeaderIconWidth = (int) mRes.getDimension(R.dimen.day_popup_header_height);
		mPopupBackgroundShadowPadding = (mRootView.getPaddingLeft() + mRootView.getPaddingRight());
		mPopupTabletPadding = (int) mRes.getDimension(R.dimen.day_popup_padding_tablet_end);
		mPopupDropdownExtraPadding = (int) mRes.getDimension(R.dimen.day_popup_dropdown_extra_padding);
		mMinimumRowHeight = (int) mRes.getDimension(R.dimen.day_popup_row_height);

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mRootView.findViewById(R.id.popup_headline_container).setOnClickListener(this);

		mPopupHeadline = (TextView) mRootView.findViewById(R.id.popup_headline);
		// Same RGB as the headline text at alpha 128, used for the smaller second half of the
		// headline.
		int alphaColor = Color.argb(128, Color.red(mPopupHeadline.getCurrentTextColor()), Color.green(mPopupHeadline.getCurrentTextColor()), Color.blue(mPopupHeadline.getCurrentTextColor()));
		String dayOfTheMonth = mTodaysWeekday + ", " + mDayOfTheMonth + ".";

		// The touched day is compared with today's Julian day and with today plus one to choose
		// the "today" or "tomorrow" label. Any other day shows its weekday followed by the
		// formatted month and day.
		if(mTouchedJulianDay == mJulianToday) {
			mPopupHeadline.setText(getPopupHeaderString(mActivity.getString(R.string.today), dayOfTheMonth, alphaColor));
		} else if (mTouchedJulianDay == mJulianToday + 1) {
			mPopupHeadline.setText(getPopupHeaderString(mActivity.getString(R.string.tomorrow), dayOfTheMonth, alphaColor));
		} else {
			String monthDay = SharedDateTimeUtil.formatMonthDay(mActivity, mDayStartTime, TimeZone.getDefault(), mTouchedYear, false);
			mPopupHeadline.setText(getPopupHeaderString(mTodaysWeekday, monthDay, alphaColor));
		}

		IconImageButton mNewEventButton = (IconImageButton) mRootView.findViewById(R.id.popup_new_event);
		Util.setTooltipText(mNewEventButton, mActivity.getString(R.string.create_event));
		mNewEventButton.setOnClickListener(this);

		// Tablets get the 24dp add icon in place of the layout's default.
		if(Util.isTablet(mActivity)) {
			mNewEventButton.setImageResource(R.drawable.ic_add_24dp);
		}

		ListView popupListView = (ListView) mRootView.findViewById(R.id.popup_event_list);
		mPopupAdapter = new PopupAdapter(mActivity, mTouchedJulianDay, mJulianToday ,mTouchedYear, popupListView, this);
		popupListView.setDivider(null);
		popupListView.setAdapter(mPopupAdapter);

		emptyView = (TextView) mRootView.findViewById(R.id.popup_empty_text);
		emptyView.setOnClickListener(this);
		emptyView.setText(mTouchedJulianDay == mJulianToday ? R.string.no_events_today : R.string.no_events_this_day);
		popupListView.setEmptyView(emptyView);
		// Theme setting 3 paints the card background black.
		if(Settings.Themecolor.getTheme(mActivity) == 3) {
			CardView cardView = (CardView) mRootView.findViewById(R.id.popup_card_view);
			cardView.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.black));
		}
		
	}

	/**
	 * The first string keeps full size. From its end onward, two spaces and the second string are
	 * scaled to 0.75 and tinted. For "Today" the spans run from index 5 to the end.
	 */
	private SpannableStringBuilder getPopupHeaderString(String firstHalfString, String secondHalfString, int alphaColor) {
		SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(firstHalfString);
		int smallerTextStart = spannableBuilder.length();
		spannableBuilder.append("  ").append(secondHalfString);
		spannableBuilder.setSpan(new RelativeSizeSpan(0.75f), smallerTextStart, spannableBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannableBuilder.setSpan(new ForegroundColorSpan(alphaColor), smallerTextStart, spannableBuilder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return spannableBuilder;
	}

	@Override
	public void onClick(View v) {
		// The new-event button and the empty text both create an event starting at the touched
		// day.
		if(v.getId() == R.id.popup_new_event || v.getId() == R.id.popup_empty_text) {
			mPopupWindow.dismiss();
			setTouchedJulianDay(-1);
			mActivity.createEvent(mDayStartTime);
		} else if (v.getId() == R.id.popup_headline_container){
			mPopupWindow.dismiss();
			mActivity.setShownTime(mDayStartTime, false);
			setTouchedJulianDay(-1);
            mActivity.changeNavigation(3, true);
		}

	}
	
	public void showInMonthView(View parentView, List<BaseItem> dayEvents) {
		mParentView = parentView;
        mParentRootViewHeight = mParentView.getMeasuredHeight();
		// Content and items are set before measuring, so the first update sees the real rows.
		mPopupWindow.setContentView(mRootView);
		mPopupAdapter.setEventsList(dayEvents);
		// needs to be measured before showing
		mRootView.measure(0, 0);
		// Shown at the origin first. The update call below gives it its real size and position.
		mPopupWindow.showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
		updatePopupWindowMonthView();
	}
	
	@SuppressWarnings("deprecation")
	public void updatePopupWindowMonthView() {
		//get screen dimensions
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


		//get dimensions of the popup window
		int popupHeight = Math.round(mHeaderHeight + mRes.getDimension(R.dimen.day_popup_divider_height) + mRootView.getPaddingTop() + mRootView.getPaddingBottom());
		if(mPopupAdapter.getCount() == 0) {
			popupHeight += mMinimumRowHeight;
		}
		int popupHeightFromTitle = 0;
		View cachedItem = null;
		// The throwaway FrameLayout is only a parent for getView. cachedItem is passed back as the
		// convert view, so one view is reused to measure every row.
		FrameLayout frameLayout = new FrameLayout(mActivity);
		int itemsCount = mPopupAdapter.getCount();
		int maxTextWidth = 0;
		float perColumnTitleHeight = 0;
		for (int index = 0; index < itemsCount; index++) {
			cachedItem = mPopupAdapter.getView(index, cachedItem, frameLayout);
			// measure(0, 0) is UNSPECIFIED, so widths are the natural single-line widths.
			cachedItem.measure(0, 0);
			// Set max width
			int currentWidth = (int) (cachedItem.getMeasuredWidth() + mPopupBackgroundShadowPadding);
			popupHeight += cachedItem.getMeasuredHeight();
			// A row wider than the screen will wrap. Such rows are counted, and the extra height
			// per row is worked out once from the first one's title font.
			if (currentWidth > metrics.widthPixels) {
				// Let's get a Title TextView, to get the pixel height of that font to adapt the height accordingly if the title wraps
				popupHeightFromTitle++;
				if(perColumnTitleHeight == 0) {
					TextView tv = (TextView) cachedItem.findViewById(R.id.popup_row_event_title);
					float titleFontHeight = tv.getPaint().getFontSpacing();
					// only 2 extra lines per column -> remove the row height
					perColumnTitleHeight = Math.max((titleFontHeight * 2) + mRes.getDimension(R.dimen.divider_thick) - Math.max(mRes.getDimension(R.dimen.day_popup_row_height), mMinimumRowHeight), 1f);
				}

			}
			maxTextWidth = Math.max(currentWidth, maxTextWidth);
		}

		// With no rows, width comes from the empty text alone.
		if(mPopupAdapter.getCount() == 0) {
			emptyView.measure(0, 0);
			int width = emptyView.getMeasuredWidth() + mPopupBackgroundShadowPadding;
			maxTextWidth = width;
		}

		// Only the first update includes the header's minimum width: icon, padding, headline text
		// and tablet end padding.
		if(mCalculatedPopupWidth == 0) {
			mPopupHeadline.measure(0, 0);
			int headerMinimumWidth =  mHeaderIconWidth + mPopupBackgroundShadowPadding + mPopupHeadline.getMeasuredWidth() + mPopupTabletPadding;
			mCalculatedPopupWidth = Math.max(maxTextWidth, headerMinimumWidth);
		} else {
			mCalculatedPopupWidth = Math.max(mCalculatedPopupWidth, maxTextWidth);
		}


		// Set minimum width
		mCalculatedPopupWidth = (int) Math.max(mCalculatedPopupWidth, mMinimumWidth);
		// The current screen's width does not need to be exceeded
		mCalculatedPopupWidth = Math.min(mCalculatedPopupWidth, metrics.widthPixels);

		// Extra height is added only when the month-title setting is positive and some rows wrap.
		// For example, 3 wrapped rows at 14 px add 42 px.
		if(Settings.Month.getMonthTitleInPopup(mActivity) > 0 && popupHeightFromTitle > 0) {
			popupHeight += popupHeightFromTitle * perColumnTitleHeight;
		}

		// Root padding minus the dropdown extra padding gives how far the popup may overlap the
		// cell's edges.
		int extraTopPadding = mRootView.getPaddingTop() - mPopupDropdownExtraPadding;
		int extraBottomPadding = mRootView.getPaddingBottom() - mPopupDropdownExtraPadding;
		int topOverlappingHeight = (int) mRes.getDimension(R.dimen.day_popup_top_overlap_height);

		// When the popup fits neither above nor below the cell, its height is cut to the larger
		// side's room and that side is pinned. For example, with top 300, extraTop 10 and overlap
		// 20, there is 340 above. With root 1000 and bottom 400 there is 610 below. A height of
		// 700 fits neither, so it becomes 610 with side 1.
		if (mPopupLocation.top + (extraTopPadding * 2) + topOverlappingHeight - popupHeight < 0 && (mParentRootViewHeight + extraTopPadding - mPopupLocation.bottom) < popupHeight) {
			if (mPopupLocation.top > mParentRootViewHeight - mPopupLocation.bottom) {
				popupHeight = mPopupLocation.top + (extraTopPadding * 2) + topOverlappingHeight;
				mPopupBottomOrTop = 2;
			} else {
				popupHeight = mParentRootViewHeight - mPopupLocation.bottom + extraTopPadding;
				mPopupBottomOrTop = 1;
			}
		}

		int extraLeftPadding = mRootView.getPaddingLeft() - mPopupDropdownExtraPadding;
		// With a permanent drawer, the visible weekday columns are counted (6 or 7, minus Sunday
		// if hidden). A cell whose right edge lies in the last column loses its left overlap. For
		// example, width 1400 over 7 columns is 200 each, and right 1250 gives 6.25, which is more
		// than 6.
		if (Util.drawerIsShownPermanently(mActivity)) {
			int visibleWeekdays = Settings.Month.getMonthShowSaturday(mActivity) ? 7 : 6;
			if (!Settings.Month.getMonthShowSunday(mActivity)) {
				visibleWeekdays--;
			}
			float widthOfOneDay = metrics.widthPixels / (float) visibleWeekdays;
			if (mPopupLocation.right / widthOfOneDay > visibleWeekdays - 1) {
				extraLeftPadding = 0;
			}
		}

		int[] placement = getPopupLocationOnMonthView(extraTopPadding, extraLeftPadding, extraBottomPadding, popupHeight);
		// Moves and resizes the popup that is already showing.
		mPopupWindow.update(mParentView, placement[0], placement[1], mCalculatedPopupWidth, popupHeight);
    }

	/**
	 * get position where to place the popup
	 * @return array{x,y}
	 */
	private int[] getPopupLocationOnMonthView(int extraTopPadding, int EXTRA_LEFT_PAD, int extraBottomPadding, int newHeight) {
		int[] location = new int[3];
		// Aligns the popup's right edge with the cell's right edge plus the overlap.
		int x = mPopupLocation.right - mCalculatedPopupWidth + EXTRA_LEFT_PAD;
		int y;

		// The first side is chosen by whether the popup fits above. Once mPopupBottomOrTop is 1 or
		// 2, this condition keeps picking the same branch.
		if ((mPopupLocation.top + extraTopPadding) - newHeight + extraTopPadding < 0 && mPopupBottomOrTop != 2 || mPopupBottomOrTop == 1) {
			mPopupBottomOrTop = 1;
			y = mPopupLocation.top + extraTopPadding + (newHeight - (extraTopPadding * 2) + mPopupLocation.height());
			mPopupWindow.setAnimationStyle(R.style.animation_popup_down);
		} else {
			mPopupBottomOrTop = 2;
			y = mPopupLocation.top + extraBottomPadding;
			mPopupWindow.setAnimationStyle(R.style.animation_popup_up);
		}

		// A popup that would start off-screen is shifted right by its width minus the cell width
		// and both overlaps. For example, width 500, right 200 and pad 10 give x -290. With cell
		// width 150 it shifts by 330, so x becomes 40.
		if (x < 0) {
			int translateLeft = mCalculatedPopupWidth - mPopupLocation.width() - (EXTRA_LEFT_PAD * 2);
			x = x + translateLeft;
		}

		// Cells touching the left border pin the popup to x 0, overriding the shift above.
		x = mPopupLocation.left == 0 ? 0 : x;		//fix to the left border

		location[0] = x;
		location[1] = y;

		return location;
	}
	
	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}
	
	/**
	 * -1 marks that no day is touched and is set whenever the popup dismisses itself.
	 */
	public void setTouchedJulianDay(int julianDay) {
		this.mTouchedJulianDay = julianDay;
	}
	
	public PopupAdapter getPopupAdapter() {
		return mPopupAdapter;
	}
}
