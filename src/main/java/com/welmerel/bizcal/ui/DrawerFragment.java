/*
 * Builds the app's navigation drawer: a fixed eight-row list plus a purchase card that is hidden
 * for pro users. Rows 0 to 4 are the calendar views, each with a date caption for the time the
 * host shows. Row 5 is a disabled divider, and rows 6 and 7 are calendars and settings with icons.
 * The host must be MainActivity, which supplies the shown times, the selected position and the
 * price, and receives clicks through onNavigationChange. Colors are resolved once in onCreate and
 * reused by the adapter. getTitle and getSubTitle expose the same captions to the host, and
 * updateList re-binds rows after the host changes state.
 */
package com.welmerel.bizcal.ui;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.calendar.R;

import java.util.Calendar;
import java.util.Locale;

public class DrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    ListView mListView;
    CardView mGoProItemLayout;
    private TextView mGoProPrice;

    private int mActivatedColor;
    private int mBackgroundColor;

    private DrawerAdapter mAdapter;

    private boolean isRussianLanguage;

    private MainActivity mActivity;
    private int mTodayJulianDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host activity to be MainActivity, or a ClassCastException is
        // thrown here.
        mActivity = (MainActivity) getActivity();

        // Today's Julian day is cached as the baseline for the relative-day subtitles. onResume
        // compares against it to detect a date change.
        mTodayJulianDay = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());

        int theme = Settings.Themecolor.getTheme(mActivity);
        TypedValue typed_value = new TypedValue();
        // The theme attribute resolves to a resource id, which is then turned into a color, so the
        // attribute must reference a color resource.
        mActivity.getTheme().resolveAttribute(R.attr.drawer_active_bg, typed_value, true);
        mActivatedColor = ContextCompat.getColor(mActivity, typed_value.resourceId);

        // When the drawer top color differs from the theme's default, the highlight color comes
        // from ThemeUtil instead of the theme attribute.
        if (ThemeUtil.getDrawerTopDefaultColor(theme) != ThemeUtil.getDrawerTopColor(mActivity, theme)) {
            mActivatedColor = ThemeUtil.getDrawerActiveBgColor(mActivity, true);
        }
        // Used as the non-activated background of primary rows, both in their state-list drawable
        // and when binding.
        mBackgroundColor = ThemeUtil.getDrawerTopColor(mActivity, theme);

        mAdapter = new DrawerAdapter();

        // Read once here and used only by the week caption, which strips a fixed pattern from the
        // formatted header for Russian.
        isRussianLanguage = Locale.getDefault().getLanguage().equals("ru");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_drawer, container, false);

        mListView = (ListView) rootView.findViewById(R.id.drawer_list);
        mGoProItemLayout = (CardView) rootView.findViewById(R.id.drawer_gopro_item_layout);
        mGoProPrice = (TextView) rootView.findViewById(R.id.drawer_gopro_item_price);

        // Users with pro status never see the purchase card.
        if (!SettingsHelper.ProStatus.getSimpleCalendarProStatus(mActivity)) {
            initGoProIcon();
        } else {
            mGoProItemLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Fills the price line and wires the card's click. The price may be null, for example when
     * none is known yet, and then the price line is hidden instead of showing a template with no
     * value.
     */
    public void initGoProIcon() {
        String proItemPrice = mActivity.getProItemPrice();

        if (mGoProPrice != null) {
            if (proItemPrice != null) {
                String priceText = getString(R.string.for_only, proItemPrice);

                // The span starts where the price appears in the localized template and runs to
                // the end of the text, so the price and anything after it are drawn 1.2 times
                // larger.
                int priceStart = priceText.indexOf(proItemPrice);

                Spannable spannable = new SpannableStringBuilder(priceText);
                spannable.setSpan(new RelativeSizeSpan(1.2f), priceStart, priceText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mGoProPrice.setText(spannable);

                mGoProPrice.setVisibility(View.VISIBLE);
            } else {
                mGoProPrice.setVisibility(View.GONE);
            }
        }

        if (mGoProItemLayout != null) {
            // Tapping the card hands control to the host's purchase flow.
            mGoProItemLayout.setOnClickListener((View v) -> mActivity.launchPurchaseFlow());
        }
    }

    /**
     * Acts only on a real change of visibility. Before the card is shown again, it is
     * re-initialised so the price reflects the host's current value.
     */
    public void showOrHideGoProItem(boolean show) {
        if (mGoProItemLayout != null) {
            boolean showing = (mGoProItemLayout.getVisibility() == View.VISIBLE);

            if (!showing && show) {
                initGoProIcon();
                mGoProItemLayout.setVisibility(View.VISIBLE);
            } else if (showing && !show) {
                mGoProItemLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter and listeners are attached here because the list view exists only after
        // onCreateView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setBackgroundColor(ThemeUtil.getDrawerBottomColor(mActivity, Settings.Themecolor.getTheme(mActivity)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the date rolled over while the fragment was paused, the cached day is updated first
        // so subtitles count from the new today, and then the host refreshes its title.
        int todayJulianDay = SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
        if (todayJulianDay != mTodayJulianDay) {
            mTodayJulianDay = todayJulianDay;
            mActivity.refreshActionBarTitle(false);
        }
        // The theme is read again on every resume, so a theme chosen elsewhere repaints the list
        // background.
        int theme = Settings.Themecolor.getTheme(mActivity);
        mListView.setBackgroundColor(ThemeUtil.getDrawerBottomColor(mActivity, theme));
        mListView.invalidate();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row position is passed unchanged as the navigation point. The row order therefore
        // matches the point numbering of getTitleText, and the divider row is disabled so it never
        // reaches here.
        mActivity.onNavigationChange(position);
    }

    public void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the same caption that the adapter draws under the row title, for example the month
     * and year for point 1.
     */
    public String getTitle(final int navigationPoint, boolean useRange) {
        return mAdapter.getSecondaryText(navigationPoint);
    }

    public String getSubTitle(final int navigationPoint) {
        return mAdapter.getTertiaryText(navigationPoint);
    }

    // Navigation points: 0 year, 1 month, 2 week, 3 day, 4 agenda, 6 calendars, 7 settings, -2 search.
    public static int getTitleText(final int navigationPoint) {
        // Point 5 and any unlisted value throw. The divider row at position 5 never gets here
        // because bindView returns early for it.
        if (navigationPoint == 0) {
            return R.string.year;
        } else if (navigationPoint == 1) {
            return R.string.month;
        } else if (navigationPoint == 2) {
            return R.string.week;
        } else if (navigationPoint == 3) {
            return R.string.day;
        } else if (navigationPoint == 4) {
            return R.string.agenda;
        } else if (navigationPoint == 6) {
            return R.string.calendars;
        } else if (navigationPoint == -2) {
            return R.string.search;
        } else if (navigationPoint == 7) {
            return R.string.settings;
        }
        throw new IllegalArgumentException("Illegal navigation point.");
    }

    private class DrawerAdapter extends BaseAdapter {
        /**
         * Captured once when the adapter is built and passed to the day and agenda formatting.
         */
        private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

        DrawerAdapter() {
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        // View types: 0 primary item, 1 secondary item, 2 divider, 3 divider with margin.
        @Override
        public int getItemViewType(int position) {
            // Example: position 3 gives 0 (primary row), 5 gives 2 (divider), 7 gives 1 (secondary
            // row).
            if (position == 5) {
                return 2;
            } else if (position < 5) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no data object; a position alone identifies both the row and its
            // navigation point.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the divider is disabled, so it cannot be clicked or selected.
            return !(position == 5);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int viewType = getItemViewType(position);
            View view = convertView;
            // Recycled views are reused as is. ListView hands back only views of the same type, so
            // only binding is needed.
            if (convertView == null) {
                view = newView(viewType, parent);
            }
            bindView(position, viewType, view);
            return view;
        }

        private View newView(int viewType, ViewGroup parent) {
            int resId = 0;

            if (viewType == 2) {
                resId = R.layout.fragment_drawer_divider;
            } else if (viewType == 3) {
                resId = R.layout.fragment_drawer_divider_margin;
            } else if (viewType == 0) {
                resId = R.layout.fragment_drawer_item_primary;
            } else if (viewType == 1) {
                resId = R.layout.fragment_drawer_item_secondary;
            }

            LayoutInflater inflater = mActivity.getLayoutInflater();
            View v = inflater.inflate(resId, parent, false);

            // Divider views keep the layout's background. Item rows get a state list that shows
            // the highlight color when activated and the default otherwise: mBackgroundColor for
            // primary rows, and transparent (color 0) for secondary rows.
            if (viewType != 2 && viewType != 3) {
                final int backgroundColor;
                if (viewType == 0) {
                    backgroundColor = mBackgroundColor;
                } else {
                    backgroundColor = 0;
                }
                StateListDrawable activatedStateList = new StateListDrawable();
                activatedStateList.addState(new int[]{android.R.attr.state_activated},
                        new ColorDrawable(mActivatedColor));
                activatedStateList.addState(new int[]{},
                        new ColorDrawable(backgroundColor));
                v.setBackgroundDrawable(activatedStateList);
            }
            return v;
        }

        private void bindView(int position, int viewType, View view) {
            if (viewType == 2 || viewType == 3) {
                return;
            }

            // Activation follows the host's selected position, so the highlighted row changes
            // after updateList.
            view.setActivated(position == mActivity.getSelectedPosition());

            final int theme = Settings.Themecolor.getTheme(mActivity);

            // For primary rows this replaces the state-list drawable from newView with a plain
            // color. Both branches are needed because a recycled view may arrive in the other
            // state.
            if (viewType == 0 && !view.isActivated()) {
                view.setBackgroundColor(ThemeUtil.getDrawerTopColor(mActivity, theme));
            } else if (viewType == 0 && view.isActivated()) {
                view.setBackgroundColor(mActivatedColor);
            }

            final TextView titleView = (TextView) view.findViewById(R.id.drawer_item_title);
            // Layouts without a title view are left with only the background set above.
            if (titleView == null) {
                return;
            }

            // Theme 22 gets black text on activated rows; all other cases use the drawer top text
            // color.
            if (view.isActivated() && Settings.Themecolor.getTheme(mActivity) == 22) {
                titleView.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
            } else {
                titleView.setTextColor(ThemeUtil.getDrawerTopTextColor(mActivity, theme));
            }

            final IconImageView iconView = (IconImageView) view.findViewById(R.id.drawer_item_icon);
            final TextView dateView;

            // The position doubles as the navigation point, so positions 0 to 4 and 6 to 7 each
            // map to a title string.
            titleView.setText(DrawerFragment.getTitleText(position));
            if (viewType == 0) {
                int dayTextColor = ThemeUtil.getDrawerTopDateColor(mActivity, theme);

                dateView = (TextView) view.findViewById(R.id.drawer_item_date);
                // Primary rows show the current date caption, which is why updateList must run
                // after the host moves to another date.
                dateView.setText(getSecondaryText(position));

                if (view.isActivated() && Settings.Themecolor.getTheme(mActivity) == 22) {
                    dateView.setTextColor(ContextCompat.getColor(mActivity, R.color.black));
                } else {
                    dateView.setTextColor(dayTextColor);
                }
            } else {
                // Secondary rows use the bottom content color for both icon and title, overriding
                // the title color set above.
                int itemTextColor = ThemeUtil.getDrawerBottomContentColor(mActivity, theme);

                iconView.setImageDrawable(getDrawable(position));
                iconView.setIconColor(itemTextColor);
                titleView.setTextColor(itemTextColor);
            }
        }

        String getSecondaryText(final int navigationPoint) {
            // Returns an empty string while the fragment is detached, because string resources and
            // host data are not available then.
            if (!isAdded()) return "";

            if (navigationPoint == 0) {
                Calendar time = mActivity.getShownTimeSelected();
                // Start and end are the same selected time, so the range covers a single year.
                return DateTimeUtil.formatYearRange(mActivity, time, time);
            } else if (navigationPoint == 1) {
                Calendar time = mActivity.getShownTimeSelected();
                // The flags leave out the day, so the caption shows only the month and year of the
                // selected time.
                return SharedDateTimeUtil.formatDateRange(mActivity,
                        time.getTimeInMillis(), time.getTimeInMillis(),
                        DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR,
                        time.getTimeZone().getID());
            } else if (navigationPoint == 2) {
                // The week caption spans the host's shown start and end, with abbreviated month
                // names.
                String header = (SharedDateTimeUtil.formatDateRange(mActivity,
                        mActivity.getShownTimeStart().getTimeInMillis(),
                        mActivity.getShownTimeEnd().getTimeInMillis() + 1,
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE, mActivity.getShownTimeStart().getTimeZone().getID()));
                if (isRussianLanguage) {
                    // replaceAll takes a regular expression, so the dot in the pattern matches any
                    // character, not only a period.
                    return header.replaceAll(" \u0433.", "");
                }
                return header;
            } else if (navigationPoint == 3) {
                Calendar time = mActivity.getShownTimeSelected();
                // Day and agenda rows share the same month-day caption of the selected time.
                return SharedDateTimeUtil.formatMonthDay(mActivity, time, mCurrentYear, true, -1);
            } else if (navigationPoint == 4) {
                Calendar time = mActivity.getShownTimeSelected();
                return SharedDateTimeUtil.formatMonthDay(mActivity, time, mCurrentYear, true, -1);
            } else if (navigationPoint == 6) {
                return DrawerFragment.this.getString(R.string.manage);
            } else if (navigationPoint == -2) {
                return DrawerFragment.this.getString(R.string.search);
            } else if (navigationPoint == 7) {
                return DrawerFragment.this.getString(R.string.settings);
            }
            // Reached for the divider position and for any unknown point.
            throw new IllegalArgumentException("Illegal navigation point.");
        }

        /**
         * Only week (2) and day (3) can have a subtitle; every other point gets null.
         */
        String getTertiaryText(final int navigationPoint) {
            if (!isAdded()) return "";

            if (navigationPoint == 2 || navigationPoint == 3) {
                int startDay = mActivity.getShownTimeStart().get(Calendar.DAY_OF_YEAR);
                int endDay = mActivity.getShownTimeEnd().get(Calendar.DAY_OF_YEAR);

                // When week numbers are enabled, they take precedence over the relative-day text.
                // For example, start week 14 and end week 15 produce the two-week string, while
                // equal weeks produce the single-week string.
                if (navigationPoint == 2 && Settings.Week.getWeekShowWeekNumbers(mActivity)) {
                    int startWeek = mActivity.getWeekNumberStart().get(Calendar.WEEK_OF_YEAR);
                    int endWeek = mActivity.getWeekNumberEnd().get(Calendar.WEEK_OF_YEAR);
                    if (startWeek == endWeek) {
                        return DrawerFragment.this.getString(R.string.week_date, startWeek);
                    } else {
                        return DrawerFragment.this.getString(R.string.weeks_date, startWeek, endWeek);
                    }
                }

                // The week view continues only when its start and end share a day of the year,
                // which means a single-day range. The day view always continues.
                if (navigationPoint != 3 && startDay != endDay) {
                    return null;
                }

                // Example: if the selected day is three days after today, the difference is 3,
                // which is not covered by today, tomorrow or yesterday below.
                int julianDaysDifference = SharedDateTimeUtil.getJulianDay(mActivity.getShownTimeSelected()) - mTodayJulianDay;

                if (julianDaysDifference == 0) {
                    return DrawerFragment.this.getString(R.string.today);
                } else if (julianDaysDifference == 1) {
                    return DrawerFragment.this.getString(R.string.tomorrow);
                } else if (julianDaysDifference == -1) {
                    return DrawerFragment.this.getString(R.string.yesterday);
                }

                // Continuing the example, 3 becomes "+" followed by the day_number plural for 3. A
                // past day of -3 gets the escaped dash prefix with the same plural for 3.
                int absDifference = julianDaysDifference < 0 ? -julianDaysDifference : julianDaysDifference;
                String prefix = julianDaysDifference < 0 ? "\u2013" : "+";
                return prefix + getResources().getQuantityString(R.plurals.day_number, absDifference, absDifference);
            }
            return null;
        }

        /**
         * Only the two secondary rows (6 and 7) have icons, both tinted with icon_color. bindView
         * calls this only for those rows.
         */
        private Drawable getDrawable(final int navigationPoint) {
            if (navigationPoint == 6) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_calendarstasks_18dp);
                return Util.colorizeDrawable(drawable, ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (navigationPoint == 7) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_settings_18dp);
                return Util.colorizeDrawable(drawable, ContextCompat.getColor(mActivity, R.color.icon_color));
            }
            throw new IllegalArgumentException("Illegal navigation point.");
        }
    }
}
