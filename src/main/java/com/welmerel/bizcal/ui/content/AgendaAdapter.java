/*
 * Feeds a sticky-header list with calendar items grouped by start day, and runs a contextual
 * action mode for selecting them and acting on the selection. setEvents stores the item list and
 * can pad it with one placeholder item per day that has no items. The position methods map list
 * rows onto that list, plus optional loader rows at the top and bottom and an empty-message row.
 * getView and getHeaderView then bind rows and day headers from the list and from settings cached
 * in the constructor. Selection lives in mSelectedIds, which row color boxes, header clicks, date
 * ranges, keyboard shortcuts and the action menu all read or change, and updateViews repaints only
 * the visible rows; chosen items are handed to MainActivity for editing, copying, moving, deleting
 * and similar actions.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.util.ConferenceUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DateDayText;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * One object plays three roles: the list adapter, the sticky-header adapter that groups rows by
 * start day, and the callback of the support action mode that it starts on itself.
 */
public class AgendaAdapter extends BaseAdapter implements StickyListHeadersAdapter, ActionMode.Callback {
    /**
     * Only its visible children are walked by updateViews, so selection changes can be repainted
     * without a full rebind.
     */
    private final StickyListHeadersListView mListView;
    protected BaseActivity mActivity;
    protected LayoutInflater mInflater;
    /**
     * Holds BaseItem ids, not positions. startActionMode replaces this with the caller's list
     * object, and onDestroyActionMode clears whatever list is held at that time, so a list passed
     * in is emptied when the mode ends.
     */
    protected ArrayList<String> mSelectedIds = new ArrayList<>();
    protected ActionMode mActionMode;
    protected boolean mRightToLeftLayout;
    /**
     * Never changed in this class, only read by bindView to decide whether the reminder part of
     * the info line is built; subclasses can turn it off.
     */
    protected boolean mShowReminderTime = true;
    /**
     * A description line limit of 0 hides descriptions altogether; the color box layout and size
     * also decide the header padding that aligns header text with row text.
     */
    protected int mDescriptionMaxLines, mColorBoxLayout, mColorBoxSize, mHeaderPadding;
    protected int mHeaderMinSize, mBadgeSizeInPixels, mColorDisabled, mColorDefault;
    protected boolean mShowEmptyDays, mFadePastEvents;
    /**
     * Created only for a right-to-left layout with a 12-hour clock, and bindView only uses it
     * under the same two conditions, so it is never read while null.
     */
    protected SimpleDateFormat mDateFormatHoursAmPm;
    /**
     * Text sizes in pixels, recomputed each time a new row view is inflated and applied to that
     * row.
     */
    protected float mTextSizeNameText;
    protected float mTextSizeInfoText;
    private final MainActivity mMainActivity;
    /**
     * True when rows appear in the notification popup. There, read-only items can still be
     * selected, empty days are never padded in and weekday coloring is off.
     */
    private final boolean mUsedForNotificationPopup;
    private final int mAllDayIndicator;
    private final boolean mUse24DpCreateIcon;
    private CharSequence mEmptyMessage;
    private List<BaseItem> mEventList;
    /**
     * Only a sort value of -1 is accepted; getHeaderId and getHeaderView throw
     * IllegalStateException for anything else. mMinDay and mMaxDay are the Julian days named in
     * the top and bottom loader rows.
     */
    private int mMinDay, mMaxDay, mSort = -1;
    private boolean mHighlightToday, mSelectedIdsContainsMoreThanOneParentItem;
    /**
     * mCalendar only serves as a formatting helper for right-to-left times; mCalendarWeek is a
     * single shared calendar that every header bind repositions to read a week number.
     */
    private final Calendar mCalendar = Calendar.getInstance(), mCalendarWeek;
    /**
     * Today as a Julian day and its year; updateToday refreshes both, and binds compare start days
     * against mToday.
     */
    private int mToday = SharedDateTimeUtil.getJulianDay(mCalendar), mCurrentYear = mCalendar.get(Calendar.YEAR);
    /**
     * Four text slots filled by DateTimeUtil.getListItemTimes on every bind. bindView reads slot 2
     * as the am/pm marker, may rewrite slot 0 with the start time, and puts slot 3 at the head of
     * the info line.
     */
    private final String[] mTimes = new String[4];
    private final Typeface mIconTypeface;
    private final int mReminderTextColor;
    /**
     * With header/footer enabled the list gains a loader row before and after the items.
     */
    private final boolean mIs24h, mShowHeaderFooter;
    private boolean mThemeColorizeDays;
    /**
     * Background colors keyed by Julian day, supplied from outside through setColorizedDays; when
     * mShowColorizedDays is set they win over every other day color.
     */
    private HashMap<Integer, Integer> mColorizedDays;
    private boolean mShowColorizedDays;

    /**
     * Uses the same activity both as the base activity and as the MainActivity that receives
     * create, edit and other commands.
     */
    public AgendaAdapter(MainActivity activity, StickyListHeadersListView listView, boolean showHeaderFooter, boolean showLoading, boolean usedForNotificationPopup, boolean showEmptyDays) {
        this(activity, activity, listView, showHeaderFooter, showLoading, usedForNotificationPopup, showEmptyDays);
    }

    /**
     * Settings and theme colors are read once here and cached in fields. Later changes to those
     * particular settings only reach a new adapter, except empty-day padding, which
     * setShowEmptyDays can switch.
     */
    @SuppressLint("ObsoleteSdkInt")
    public AgendaAdapter(BaseActivity activity, MainActivity mainActivity, StickyListHeadersListView listView, boolean showHeaderFooter, boolean showLoading, boolean usedForNotificationPopup, boolean showEmptyDays) {
        mActivity = activity;
        mMainActivity = mainActivity;
        mListView = listView;
        mInflater = LayoutInflater.from(activity);
        mIconTypeface = Util.getBC2IconFont(activity);
        mShowHeaderFooter = showHeaderFooter;
        mUsedForNotificationPopup = usedForNotificationPopup;

        mIs24h = DateFormat.is24HourFormat(activity);
        mRightToLeftLayout = Util.isRightToLeft(activity);
        // The am/pm time format is built only in this layout and clock combination, because only
        // then does bindView rebuild the start time and drop the separate am/pm text.
        if (mRightToLeftLayout && !mIs24h) {
            Locale locale = Locale.getDefault();
            mDateFormatHoursAmPm = new SimpleDateFormat(SharedDateTimeUtil.getSimpleDateFormatPatternForTime(false,
                    false, true, locale.getLanguage()), locale);
        }

        mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(activity);
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);

        activity.getTheme().resolveAttribute(R.attr.agenda_item_text_reminder, typedValue, true);
        // Color of the reminder glyph and reminder time inside the info line.
        mReminderTextColor = ContextCompat.getColor(mActivity, typedValue.resourceId);

        mDescriptionMaxLines = Settings.Agenda.getAgendaShowDescription(activity);
        mColorBoxLayout = Settings.Agenda.getAgendaColorBoxLayout(mActivity);
        mColorBoxSize = Settings.Agenda.getAgendaColorBoxSize(mActivity);
        mHeaderPadding = ColoredBox.getHeaderPadding(mActivity, mColorBoxLayout, mColorBoxSize);
        // Header font size scaled by the header font percentage plus bottom padding counted twice.
        // For example, a 20px date size at 120 percent with 8px padding gives 24 + 16 = 40px, used
        // as minimum height for the header text and the create button.
        mHeaderMinSize = (int) (mActivity.getResources().getDimensionPixelSize(R.dimen.agenda_header_text_date) * Settings.UiFontsize.getFontAgendaHeader(mActivity) / 100f + mActivity.getResources().getDimension(R.dimen.agenda_header_padding_bottom) * 2);
        // A header font scale of at least 120 percent switches the header create button to the
        // larger icon.
        mUse24DpCreateIcon = Settings.UiFontsize.getFontAgendaHeader(mActivity) >= 120;
        mBadgeSizeInPixels = ColoredBox.getBoxSizeInPixels(mActivity, mColorBoxSize);
        mAllDayIndicator = DateTimeUtil.getAllDayIndicatorInt(mActivity);
        // Placeholder rows for empty days never appear in the notification popup, whatever the
        // setting says.
        mShowEmptyDays = Settings.Agenda.getAgendaShowEmptyDays(activity) && !usedForNotificationPopup;
        mFadePastEvents = Settings.Ui.getFadePastEvents(activity);

        activity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
        mColorDisabled = ContextCompat.getColor(mActivity, typedValue.resourceId);

        activity.getTheme().resolveAttribute(R.attr.agenda_item_text_primary, typedValue, true);
        mColorDefault = ContextCompat.getColor(mActivity, typedValue.resourceId);
        activity.getTheme().resolveAttribute(R.attr.fade_birthday_badge, typedValue, true);

        // Weekday coloring of row and header backgrounds, also disabled in the popup.
        mThemeColorizeDays = Settings.Agenda.getAgendaColorizeDays(mActivity) && !usedForNotificationPopup;

        // Must run after mActivity is set, because it reads settings through it.
        computeShowColorizedDays();
    }

    /**
     * Keeps a reference to the given list rather than a copy, and when empty days are shown it
     * inserts placeholder items into that same list, so the caller's list changes too. The padding
     * assumes the items are in ascending start-day order.
     */
    public void setEvents(List<BaseItem> events, int sort, boolean highlightToday, int minDay, int maxDay) {
        mEventList = events;
        mSort = sort;
        mHighlightToday = highlightToday;
        mMinDay = minDay;
        mMaxDay = maxDay;

        // Insert dummy items for days without events
        if (mShowEmptyDays) {
            // Walks the days from minDay upward and fills every gap before each item's start day.
            // Example: minDay 100, maxDay 104, items starting on days 101, 101 and 103 produce
            // placeholders for days 100, 102 and 104.
            int current = minDay;
            ListIterator<BaseItem> it = events.listIterator();
            while (it.hasNext()) {
                BaseItem event = it.next();
                while (current < event.getStartDay()) {
                    // ListIterator.add inserts right after the item just returned, so each
                    // placeholder lands after a later day's item; the sort at the end puts them
                    // back in day order.
                    it.add(getEmptyDayDummyItem(current));
                    current++;
                }
                // Moving past the item's start day means a second item on the same day adds
                // nothing. Only start days count, so days covered only by a multi-day item that
                // began earlier still get a placeholder.
                current = event.getStartDay() + 1;
            }

            // Pads the days after the last item up to and including maxDay; with no items at all,
            // every day from minDay to maxDay becomes a placeholder.
            if (current <= maxDay) {
                while (current <= maxDay) {
                    it.add(getEmptyDayDummyItem(current));
                    current++;
                }
            }
            // Restores order after the insertions above, which were out of place.
            EventUtil.sortEvents(mEventList);
        }

        notifyDataSetChanged();
    }

    public void setColorizedDays(HashMap<Integer, Integer> colorizedDays) {
        mColorizedDays = colorizedDays;
    }

    /**
     * A null set of view types means colorized days show everywhere; otherwise the set must
     * contain the string "4". In both cases the month setting for colorized days must also be on.
     */
    private void computeShowColorizedDays() {
        Set<String> showDaysInViewTypes = Settings.Ui.getColorizedDaysViews(mActivity);
        mShowColorizedDays = (showDaysInViewTypes == null
                || showDaysInViewTypes.contains(String.valueOf(4))) && SettingsHelper.Month.getShowColorizedDays(mActivity);
    }

    /**
     * Builds a placeholder for one Julian day. It begins and ends at local midnight of that day
     * and is not all-day. Its id is the prefix "fake_header_item" plus the day, which keeps ids
     * and their hash-based row ids distinct per day and lets getView recognize placeholders by
     * that prefix.
     */
    public static BaseItem getEmptyDayDummyItem(int julianDay) {
        int[] yearMonthDay = SharedDateTimeUtil.julianToGregorian(julianDay);
        Calendar emptyCal = Calendar.getInstance();
        // The Gregorian month from julianToGregorian is 1-based, while Calendar months start at 0,
        // hence the minus one.
        emptyCal.set(yearMonthDay[0], yearMonthDay[1] - 1, yearMonthDay[2], 0, 0, 0);

        BaseItem emptyEvent = new Event();
        emptyEvent.setStartDay(julianDay);
        emptyEvent.setEndDay(julianDay);
        emptyEvent.setBegin(emptyCal.getTimeInMillis());
        emptyEvent.setEnd(emptyEvent.getBegin());
        emptyEvent.setDtstart(emptyEvent.getBegin());
        emptyEvent.setDtend(emptyEvent.getBegin());
        emptyEvent.setId("fake_header_item" + julianDay);
        emptyEvent.setItemId(emptyEvent.getId());
        emptyEvent.setAllDay(false);

        return emptyEvent;
    }

    /**
     * Cheap to call often: it only rebinds when the Julian day has changed since the last check,
     * for example after midnight passes, so highlighting and "past" styling move to the new day.
     */
    public void updateToday() {
        Calendar calendar = Calendar.getInstance();
        int julianDay = SharedDateTimeUtil.getJulianDay(calendar);
        if (mToday != julianDay) {
            mToday = julianDay;
            mCurrentYear = calendar.get(Calendar.YEAR);
            notifyDataSetChanged();
        }
    }

    public void setEmptyMessage(CharSequence message) {
        mEmptyMessage = message;
    }

    public List<BaseItem> getEvents() {
        return mEventList;
    }

    /**
     * With header/footer on, the rows are a top loader, the items and a bottom loader, so three
     * items give 5 rows. An empty list gives 3 rows: loader, empty message, loader. No list at all
     * gives 0 rows in both modes.
     */
    @Override
    public int getCount() {
        if (mShowHeaderFooter) {
            if (mEventList != null) {
                if (mEventList.size() > 0) {
                    return 1 + mEventList.size() + 1;

                } else {
                    return 3;
                }
            } else {
                return 0;
            }

        } else {
            if (mEventList != null) {
                return mEventList.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * With header/footer on, position 0 and the last position are loaders and return null, and the
     * rest shift down by one. For 3 items, positions 1–3 map to items 0–2. For an empty list all
     * three positions return null. Out-of-range positions also give null.
     */
    @Override
    public BaseItem getItem(int position) {
        if (mShowHeaderFooter) {
            if (mEventList != null && mEventList.size() == 0 && position == 1) {
                return null;
            }

            if (position == 0) {
                return null;
            } else if (position == getCount() - 1) {
                return null;
            }
            position -= 1;
        }
        if (mEventList != null && position < mEventList.size() && position >= 0) {
            return mEventList.get(position);

        } else {
            return null;
        }
    }

    /**
     * Sentinel ids mark the special rows: -2 for the top loader, -3 for the bottom loader, -4 for
     * the empty-message row. getItemViewType decodes them, so the values must stay in step.
     */
    @Override
    public long getItemId(int position) {
        if (mShowHeaderFooter) {
            if (mEventList != null && mEventList.size() == 0 && position == 1) {
                return -4;

            } else {
                if (position == 0) {
                    return -2;

                } else if (position == getCount() - 1) {
                    return -3;
                }
            }
        }

        BaseItem item = getItem(position);

        // Real rows use the hash of the item's string id, which keeps ids stable across setEvents
        // calls as long as item ids are; a position without an item yields -1.
        return (item != null) ? item.getId().hashCode() : -1;
    }

    /**
     * The list view may keep row state, such as the checked state in action mode, by these hash
     * ids across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Loader and empty-message rows stay clickable; only the spacer type is disabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != 3;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * View types: 0 for both loader rows, 2 for the empty message, 3 for an id of -5 (spacer), and
     * 1 for everything else, including placeholders for empty days and the -1 id.
     */
    @Override
    public int getItemViewType(int position) {
        long id = getItemId(position);
        if (id == -2 || id == -3) {
            return 0;

        } else if (id == -4) {
            return 2;

        } else if (id == -5) {
            return 3;

        } else {
            return 1;
        }
    }

    /**
     * Hook for subclasses: by default a tap on the color box toggles the item's selection.
     */
    protected void timeBoxClicked(BaseItem baseItem, ColoredBox timeBox) {
        selectItem(baseItem, timeBox);
    }

    /**
     * Hook for subclasses; returning false lets the box's own click handling run.
     */
    protected boolean timeBoxTouched(View v, MotionEvent event) {
        return false;
    }

    /**
     * A box already showing its error state ignores taps. Read-only items cannot be selected
     * outside the notification popup; instead the box shows its error and a snackbar explains that
     * the event can't be edited.
     */
    protected void selectItem(BaseItem baseItem, ColoredBox timeBox) {
        if (timeBox.hasError()) {
            return;
        }

        if (baseItem.isCanModify() || mUsedForNotificationPopup) {
            itemSelected(baseItem.getId());

        } else {
            timeBox.setError();
            if (mActivity != null) {
                SnackbarAndToastUtil.showExtendedSnackbar(mActivity, mActivity.getString(R.string.event_cant_be_edited),
                        0);
            }
        }
    }

    /**
     * Inflates a view per row type only when no recycled view is given, then binds it by type.
     * Item rows carry a ViewHolder in their tag, which bindView and bindEmptyDummyItem depend on.
     */
    @SuppressLint("InlinedApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Everything in this block runs once per new row view. The listeners set here read
        // holder.baseItem when clicked, so rebinding a recycled row only has to update that field.
        if (convertView == null) {
            if (type == 1) {
                // item view
                final ViewHolder holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_agenda_item, parent, false);
                convertView.setTag(holder);

                // cache view fields into the holder
                holder.space = convertView.findViewById(R.id.agenda_item_subtask);
                holder.box = (ColoredBox) convertView.findViewById(R.id.agenda_item_timebox);
                holder.textLayout = (LinearLayout) convertView.findViewById(R.id.agenda_item_layout);
                holder.nameText = (TextView) convertView.findViewById(R.id.agenda_item_name);
                holder.infoText = (TextView) convertView.findViewById(R.id.agenda_item_info);
                holder.iconViewMap = (ImageView) convertView.findViewById(R.id.agenda_item_map);
                holder.iconViewEmail = (ImageView) convertView.findViewById(R.id.agenda_item_email);
                holder.iconViewPhone = (ImageView) convertView.findViewById(R.id.agenda_item_phone);
                holder.iconViewWebsite = (ImageView) convertView.findViewById(R.id.agenda_item_website);
                holder.spaceForPrinting = convertView.findViewById(R.id.agenda_item_space_for_printing);

                // Color box taps and touches go through the overridable hooks, so subclasses
                // change behavior without touching the listener setup.
                holder.box.setOnClickListener(v -> timeBoxClicked(holder.baseItem, holder.box));
                holder.box.setOnTouchListener(this::timeBoxTouched);
                holder.iconViewMap.setOnClickListener(v -> {
                    // The location string is parsed again at click time. Key 0 of the returned map
                    // holds map targets; the other icons use 1 for phone, 2 for email and 3 for
                    // website, matching the icon switch in bindView.
                    String[] action = LocationUtil.getActionsFromLocationString(mActivity, holder.baseItem.getLocation()).get(0);
                    if (action != null) {
                        Intent intentMap = IntentUtil.getIntentMaps(action[0]);
                        try {
                            mActivity.startActivity(intentMap);
                        } catch (ActivityNotFoundException e) {
                            LogUtil.logException(e);
                            Toast.makeText(mActivity, mActivity.getResources().getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                holder.iconViewEmail.setOnClickListener(v -> {
                    String[] action = LocationUtil.getActionsFromLocationString(mActivity, holder.baseItem.getLocation()).get(2);
                    if (action != null) {
                        // A single address opens the mail chooser directly; several addresses open
                        // a list picker through DialogActivity, with each icon kind passing its
                        // own number (5001, 5002, 5003) to DialogActivity.open.
                        if (action.length == 1) {
                            Intent address = IntentUtil.getIntentEmail(action[0]);
                            mActivity.startActivity(Intent.createChooser(address, mActivity.getString(R.string.email)));

                        } else {
                            Bundle bundle = ListPickerDialogFragment.createBundle(mActivity.getString(R.string.send_email), action);
                            DialogActivity.open(mActivity, 5001,
                                    ListPickerDialogFragment.class, bundle);
                        }
                    }
                });
                holder.iconViewPhone.setOnClickListener(v -> {
                    String[] action = LocationUtil.getActionsFromLocationString(mActivity, holder.baseItem.getLocation()).get(1);
                    if (action != null) {
                        if (action.length == 1) {
                            ConferenceUtil.dialNumber(action[0], mActivity);

                        } else {
                            Bundle bundle = ListPickerDialogFragment.createBundle(mActivity.getString(R.string.dial_number), action);
                            DialogActivity.open(mActivity, 5002,
                                    ListPickerDialogFragment.class, bundle);
                        }
                    }
                });
                holder.iconViewWebsite.setOnClickListener(v -> {
                    String[] action = LocationUtil.getActionsFromLocationString(mActivity, holder.baseItem.getLocation()).get(3);
                    if (action != null) {
                        if (action.length == 1) {
                            Intent website = IntentUtil.getIntentWebsite(action[0]);
                            // The website intent is started with the new-task flag, unlike the map
                            // and mail intents.
                            website.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mActivity.startActivity(website);

                        } else {
                            Bundle bundle = ListPickerDialogFragment.createBundle(mActivity.getString(R.string.open_website), action);
                            DialogActivity.open(mActivity, 5003,
                                    ListPickerDialogFragment.class, bundle);
                        }
                    }
                });

                // Scales the size found in the freshly inflated layout, so the scaling never
                // compounds across rows. For example, a 14px title at 120 percent becomes 16.8px.
                mTextSizeNameText = holder.nameText.getTextSize() * Settings.UiFontsize.getFontAgendaTitle(mActivity) / 100f;
                mTextSizeInfoText = holder.infoText.getTextSize() * Settings.UiFontsize.getFontAgendaExtra(mActivity) / 100f;

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNameText);
                // Titles stay on one line unless the full-title setting is on.
                holder.nameText.setSingleLine(!Settings.Agenda.getAgendaShowFullTitle(mActivity));

                holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeInfoText);

                if (mRightToLeftLayout) {
                    holder.nameText.setTextDirection(View.TEXT_DIRECTION_RTL);
                    holder.infoText.setTextDirection(View.TEXT_DIRECTION_RTL);
                }

                // A secondary (right) mouse button press on the row does the same as tapping the
                // color box; other generic motion events go to the view's default handling.
                convertView.setOnGenericMotionListener((v, event) -> {
                    if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                        if (event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                            timeBoxClicked(holder.baseItem, holder.box);
                            return true;
                        }
                    }

                    return v.onGenericMotionEvent(event);
                });

            } else if (type == 0) {
                convertView = mInflater.inflate(R.layout.fragment_agenda_loading, parent, false);

            } else if (type == 2) {
                convertView = mInflater.inflate(R.layout.fragment_agenda_listempty, parent, false);

            } else if (type == 3) {
                // The spacer is a plain view 1px wide with a fixed height taken from a dimension
                // resource.
                convertView = new View(mActivity);
                convertView.setLayoutParams(new AbsListView.LayoutParams(1,
                        (int) Math.round(mActivity.getResources().getDimension(R.dimen.fab_dummy_task_item_task_view))));


            } else {
                throw new IllegalArgumentException("invalid view type");
            }
        }

        if (type == 1) {
            // Placeholders are recognized by the id prefix set in getEmptyDayDummyItem; when empty
            // days are off, any row of this type is bound as a real item.
            if (mShowEmptyDays && getItem(position).getId().startsWith("fake_header_item")) {
                bindEmptyDummyItem(convertView, position);
            } else {
                bindView(convertView, position);
            }

        } else if (type == 0) {
            // The top loader names the first loaded day (mMinDay) with an upward arrow; the bottom
            // one names mMaxDay with a downward arrow. Both are formatted relative to the current
            // year.
            long id = getItemId(position);
            IconTextView textView = (IconTextView) convertView.findViewById(R.id.agenda_loading_text);
            Time time = new Time();
            if (id == -2) {
                time.setJulianDay(mMinDay);
                String timeText = SharedDateTimeUtil.formatMonthDay(mActivity,
                        time.toMillis(false), TimeZone.getDefault(), mCurrentYear, false);
                textView.setText(String.format(mActivity.getString(R.string.agenda_load_before), timeText));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_less_24dp), null, null, null);

            } else {
                time.setJulianDay(mMaxDay);
                String timeText = SharedDateTimeUtil.formatMonthDay(mActivity,
                        time.toMillis(false), TimeZone.getDefault(), mCurrentYear, false);
                textView.setText(String.format(mActivity.getString(R.string.agenda_load_after), timeText));
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_more_24dp), null, null, null);
            }

        } else if (type == 2) {
            // The empty-message layout must have a TextView as its first child.
            ViewGroup container = (ViewGroup) convertView;
            TextView messageText = (TextView) container.getChildAt(0);
            messageText.setText(mEmptyMessage);

        } else if (type == 3) {
            // spacer view, nothing to bind

        } else {
            throw new IllegalArgumentException("invalid view type");
        }

        return convertView;
    }

    /**
     * Binds a placeholder for a day without items into a normal item row. The row is reused from
     * item rows, so every part a real item shows is hidden or reset here, and bindView must undo
     * these changes in turn.
     */
    public void bindEmptyDummyItem(View convertView, int position) {
        final BaseItem baseItem = getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.baseItem = baseItem;

        // set row background
        Calendar beginTimeCal = Calendar.getInstance();
        // All-day items are read in UTC so their stored day is not shifted by the local offset;
        // placeholders are created as not all-day, so they are read in local time.
        if (baseItem.isAllDay()) {
            beginTimeCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        beginTimeCal.setTimeInMillis(baseItem.getBegin());
        convertView.setBackgroundColor(getColorForDay(beginTimeCal.get(Calendar.DAY_OF_WEEK),
                mToday == baseItem.getStartDay() && mHighlightToday,
                SharedDateTimeUtil.getJulianDay(beginTimeCal)));

        // Resets the 0.3 fade that bindView may have left on a recycled row in action mode.
        convertView.setAlpha(1f);

        holder.box.setVisibility(View.GONE);
        holder.infoText.setVisibility(View.GONE);
        holder.iconViewMap.setVisibility(View.GONE);
        holder.iconViewEmail.setVisibility(View.GONE);
        holder.iconViewPhone.setVisibility(View.GONE);
        holder.iconViewWebsite.setVisibility(View.GONE);
        holder.space.setVisibility(View.VISIBLE);

        // Sizes the spacer so the "no events" text starts where item text would start. For
        // example, a header padding of 72px and a row left padding of 16px give a 56px spacer.
        int backgroundWidth = mHeaderPadding - convertView.getPaddingLeft();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                backgroundWidth, Math.round(mActivity.getResources().getDimension(R.dimen.agenda_empty_day_height)));
        holder.space.setLayoutParams(params);

        holder.nameText.setCompoundDrawables(null, null, null, null);
        holder.nameText.setText(mActivity.getString(R.string.widget_no_events));
        // Clears any strike-through left by a cancelled event that used this view before.
        holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // A placeholder begins at midnight, so today's placeholder may already count as past.
        // Comparing the Julian day of its begin (using the offset at that instant) with today's
        // (using the offset now) gives only earlier days the disabled color; today keeps the
        // secondary text color.
        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mActivity)) {
            Calendar cal = Calendar.getInstance();
            int offsetAtBaseItemTime = cal.getTimeZone().getOffset(baseItem.getBegin());
            int offsetAtNow = cal.getTimeZone().getOffset(cal.getTimeInMillis());

            if (SharedDateTimeUtil.getJulianDay(baseItem.getBegin(), offsetAtBaseItemTime) != SharedDateTimeUtil.getJulianDay(cal.getTimeInMillis(), offsetAtNow)) {
                holder.nameText.setTextColor(mColorDisabled);

            } else {
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
                holder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
            }

        } else {
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
            holder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
        }
    }

    /**
     * Binds a real item: background, selection state, time box, title, and an info line built from
     * time, recurrence, reminder, location and description. Every part is set on both branches
     * because the view may be recycled from another item or from a placeholder.
     */
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public void bindView(View convertView, int position) {
        final BaseItem baseItem = getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.baseItem = baseItem;

        // set row background
        Calendar beginTimeCal = Calendar.getInstance();
        // All-day items are interpreted in UTC when choosing the day's background, matching how
        // the header reads them.
        if (baseItem.isAllDay()) {
            beginTimeCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        beginTimeCal.setTimeInMillis(baseItem.getBegin());

        convertView.setBackgroundColor(getColorForDay(beginTimeCal.get(Calendar.DAY_OF_WEEK),
                mToday == baseItem.getStartDay() && mHighlightToday,
                SharedDateTimeUtil.getJulianDay(beginTimeCal)));

        // In action mode, items that cannot be modified are faded to show they can't be selected;
        // in the popup nothing is faded.
        if (isActionModeActive() && !baseItem.isCanModify() && !mUsedForNotificationPopup) {
            convertView.setAlpha(0.3f);

        } else {
            convertView.setAlpha(1f);
        }

        // Activated state drives the row's checked look; it is taken from mSelectedIds on every
        // bind, not from the recycled view.
        boolean isChecked = mSelectedIds.contains(baseItem.getId());
        convertView.setActivated(isChecked);

        // When the box already shows this same item it only toggles on a change; a box recycled
        // from another item is given the new id and its state set directly.
        if (baseItem.getId().equals(holder.box.getItemId())) {
            if (isChecked != holder.box.isChecked()) {
                holder.box.toggleChecked();
            }

        } else {
            holder.box.setItemId(baseItem.getId());
            holder.box.setChecked(isChecked);
        }

        // Fills the four slots of mTimes for this item; the same array is reused on every bind.
        DateTimeUtil.getListItemTimes(mTimes, baseItem, mActivity, mIs24h, true,
                mCurrentYear, mToday, false, mAllDayIndicator);

        // With right-to-left layout and a 12-hour clock, a pm start is rewritten with the
        // dedicated am/pm format, and the separate am/pm slot is always cleared.
        if (mRightToLeftLayout) {
            if (!mIs24h) {
                if (mTimes[2].equals(mActivity.getString(R.string.pm))) {
                    mTimes[0] = SharedDateTimeUtil.getTimeAsText(baseItem.getStartMinute(),
                            mCalendar, mDateFormatHoursAmPm, false);
                }
                mTimes[2] = "";
            }
        }

        // At most one contact icon shows, chosen by LocationUtil from the location text: 0 map, 1
        // phone, 2 email, 3 website. Without a location or with the setting off, all four are
        // hidden.
        if (!TextUtils.isEmpty(baseItem.getLocation()) && Settings.Agenda.getAgendaShowMapIcon(mActivity)) {
            HashMap<Integer, String[]> actionsFromLocations = LocationUtil.getActionsFromLocationString(mActivity, baseItem.getLocation());
            int matchingAction = LocationUtil.getMatchingLocationAction(actionsFromLocations);

            switch (matchingAction) {
                case 0:
                    holder.iconViewMap.setVisibility(View.VISIBLE);
                    holder.iconViewEmail.setVisibility(View.GONE);
                    holder.iconViewPhone.setVisibility(View.GONE);
                    holder.iconViewWebsite.setVisibility(View.GONE);
                    break;

                case 1:
                    holder.iconViewMap.setVisibility(View.GONE);
                    holder.iconViewEmail.setVisibility(View.GONE);
                    holder.iconViewPhone.setVisibility(View.VISIBLE);
                    holder.iconViewWebsite.setVisibility(View.GONE);
                    break;

                case 2:
                    holder.iconViewMap.setVisibility(View.GONE);
                    holder.iconViewEmail.setVisibility(View.VISIBLE);
                    holder.iconViewPhone.setVisibility(View.GONE);
                    holder.iconViewWebsite.setVisibility(View.GONE);
                    break;

                case 3:
                    holder.iconViewMap.setVisibility(View.GONE);
                    holder.iconViewEmail.setVisibility(View.GONE);
                    holder.iconViewPhone.setVisibility(View.GONE);
                    holder.iconViewWebsite.setVisibility(View.VISIBLE);
                    break;
            }

        } else {
            holder.iconViewMap.setVisibility(View.GONE);
            holder.iconViewEmail.setVisibility(View.GONE);
            holder.iconViewPhone.setVisibility(View.GONE);
            holder.iconViewWebsite.setVisibility(View.GONE);
        }

        // timeBox
        holder.box.setBirthday(false);
        // The box is made visible again because placeholder binding hides it.
        holder.box.setVisibility(View.VISIBLE);
        holder.box.setColorBoxLayoutAndSize(mColorBoxLayout, mColorBoxSize);
        holder.box.setDays(baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(),
                Integer.MAX_VALUE, null, EventUtil.eventIsInPast(baseItem, mActivity));

        // Cancelled events get a struck-through title; the flag is cleared otherwise, since the
        // view may have shown a cancelled event before.
        boolean cancelledEvent = baseItem instanceof Event && ((Event) baseItem).getEventCancelled();
        if (cancelledEvent) {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        } else {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // nameText
        holder.nameText.setText(baseItem.getEventTitleOrNoTitle(mActivity));

        // infoText
        SpannableStringBuilder infoSpannable;
        // An end day of Integer.MAX_VALUE leaves the time text out of the info line.
        if (baseItem.getEndDay() == Integer.MAX_VALUE) {
            infoSpannable = new SpannableStringBuilder("");

        } else {
            if (!TextUtils.isEmpty(mTimes[3])) {
                infoSpannable = new SpannableStringBuilder(mTimes[3]);

            } else {
                infoSpannable = new SpannableStringBuilder();
            }
        }

        // A recurring item gets a glyph from the icon font; the typeface span covers only that
        // last character. Two spaces separate it from any earlier text.
        if (baseItem.getRrule() != null && baseItem.getRrule().length() > 0) {
            if (infoSpannable.length() > 0) {
                infoSpannable.append("  ");
            }
            infoSpannable.append(Util.fromHtml("&#xE908;"));
            infoSpannable.setSpan(new CalligraphyTypefaceSpan(mIconTypeface),
                    infoSpannable.length() - 1, infoSpannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Reminders are loaded through the content resolver on each bind of an item that has them.
        if (baseItem.isHasReminders() && mShowReminderTime) {
            ArrayList<BaseReminder> reminders = baseItem.getReminders(mActivity.getContentResolver());
            // -11111 marks "no upcoming reminder"; minute values are compared against it, so a
            // reminder set to that many minutes could not be told apart.
            int largestMinutes = -11111;
            for (BaseReminder reminder : reminders) {
                // Shows the reminder with the most minutes whose trigger time is still ahead.
                // Example: begin 10:00, now 9:00, reminders of 30 and 120 minutes; 120 fires at
                // 8:00 (passed), 30 fires at 9:30, so 30 is shown.
                long startTime = baseItem.getMultiDayOriginalBegin() - (reminder.getMinutes() * 60000L);
                if (startTime > System.currentTimeMillis() && reminder.getMinutes() > largestMinutes) {
                    largestMinutes = reminder.getMinutes();
                }
            }

            if (largestMinutes != -11111) {
                if (infoSpannable.length() > 0) {
                    infoSpannable.append("  ");
                }
                infoSpannable.append(Util.fromHtml("&#xE90B;"));
                final int start = infoSpannable.length() - 1;
                infoSpannable.setSpan(new CalligraphyTypefaceSpan(mIconTypeface),
                        start, infoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // All-day style items format the reminder offset with the birthday/all-day
                // formatter; others as plain minutes.
                if (EventUtil.useAllDayReminders(baseItem)) {
                    infoSpannable.append(DateTimeUtil.formatBirthdayAndAllDayReminderTime(mActivity, largestMinutes, true));

                } else {
                    infoSpannable.append(DateTimeUtil.formatMinutes(mActivity, largestMinutes, true));
                }

                // The reminder color covers both the glyph and the time text that follows it.
                infoSpannable.setSpan(new ForegroundColorSpan(mReminderTextColor),
                        start, infoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // One line for time, recurrence and reminder; location adds one, and the description adds
        // its configured maximum. Example: location plus a 2-line description gives maxLines 4.
        int lineCount = 1;

        if (!TextUtils.isEmpty(baseItem.getLocation()) && Settings.Agenda.getAgendaShowLocation(mActivity)) {
            lineCount++;
            if (infoSpannable.length() > 0) {
                infoSpannable.append("\n");
            }
            HashMap<Integer, String[]> actionsFromLocations = LocationUtil.getActionsFromLocationString(mActivity, baseItem.getLocation());
            int matchingAction = LocationUtil.getMatchingLocationAction(actionsFromLocations);
            if (matchingAction == 0) {
                infoSpannable.append(Util.fromHtml("&#xE90C;"));

            } else if (matchingAction == 2) {
                infoSpannable.append(Util.fromHtml("&#xE915;"));

            } else if (matchingAction == 1) {
                infoSpannable.append(Util.fromHtml("&#xE916;"));

            } else if (matchingAction == 3) {
                infoSpannable.append(Util.fromHtml("&#xE917;"));

            } else {
                infoSpannable.append(Util.fromHtml("&#xE90C;"));
            }
            infoSpannable.setSpan(new CalligraphyTypefaceSpan(mIconTypeface),
                    infoSpannable.length() - 1, infoSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            infoSpannable.append(" ");
            // Newlines in the location become spaces so it stays on its single counted line.
            infoSpannable.append(baseItem.getLocation().replaceAll("\n", " "));
        }

        // The description is converted from HTML using the info text's paint; a limit of 0 in
        // settings keeps it out.
        if (baseItem.getDescription() != null && !baseItem.getDescription().isEmpty() && mDescriptionMaxLines > 0) {
            if (infoSpannable.length() > 0) {
                infoSpannable.append("\n");
            }
            infoSpannable.append(Util.fromHtmlDescription(baseItem.getDescription(), false, holder.infoText.getPaint(), mActivity));
            lineCount += mDescriptionMaxLines;
        }

        // An info line with no content is hidden rather than shown empty, so the row shrinks to
        // the title.
        if (infoSpannable.length() > 0) {
            holder.infoText.setVisibility(View.VISIBLE);
            holder.infoText.setMaxLines(lineCount);

            if (mRightToLeftLayout) {
                holder.infoText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            holder.infoText.setText(infoSpannable);

        } else {
            holder.infoText.setVisibility(View.GONE);
        }

        // postpone area
        Rect bounds = new Rect();
        int postponeTouchAddition = (int) mActivity.getResources().getDimension(R.dimen.task_postpone_touch_addition);
        bounds.set(
                bounds.left - postponeTouchAddition,
                0,
                bounds.right + postponeTouchAddition,
                bounds.bottom + postponeTouchAddition
        );

        TypedValue typedValue = new TypedValue();
        // Hides the spacer that placeholder binding shows.
        holder.space.setVisibility(View.GONE);

        if ((baseItem instanceof Event) && ((Event) baseItem).getEventCancelled()) {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        } else {
            holder.nameText.setPaintFlags(holder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // The title takes the item's own color when title colorizing is on, otherwise the theme's
        // primary text color.
        mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_primary, typedValue, true);
        int color = Settings.Agenda.getAgendaColorizeEventTitle(mActivity) ? baseItem.getTextColorOnBlankBg() : ContextCompat.getColor(mActivity, typedValue.resourceId);
        holder.nameText.setTextColor(color);

        mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
        holder.infoText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));

        // Applied last so it overrides the colors set above: past items (when fading is on) and
        // cancelled events show both texts in the disabled color.
        if ((mFadePastEvents && EventUtil.eventIsInPast(baseItem, mActivity))
                || ((baseItem instanceof Event) && ((Event) baseItem).getEventCancelled())) {
            holder.nameText.setTextColor(mColorDisabled);
            holder.infoText.setTextColor(mColorDisabled);
        }
    }

    /**
     * Rows are grouped under one header per start day; loader and empty-message rows have no item
     * and share header id -1.
     */
    @Override
    public long getHeaderId(int position) {
        BaseItem item = getItem(position);
        if (item != null) {
            if (mSort == -1) {
                return item.getStartDay();

            } else {
                throw new IllegalStateException("Invalid sort order");
            }
        } else {
            return -1;
        }
    }

    /**
     * Binds the day header for the row at this position. Rows without an item, and an adapter with
     * no rows, get the header's content hidden instead of being drawn.
     */
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_agenda_header, parent, false);
        }

        if (getCount() != 0) {
            final BaseItem baseItem = getItem(position);
            if (baseItem != null) {
                ((ViewGroup) convertView).getChildAt(0).setVisibility(View.VISIBLE);
                final long begin = baseItem.getBegin();

                Calendar cal = Calendar.getInstance();
                // All-day items are read in UTC so the header shows their stored day, not a day
                // shifted by the local offset.
                if (baseItem.isAllDay()) {
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                cal.setTimeInMillis(begin);

                // The header background uses the same rules as the rows of that day, so a day's
                // header and rows match.
                int headerBackColor = getColorForDay(cal.get(Calendar.DAY_OF_WEEK),
                        mToday == baseItem.getStartDay() && mHighlightToday,
                        SharedDateTimeUtil.getJulianDay(cal));

                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);
                convertView.setBackgroundColor(headerBackColor);

                ((DateDayText) convertView.findViewById(R.id.agenda_header_text)).setMinimumHeight(mHeaderMinSize);

                // Uses the same padding that placeholder rows compute, so header and row text line
                // up.
                convertView.findViewById(R.id.agenda_header_layout_padding).setPaddingRelative(mHeaderPadding, 0, 0, 0);

                IconImageView btn = (IconImageView) convertView.findViewById(R.id.agenda_header_create);
                if (mUse24DpCreateIcon) {
                    btn.setImageResource(R.drawable.ic_add_24dp);

                } else {
                    btn.setImageResource(R.drawable.ic_add_18dp);
                }

                btn.setMinimumHeight(mHeaderMinSize);
                // Starts creating an event on this header's day. All-day begins are stored at UTC
                // midnight; subtracting the local offset gives local midnight. Example: at UTC+2
                // the offset is 7,200,000 ms, so UTC midnight minus 2 hours is 00:00 local time.
                btn.setOnClickListener(view -> {
                    if (mMainActivity != null) {
                        long startTime = begin;

                        if (baseItem.isAllDay()) {
                            int offset = TimeZone.getDefault().getOffset(begin);
                            startTime = begin - offset;
                        } else {
                            startTime = baseItem.getFakeBegin();
                        }

                        // Items without a due date get no start time
                        if (baseItem.getDtstart() == Long.MAX_VALUE) {
                            startTime = -1L;
                        }

                        mMainActivity.createEvent(startTime, false, null);
                    }
                });

                // Items whose dtstart is Long.MAX_VALUE get a "no due date" header without a
                // weekday; others show month and day plus the weekday from the calendar set above.
                if (mSort == -1) {
                    String text, weekday;
                    if (baseItem.getDtstart() == Long.MAX_VALUE) {
                        text = mActivity.getString(R.string.no_due_date);
                        weekday = "";

                    } else {
                        // The date is formatted in UTC for all-day items, in the item's own time
                        // zone when it uses fake times, and in the device zone otherwise.
                        text = SharedDateTimeUtil.formatMonthDay(
                                mActivity, begin,
                                baseItem.isAllDay() ? TimeZone.getTimeZone("UTC") : (baseItem.getFakeTimes() ? TimeZone.getTimeZone(baseItem.getTimeZone()) : TimeZone.getDefault()),
                                mCurrentYear, false);
                        weekday = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    }

                    DateDayText dateDayText = (DateDayText) convertView.findViewById(R.id.agenda_header_text);
                    // The week number comes from the shared week calendar, which is repositioned
                    // on every header bind.
                    if (Settings.Agenda.getAgendaShowWeekNumber(mActivity)) {
                        mCalendarWeek.setTimeInMillis(begin);
                        int mWeek = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);

                        dateDayText.setText(text, weekday,
                                mActivity.getString(R.string.agenda_weeknumber_short_format, mWeek),
                                mToday == baseItem.getStartDay(), mToday > baseItem.getStartDay());

                    } else if (weekday != null) {
                        dateDayText.setText(text, weekday, mToday == baseItem.getStartDay(), mToday > baseItem.getStartDay());
                    }

                } else {
                    throw new IllegalStateException("Invalid sort order");
                }

                ((ViewGroup) convertView).getChildAt(0).setOnClickListener(v -> {
                    // Outside action mode, a header click jumps the main view to that day. In
                    // action mode it selects or deselects that whole day instead, but only when
                    // feature 4 is enabled.
                    if (mActionMode == null) {
                        if (mMainActivity != null) {
                            if (begin != Long.MAX_VALUE) {
                                // A stored favorite bar height of 1 is first replaced by the
                                // temporary value SettingsHelper keeps.
                                if (Settings.Ui.getFavoriteBarHeight(mActivity) == 1) {
                                    Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));
                                }

                                long timeToFocus = begin;
                                if (baseItem.isAllDay()) {
                                    TimeZone tz = TimeZone.getDefault();
                                    int offset = tz.getOffset(begin);
                                    timeToFocus -= offset;
                                }
                                // The focus time is moved back to local midnight for all-day
                                // items, as in the create button handler.
                                mMainActivity.setShownTime(timeToFocus, false);
                                mMainActivity.changeNavigation(3, true);
                            }
                        }

                    } else {
                        // in action mode, clicking a date header toggles the selection of that day's items (pro only)
                        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                            if (begin != Long.MAX_VALUE) {
                                long timeToFocus = begin;
                                if (baseItem.isAllDay()) {
                                    TimeZone tz = TimeZone.getDefault();
                                    int offset = tz.getOffset(begin);
                                    timeToFocus -= offset;
                                }

                                // Builds the local day range: from midnight to one millisecond
                                // before the next midnight. For example, a day starting at 00:00
                                // gives the range 00:00:00.000 to 23:59:59.999.
                                Calendar beginTimeCal = Calendar.getInstance();
                                beginTimeCal.setTimeInMillis(timeToFocus);
                                SharedDateTimeUtil.setToMidnight(beginTimeCal);

                                long from = beginTimeCal.getTimeInMillis();
                                beginTimeCal.add(Calendar.DAY_OF_YEAR, 1);
                                long to = beginTimeCal.getTimeInMillis();

                                // Passing deselect as true makes the click toggle: the day is
                                // deselected only if all its items are already selected.
                                markDateRange(from, to - 1, true);

                            } else {
                                // Items without a due date share the begin Long.MAX_VALUE, so the
                                // range is that single value.
                                markDateRange(begin, begin, true);
                            }
                        }
                    }
                });

                // Header content was hidden for rows without items; binding a dated header must
                // make the create button visible again.
                convertView.findViewById(R.id.agenda_header_create).setVisibility(View.VISIBLE);

                return convertView;
            }
        }

        ((ViewGroup) convertView).getChildAt(0).setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Adopts the given list as the selection, without copying it, and starts the action mode with
     * this adapter as callback.
     */
    public void startActionMode(ArrayList<String> selectedIds) {
        mSelectedIds = selectedIds;
        mActivity.startSupportActionMode(this);
        updateViews();
    }

    public ArrayList<String> getSelectedIds() {
        return mSelectedIds;
    }

    /**
     * The mode counts as active from onCreateActionMode until onDestroyActionMode.
     */
    public boolean isActionModeActive() {
        return mActionMode != null;
    }

    /**
     * Toggles one id: List.remove returns false when the id wasn't selected, in which case adding
     * is attempted. A running mode is invalidated so its menu and title update; otherwise the
     * first selected item starts the mode.
     */
    public void itemSelected(String id) {
        if (!mSelectedIds.remove(id)) {
            tryToAddItem(id);
        }
        updateViews();

        if (mActionMode != null) {
            // Invalidating runs onPrepareActionMode, which finishes the mode when the selection
            // has become empty.
            mActionMode.invalidate();
        } else if (mSelectedIds.size() > 0) {
            mActivity.startSupportActionMode(this);
        }
    }

    /**
     * Without feature 4, only a single item can be selected: an id is added only while nothing is
     * selected yet.
     */
    public void tryToAddItem(String id) {
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4) || mSelectedIds.size() == 0) {
            mSelectedIds.add(id);
        }
    }

    /**
     * Stores the mode so the rest of the adapter can tell action mode is on.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;

        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.fragment_agenda_am, menu);
        mode.setSubtitle("");

        return true;
    }

    /**
     * Runs on start and after every invalidate. It rebinds all rows so fading and checked states
     * follow the selection, then updates menu visibility and titles and sets the title to the
     * selection count.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        notifyDataSetChanged();
        int count = mSelectedIds.size();

        if (count == 0) {
            // An empty selection ends the mode, which leads to onDestroyActionMode.
            mode.finish();

        } else {
            // Edit and multi-copy are hidden when more than one item is selected and a date range
            // has flagged several parent items.
            boolean hideActionBar = count != 1 && mSelectedIdsContainsMoreThanOneParentItem;
            menu.findItem(R.id.agenda_edit).setVisible(!hideActionBar);
            MenuItem copyItem = menu.findItem(R.id.agenda_copy_multi);
            copyItem.setVisible(!hideActionBar);
        }

        // Multi-copy is offered normally when feature 4 is enabled, hidden when locked features
        // must not be shown, and otherwise shown with its "pro" title.
        boolean isCalendarFeatureLocked = !ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        if (!isCalendarFeatureLocked) {
            MenuItem copyItem = menu.findItem(R.id.agenda_copy_multi);
            copyItem.setTitle(R.string.copy_multi_event);

        } else if (StoreUtil.hideNotActivatedProFeatures()) {
            menu.findItem(R.id.agenda_copy_multi).setVisible(false);

        } else {
            MenuItem copyItem = menu.findItem(R.id.agenda_copy_multi);
            copyItem.setTitle(R.string.copy_multi_event_pro);
        }

        MenuItem isDateRangeFeatureLocked = menu.findItem(R.id.agenda_mark_date_range);
        isDateRangeFeatureLocked.setVisible(ProUtil.isFeatureEnabled(mActivity, mActivity, 4));

        MenuItem transferToAnotherCalendarItem = menu.findItem(R.id.agenda_transfer_to_calendar);
        transferToAnotherCalendarItem.setVisible(true).setTitle(R.string.transfer_to_calendar);

        MenuItem printItem = menu.findItem(R.id.agenda_print);
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            printItem.setTitle(R.string.print);

        } else {
            printItem.setTitle(R.string.print_pro);
        }
        printItem.setVisible(!StoreUtil.hideNotActivatedProFeatures());

        // Cancel/uncancel is only offered for a single selected item; its title is set below from
        // the first selected item in list order.
        MenuItem cancelEventItem = menu.findItem(R.id.agenda_cancel_event).setVisible(count == 1);

        for (int i = 0; i < getCount(); i++) {
            BaseItem item = getItem(i);
            if (item != null && mSelectedIds.contains(item.getId())) {
                cancelEventItem.setTitle(((Event) item).getEventCancelled() ? R.string.uncancel_event : (isCalendarFeatureLocked ? R.string.cancel_event_pro : R.string.cancel_event));
                break;
            }
        }

        cancelEventItem.setVisible(count == 1 && !StoreUtil.hideNotActivatedProFeatures());

        // Quantity strings pick the singular or plural form from the count.
        final String title = mActivity.getResources().getQuantityString(R.plurals.event_number, count, count);
        mode.setTitle(title);

        return true;
    }

    /**
     * Sub-tasks are added to the list before copying; several items are copied as a group.
     */
    private void actionItemCopy(ArrayList<BaseItem> baseItems) {
        final boolean multipleItems = baseItems.size() > 1;
        EventUtil.addSubTasksCorrectlyToList(baseItems, mActivity);
        mMainActivity.copyEvents(baseItems.toArray(new BaseItem[0]), multipleItems, false);
    }

    private void actionItemMultiCopy(ArrayList<BaseItem> baseItems) {
        EventUtil.addSubTasksCorrectlyToList(baseItems, mActivity);
        mMainActivity.copyEventToMultipleDays(baseItems.toArray(new BaseItem[0]));
    }

    /**
     * Collects selected items in list order, along with counts used by share, move and delete.
     * Then it hands the items to the matching MainActivity action. Every menu item returns true,
     * handled or not.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        ArrayList<BaseItem> baseItems = new ArrayList<>();
        int multiCount = 0;
        int recurringMultiCount = 0;
        boolean allRecurringSynced = true;

        for (int i = 0; i < getCount(); i++) {
            BaseItem baseItem = getItem(i);
            if (baseItem != null && mSelectedIds.contains(baseItem.getId())) {
                baseItems.add(baseItem);
                // Multi-day duplicates are collected but not counted, so an item spanning several
                // days counts once. Among counted recurring items, a single one without a sync id
                // makes allRecurringSynced false.
                if (!baseItem.isMultiDayDuplicate()) {
                    multiCount++;

                    if (baseItem.getRrule() != null) {
                        recurringMultiCount++;

                        if (!(allRecurringSynced && ((Event) baseItem).getSyncId() != null)) {
                            allRecurringSynced = false;
                        }
                    }
                }
            }
        }

        String thisClassTag = getClass().getSimpleName();
        final int id = item.getItemId();
        if (id == R.id.agenda_edit) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "edit event");
            // Edit acts on the first selected item in list order; the menu only offers it for a
            // single item or a selection without the multi-parent flag.
            mMainActivity.editEvent(baseItems.get(0));
            return true;

        } else if (id == R.id.agenda_share) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "share event");
            mMainActivity.shareEvents(baseItems.toArray(new BaseItem[0]), multiCount);
            return true;

        } else if (id == R.id.agenda_delete) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "delete event");
            mMainActivity.deleteEvents(baseItems.toArray(new BaseItem[0]), recurringMultiCount, allRecurringSynced);
            return true;

        } else if (id == R.id.agenda_move_to) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "move event to");
            mMainActivity.moveEventsTo(baseItems.toArray(new BaseItem[0]), false, true);
            return true;

        } else if (id == R.id.agenda_move_by) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "move event by");
            mMainActivity.moveEventsBy(baseItems.toArray(new BaseItem[0]), multiCount, true);
            return true;

        } else if (id == R.id.agenda_copy) {
            FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "copy event");
            actionItemCopy(baseItems);
            return true;

        } else if (id == R.id.agenda_copy_multi) {
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "multi copy event");
                actionItemMultiCopy(baseItems);
            }
            return true;

        } else if (id == R.id.agenda_mark_date_range) {
            // Date range marking uses the first and last selected items in list order as its
            // bounds.
            mMainActivity.selectDateRange(baseItems.get(0), baseItems.get(baseItems.size() - 1));
            return true;

        } else if (id == R.id.agenda_transfer_to_calendar) {
            if (baseItems.size() > 0) {
                FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "transfer to another calendar");
                EventUtil.addSubTasksCorrectlyToList(baseItems, mActivity);
                mMainActivity.transferToAnotherCollection(baseItems.toArray(new BaseItem[0]), false);
            }
            return true;

        } else if (id == R.id.agenda_cancel_event) {
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                FlurryUtil.sendEvent("Actionbar Buttons", thisClassTag, "cancel event");
                mMainActivity.cancelOrUncancelEvent(baseItems.get(0));
            }
            return true;

        } else if (id == R.id.agenda_change_color) {
            // Color change has no early return and ends at the shared return below.
            mMainActivity.changeColorOfEvents(baseItems.toArray(new BaseItem[0]));
        }
        return true;
    }

    /**
     * Clears the held selection list, which is the caller's list if one came through
     * startActionMode, then repaints visible rows and rebinds all rows without fading.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mSelectedIds.clear();
        mActionMode = null;

        updateViews();
        notifyDataSetChanged();
    }

    /**
     * Refreshes only rows currently on screen: child i maps to adapter position first + i.
     * Children without an item view, such as loader rows, are skipped.
     */
    protected void updateViews() {
        int first = mListView.getFirstVisiblePosition();
        int count = mListView.getListChildCount();

        for (int i = 0; i < count; i++) {
            // Each list child is searched for the item layout; loader, empty-message and spacer
            // rows don't have it and are skipped.
            View view = mListView.getListChildAt(i).findViewById(R.id.agenda_item);
            BaseItem baseItem = getItem(i + first);

            if (view == null || baseItem == null) {
                continue;
            }

            String id = baseItem.getId();

            if (isActionModeActive() && !baseItem.isCanModify() && !mUsedForNotificationPopup) {
                view.setAlpha(0.3f);

            } else {
                view.setAlpha(1f);
            }

            boolean isChecked = mSelectedIds.contains(id);
            view.setActivated(isChecked);

            ColoredBox timeBox = ((ColoredBox) view.findViewById(R.id.agenda_item_timebox));

            if (id.equals(timeBox.getItemId())) {
                if (isChecked != timeBox.isChecked()) {
                    timeBox.toggleChecked();
                }

            } else {
                timeBox.setItemId(id);
                timeBox.setChecked(isChecked);
            }
        }
    }

    /**
     * @param deselect if true and every item in the range is already selected, the range is deselected;
     *                 otherwise the range is selected
     */
    public void markDateRange(long from, long to, boolean deselect) {
        // Only acts while action mode runs.
        if (mActionMode == null) {
            return;
        }

        // First pass: deselect stays true only if every item in the range is already selected.
        // Example: three items in range, two selected, means the range gets selected instead.
        if (deselect) {
            Iterator<BaseItem> iterator = mEventList.iterator();
            while (iterator.hasNext()) {
                BaseItem currentItem = iterator.next();
                if (currentItem.getBegin() >= from && currentItem.getBegin() <= to) {
                    // an unselected item in the range means the range gets selected instead
                    if (!mSelectedIds.contains(currentItem.getId())) {
                        deselect = false;
                    }
                }
                // stop once past the range
                if (currentItem.getBegin() > to) {
                    // Stops at the first item beginning after the range, so both passes rely on
                    // the list being ordered by begin time.
                    break;
                }
            }
        }

        // Second pass removes every in-range id, or adds in-range items that are modifiable and
        // not yet selected, subject to the single-item limit in tryToAddItem.
        Iterator<BaseItem> iterator = mEventList.iterator();
        while (iterator.hasNext()) {
            BaseItem currentItem = iterator.next();
            if (currentItem.getBegin() >= from && currentItem.getBegin() <= to) {
                if (deselect) {
                    mSelectedIds.remove(currentItem.getId());

                } else {
                    if (!mSelectedIds.contains(currentItem.getId()) && currentItem.isCanModify()) {
                        tryToAddItem(currentItem.getId());
                        // Records whether more than one id is selected; onPrepareActionMode uses
                        // this to hide edit and multi-copy.
                        mSelectedIdsContainsMoreThanOneParentItem = mSelectedIds.size() > 1;
                    }
                }
            }
            // stop once past the range
            if (currentItem.getBegin() > to) {
                break;
            }
        }

        updateViews();
        mActionMode.invalidate();
    }

    /**
     * Only affects the next setEvents call, which is where placeholders are added; rows already
     * bound keep their state until then.
     */
    public void setShowEmptyDays(boolean showEmptyDays) {
        mShowEmptyDays = showEmptyDays;
    }

    /**
     * Handles Ctrl+key shortcuts while action mode runs, each only if enabled in settings. A
     * matching, enabled key returns true even when a locked feature or a selection count stops the
     * action; anything else returns false so the key can be handled elsewhere.
     */
    public boolean handleShortcuts(int keyCode, KeyEvent event) {
        if (event.isCtrlPressed() && isActionModeActive()) {
            ArrayList<BaseItem> selectedBaseItems = new ArrayList<>();
            int recurringMultiCount = 0;
            boolean allRecurringSynced = true;

            //get selected items
            for (int i = 0; i < getCount(); i++) {
                BaseItem baseItem = getItem(i);
                if (baseItem != null) {
                    if (mSelectedIds.contains(baseItem.getId())) {
                        selectedBaseItems.add(baseItem);

                        // Counts recurring items that are not multi-day duplicates, the same rule
                        // as the action menu, for the delete confirmation.
                        if (!(baseItem.isMultiDayDuplicate() || baseItem.getRrule() == null)) {
                            recurringMultiCount++;

                            if (!(allRecurringSynced && ((Event) baseItem).getSyncId() != null)) {
                                allRecurringSynced = false;
                            }
                        }
                    }
                }
            }

            if (keyCode == KeyEvent.KEYCODE_E && Settings.KeyboardShortcuts.getKeyboardShortcutEdit(mActivity)) {
                // Editing by shortcut only happens with exactly one selected item.
                if (selectedBaseItems.size() == 1) {
                    mMainActivity.editEvent(selectedBaseItems.get(0));
                }
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_M && Settings.KeyboardShortcuts.getKeyboardShortcutMoveTo(mActivity)) {
                mMainActivity.moveEventsTo(selectedBaseItems.toArray(new BaseItem[0]), false, true);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_C && Settings.KeyboardShortcuts.getKeyboardShortcutCopy(mActivity)) {
                actionItemCopy(selectedBaseItems);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_V && Settings.KeyboardShortcuts.getKeyboardShortcutMultiCopy(mActivity)) {
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    actionItemMultiCopy(selectedBaseItems);
                }
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_D && Settings.KeyboardShortcuts.getKeyboardShortcutDelete(mActivity)) {
                mMainActivity.deleteEvents(selectedBaseItems.toArray(new BaseItem[0]), recurringMultiCount, allRecurringSynced);
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_R && Settings.KeyboardShortcuts.getKeyboardShortcutMarkDateRange(mActivity)) {
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    mMainActivity.selectDateRange(selectedBaseItems.get(0), selectedBaseItems.get(selectedBaseItems.size() - 1));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Picks a background color in priority order: the outside colorized day for this Julian day
     * (when enabled), then today's color (when today is highlighted), then the configured weekday
     * color (when weekday coloring is on), and otherwise the theme's body background.
     */
    private int getColorForDay(int dayOfTheWeek, boolean isToday, int day) {
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);
        int color = ContextCompat.getColor(mActivity, typedValue.resourceId);

        // Colorized days win even over today's highlight.
        if (mShowColorizedDays && mColorizedDays != null && mColorizedDays.containsKey(day)) {
            return mColorizedDays.get(day);
        }

        if (isToday) {
            color = SettingsHelper.Themecolor.getTodayColor(mActivity);

        } else if (mThemeColorizeDays) {
            switch (dayOfTheWeek) {
                case Calendar.SUNDAY:
                    color = SettingsHelper.Themecolor.getSundayColor(mActivity);
                    break;

                case Calendar.MONDAY:
                    color = SettingsHelper.Themecolor.getMondayColor(mActivity);
                    break;

                case Calendar.TUESDAY:
                    color = SettingsHelper.Themecolor.getTuesdayColor(mActivity);
                    break;

                case Calendar.WEDNESDAY:
                    color = SettingsHelper.Themecolor.getWednesdayColor(mActivity);
                    break;

                case Calendar.THURSDAY:
                    color = SettingsHelper.Themecolor.getThursdayColor(mActivity);
                    break;

                case Calendar.FRIDAY:
                    color = SettingsHelper.Themecolor.getFridayColor(mActivity);
                    break;

                case Calendar.SATURDAY:
                    color = SettingsHelper.Themecolor.getSaturdayColor(mActivity);
                    break;
            }
        }
        return color;
    }

    /**
     * Cached child views of an item row, plus the item currently bound to it, which the click
     * listeners read.
     */
    static class ViewHolder {
        BaseItem baseItem;
        LinearLayout textLayout;
        /**
         * space is the spacer shown only for placeholder rows; spaceForPrinting is looked up but
         * not otherwise used here.
         */
        View space, spaceForPrinting;
        ColoredBox box;
        ImageView iconViewMap, iconViewEmail, iconViewPhone, iconViewWebsite;
        TextView nameText, infoText;
    }
}
