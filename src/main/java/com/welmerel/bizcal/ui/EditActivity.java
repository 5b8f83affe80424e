/*
 * Hosts the screen that creates or edits a calendar event. onCreate reads the item from the intent
 * or the saved state into mEvent, and for edits keeps a clone in mEditEvent to detect changes.
 * loadData then resolves the target calendar, and fillView pushes mEvent into every widget. Widget
 * listeners and picker callbacks write back into mEvent and the working calendars mStartCalendar
 * and mEndCalendar, then call fillView again, so the three must stay in step. Saving runs finish
 * and then saveEvent, which normalises times, attendees and the description, stores the item with
 * its reminders and attendees, and updates the title and attendee history.
 */
package com.welmerel.bizcal.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DatePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.dialogs.NoCalendarsFoundDialogFragment;
import com.welmerel.bizcal.ui.dialogs.RecurrencePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.TimePickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.history.HistoryDialogFragment;
import com.welmerel.bizcal.ui.dialogs.tabdialogs.CalendarChooseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZonePickerDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.SnackbarAndToastUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.DelayedAutoCompleteTextView;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.MultiLineAutoCompleteTextView;
import com.welmerel.bizcal.view.ObservableScrollView;
import com.welmerel.bizcal.view.RichEditText;
import com.welmerel.bizcal.view.SpinnerButton;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.welmerel.bizcal.view.component.ReminderCard;
import com.welmerel.calendar.R;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Across the class an edit mode of -1 marks a new item and any other value an item already stored.
 * The activity is its own click listener for the date, time, time zone, map, repeat and history
 * views, and onClick routes them by view id.
 */
@SuppressLint("ObsoleteSdkInt")
public class EditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which deleteItem expects the list of items to delete; only the first
     * element gets its pre-edit values restored before the whole array is passed on.
     */
    private static final String KEY_EXTRA_BUNDLE_ITEM_TO_DELETE = "dialog.extra.bundle.item.to.delete";

    /**
     * Intent extra keys. EXTRA_EVENT, EXTRA_EDIT_MODE, EXTRA_DIRECT_EDITING, EXTRA_CREATE_COPY and
     * EXTRA_CLOSE_MAIN_APP also serve as keys in the saved instance state bundle.
     */
    private static final String EXTRA_OPEN_DRAWER = "extra_open_drawer";
    private static final String EXTRA_CREATE_COPY = "extra_create_copy";
    private static final String EXTRA_CREATE_TASK = "extra_create_task";
    private static final String EXTRA_DIRECT_EDITING = "extra_direct_editing";
    private static final String EXTRA_EVENT = "extra_event";
    private static final String EXTRA_EDIT_MODE = "extra_edit_mode";
    private static final String EXTRA_CLOSE_MAIN_APP = "extra_close_main_app";
    private static final String EXTRA_CHOSEN_COLLECTION_ID = "extra_chosen_collection_id";
    /**
     * The restore branch of onCreate also accepts the item under these birthday and task keys, and
     * it forces a restored birthday item to all-day.
     */
    private static final String EXTRA_BIRTHDAY = "extra_birthday";
    private static final String EXTRA_TASK = "extra_task";
    private static final String EXTRA_EDIT_EVENT = "extra_edit_event";
    private static final String EXTRA_EDIT_BIRTHDAY = "extra_edit_birthday";
    private static final String EXTRA_EDIT_TASK = "extra_edit_task";
    /**
     * finish puts a hidden target calendar into the result under this key when mAppClosed is
     * false, instead of making the calendar visible itself.
     */
    private static final String EXTRA_SAVED_TO_COLLECTION = "extra_saved_to_collection";

    /**
     * Keys read from the result bundles that the picker dialogs hand back to setRepeat, setColor,
     * setCollection, setSelectedTimeZone, setStartAndEndTime, setFromTime and setToTime.
     */
    private static final String EXTRA_CONTENT_RRULE = "content_rrule";
    private static final String EXTRA_CONTENT_SELECTED_COLOR = "content_selected_color";
    private static final String EXTRA_CONTENT_TMP_CUSTOM_COLORS = "content_tmp_custom_colors";
    private static final String EXTRA_CONTENT_COLLECTION = "content_collection";
    private static final String EXTRA_CONTENT_SELECTED_TIMEZONE_ID = "content_selected_timezone_id";
    private static final String EXTRA_CONTENT_OBJECTS_TIME_START = "content_objects_time_start";
    private static final String EXTRA_CONTENT_OBJECTS_TIME_END = "content_objects_time_end";
    private static final String EXTRA_CONTENT_TIME_PICKER_HOURS = "extra.content.time.picker.hours";
    private static final String EXTRA_CONTENT_TIME_PICKER_MINUTES = "extra.content.time.picker.minutes";

    /**
     * Fragment tags passed to the matching dialog's showDialog call.
     */
    private static final String TAG_COLOR_PICKER_DIALOG_FRAGMENT = "TAG:color.picker.dialog.fragment.edit.calendar.color";
    private static final String TAG_CALENDAR_DIALOG_FRAGMENT = "TAG:calendar.choose.dialog.fragment.edit";
    private static final String TAG_TIME_PICKER_DIALOG_FRAGMENT_FROM = "TAG:dialog.fragment.edit.time.from";
    private static final String TAG_TIME_PICKER_DIALOG_FRAGMENT_TO = "TAG:dialog.fragment.edit.time.to";
    private static final String TAG_DATE_PICKER_DIALOG_FRAGMENT_FROM = "TAG:date.picker.dialog.fragment.edit.date.from." + "to";
    private static final String TAG_DATE_PICKER_DIALOG_FRAGMENT_TO = "TAG:date.picker.dialog.fragment.edit.date.from." + "to";
    private static final String TAG_TIMEZONE_DIALOG_FRAGMENT = "TAG:listpicker.dialog.fragment.choose.timezone.edit.activity";
    private static final String TAG_RECURRENCE_DIALOG_FRAGMENT = "TAG:recurrence.dialog.fragment.edit";
    private static final String TAG_MESSAGE_DIALOG_FRAGMENT = "TAG:message.dialog.fragment.editactivity.event.task.save";

    /**
     * Used only as the fallback event length in minutes (60), when all-day is unticked and the
     * standard event time setting returns -1.
     */
    private static final int DEFAULT_REMINDER_TIME = 60;

    /**
     * Saved-state keys for values kept outside mEvent: the save mode, the reminder and attendee
     * deletions held by the two cards, the calendar id at load time, and description layout
     * metrics.
     */
    private static final String KEY_SAVE_MODE = "key_save_mode";
    private static final String KEY_DELETED_REMINDERS = "key_deleted_reminders";
    private static final String KEY_DELETED_ATTENDEES = "key_deleted_attendees";
    private static final String KEY_ORIGINAL_COLLECTION_ID = "key_original_collection_id";
    private static final String KEY_DESCRIPTION_LAYOUT_HEIGHT = "key_description_layout_height";
    private static final String KEY_DESCRIPTION_LINE_COUNT = "key_description_line_count";

    //Views / controls
    private LinearLayout mContentContainer;
    /**
     * In portrait its scroll listener moves the toolbar and the calendar header and drives
     * redrawCalendarSpinner.
     */
    private ObservableScrollView mScrollView;
    /**
     * Sized in portrait to two action bar heights, so the form content starts below the coloured
     * calendar header.
     */
    private View mScrollViewPlaceHolder;
    private RelativeLayout mCalendarLayout;
    /**
     * Header background painted in the event colour; changeBackgroundColor fades it whenever the
     * colour or the calendar changes.
     */
    private View mCalendarLayoutBackground;
    private MultiLineAutoCompleteTextView mEventTitle;
    private TextView mEventFromTime;
    private TextView mEventFromDate;
    private LinearLayout mEventFromDateLayout;
    private TextView mEventFromHeadline;
    private TextView mEventToTime;
    private TextView mEventToDate;
    private View mEventToHeadline;
    private View mEventToLayout;
    private CheckBox mEventAllDay;
    private LinearLayout mEventAllDayLayout;
    private TextView mEventTimezone;
    private View mEventTimezoneHeadline;
    private View mEventTimezoneLayout;
    private DelayedAutoCompleteTextView mEventLocation;
    private RichEditText mEventDescription;
    /**
     * Besides showing the reminders, the card holds the list of deleted reminders, which
     * onSaveInstanceState stores and saveEvent deletes.
     */
    private ReminderCard mReminderCard;
    private View mEventRepeatCard;
    private TextView mEventRepeatCardPro;
    private ImageButton mEventLocationMap;
    private SpinnerButton mEventRepeat;
    /**
     * Holds the attendees and the list of deleted attendees; onActivityResult hands results to it
     * first.
     */
    public AttendeeCard mAttendeeCard;
    private Spinner mEventPrivacy;
    private View mEventShowmeasCard;
    private LinearLayout mCalendarSpinner;
    private LinearLayout mCalendarSpinnerStyle;
    private IconTextView mCalendarSpinnerTitle;
    private IconTextView mActionBarDoneButton;
    private IconImageButton mActionBarDeleteButton;
    private IconImageButton mActionBarShareButton;
    private IconImageButton mEventColor;
    private TextInputLayout mLocationInputLayout;
    private CardView mLocationLayout;
    private TextInputLayout mDescriptionInputLayout;
    private CardView mDescriptionLayout;


    /**
     * Clear icons tinted black and white once in setupActionBar; updateToolbarContentColor swaps
     * them as the navigation icon to match the header contrast.
     */
    private Drawable mDrawableClearBlack;
    private Drawable mDrawableClearWhite;

    //save mode
    private int mSaveMode = 0;

    /**
     * Working start and end in the event's time zone, which becomes UTC once all-day is ticked.
     * For all-day items both hold whole days with an inclusive end day. saveEvent turns the end
     * day into an exclusive UTC-midnight dtend.
     */
    private Calendar mStartCalendar;
    private Calendar mEndCalendar;
    /**
     * Calendars loaded by loadData. When it is null or empty the activity opens the no-calendars
     * dialog and finishes.
     */
    private CalendarModel[] mCalendars;

    private int mCurrentYear;
    /**
     * Last seen line count of the description. The description watcher compares it with the live
     * count to detect added or removed lines, and updateDescriptionLayout updates it. It survives
     * recreation through saved state.
     */
    private int mDescriptionLineCount;

    /**
     * Header geometry computed in setupActionBar and used by redrawCalendarSpinner to interpolate
     * between the expanded and the scrolled header.
     */
    private int mActionbarHeight;
    private float mDoneWidth;
    private Animation mAnimationOut;
    private Animation mAnimationIn;
    private RelativeLayout.LayoutParams mParamsSpinner;

    /**
     * True means the event colour button is shown. fillView makes it visible when the flag is set,
     * redrawCalendarSpinner flips it at one third of an action bar height of scroll, and landscape
     * sets it to true for good.
     */
    private boolean iconIsGone;

    //Items
    private BaseItem mEvent;

    private int mEditMode;

    /**
     * Clone taken when an existing item loads. onBackPressed compares it with valuesEqual to
     * decide whether to ask about unsaved changes.
     */
    private BaseItem mEditEvent;
    /**
     * Calendar the item will be saved into. It must be non-null after loadData, because fillView,
     * setupActionBar and saveEvent dereference it without checks.
     */
    private BaseCollection mSelectedCollection;
    private float mPaddingLeftContent;
    private float mPaddingDiff;
    private float mSpinnerMarginLeftPortrait;

    /**
     * Public so other components can turn off replacing the default reminder. changeReminders only
     * replaces it for new items while this is true.
     */
    public boolean mChangeDefaultReminders = true;

    /**
     * Read from EXTRA_CLOSE_MAIN_APP. When true, finish calls finishAndRemoveTask and makes a
     * hidden target calendar visible directly instead of returning it in the result.
     */
    private boolean mAppClosed = false;
    private boolean mShowMapButton;
    /**
     * Set once saveEvent passes title validation; any later saveEvent call just closes the
     * activity and returns false.
     */
    private boolean mSaveClicked = false;
    /**
     * Both flags are refreshed from Settings.Ui.getTextColor in every fillView: value 1 sets the
     * first, value 2 the second.
     */
    private boolean mAdjustEventTextColor;
    private boolean mBaseCollectionTextColorAlwaysBlack;
    private boolean mRightToLeftLayout;
    /**
     * Enables the delete and share toolbar buttons and, with a non-empty location, the map button.
     */
    private boolean mDirectEditing;

    /**
     * Rule at load time. In edit mode 2, removing a previously non-empty rule makes saveEvent
     * store the item as a new one.
     */
    private String mRruleBeforeEdit;
    /**
     * Calendar id at load time. saveEvent compares it with the item's current calendar to decide
     * whether to delete the stored item and insert it again.
     */
    private String mOriginalCollectionId;

    /**
     * When true, saveEvent keeps the stored item rather than deleting it on a calendar move, and
     * skips notifyNewIdListener. loadData forces it on when an edited item's calendar is not among
     * the loaded calendars.
     */
    private boolean mCreateCopy;
    /**
     * Colour key to colour value map for the selected calendar. It is reloaded on calendar change
     * and used to look up the colour key of a picked colour.
     */
    private LinkedHashMap<String, Integer> mEventColorKeyMap;
    /**
     * Palette offered by the colour picker: either the selected calendar's key colours or
     * EventUtil.GOOGLE_EVENT_COLORS.
     */
    private int[] mEventColors;
    /**
     * Custom colours returned by the colour picker and passed back the next time it opens.
     */
    private int[] mTmpCustomColors;

    /**
     * Explicit intent for this activity. The action set here selects the branch onCreate takes.
     */
    private static Intent getIntent(Context context, String action) {
        return new Intent(context, EditActivity.class).setAction(action);
    }

    /**
     * Create intent with the item prefilled plus EXTRA_CREATE_COPY, which onCreate copies into
     * mCreateCopy.
     */
    public static Intent getCopyIntent(Context context, BaseItem event) {
        Intent intent = getCreateIntent(context, event);
        intent.putExtra(EXTRA_CREATE_COPY, true);
        return intent;
    }

    public static Intent getCreateIntent(Context context, BaseItem task) {
        return getIntent(context, Intent.ACTION_INSERT).putExtra(EXTRA_EVENT, task);
    }

    /**
     * Same as the plain edit intent, plus the flag that enables delete, share and the map button.
     */
    public static Intent getEditIntent(Context context, BaseItem event, int editMode,
                                       boolean directEditing) {
        return getEditIntent(context, event, editMode).putExtra(EXTRA_DIRECT_EDITING,
                directEditing);
    }

    /**
     * Edit intent. Without EXTRA_EDIT_MODE, onCreate falls back to mode 2.
     */
    public static Intent getEditIntent(Context context, BaseItem event, int editMode) {
        return getIntent(context, Intent.ACTION_EDIT).putExtra(EXTRA_EVENT,
                event).putExtra(EXTRA_EDIT_MODE, editMode);
    }

    /**
     * Create intent that carries only a begin time and the task flag; EventUtil.createItem
     * receives the whole intent to build the item.
     */
    public static Intent getCreateIntent(Context context, long beginTimeMillis, boolean isTask) {
        return getIntent(context, Intent.ACTION_INSERT).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                beginTimeMillis).putExtra(EXTRA_CREATE_TASK, isTask);
    }

    public static Intent getCreateIntent(Context context, long beginTimeMillis, boolean isTask,
                                         BaseCollection calendar) {
        Intent intent = getCreateIntent(context, beginTimeMillis, isTask);
        // The calendar id is added only for a non-null calendar; without it loadData picks the
        // item's own calendar or the default one.
        if (calendar != null) {
            intent.putExtra(CalendarContract.Calendars._ID, calendar.getId());
        }
        return intent;
    }

    /**
     * Always creates a non-task item, adding the all-day and open-drawer extras.
     */
    public static Intent getCreateIntent(Context context, long beginTimeMillis, boolean allDay,
                                         boolean openDrawer) {
        return getCreateIntent(context, beginTimeMillis,
                false).putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay).putExtra(EXTRA_OPEN_DRAWER,
                openDrawer);
    }

    /**
     * Builds the screen in a fixed order: views and listeners, then the item from the intent or
     * saved state, then loadData (which may end the activity), an optional preselected calendar,
     * the colour palette, the working calendars, and finally setupActionBar and fillView.
     * setupActionBar must come before fillView, because fillView uses the spinner and colour views
     * that setupActionBar looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the calendar permission, when it is mandatory, the activity finishes before
        // inflating anything.
        if (StoreUtil.isCalendarPermissionMandatory() && !PermissionGroupHelper.hasCalendarPermission(EditActivity.this)) {
            finish();
            return;
        }

        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_editevent);
        addLayouts();
        initListeners();

        getWindow().setBackgroundDrawable(null);

        ThemeUtil.updateNavigationBarColor(this);

        // Tints the all-day checkbox with the colour resolved from the theme's detail_card_copy
        // attribute.
        TypedValue secondaryColorTypedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.detail_card_copy, secondaryColorTypedValue, true);
        int secondaryColor = ContextCompat.getColor(this, secondaryColorTypedValue.resourceId);
        mEventAllDay.setButtonDrawable(Util.colorizeDrawable(mEventAllDay.getButtonDrawable(), secondaryColor));

        mRightToLeftLayout = Util.isRightToLeft(EditActivity.this);

        // The current year, used when formatting dates
        mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

        String calendarId = null;

        // Fresh start: the item comes from the intent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            mCreateCopy = intent.getBooleanExtra(EXTRA_CREATE_COPY, false);

            String action = intent.getAction();
            // Edit path; mode 2 is the default when the intent carries no edit mode.
            if (action != null && action.equals(Intent.ACTION_EDIT)) {
                mEditMode = intent.getIntExtra(EXTRA_EDIT_MODE, 2);
                mDirectEditing = intent.getBooleanExtra(EXTRA_DIRECT_EDITING, false);

                // Reminder notifications name the event by its URI and instance begin alone
                // (IntentUtil.getIntentEditView): it is loaded as the views hand it over.
                BaseItem uriEvent = intent.hasExtra(EXTRA_EVENT) ? null : MainActivity.loadEvent(this, intent.getData(),
                        intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0), 0);
                if (uriEvent != null) {
                    intent.putExtra(EXTRA_EVENT, uriEvent).removeExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME);
                }

                //edit Event
                mEvent = EventUtil.editEvent(this, intent, mEditMode);

                // If EventUtil.editEvent yields nothing, the screen falls back to creating a new
                // item in mode -1, so no clone or previous rule is kept.
                if (mEvent != null) {
                    // The clone is taken before any widget edits, so onBackPressed compares
                    // against the loaded state.
                    mEditEvent = mEvent.cloneItem(this, true, true);
                    mRruleBeforeEdit = mEvent.getRrule();
                } else {
                    mEditMode = -1;
                    mEvent = EventUtil.createItem(this, intent);
                }

                mAppClosed = intent.getBooleanExtra(EXTRA_CLOSE_MAIN_APP, false);
            } else if (action != null && (action.equals(Intent.ACTION_INSERT) || action.equals(
                    Intent.ACTION_SEND) && "text/plain".equals(intent.getType())) || IntentUtil.isIntentTakeANote(
                    intent) || action != null && action.equals(Intent.ACTION_VIEW)) {

                mEditMode = -1;

                mAppClosed = intent.getBooleanExtra(EXTRA_CLOSE_MAIN_APP, false);

                // A take-a-note intent is marked as a task before EventUtil.createItem reads the
                // intent.
                if (IntentUtil.isIntentTakeANote(intent)) {
                    intent.putExtra(EXTRA_CREATE_TASK, true);
                }

                // Kept until after loadData; it replaces the calendar chosen there only if a
                // loaded calendar has this id.
                if (intent.hasExtra(EXTRA_CHOSEN_COLLECTION_ID)) {
                    calendarId = intent.getStringExtra(EXTRA_CHOSEN_COLLECTION_ID);
                }

                mEvent = EventUtil.createItem(this, intent);
                FlurryUtil.logActivityScreenView(EditActivity.this);
            } else {
                mEditMode = -1;
                mEvent = EventUtil.createItem(this, intent);
            }

            // Fresh deletion lists, so saveEvent iterates empty lists rather than null.
            mAttendeeCard.setDeletedAttendees(new ArrayList<EventAttendee>());
            mReminderCard.setDeletedReminders(new ArrayList<>());

            // Remember the calendar that is currently selected
            if (mEditMode != -1) {
                mOriginalCollectionId = mEvent.getCollectionId();
            }
        } else {
            // Recreated activity: everything comes from the bundle that onSaveInstanceState wrote.
            mDescriptionLineCount = savedInstanceState.getInt(KEY_DESCRIPTION_LINE_COUNT);
            //We have an savedInstanceState
            if (savedInstanceState.containsKey(EXTRA_EVENT)) {
                mEvent = savedInstanceState.getParcelable(EXTRA_EVENT);
            } else if (savedInstanceState.containsKey(EXTRA_BIRTHDAY)) {
                mEvent = savedInstanceState.getParcelable(EXTRA_BIRTHDAY);
                mEvent.setAllDay(true);
            } else {
                mEvent = savedInstanceState.getParcelable(EXTRA_TASK);
            }
            if (savedInstanceState.containsKey(EXTRA_EDIT_EVENT)) {
                mEditEvent = savedInstanceState.getParcelable(EXTRA_EDIT_EVENT);
            } else if (savedInstanceState.containsKey(EXTRA_EDIT_BIRTHDAY)) {
                mEditEvent = savedInstanceState.getParcelable(EXTRA_EDIT_BIRTHDAY);
            } else if (savedInstanceState.containsKey(EXTRA_EDIT_TASK)) {
                mEditEvent = savedInstanceState.getParcelable(EXTRA_EDIT_TASK);
            }
            mEditMode = savedInstanceState.getInt(EXTRA_EDIT_MODE);

            mDirectEditing = savedInstanceState.getBoolean(EXTRA_DIRECT_EDITING, false);

            mSaveMode = savedInstanceState.getInt(KEY_SAVE_MODE);

            mAppClosed = savedInstanceState.getBoolean(EXTRA_CLOSE_MAIN_APP);

            //restore Deleted attendees and reminders
            mAttendeeCard.setDeletedAttendees(
                    savedInstanceState.getParcelableArrayList(KEY_DELETED_ATTENDEES));
            mReminderCard.setDeletedReminders(
                    savedInstanceState.getParcelableArrayList(KEY_DELETED_REMINDERS));

            mOriginalCollectionId = savedInstanceState.getString(KEY_ORIGINAL_COLLECTION_ID);

            mCreateCopy = savedInstanceState.getBoolean(EXTRA_CREATE_COPY, false);
        }

        // A false result means the no-calendars dialog was opened and the activity is finishing,
        // so no further setup runs.
        if (!loadData()) {
            return;
        }

        // The calendar id from the intent wins only if one of the loaded calendars matches it;
        // otherwise the choice made by loadData stays.
        if (!TextUtils.isEmpty(calendarId) && mCalendars.length > 0) {
            for (BaseCollection baseCollection : mCalendars) {
                if (baseCollection.getId().equals(calendarId)) {
                    mSelectedCollection = baseCollection;
                    break;
                }
            }
        }

        // Needs mSelectedCollection, because the palette comes from that calendar's colour keys.
        loadEventColors();

        setTimeData();

        // Copies the calendar's id, name, colour and account into the item. The item colour is
        // taken from the calendar only when it is 0; the second argument tells setColor whether
        // the theme is not dark.
        if (mSelectedCollection != null) {
            mEvent.setCollectionId(mSelectedCollection.getId());
            mEvent.setCollectionName(mSelectedCollection.getName());
            mEvent.setCollectionColor(mSelectedCollection.getColor());
            mEvent.setAccountName(mSelectedCollection.getAccountName());
            mEvent.setAccountType(mSelectedCollection.getAccountType());
            if (mEvent.getColor() == 0) {
                mEvent.setColor(mSelectedCollection.getColor(),
                        !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(this)));
            }

            // Invitations are enabled only for calendars that are not local accounts.
            mEvent.setCanInvite(!mSelectedCollection.isLocalCalendarAccount());
        }

        setupActionBar();

        // The map button needs direct editing and a non-empty location.
        if (mDirectEditing && mEvent.getLocation() != null && mEvent.getLocation().length() > 0) {
            mShowMapButton = true;
        } else {
            mShowMapButton = false;
        }

        fillView();

        //Show cancelled
        if (((Event) mEvent).getEventCancelled()) {
            // A cancelled event shows the snackbar row from the layout. Its action hides the row,
            // clears the cancelled flag and, when attendees exist, calls
            // EventUtil.updateAttendeeStatus.
            final LinearLayout snackbarLayout = (LinearLayout) findViewById(R.id.snackbar_layout);
            TextView text = (TextView) findViewById(R.id.snackbar_text);
            Button button = (Button) findViewById(R.id.snackbar_action);

            snackbarLayout.setVisibility(View.VISIBLE);

            text.setText(R.string.event_cancelled);
            button.setText(R.string.uncancel_event);

            button.setOnClickListener(view -> {
                snackbarLayout.setVisibility(View.GONE);
                ((Event) mEvent).setEventCancelled(false);
                if (((Event) mEvent).getAttendees().size() > 0) {
                    EventUtil.updateAttendeeStatus((Event) mEvent, false, 1, EditActivity.this);
                }
            });
        }

        //Set focus on title if the setting asks for it
        if (savedInstanceState == null) {
            //Show Soft-keyboard automatically
            int setting;
            // New items read the create setting and stored items the edit setting. Only value 1
            // focuses the title, and only on a fresh start, so recreation keeps the user's focus.
            if (mEditMode == -1) {
                setting = Settings.CreateEdit.getCreateShows(EditActivity.this);
            } else {
                setting = Settings.CreateEdit.getEditShows(EditActivity.this);
            }

            if (setting == 1) {
                mEventTitle.requestFocus();
            }
        }
    }

    /**
     * Looks up each form view once. It must run before initListeners and before any other method
     * touches these fields; the description editor also gets a reference to this activity.
     */
    private void addLayouts() {
        mScrollView = (ObservableScrollView) findViewById(R.id.editevent_scrollview);
        mContentContainer = (LinearLayout) findViewById(R.id.activity_editevent_content);
        mScrollViewPlaceHolder = findViewById(R.id.editevent_placeholder);
        mCalendarLayout = (RelativeLayout) findViewById(R.id.editevent_calendar_layout);
        mCalendarLayoutBackground = findViewById(R.id.editevent_calendar_layout_bg);
        mEventTitle = (MultiLineAutoCompleteTextView) findViewById(R.id.editevent_event_title);
        mEventFromHeadline = (TextView) findViewById(R.id.editevent_event_from_headline);
        mEventFromDate = (TextView) findViewById(R.id.editevent_event_fromdate);
        mEventFromDateLayout = (LinearLayout) findViewById(R.id.editevent_event_from_date_layout);
        mEventFromTime = (TextView) findViewById(R.id.editevent_event_fromtime);
        mEventToHeadline = findViewById(R.id.editevent_event_to_headline);
        mEventToLayout = findViewById(R.id.editevent_event_to_date_layout);
        mEventToDate = (TextView) findViewById(R.id.editevent_event_todate);
        mEventToTime = (TextView) findViewById(R.id.editevent_event_totime);
        mEventTimezoneHeadline = findViewById(R.id.editevent_event_zone_headline);
        mEventTimezoneLayout = findViewById(R.id.editevent_event_zone_layout);
        mEventTimezone = (TextView) findViewById(R.id.editevent_event_timezone);
        mEventAllDay = (CheckBox) findViewById(R.id.editevent_event_allday_checkbox);
        mEventAllDayLayout = (LinearLayout) findViewById(R.id.editevent_event_allday_layout);
        mLocationLayout = (CardView) findViewById(R.id.editevent_event_location_layout);
        mLocationInputLayout = (TextInputLayout) findViewById(R.id.editevent_event_location_input_layout);
        mEventLocation = (DelayedAutoCompleteTextView) findViewById(R.id.editevent_event_location);
        mEventLocationMap = (ImageButton) findViewById(R.id.editevent_event_location_map);
        mDescriptionLayout = (CardView) findViewById(R.id.editevent_event_description_layout);
        mDescriptionInputLayout = (TextInputLayout) findViewById(R.id.editevent_event_description_input_layout);
        mEventDescription = (RichEditText) findViewById(R.id.editevent_event_description);
        mEventDescription.setEditActivity(this);
        mReminderCard = (ReminderCard) findViewById(R.id.editevent_reminder_card);
        mEventRepeatCard = findViewById(R.id.editevent_event_repeat_card);
        mEventRepeatCardPro = (TextView) findViewById(R.id.editevent_event_repeat_card_pro);
        mEventRepeat = (SpinnerButton) findViewById(R.id.editevent_event_repeat);
        mAttendeeCard = (AttendeeCard) findViewById(R.id.editevent_event_attendee_card);
        mEventShowmeasCard = findViewById(R.id.editevent_event_showmeas_card);
        mEventPrivacy = (Spinner) findViewById(R.id.editevent_event_privacy);
    }

    /**
     * Routes clicks to onClick and attaches text watchers that copy each edit straight into
     * mEvent. fillView calls setText on the title and location, which fires these watchers again
     * and writes the trimmed shown text back into mEvent.
     */
    private void initListeners() {
        mEventFromDateLayout.setOnClickListener(this);
        mEventFromTime.setOnClickListener(this);
        mEventToLayout.setOnClickListener(this);
        mEventToTime.setOnClickListener(this);
        mEventTimezone.setOnClickListener(this);
        mEventLocationMap.setOnClickListener(this);
        mEventRepeat.setOnClickListener(this);
        findViewById(R.id.editevent_event_title_history).setOnClickListener(this);
        findViewById(R.id.editevent_event_location_history).setOnClickListener(this);

        // Titles and locations used before are offered from the history while typing.
        mEventTitle.setAdapter(getHistoryAdapter(2, SettingsHelper.Eventdefaults.getTitleHistorySort(this)));
        mEventLocation.setAdapter(getHistoryAdapter(3, SettingsHelper.Eventdefaults.getLocationHistorySort(this)));

        // The title is trimmed before it is stored, so a title of only spaces reaches mEvent as
        // empty and saveEvent rejects it.
        mEventTitle.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEvent.setTitle(s.toString().trim());
            }

            // Removes the empty-title error that saveEvent sets, as soon as the field has text
            // again.
            public void afterTextChanged(Editable s) {
                CharSequence title = mEventTitle.getText();
                if (!TextUtils.isEmpty(title)) {
                    mEventTitle.setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        mEventDescription.setOnFocusChangeListener((view, hasFocus) -> {
            enlargeInputField(hasFocus, mDescriptionInputLayout, mEventDescription);
        });

        // Tapping anywhere in the row toggles the checkbox, which runs the checked-change listener
        // below.
        mEventAllDayLayout.setOnClickListener(v -> mEventAllDay.performClick());

        // The guard skips calls where the item already has this state, for example when fillView
        // calls setChecked with the item's own value.
        mEventAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mEvent.isAllDay() != isChecked) {
                mEvent.setAllDay(isChecked);

                // Unticking all-day gives the item real times. A midnight start moves to 12:00,
                // and the end then starts at the start hour plus the default length: with 60
                // minutes, 12:00 gives 13:00. If the start was 09:30 but the end hour was 0, the
                // end becomes 09:00 plus 60 minutes, which is 10:00 on the end's own day.
                if (!mEvent.isAllDay()) {
                    boolean datesChanged = false;
                    if (mStartCalendar.get(Calendar.HOUR_OF_DAY) == 0 && mStartCalendar.get(Calendar.MINUTE) == 0) {
                        mStartCalendar.set(Calendar.HOUR_OF_DAY, 12);
                        datesChanged = true;
                    }

                    if (mEndCalendar.get(Calendar.HOUR_OF_DAY) == 0 || datesChanged) {
                        mEndCalendar.set(Calendar.HOUR_OF_DAY, mStartCalendar.get(Calendar.HOUR_OF_DAY));
                        mEndCalendar.set(Calendar.MINUTE, 0);
                        int duration = Settings.EventDefaults.getStandardEventTime(EditActivity.this);
                        if (duration == -1) {
                            duration = DEFAULT_REMINDER_TIME;
                        }
                        mEndCalendar.add(Calendar.MINUTE, duration);
                    }
                }

                // Switches the time zone (UTC for all-day, otherwise the home or device zone) and
                // adjusts reminders before fillView shows the result.
                allDayItemChanged();

                // The fade covers the rows that appear or disappear when the times are shown or
                // hidden.
                Transition transition = new Fade();
                transition.setDuration(225);
                TransitionManager.beginDelayedTransition(mContentContainer, transition);
                fillView();
            }
        });

        mEventLocation.setOnFocusChangeListener((view, hasFocus) -> {
            enlargeInputField(hasFocus, mLocationInputLayout, mEventLocation);
        });

        // Stores the trimmed location on every change; fillView refills the field from it.
        mEventLocation.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mEvent.setLocation(s.toString().trim());
            }

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        mEventDescription.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A higher line count, from Enter or from wrapping, triggers continuing a bulleted
                // or numbered list at the edit position. mDescriptionLineCount is only updated
                // afterwards, in updateDescriptionLayout.
                if (mDescriptionLineCount < mEventDescription.getLineCount()) {
                    //continue a bulleted or numbered list on the new line
                    if (mEventDescription.continueBullet(start)) {
                        mEventDescription.bullet(true);
                    } else if (mEventDescription.continueOrdered(start)) {
                        mEventDescription.ordered(true);
                        mEventDescription.cleanOrdered();
                    }
                    if (mEventDescription.contains(8)) {
                        //ordered numbered list
                        mEventDescription.ordered(false);
                        mEventDescription.ordered(true);
                    } else if (mEventDescription.contains(5)) {
                        //bulleted Unordered List
                        mEventDescription.bullet(false);
                        mEventDescription.bullet(true);
                    }
                } else if (mDescriptionLineCount > mEventDescription.getLineCount()) {
                    mEventDescription.cleanOrdered();
                }

                // The HTML form of the description is stored on every change, then the card height
                // follows the new line count.
                mEvent.setDescription(mEventDescription.toHtml());
                updateDescriptionLayout();
            }

            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });
    }

    /**
     * Creates a dropdown adapter with no cursor. Each typed constraint becomes a new
     * HistoryManager query for the given history type (2 for titles, 3 for locations here) and
     * sort order. A picked row is inserted as its content column through HistoryItem.fromCursor.
     */
    private SimpleCursorAdapter getHistoryAdapter(int historyType, int sort) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null,
                new String[] {"content"}, new int[] {android.R.id.text1}, 0);
        HistoryManager historyManager = new HistoryManager(this);
        adapter.setFilterQueryProvider(constraint -> historyManager.getItemsCursor(historyType, sort, constraint, false));
        adapter.setCursorToStringConverter(cursor -> new HistoryItem().fromCursor(cursor).getContent());
        return adapter;
    }

    /**
     * Moves the field's input layout down by 12 dp on focus and up by 11 dp (a negative margin)
     * when focus is lost while the field is empty; a field that loses focus with text keeps its
     * margin. At density 2.0 the margins are 24 px and -22 px. Only LinearLayout and FrameLayout
     * parameters are changed; other layout parameters leave the view as it is.
     */
    private void enlargeInputField(boolean hasFocus, TextInputLayout inputLayout, TextView editText) {

        LinearLayout.LayoutParams paramsLinear = null;
        FrameLayout.LayoutParams paramsFrame = null;

        if (inputLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            paramsLinear = (LinearLayout.LayoutParams) inputLayout.getLayoutParams();
        }

        if (inputLayout.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            paramsFrame = (FrameLayout.LayoutParams) inputLayout.getLayoutParams();
        }

        if (hasFocus) {
            if (paramsLinear != null) {
                paramsLinear.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
                inputLayout.setLayoutParams(paramsLinear);
            } else if (paramsFrame != null) {
                paramsFrame.topMargin = (int) (12 * getResources().getDisplayMetrics().density);
                inputLayout.setLayoutParams(paramsFrame);
            }
        } else {
            if (editText.getText() == null || editText.getText().length() == 0) {
                if (paramsLinear != null) {
                    paramsLinear.topMargin = (int) (-11 * getResources().getDisplayMetrics().density);
                    inputLayout.setLayoutParams(paramsLinear);
                } else if (paramsFrame != null) {
                    paramsFrame.topMargin = (int) (-11 * getResources().getDisplayMetrics().density);
                    inputLayout.setLayoutParams(paramsFrame);
                }
            }
        }
    }

    /**
     * Opens the picker for the tapped view. Each picker gets the current working values and
     * reports back through a callback that updates mEvent and the working calendars and then calls
     * fillView.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            if (v.getId() == R.id.editevent_event_from_date_layout) {

                Util.hideKeyboard(this);

                // Both date pickers get the start and end millis, the event colour, a flag that is
                // false for the start and true for the end, the all-day state and the zone id, and
                // both report to setStartAndEndTime.
                DatePickerDialogFragment.showDialog(EditActivity.this, null,
                        TAG_DATE_PICKER_DIALOG_FRAGMENT_FROM, EditActivity.this::setStartAndEndTime,
                        mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(),
                        mEvent.getColor(), false, mEvent.isAllDay(),
                        mStartCalendar.getTimeZone().getID(), null);

            } else if (v.getId() == R.id.editevent_event_fromtime) {

                Util.hideKeyboard(this);

                // A cancelled time pick leaves the start untouched; otherwise setFromTime moves
                // the start and keeps the duration.
                TimePickerDialogFragment.showDialog(EditActivity.this, null,
                        TAG_TIME_PICKER_DIALOG_FRAGMENT_FROM, (bundle, cancelled) -> {
                            if (!cancelled) {
                                setFromTime(bundle);
                            }
                        }, getString(R.string.editevent_from), mStartCalendar.get(Calendar.HOUR_OF_DAY),
                        mStartCalendar.get(Calendar.MINUTE), false, false);

            } else if (v.getId() == R.id.editevent_event_to_date_layout) {

                Util.hideKeyboard(this);

                DatePickerDialogFragment.showDialog(EditActivity.this, null,
                        TAG_DATE_PICKER_DIALOG_FRAGMENT_TO, EditActivity.this::setStartAndEndTime,
                        mStartCalendar.getTimeInMillis(), mEndCalendar.getTimeInMillis(),
                        mEvent.getColor(), true, mEvent.isAllDay(),
                        mStartCalendar.getTimeZone().getID(), null);

            } else if (v.getId() == R.id.editevent_event_totime) {
                Util.hideKeyboard(this);

                // A cancelled pick leaves the end untouched; otherwise setToTime sets the end and
                // may roll it to the next day.
                TimePickerDialogFragment.showDialog(EditActivity.this, null,
                        TAG_TIME_PICKER_DIALOG_FRAGMENT_TO, (bundle, cancelled) -> {
                            if (!cancelled) {
                                setToTime(bundle);
                            }
                        }, getString(R.string.editevent_to), mEndCalendar.get(Calendar.HOUR_OF_DAY),
                        mEndCalendar.get(Calendar.MINUTE), false, false);

            } else if (v.getId() == R.id.editevent_event_timezone) {

                // The picker starts from the item's zone id; a chosen zone goes through
                // setSelectedTimeZone, which keeps the wall-clock times.
                TimeZonePickerDialogFragment.showDialog(EditActivity.this, null,
                        TAG_TIMEZONE_DIALOG_FRAGMENT,
                        (bundle, cancelled) -> {
                            if (!cancelled) {
                                setSelectedTimeZone(bundle);
                            }
                        },
                        mEvent.getTimeZone(),
                        mEvent.getColor());

            } else if (v.getId() == R.id.editevent_event_location_map) {
                // Opens a maps app for the location text and shows a hint toast if no activity can
                // handle the intent.
                Intent intentMap = IntentUtil.getIntentMaps(mEvent.getLocation());
                try {
                    startActivity(intentMap);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(EditActivity.this,
                            getString(R.string.install_map_application_hint),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (v.getId() == R.id.editevent_event_repeat) {
                Util.hideKeyboard(this);

                // The recurrence picker gets the item's dtstart, zone and current rule; the result
                // goes to setRepeat.
                RecurrencePickerDialogFragment.showDialog(EditActivity.this,
                        null, TAG_RECURRENCE_DIALOG_FRAGMENT, EditActivity.this::setRepeat,
                        mEvent.getDtstart(), mEvent.getTimeZone(),
                        mEvent.getRrule(),  false, false, false, false);
            } else if (v.getId() == R.id.editevent_event_title_history) {
                Util.hideKeyboard(this);

                // History types match the autocomplete adapters: 2 for titles, 3 for locations.
                HistoryDialogFragment.showDialog(EditActivity.this, null, "TAG:history.dialog.fragment.title",
                        null, 2, this::setTitleFromHistory);
            } else if (v.getId() == R.id.editevent_event_location_history) {
                Util.hideKeyboard(this);

                HistoryDialogFragment.showDialog(EditActivity.this, null, "TAG:history.dialog.fragment.location",
                        null, 3, this::setLocationFromHistory);
            }
        }
    }

    /**
     * Stores the picked rule as returned; fillView then describes it through
     * EventRecurrenceFormatter. A null bundle changes nothing.
     */
    public void setRepeat(Bundle bundle) {
        if (bundle != null) {
            mEvent.setRrule(bundle.getString(EXTRA_CONTENT_RRULE));
            fillView();
        }
    }

    public void setTitleFromHistory(String title) {
        if (title != null) {
            mEvent.setTitle(title);
            fillView();
        }
    }

    /**
     * After fillView refills the field, the cursor goes to the end of the inserted location.
     */
    public void setLocationFromHistory(String location) {
        if (location != null) {
            mEvent.setLocation(location);
            fillView();
            mEventLocation.setSelection(mEventLocation.getText().length());
        }
    }

    /**
     * Builds both working calendars in the item's zone, set to midnight, and then fills them. For
     * a stored all-day item the millis are read as UTC dates and copied over as dates, so the same
     * calendar day shows in any zone. For example, a dtstart at UTC midnight of day D and a dtend
     * at UTC midnight of D+2 give a start of D and an end of D+1.
     */
    private void setTimeData() {
        TimeZone timezone = TimeZone.getTimeZone(mEvent.getTimeZone());

        mStartCalendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance(timezone));
        mEndCalendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance(timezone));

        // The date branch is skipped for new items, for timed items and when dtstart equals
        // Long.MAX_VALUE.
        if (mEvent.isAllDay() && mEditMode != -1 && mEvent.getDtstart() != Long.MAX_VALUE) {
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcCalendar.setTimeInMillis(mEvent.getDtstart());
            mStartCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH),
                    utcCalendar.get(Calendar.DAY_OF_MONTH));
            // The stored all-day end is exclusive, so take the day of the last millisecond
            if (mEvent.getDtstart() != mEvent.getDtend()) {
                // One millisecond back from the exclusive end lands on the last included day.
                utcCalendar.setTimeInMillis(mEvent.getDtend() - 1);
                mEndCalendar.set(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH),
                        utcCalendar.get(Calendar.DAY_OF_MONTH));
            } else {
                // A zero-length all-day item ends on its start day.
                mEndCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis());
            }
        } else {
            // New and timed items use the raw instants, shown in the item's zone.
            mStartCalendar.setTimeInMillis(mEvent.getDtstart());
            mEndCalendar.setTimeInMillis(mEvent.getDtend());
        }
    }

    /**
     * Returns false after opening the no-calendars dialog, which also finishes the activity;
     * otherwise mSelectedCollection is non-null afterwards. The lookup order is the item's own
     * calendar id, then the calendar set by EventUtil.applyDefaultCalendar, then the first loaded
     * calendar.
     */
    private boolean loadData() {

        mCalendars = CalendarLoaderHelper.loadCalendars(this, true, true, false);

        //get the Calendar of the event from the calendarID of event
        if (mCalendars != null && mCalendars.length > 0) {

            for (BaseCollection calendar : mCalendars) {
                if (calendar.getId().equals(mEvent.getCollectionId())) {
                    mSelectedCollection = calendar;
                    break;
                }
            }
        }

        //Where not able to find the calendar
        if (mSelectedCollection == null) {

            // An edited item whose calendar is not among the loaded ones is saved as a copy, so
            // saveEvent does not delete the stored item when the calendar id differs.
            if (mEditMode != -1) {
                mCreateCopy = true;
            }

            //there are no calendars visible
            if (mCalendars == null || mCalendars.length <= 0) {
                openNoCalendarsFoundDialog();
                return false;
            } else {
                // The default calendar is applied to the item, then searched among the loaded
                // calendars again.
                EventUtil.applyDefaultCalendar(this, (Event) mEvent);

                for (BaseCollection calendar : mCalendars) {
                    if (calendar.getId().equals(mEvent.getCollectionId())) {
                        mSelectedCollection = calendar;
                        break;
                    }
                }

                // If even the default calendar is not loaded, the first calendar is used and
                // written into the item.
                if (mSelectedCollection == null) {
                    mEvent.setCollectionId(mCalendars[0].getId());
                    mSelectedCollection = mCalendars[0];
                }
            }
        }

        if (mSelectedCollection == null) {
            // No calendars found
            openNoCalendarsFoundDialog();
            return false;
        }
        return true;
    }

    /**
     * Opens the dialog in its own activity, then closes this one without saving.
     */
    private void openNoCalendarsFoundDialog() {
        DialogActivity.open(this, -1,
                NoCalendarsFoundDialogFragment.class, null);
        finishWithAttachmentAccess(false);
    }

    /**
     * Stores everything the restore branch of onCreate reads. mEvent carries the in-progress
     * edits, so the widget texts are not saved separately. mSelectedCollection and the working
     * calendars are rebuilt from mEvent by loadData and setTimeData.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_EVENT, mEvent);
        outState.putParcelable(EXTRA_EDIT_EVENT, mEditEvent);
        outState.putInt(EXTRA_EDIT_MODE, mEditMode);
        outState.putBoolean(EXTRA_CLOSE_MAIN_APP, mAppClosed);
        outState.putBoolean(EXTRA_DIRECT_EDITING, mDirectEditing);
        outState.putInt(KEY_SAVE_MODE, mSaveMode);

        outState.putParcelableArrayList(KEY_DELETED_ATTENDEES,
                mAttendeeCard.getDeletedAttendees());
        outState.putParcelableArrayList(KEY_DELETED_REMINDERS, mReminderCard.getDeletedReminders());

        outState.putString(KEY_ORIGINAL_COLLECTION_ID, mOriginalCollectionId);

        outState.putInt(KEY_DESCRIPTION_LAYOUT_HEIGHT, mDescriptionLayout.getHeight());
        outState.putBoolean(EXTRA_CREATE_COPY, mCreateCopy);

        outState.putInt(KEY_DESCRIPTION_LINE_COUNT, mDescriptionLineCount);
    }

    /**
     * Inflates the custom toolbar content and computes the geometry of the collapsing calendar
     * header. It reads mEvent's colour, so it runs after loadData, and it must run before
     * fillView, which uses the spinner, the colour button and the clear icons set up here.
     */
    @SuppressLint("NewApi")
    private void setupActionBar() {
        final View toolbarContainer = LayoutInflater.from(mToolbar.getContext())
                .inflate(R.layout.activity_editevent_actionbar, mToolbar, false);

        mActionBarDoneButton = (IconTextView) toolbarContainer.findViewById(R.id.actionbar_done);
        mActionBarDoneButton.setOnClickListener(mDoneDiscardListener);

        // In right-to-left layouts the toolbar is forced to left-to-right, keeping the done button
        // and the icons where the width calculation below expects them.
        if (mRightToLeftLayout) {
            toolbarContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mToolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        mActionBarDeleteButton = (IconImageButton) toolbarContainer.findViewById(R.id.actionbar_delete);
        mActionBarShareButton = (IconImageButton) toolbarContainer.findViewById(R.id.actionbar_share);

        // Delete and share exist only in direct editing; otherwise they are removed, and the width
        // reserved for them below is 0.
        if (mDirectEditing) {
            Util.setTooltipText(mActionBarDeleteButton, mActionBarDeleteButton.getContentDescription());
            Util.setTooltipText(mActionBarShareButton, mActionBarShareButton.getContentDescription());

            if (mBaseCollectionTextColorAlwaysBlack || mAdjustEventTextColor) {

                mActionBarDeleteButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_dark));
                mActionBarShareButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_dark));
            } else {
                mActionBarDeleteButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_light));
                mActionBarShareButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_light));
            }
            mActionBarDeleteButton.setOnClickListener(mDeleteListener);
            mActionBarShareButton.setOnClickListener(mShareListener);
        } else {
            mActionBarDeleteButton.setVisibility(View.GONE);
            mActionBarShareButton.setVisibility(View.GONE);
        }

        mDrawableClearBlack = Util.colorizeDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_clear_24dp), Color.BLACK);
        mDrawableClearWhite = Util.colorizeDrawable(ContextCompat.getDrawable(this,
                R.drawable.ic_clear_24dp), Color.WHITE);

        if (mBaseCollectionTextColorAlwaysBlack || mAdjustEventTextColor) {
            mToolbar.setNavigationIcon(mDrawableClearBlack);
        } else {
            mToolbar.setNavigationIcon(mDrawableClearWhite);
        }
        mToolbar.setNavigationContentDescription(R.string.cancel);
        mToolbar.setTitle(null);
        mToolbar.addView(toolbarContainer);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        //init calendarChooser with startTheme and Background
        updateCalendarLayoutBackgroundAndStatusBar(mEvent.getColor());

        mCalendarSpinner = (LinearLayout) findViewById(R.id.editevent_calendar_spinner);
        mCalendarSpinnerStyle = (LinearLayout) findViewById(R.id.editevent_calendar_spinner_style);
        mCalendarSpinnerTitle = (IconTextView) findViewById(R.id.editevent_calendar_spinner_title);
        mEventColor = (IconImageButton) findViewById(R.id.editevent_event_color);

        if (mRightToLeftLayout) {
            mCalendarLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            mCalendarSpinnerStyle.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        //Calculate Actionbar-Height, Done-Button Width and Spinner-Width

        //this is the Actionbar-Height
        final int[] attrs = new int[] {
                R.attr.actionBarSize
        };

        // Reads the theme's action bar height, the unit for all header offsets.
        TypedArray a = getTheme().obtainStyledAttributes(attrs);
        int UI_ACTIONBAR_HEIGHT = (int) a.getDimension(0, 0);
        a.recycle();

        mActionbarHeight = UI_ACTIONBAR_HEIGHT;
        final Resources r = getResources();
        //value for 1dp in pixel is needed
        final float pixelScale = r.getDisplayMetrics().density;
        // startPadding is the inner keyline minus one bar height; mPaddingDiff is how much the
        // spinner's start padding grows as the header collapses.
        final float startPadding = r.getDimension(R.dimen.keyline_left_inner) - mActionbarHeight;
        //saves info for animation, when scrolling up
        mPaddingLeftContent = r.getDimension(R.dimen.editevent_bodymargin);
        mPaddingDiff = startPadding - mPaddingLeftContent;

        mSpinnerMarginLeftPortrait = r.getDimension(
                R.dimen.keyline_left_inner) - mPaddingLeftContent;
        //make a test-paint to measure the text-size
        Paint tmpPaint = new Paint();
        // Measures the upper-cased save label at 15 sp in condensed sans-serif to estimate the
        // done button's width.
        tmpPaint.setTextSize(r.getDisplayMetrics().scaledDensity * 15);
        tmpPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        float actionBarDoneTextWidth = tmpPaint.measureText(
                getString(R.string.save_actionbar).toUpperCase(Locale.getDefault()));
        //Donewidth: text width + padding + keylines on both sides + space for delete and share
        mDoneWidth = actionBarDoneTextWidth + 8 * pixelScale + r.getDimension(
                R.dimen.keyline) * 2f + (mDirectEditing ? 112 * pixelScale : 0);
        //check if it can fit on one line with the icon
        if (mDoneWidth + (112 * pixelScale) > r.getDisplayMetrics().widthPixels) {
            //replace text with icon
            mActionBarDoneButton.setText("");
            mDoneWidth = 24 * pixelScale + 8 * pixelScale + r.getDimension(
                    R.dimen.keyline) * 2f + (mDirectEditing ? 112 * pixelScale : 0);
        }

        int ORIENTATION = r.getConfiguration().orientation;

        // Only portrait gets the collapsing header, with its fade animations and scroll listener.
        // mParamsSpinner is set only here, so redrawCalendarSpinner must not run in landscape;
        // fillView checks the orientation.
        if (ORIENTATION == Configuration.ORIENTATION_PORTRAIT) {
            mParamsSpinner = (RelativeLayout.LayoutParams) mCalendarSpinner.getLayoutParams();

            //Fade Animations for the EventColorButton
            mAnimationIn = AnimationUtils.loadAnimation(this, R.anim.imageview_in);
            mAnimationOut = AnimationUtils.loadAnimation(this, R.anim.imageview_out);

            // The fade-out hides the colour button only when its animation ends, so it does not
            // disappear abruptly.
            mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mEventColor.setVisibility(View.INVISIBLE);
                }
            });

            // The header background and the scroll placeholder both take two action bar heights,
            // so the form starts below the expanded header.
            mCalendarLayoutBackground.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * mActionbarHeight));
            mScrollViewPlaceHolder.setLayoutParams(new LinearLayout.LayoutParams(0, 2 * mActionbarHeight));

            mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            //move the toolbar on scroll
            mScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
                mToolbar.setTranslationY(Math.max(y, 0));

                if (y >= mActionbarHeight) {
                    mCalendarLayout.setTranslationY(
                            y - mActionbarHeight);
                    mCalendarLayoutBackground.setTranslationY(y - mActionbarHeight);
                } else {
                    mCalendarLayout.setTranslationY(0);
                    mCalendarLayoutBackground.setTranslationY(0);
                }
                redrawCalendarSpinner(y);
                mScrollView.requestLayout();
            });
        } else {
            //landscape
            iconIsGone = true;
            mCalendarSpinnerStyle.setPaddingRelative((int) (r.getDimension(R.dimen.keyline_left_inner) - 56*pixelScale), 0, (int) mPaddingLeftContent, 0);
        }

        // With a permanent drawer, the content is centred by side padding. With a screenWidthDp of
        // 1600, (800 - 664) / 2 = 68 dp, which is 136 px at 320 dpi; narrower screens clamp to 0.
        if (Util.drawerIsShownPermanently(this)) {
            int padding = Math.max(Math.round((getResources().getConfiguration().screenWidthDp*0.5f-664)/2.f), 0);
            DisplayMetrics d = Resources.getSystem().getDisplayMetrics();
            padding = Math.round(padding*((float)d.densityDpi/160));
            mScrollView.setPadding(padding, mScrollView.getPaddingTop(), padding, mScrollView.getPaddingBottom());
            if (mToolbar.getNavigationIcon() != null) {
                // The spinner's start padding lines up with the padded content, after subtracting
                // the navigation icon and 30 dp, but is never less than the icon width minus 24
                // dp.
                int myPaddingStart = padding-mToolbar.getNavigationIcon().getIntrinsicWidth()-Math.round(((float)d.densityDpi/160)*30);
                int minPaddingStart = mToolbar.getNavigationIcon().getIntrinsicWidth()-Math.round(((float)d.densityDpi/160)*24);
                int paddingStart = myPaddingStart < minPaddingStart ? minPaddingStart : myPaddingStart;
                mCalendarSpinnerStyle.setPadding(paddingStart, mCalendarSpinnerStyle.getPaddingTop(), mCalendarSpinnerStyle.getPaddingEnd(), mCalendarSpinnerStyle.getPaddingBottom());
            }
        }

        // The picker gets the palette, the current colour, the calendar colour, the account type
        // and the temporary custom colours, and answers through setColor.
        mEventColor.setOnClickListener(view -> {
            Util.hideKeyboard(this);

            String label = getString(R.string.calendar_color);

            ColorPickerDialogFragment.showDialog(EditActivity.this,
                    null, TAG_COLOR_PICKER_DIALOG_FRAGMENT, EditActivity.this::setColor,
                    mEventColors, mEvent.getColor(), true, false, 1,
                    label, mSelectedCollection.getColor(), false, true, mEvent.getAccountType(),
                    mTmpCustomColors, null, -1);
        });

        final View scrollChild = mScrollView.getChildAt(0);

        // This one-shot layout listener removes itself first so it runs once, then reapplies the
        // current scroll position so the header translations match the laid-out content.
        scrollChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollChild.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mScrollView.scrollToNewPosition(mScrollView.getScrollX(), mScrollView.getScrollY());
            }
        });
    }

    /**
     * Takes the picked colour, or keeps the current one if the bundle has none. The header fades
     * from the old colour before mEvent.setColor overwrites it. The new colour is stored together
     * with its key from the calendar's key map, and the temporary custom colours are kept for the
     * next time the picker opens.
     */
    public void setColor(Bundle bundle) {
        clearFocusOnEventTitle();
        if (bundle != null) {
            int selectedColor = bundle.getInt(EXTRA_CONTENT_SELECTED_COLOR, mEvent.getColor());
            mTmpCustomColors = bundle.getIntArray(EXTRA_CONTENT_TMP_CUSTOM_COLORS);
            changeBackgroundColor(mCalendarLayoutBackground, mEvent.getColor(), selectedColor);
            getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(selectedColor, true));
            mEvent.setColor(selectedColor, !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(this)));
            ((Event) mEvent).setColorKey(EventUtil.getColorKeyFromEventColorValue(mEventColorKeyMap, selectedColor));
            fillView();
        }
    }

    /**
     * Deletes the current item through EventUtil; it is attached only in direct editing.
     */
    private final View.OnClickListener mDeleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            EventUtil.deleteEvents(EditActivity.this, new BaseItem[]{mEvent});
        }
    };

    private final View.OnClickListener mShareListener = new View.OnClickListener() {
        public void onClick(View v) {
            EventUtil.shareEvents(new BaseItem[]{mEvent}, 1, EditActivity.this);
        }
    };

    /**
     * Saves only when the clicked view is the done button; any other view closes without saving.
     */
    private final View.OnClickListener mDoneDiscardListener = v -> finish(v.getId() == R.id.actionbar_done, -1);

    /**
     * Handles a delete confirmation bundle. The first item's all-day flag, begin and dtstart are
     * reset to their values before this screen's edits, so the delete works on the stored values.
     * The items are then deleted with the current edit mode and the screen closes without saving.
     */
    public void deleteItem(Bundle bundle) {
        if (bundle != null) {
            ArrayList<BaseItem> items = bundle.getParcelableArrayList(KEY_EXTRA_BUNDLE_ITEM_TO_DELETE);
            BaseItem[] baseItems = items.toArray(new BaseItem[0]);

            //restore the values from before the modifications
            baseItems[0].setAllDay(((Event) baseItems[0]).getAllDayBeforeModifications());
            baseItems[0].setBegin(((Event) baseItems[0]).getBeginBeforeModifications());
            baseItems[0].setDtstart(((Event) baseItems[0]).getDtstartBeforeModifications());

            EventUtil.deleteEventsImpl(EditActivity.this, baseItems, null, mEditMode, null);
            finishWithAttachmentAccess(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home button discards the edits; the call still falls through to the base handler.
        if (item.getItemId() == android.R.id.home) {
            finish(false, -1);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns the scroll offset into a fraction from 0 to 1 of one bar height and interpolates the
     * header with it. With a 112 px bar and y = 56 the fraction is 0.5: the spinner shifts 56 px
     * (negated in right-to-left), its start padding gains half of mPaddingDiff, and its end margin
     * moves halfway from the bar height towards mDoneWidth, plus half of
     * mSpinnerMarginLeftPortrait.
     */
    private void redrawCalendarSpinner(float yPos) {
        float newPos = Math.min(Math.max(yPos, 0) / mActionbarHeight, 1);

        //Move CalendarSpinner to centered position, when scrolledDown
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mCalendarSpinner.setTranslationX(-mActionbarHeight * newPos);
        } else {
            mCalendarSpinner.setTranslationX(mActionbarHeight * newPos);
        }
        //Change Spinner Padding
        mCalendarSpinnerStyle.setPaddingRelative(
                (int) (mPaddingLeftContent + (mPaddingDiff * newPos)), 0,
                (int) mPaddingLeftContent, 0);

        //Change Spinner RightMargin to DoneWidth (for the autoExpanding-Spinner)
        mParamsSpinner.setMargins(0, 0, (int) (mActionbarHeight + ((mDoneWidth - mActionbarHeight) * (newPos)) + mSpinnerMarginLeftPortrait * newPos), 0);
        // The start and end margins are set after setMargins so the value applies on the correct
        // side in either layout direction.
        mParamsSpinner.setMarginStart(0);
        mParamsSpinner.setMarginEnd(
                (int) (mActionbarHeight + ((mDoneWidth - mActionbarHeight) * (newPos)) + mSpinnerMarginLeftPortrait * newPos));
        mCalendarSpinner.setLayoutParams(mParamsSpinner);

        // The colour button fades in below one third of a bar height of scroll and out above it.
        // The flag keeps each animation from restarting on every scroll event, and at exactly one
        // third neither branch runs.
        if (yPos < ((float) mActionbarHeight) / 3 && !iconIsGone) {
            iconIsGone = true;
            mEventColor.setVisibility(View.VISIBLE);
            mEventColor.startAnimation(mAnimationIn);
        } else if (yPos > ((float) mActionbarHeight) / 3 && iconIsGone) {
            iconIsGone = false;
            mEventColor.startAnimation(mAnimationOut);
        }
    }

    /**
     * Dark content is chosen when the always-black setting (2) is on, or when the adjust setting
     * (1) is on and the event colour calls for black text; otherwise the content is white. The &&
     * binds tighter than ||, so the colour test applies only to the adjust setting.
     */
    private void updateToolbarContentColor() {
        if (mBaseCollectionTextColorAlwaysBlack || mAdjustEventTextColor && SharedColorUtil.isTextColorOnColoredBgBlack(mEvent.getColor())) {
            mEventColor.setIconColor(Color.BLACK);

            mToolbar.setNavigationIcon(mDrawableClearBlack);
            mActionBarDeleteButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_dark));
            mActionBarShareButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_dark));
            mActionBarDoneButton.setTextViewColor(Color.BLACK);

            mCalendarSpinnerTitle.setTextViewColor(Color.BLACK);
            mCalendarSpinnerStyle.getBackground().setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP));
            ThemeUtil.updateStatusBarIconColor(this, Color.WHITE);
        } else {
            mEventColor.setIconColor(Color.WHITE);

            mToolbar.setNavigationIcon(mDrawableClearWhite);
            mActionBarDeleteButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_light));
            mActionBarShareButton.setIconColor(ContextCompat.getColor(this, R.color.color_micro_light));
            mActionBarDoneButton.setTextViewColor(Color.WHITE);

            mCalendarSpinnerTitle.setTextViewColor(Color.WHITE);
            mCalendarSpinnerStyle.getBackground().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            ThemeUtil.updateStatusBarIconColor(this, Color.BLACK);
        }

        Util.setTooltipText(mEventColor, mEventColor.getContentDescription());
    }

    /**
     * Pushes the item and the working calendars into every widget. It is called after each change,
     * so the widget state always comes from mEvent. It re-reads the text colour settings before
     * recolouring the toolbar, and in portrait redraws the header for the current scroll position.
     */
    @SuppressLint("InlinedApi")
    private void fillView() {

        mCalendarSpinner.setOnClickListener(v -> openCollectionTemplateDialog(-1));
        mEventColor.setVisibility(iconIsGone ? View.VISIBLE : View.INVISIBLE);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            redrawCalendarSpinner(mScrollView.getScrollY());
        }
        mAdjustEventTextColor = Settings.Ui.getTextColor(this) == 1;
        mBaseCollectionTextColorAlwaysBlack = Settings.Ui.getTextColor(this) == 2;

        updateToolbarContentColor();

        mCalendarSpinnerTitle.setText(mSelectedCollection.getName());

        //Title
        mEventTitle.setPaddingRelative(mEventTitle.getPaddingStart(), mEventTitle.getPaddingTop(), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()), mEventTitle.getPaddingBottom());
        mEventTitle.setHint(getString(R.string.editevent_title));
        mEventTitle.setText(mEvent.getTitle());
        // Enter closes the keyboard and drops focus instead of adding a line to the multi-line
        // title; returning true consumes the key.
        mEventTitle.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                mEventTitle.hideKeyboard();
                mEventTitle.clearFocus();
                return true;
            }
            return false;
        });

        //FromTo
        mEventFromHeadline.setText(R.string.editevent_from);

        // Both dates are formatted against the current year kept in mCurrentYear.
        String startDate =
                SharedDateTimeUtil.formatMonthDay(this, mStartCalendar, mCurrentYear, true, -1);
        String endDate =
                SharedDateTimeUtil.formatMonthDay(this, mEndCalendar, mCurrentYear, true, -1);

        String startTime = SharedDateTimeUtil.formatTime(this, mStartCalendar.getTimeInMillis(), mStartCalendar.getTimeZone());
        String endTime = SharedDateTimeUtil.formatTime(this, mEndCalendar.getTimeInMillis(), mEndCalendar.getTimeZone());
        mEventFromDate.setText(startDate);
        mEventFromTime.setText(startTime);
        // All-day items hide both time fields and show only the dates.
        mEventFromTime.setVisibility(mEvent.isAllDay() ? View.GONE : View.VISIBLE);
        mEventToHeadline.setVisibility(View.VISIBLE);
        mEventToLayout.setVisibility(View.VISIBLE);
        mEventToDate.setText(endDate);
        mEventToTime.setText(endTime);
        mEventToTime.setVisibility(mEvent.isAllDay() ? View.GONE : View.VISIBLE);

        mEventAllDay.setVisibility(View.VISIBLE);
        // Show/hide the timezone based on the all day box
        String displayedTimezone;
        // For all-day items the time zone row stays VISIBLE while its label and value are
        // INVISIBLE, so the row keeps its space and the layout does not jump.
        if (mEvent.isAllDay()) {
            mEventTimezoneHeadline.setVisibility(View.INVISIBLE);
            mEventTimezoneLayout.setVisibility(View.VISIBLE);
            mEventTimezone.setVisibility(View.INVISIBLE);
            mEventAllDay.setChecked(mEvent.isAllDay());
        } else {
            mEventTimezoneHeadline.setVisibility(View.VISIBLE);
            mEventTimezoneLayout.setVisibility(View.VISIBLE);
            mEventTimezone.setVisibility(View.VISIBLE);

            // get the localized name
            SimpleDateFormat sdf = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(mEvent.getTimeZone()));
            String currentLocale = sdf.format(mStartCalendar.getTime());
            sdf = new SimpleDateFormat("zzzz", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(mEvent.getTimeZone()));
            String tzDisplay = sdf.format(mStartCalendar.getTime());

            if (!tzDisplay.contains(":")) {
                displayedTimezone = currentLocale + " " + tzDisplay;
            } else {
                displayedTimezone = currentLocale;
            }

            mEventTimezone.setText(displayedTimezone);
            mEventAllDay.setChecked(mEvent.isAllDay());

            if (mRightToLeftLayout) {
                mEventTimezone.setTextDirection(View.TEXT_DIRECTION_RTL);
                mEventFromTime.setTextDirection(View.TEXT_DIRECTION_RTL);
                mEventToTime.setTextDirection(View.TEXT_DIRECTION_RTL);
                mEventFromDate.setTextDirection(View.TEXT_DIRECTION_RTL);
                mEventToDate.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }

        //Location
        mLocationLayout.setVisibility(View.VISIBLE);
        mEventLocation.setText(mEvent.getLocation());

        // A non-empty location lifts the field as if it were focused, so the hint does not cover
        // the text.
        if (!TextUtils.isEmpty(mEvent.getLocation())) {
            enlargeInputField(true, mLocationInputLayout, mEventLocation);
        }

        if (mShowMapButton) {
            mEventLocationMap.setVisibility(View.VISIBLE);
        } else {
            mEventLocationMap.setVisibility(View.GONE);
        }

        //Description
        mEventDescription.fromHtml(mEvent.getDescription() != null ? mEvent.getDescription() : "");

        if (!TextUtils.isEmpty(mEvent.getDescription())) {
            enlargeInputField(true, mDescriptionInputLayout, mEventDescription);
        }

        mEventDescription.setSelection(mEventDescription.getEditableText().length());

        //Reminders
        mReminderCard.setItem(this, null, mEvent, true);
        mReminderCard.setEnabled(true);

        //Recurrences
        if (mEditMode == 0 || ((Event) mEvent).getOriginalInstanceTime() != 0) {
            mEventRepeatCard.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(mEvent.getRrule())) {
            EventRecurrence mEventRecurrence = new EventRecurrence();
            mEventRecurrence.parse(mEvent.getRrule());
            // The precedence groups this as (no start date, monthly, exactly one BYDAY) or
            // (weekly, no BYDAY). In those cases the start is taken from mStartCalendar in its own
            // zone before the rule is turned into text.
            if (mEventRecurrence.startDate == null && mEventRecurrence.freq == EventRecurrence.MONTHLY && mEventRecurrence.bydayCount == 1 || mEventRecurrence.freq == EventRecurrence.WEEKLY && mEventRecurrence.bydayCount == 0) {
                Time t = new Time(mStartCalendar.getTimeZone().getID());
                t.set(mStartCalendar.getTimeInMillis());
                mEventRecurrence.setStartDate(t);
            }
            String repeatItem = EventRecurrenceFormatter.getRepeatString(this, this.getResources(),
                    mEventRecurrence, true, mEvent.getTimeZone());
            mEventRepeat.setText(repeatItem);
            mEventRepeatCard.setVisibility(View.VISIBLE);
        } else {
            mEventRepeat.setText(getString(R.string.one_time_event));
            mEventRepeatCard.setVisibility(View.VISIBLE);
        }

        //Event attendees
        mAttendeeCard.setVisibility(View.VISIBLE);
        mAttendeeCard.setEventEdit(this, (Event) mEvent);

        // These cards and the privacy spinner are always hidden on this screen.
        mEventShowmeasCard.setVisibility(View.GONE);
        mEventPrivacy.setVisibility(View.GONE);
        mEventRepeatCardPro.setVisibility(View.GONE);
        mLocationInputLayout.setHintAnimationEnabled(true);
        mDescriptionInputLayout.setHintAnimationEnabled(true);

    }

    //Handlers for actions
    private void openCollectionTemplateDialog(int type) {

        // Opens the calendar chooser with all loaded calendars and the item; the result comes back
        // to setCollection.
        Util.hideKeyboard(this);

        if (mEditMode == -1) {
            CalendarChooseDialogFragment.showDialog(EditActivity.this, null,
                    TAG_CALENDAR_DIALOG_FRAGMENT, this::setCollection, mCalendars, mEvent, type);
        } else {
            CalendarChooseDialogFragment.showDialog(EditActivity.this, null,
                    TAG_CALENDAR_DIALOG_FRAGMENT, this::setCollection, mCalendars, mEvent, type);
        }
    }

    /**
     * Applies a chosen calendar. Formatting is stripped if the new calendar cannot hold HTML. The
     * header fades from the previous calendar's colour, read before applyCollection replaces
     * mSelectedCollection. The palette is then reloaded, since colour keys differ per calendar,
     * and fillView runs inside the transition.
     */
    public void setCollection(Bundle bundle, boolean cancelled) {
        if (!cancelled && bundle != null) {

            BaseCollection selectedItem = bundle.getParcelable(EXTRA_CONTENT_COLLECTION);

            if (selectedItem != null && !selectedItem.supportsHTMLFormatting()) {
                mEventDescription.clearFormats();
            }

            if (selectedItem != null) {
                getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(selectedItem.getColor(), true));

                changeBackgroundColor(mCalendarLayoutBackground, mSelectedCollection.getColor(), selectedItem.getColor());
            }


            TransitionSet transition = new AutoTransition();
            transition.setDuration(225);
            TransitionManager.beginDelayedTransition(mContentContainer, transition);

            if (selectedItem != null) {
                applyCollection(selectedItem);
            }

            loadEventColors();
            fillView();
        }
    }

    /**
     * An empty or missing zone id is ignored.
     */
    public void setSelectedTimeZone(Bundle extras) {
        if (extras != null) {
            String tz = extras.getString(EXTRA_CONTENT_SELECTED_TIMEZONE_ID);
            if (!TextUtils.isEmpty(tz)) {
                setTimeZone(tz);
                fillView();
            }
        }
    }

    /**
     * Keeps the wall-clock date and time and rebuilds both calendars in the new zone, so the
     * instants move. For example, 09:00 in a UTC+1 zone becomes 09:00 UTC, one hour later. Seconds
     * and milliseconds are zeroed. The item's dtstart and dtend follow unless dtstart equals
     * Long.MAX_VALUE, and the rule's start is refreshed without changing its weekday.
     */
    private void setTimeZone(String tz) {
        mEvent.setTimeZone(tz);
        Calendar c = mStartCalendar;
        mStartCalendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        mStartCalendar.set(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
        mStartCalendar.set(Calendar.MILLISECOND, 0);

        c = mEndCalendar;
        mEndCalendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        mEndCalendar.set(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
        mEndCalendar.set(Calendar.MILLISECOND, 0);

        if (mEvent.getDtstart() != Long.MAX_VALUE) {
            mEvent.setDtstart(mStartCalendar.getTimeInMillis());
            mEvent.setDtend(mEndCalendar.getTimeInMillis());
        }
        updateRecurrenceRule(false);
    }

    /**
     * Timed items take the home zone if the setting asks for it, otherwise the device zone;
     * all-day items take UTC. Because setTimeZone keeps wall times, a midnight date stays the same
     * calendar date in UTC.
     */
    private void allDayItemChanged() {
        if (!mEvent.isAllDay()) {
            setTimeZone(Settings.Time.getUseHomeTimeZone(this)
                    ? Settings.Time.getHomeTimeZone(this)
                    : TimeZone.getDefault().getID());
        } else {
            setTimeZone("UTC");
        }
        changeReminders();
    }

    /**
     * Only new items, and only while mChangeDefaultReminders is true, get their default reminder
     * replaced; timed items always lose reminders that apply only to all-day items.
     */
    private void changeReminders() {
        if (mEditMode == -1 && mChangeDefaultReminders) {
            EventUtil.replaceDefaultEventReminder(this, (Event) mEvent);
        }
        if (!mEvent.isAllDay()) {
            EventUtil.deleteAllDayOnlyReminder(mEvent);
        }
    }

    /**
     * Fades one colour into another over 200 ms with 1 ms ticks. Each channel is new + remaining *
     * (old - new) / 200: at 150 ms left, a channel going from 200 to 0 is 0 + 150 * 200 / 200 =
     * 150. Color.rgb drops alpha. onFinish sets the exact target and recolours the toolbar for the
     * new contrast. A null view is ignored.
     */
    private void changeBackgroundColor(final View button, int color, int newcolor) {
        if (button == null) return;

        final int fullcolorRed = Color.red(color);
        final int fullcolorGreen = Color.green(color);
        final int fullcolorBlue = Color.blue(color);
        final int colorRed = Color.red(newcolor);
        final int colorGreen = Color.green(newcolor);
        final int colorBlue = Color.blue(newcolor);

        CountDownTimer timer = new CountDownTimer(200, 1) {
            @Override
            public void onTick(long millisUntilFinished) {

                int fullred = (int) (colorRed + millisUntilFinished * (fullcolorRed - colorRed) / 200);
                int fullgreen = (int) (colorGreen + millisUntilFinished * (fullcolorGreen - colorGreen) / 200);
                int fullblue = (int) (colorBlue + millisUntilFinished * (fullcolorBlue - colorBlue) / 200);

                button.setBackgroundColor(Color.rgb(fullred, fullgreen, fullblue));
                getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(Color.rgb(fullred, fullgreen, fullblue), true));
            }

            @Override
            public void onFinish() {
                button.setBackgroundColor(Color.rgb(colorRed, colorGreen, colorBlue));
                getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(Color.rgb(colorRed, colorGreen, colorBlue), true));
                updateToolbarContentColor();
            }
        };

        timer.start();
    }

    /**
     * Callback for both date pickers. It copies only the picked dates into the working calendars
     * and keeps each time of day. For all-day items each instant is shifted by the device zone
     * offset, so reading it in UTC gives the picked local date. For example, local midnight at
     * UTC+2 is 22:00 UTC the day before, and adding 2 h gives 00:00 UTC on the picked day.
     */
    public void setStartAndEndTime(Bundle bundle, boolean cancelled) {
        if (bundle != null && !cancelled) {

            long startTime = bundle.getLong(EXTRA_CONTENT_OBJECTS_TIME_START);
            long endTime = bundle.getLong(EXTRA_CONTENT_OBJECTS_TIME_END);

            //shift the picked times by the local time zone offset
            if (mEvent.isAllDay()) {
                long offset = Calendar.getInstance().getTimeZone().getOffset(startTime);
                startTime += offset;
                endTime += Calendar.getInstance().getTimeZone().getOffset(endTime);
            } else {
                TimeZone localTimezone = Calendar.getInstance().getTimeZone();
                //if the event time zone differs from the local one, shift by the difference
                if (!mStartCalendar.getTimeZone().getID().equals(localTimezone.getID())) {
                    int diff = localTimezone.getOffset(startTime) - mStartCalendar.getTimeZone().getOffset(startTime);
                    startTime += diff;
                    endTime += diff;
                }
            }

            Calendar cal = Calendar.getInstance(mStartCalendar.getTimeZone());
            cal.setTimeInMillis(startTime);
            mStartCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));
            cal.setTimeInMillis(endTime);
            mEndCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH));

            mEvent.setDtstart(mStartCalendar.getTimeInMillis());
            // An end before the start, or past the year 3000, collapses to the start.
            if (mEndCalendar.before(mStartCalendar) || mEndCalendar.get(Calendar.YEAR) > 3000) {
                mEndCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis());
            }
            mEvent.setDtend(mEndCalendar.getTimeInMillis());
        }
        // These steps also run for a cancelled or empty pick. The true flag moves a weekly rule
        // with a single weekday to the new start's weekday.
        updateRecurrenceRule(true);
        checkEventInPast();
        fillView();
    }

    /**
     * Sets the start time and keeps the duration. With 10:00 to 11:30, picking 14:15 gives an end
     * of 15:45, and the end date moves too if the shifted end crosses midnight.
     */
    public void setFromTime(Bundle bundle) {
        int hour = -1;
        int minute = -1;

        if (bundle != null) {
            hour = bundle.getInt(EXTRA_CONTENT_TIME_PICKER_HOURS);
            minute = bundle.getInt(EXTRA_CONTENT_TIME_PICKER_MINUTES);
        }

        long duration = mEndCalendar.getTimeInMillis() - mStartCalendar.getTimeInMillis();

        mStartCalendar.getTimeInMillis();

        mStartCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mStartCalendar.set(Calendar.MINUTE, minute);

        mEvent.setDtstart(mStartCalendar.getTimeInMillis());

        mEndCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis() + duration);

        mEvent.setDtend(mEndCalendar.getTimeInMillis());

        updateRecurrenceRule(false);
        checkEventInPast();
        fillView();
    }

    /**
     * Sets the end time on the end's current day. If that falls before the start, the end moves
     * one day later: with a start at 22:00, picking 01:00 gives 01:00 the next day.
     */
    public void setToTime(Bundle bundle) {

        int hour = -1;
        int minute = -1;

        if (bundle != null) {
            hour = bundle.getInt(EXTRA_CONTENT_TIME_PICKER_HOURS);
            minute = bundle.getInt(EXTRA_CONTENT_TIME_PICKER_MINUTES);
        }

        mEndCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mEndCalendar.set(Calendar.MINUTE, minute);

        if (mStartCalendar.after(mEndCalendar)) {
            mEndCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        mEvent.setDtend(mEndCalendar.getTimeInMillis());

        updateRecurrenceRule(false);
        checkEventInPast();
        fillView();
    }

    /**
     * Paints the header and sets the status bar colour and its icon colour from the darker variant
     * of the same colour.
     */
    private void updateCalendarLayoutBackgroundAndStatusBar(int color) {
        mCalendarLayoutBackground.setBackgroundColor(color);
        getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(color, true));
        ThemeUtil.updateStatusBarIconColor(this, ThemeUtil.getDarkerLighterColor(color, true));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Focus leaves the title before any result is handled; results the attendee card claims
        // are not passed to the base class.
        clearFocusOnEventTitle();

        if (mAttendeeCard.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only items without a rule, or edits in mode 0, are checked. All-day items compare the Julian
     * day of the end with today, so an item ending today is not in the past; timed items compare
     * the end instant with now. The warning offers a never-show-again action that turns the
     * setting off.
     */
    private void checkEventInPast() {
        if (mEvent.getRrule() == null || mEditMode == 0) {
            boolean isInPast;
            if (mEvent.isAllDay()) {
                //Calculate Julian-Day
                int todayJulianDay =
                        SharedDateTimeUtil.getJulianDay(Calendar.getInstance());
                int eventJulianDay =
                        SharedDateTimeUtil.getJulianDay(mEndCalendar);

                isInPast = !(eventJulianDay >= todayJulianDay);
            } else {
                isInPast = !(mEndCalendar.getTimeInMillis() >= System.currentTimeMillis());
            }

            if (isInPast) {
                if (SettingsHelper.Eventdefaults.getWarnEventInPast(this) &&
                        getWindow() != null) {
                    SnackbarAndToastUtil.showExtendedSnackbar(this,
                            getString(R.string.warning_event_in_past),
                            0, R.string.never_show_again,
                            v1 -> {
                                SettingsHelper.Eventdefaults.setWarnEventInPAst(this,
                                        false);
                            });
                }
            }
        }
    }

    /**
     * A different calendar copies its id, name, colour and account into the item and resets the
     * item colour, clearing the colour key. Choosing the same calendar again only resets the
     * colour. Invites are disabled for the LOCAL account type and for the other listed account
     * type.
     */
    private void applyCollection(BaseCollection selectedCalendar) {
        if (!selectedCalendar.equals(mSelectedCollection)) {
            mEvent.setCollectionId(selectedCalendar.getId());
            mEvent.setCollectionName(selectedCalendar.getName());
            mEvent.setCollectionColor(selectedCalendar.getColor());
            mEvent.setColor(selectedCalendar.getColor(),
                    !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(EditActivity.this)));
            ((Event) mEvent).setColorKey(null);
            mEvent.setAccountName(selectedCalendar.getAccountName());
            mEvent.setAccountType(selectedCalendar.getAccountType());
            mEvent.setCanInvite((!selectedCalendar.getAccountType().equals("LOCAL")) && (!selectedCalendar.getAccountType().equals("com.htc.pcsc")));

            mSelectedCollection = selectedCalendar;
        } else {
            mEvent.setColor(selectedCalendar.getColor(),
                    !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(EditActivity.this)));
            ((Event) mEvent).setColorKey(null);
        }
    }

    /**
     * Stores the normalised rule back into the item, using the current working start.
     */
    private void updateRecurrenceRule(boolean updateRecurrence) {
        mEvent.setRrule(updateRecurrenceRule(mEvent.getRrule(), mStartCalendar, updateRecurrence));
    }

    /**
     * Rewrites a non-empty rule through EventRecurrence; null or empty rules come back unchanged.
     * The start date is set for a monthly rule with one BYDAY or a weekly rule with none. When
     * updateRecurrence is true and a weekly rule has exactly one BYDAY, that day becomes the
     * start's weekday with ordinal 0, so BYDAY=MO with a start moved to a Wednesday becomes
     * BYDAY=WE.
     */
    public static String updateRecurrenceRule(String rRule, Calendar startCalendar, boolean updateRecurrence) {
        String rrule = rRule;
        if (!TextUtils.isEmpty(rrule)) {
            //update Recurrence
            EventRecurrence recurrence = new EventRecurrence();
            recurrence.parse(rrule);

            if (recurrence.freq == EventRecurrence.MONTHLY && recurrence.bydayCount == 1 || recurrence.freq == EventRecurrence.WEEKLY && recurrence.bydayCount == 0) {
                Time t = new Time(startCalendar.getTimeZone().getID());
                t.set(startCalendar.getTimeInMillis());
                recurrence.setStartDate(t);
            }
            if (recurrence.freq == EventRecurrence.WEEKLY && recurrence.bydayCount == 1 && updateRecurrence) {
                Time t = new Time(startCalendar.getTimeZone().getID());
                t.set(startCalendar.getTimeInMillis());

                recurrence.byday[0] = EventRecurrence.timeDay2Day(t.weekDay);
                recurrence.bydayNum[0] = 0;
            }
            rrule = recurrence.toString();
        }
        return rrule;
    }

    /**
     * A new item without a title closes without asking. Otherwise the back button mode decides: 0
     * saves, 1 discards and 2 asks. An edit whose values still equal the loaded clone closes
     * without the dialog. In the dialog the first callback saves and the second discards, and any
     * other mode value throws.
     */
    @Override
    public void onBackPressed() {

        // A new item without a title is discarded without asking
        if (mEditMode == -1 && (mEvent.getTitle() == null || mEvent.getTitle().isEmpty())) {
            finishWithAttachmentAccess(false);
            return;
        }

        int backButtonMode = Settings.CreateEdit.getBackButtonMode(this);
        if (backButtonMode == 0) {
            finishWithAttachmentAccess(true);
        } else if (backButtonMode == 1) {
            finishWithAttachmentAccess(false);
        } else if (backButtonMode == 2) {
            final String message;

            if (mEditMode == -1) {
                message = getString(R.string.save_or_discard);
            } else {
                if (mEvent.valuesEqual(this, mEditEvent)) {
                    finish(false, -1);
                    return;
                } else {
                    message = getString(R.string.save_or_discard_edit);
                }
            }

            final String neutralButtonText = getString(R.string.save);
            MessageDialogFragment.showDialog(EditActivity.this, null,
                    TAG_MESSAGE_DIALOG_FRAGMENT, R.string.discard, R.string.save,
                    bundle -> {
                        finishWithAttachmentAccess(true);
                    }, () -> {
                        finishWithAttachmentAccess(false);
                    }, neutralButtonText, message);

        } else {
            throw new IllegalStateException("Back button mode has invalid value");
        }
    }

    /**
     * Public entry point for closing with or without saving; it always passes -1 as the save
     * flags.
     */
    public void finishWithAttachmentAccess(boolean saveEvent) {
        finish(saveEvent, -1);
    }

    /**
     * Saves when asked and closes only if saveEvent returns true, so a rejected empty title keeps
     * the screen open. The result carries the final item and the edit mode, which saveEvent may
     * have set to -1 when it moved the item to another calendar.
     */
    private void finish(boolean saveEvent, int saveFlags) {

        Intent intent = new Intent();

        boolean closeActivity = true;
        if (saveEvent) {
            closeActivity = saveEvent(saveFlags);
            if (mSaveMode != 1) {
                updateTimes();
            }

            intent.putExtra(EXTRA_EVENT, mEvent);
            // A hidden target calendar is made visible and saved directly when the screen was
            // opened with the app closed; otherwise it is returned to the caller in the result.
            if (mSelectedCollection != null && mSelectedCollection.getId() != null && mSelectedCollection.getId().length() > 0 && !mSelectedCollection.isVisible()) {
                if (mAppClosed) {
                    mSelectedCollection.setVisible(true);
                    mSelectedCollection.save(this);
                } else {
                    intent.putExtra(EXTRA_SAVED_TO_COLLECTION, mSelectedCollection);
                }
            }

            intent.putExtra(EXTRA_EDIT_MODE, mEditMode);
            setResult(RESULT_OK, intent);
        }

        if (closeActivity) {
            // Opened with the app closed, the whole task goes away; otherwise only this activity
            // closes with a fade.
            if (mAppClosed) {
                super.finishAndRemoveTask();
            } else {
                Util.hideKeyboard(this);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Fills the fields that describe the shown occurrence. The end comes from the duration for
     * recurring items that have one, otherwise from dtend. Days are Julian days, and the start
     * minute counts from midnight, so 14:30 gives 870.
     */
    private void updateTimes() {
        mEvent.setMultiDayOriginalBegin(mEvent.getDtstart());
        if (mEvent.getRrule() != null && !mEvent.getRrule().isEmpty() && mEvent.getDuration() != null) {
            mEvent.setEnd(EventUtil.getEndTimeForRecurringEvent(mEvent.getDuration(), mEvent.getDtstart()));
        } else {
            mEvent.setEnd(mEvent.getDtend());
        }

        mEvent.setStartDay(SharedDateTimeUtil.getJulianDay(mStartCalendar));
        mEvent.setStartMinute(mStartCalendar.get(Calendar.HOUR_OF_DAY) * 60 + mStartCalendar.get(Calendar.MINUTE));
        mEvent.setMultiDayOriginalStartDay(SharedDateTimeUtil.getJulianDay(mStartCalendar));
        mEvent.setEndDay(SharedDateTimeUtil.getJulianDay(mEndCalendar));
    }

    /**
     * Validates and stores the item. It returns true once saved, or false for an empty title (the
     * screen stays) or a repeated call (the activity is already finishing). Attendees are
     * normalised and all-day times converted before the save. A move to another calendar is
     * handled before the save, and the children are saved after it, so they get the item's id.
     */
    @SuppressLint("VisibleForTests")
    private boolean saveEvent(int saveFlags) {

        boolean isNewCalendar = false;

        // A second save after validation has passed only closes the activity, so nothing is stored
        // twice.
        if (mSaveClicked) {
            Util.hideKeyboard(this);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return false;
        }

        //Look up the color key for a custom event color
        if (mEvent.getColor() != mEvent.getCollectionColor() && ((Event) mEvent).getColorKey() == null) {
            ((Event) mEvent).setColorKey(EventUtil.getColorKeyFromEventColorValue(mEventColorKeyMap, mEvent.getColor()));
        }

       // A colour that is not the calendar's, and not among its key colours or the additional item
       // colours, is recorded as a recently used custom colour; nothing is recorded when the key
       // map is null.
       if (mSelectedCollection.getColor() != mEvent.getColor() && (mEventColorKeyMap != null && !mEventColorKeyMap.containsValue(mEvent.getColor()) && !ArrayUtils.contains(EventUtil.ADDITIONAL_BASE_ITEM_COLORS, mEvent.getColor()))) {
           ColorUtil.updateLastUsedCustomColors(this, mEvent.getColor(), 1);
        }

        // The description is taken from the editor once more, so the latest text is saved even if
        // no watcher fired.
        mEvent.setDescription(mEventDescription.toHtml());
        //check if calendar support HTML-tags
        if (!mSelectedCollection.supportsHTMLFormatting() && mEvent.getDescription() != null && !mEvent.getDescription().matches(".*<(?!br).*"))

        {
            // For a calendar without HTML support, a description whose only tags start with br has
            // them replaced by line breaks: a<br>b becomes two lines, while <b>a</b> is left as it
            // is.
            mEvent.setDescription(mEvent.getDescription().replaceAll("<br>", "\n"));
        }

        //Store timezone
        if (mEvent.getTimeZone() != null && !mEvent.isAllDay()) {
            HistoryManager historyManager = new HistoryManager(this);
            historyManager.storeTimeZoneInHistoryDatabase(mEvent.getTimeZone());
        }
        //check if title is set
        if (mEvent.getTitle() == null || mEvent.getTitle().isEmpty()) {
            // The error, the focus and the scroll to the top show the problem; mSaveClicked is
            // still false, so the user can save again.
            mEventTitle.setError(getString(R.string.title_emtpy));
            mEventTitle.requestFocus();
            mScrollView.scrollToNewPosition(mScrollView.getScrollX(), 0);
            return false;
        }

        //Make sure the last attendee gets saved
        mSaveClicked = true;
        mAttendeeCard.performEnter();

        //drop the attendees if none besides the calendar owner is left
        if (mEvent.getAccountType() != null && !mEvent.getAccountType().equals("LOCAL")) {
            // When every attendee lacks an email or uses the calendar owner's address, they all
            // move to the deleted list and are removed from the item.
            if (((Event) mEvent).getAttendees() != null && ((Event) mEvent).getAttendees().size() > 0) {
                boolean deleteAllAttendees = true;
                for (EventAttendee attendeeInfo : ((Event) mEvent).getAttendees()) {
                    if (attendeeInfo.getEmail() != null && !attendeeInfo.getEmail().equals(((CalendarModel) mSelectedCollection).getOwnerAccount())) {
                        deleteAllAttendees = false;
                        break;
                    }
                }
                if (deleteAllAttendees) {
                    mAttendeeCard.addToDeletedAttendees(((Event) mEvent).getAttendees());
                    ((Event) mEvent).clearAttendees();
                }
            }

            //add the calendar owner as organizer if needed
            if (((Event) mEvent).getAttendees() != null && ((Event) mEvent).getAttendees().size() > 0 && mSelectedCollection.getAccountName() != null) {
                boolean createOwner = true;
                if (mEditMode == -1) {
                    createOwner = true;
                } else {
                    for (EventAttendee a : ((Event) mEvent).getAttendees()) {
                        if (a.getRelationship() == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER || a.getAttendeeId() != -1) {
                            createOwner = false;
                            break;
                        }
                    }
                }

                if (createOwner) {
                    //Add the Organizer
                    EventAttendee organizer = new EventAttendee();
                    organizer.setAttendeeId(-1);
                    organizer.setEmail(((CalendarModel) mSelectedCollection).getOwnerAccount());
                    organizer.setName(((CalendarModel) mSelectedCollection).getOwnerAccount());
                    organizer.setType(CalendarContract.Attendees.TYPE_NONE);
                    organizer.setRelationship(CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                    organizer.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    ((Event) mEvent).addAttendee(organizer);
                }
            }
        } else {
            ((Event) mEvent).clearAttendees();
        }

        //store all-day events at UTC midnight
        if (mEvent.isAllDay() && mEvent.getDtstart() != Long.MAX_VALUE) {
            Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SharedDateTimeUtil.setToMidnight(utcCalendar);
            utcCalendar.set(mStartCalendar.get(Calendar.YEAR), mStartCalendar.get(Calendar.MONTH), mStartCalendar.get(Calendar.DAY_OF_MONTH));
            mEvent.setDtstart(utcCalendar.getTimeInMillis());
            utcCalendar.set(mEndCalendar.get(Calendar.YEAR), mEndCalendar.get(Calendar.MONTH), mEndCalendar.get(Calendar.DAY_OF_MONTH));
            utcCalendar.add(Calendar.DAY_OF_MONTH, 1);
            mEvent.setDtend(utcCalendar.getTimeInMillis());
        }

        // The duration is given in seconds, so one hour is P3600S; a one-day all-day item, after
        // the conversion above, is P86400S.
        mEvent.setDuration("P" + (mEvent.getDtend() - mEvent.getDtstart()) / 1000 + "S");
        updateRecurrenceRule(false);

        // Save the account-info
        mEvent.setAccountName(mSelectedCollection.getAccountName());
        mEvent.setAccountType(mSelectedCollection.getAccountType());

        // If the calendar has changed or the recurrence was removed, store the event as a new one
        if (mEditMode == 2 && (!mEvent.getCollectionId().equals(mOriginalCollectionId) || (mRruleBeforeEdit != null && !mRruleBeforeEdit.isEmpty() && mEvent.getRrule() == null))) {
            if (!mCreateCopy) {
                mEvent.delete(this, 2);
            }
            mEvent.setId(null);
            mEvent.setItemId(null);
            isNewCalendar = true;
        } else if (mEditMode == 0 && !mEvent.getCollectionId().equals(mOriginalCollectionId)) {
            String selectedColId = mEvent.getCollectionId();
            if (!mCreateCopy) {
                mEvent.setCollectionId(mOriginalCollectionId);
                mEvent.delete(this, 0);
            }
            mEvent.setId(null);
            mEvent.setItemId(null);
            mEvent.setCollectionId(selectedColId);

            mEditMode = -1;
            isNewCalendar = true;
        }

        // Detach reminders and attendees so they are stored as new ones
        if (mEditMode == 0 || mEditMode == 1) {
            for (BaseReminder r : mEvent.getReminders(getContentResolver())) {
                r.setReminderId(null);
                r.setItemId(null);
            }

            for (EventAttendee a : ((Event) mEvent).getAttendees(getContentResolver())) {
                a.setAttendeeId(-1);
                a.setEventId(null);
            }
        }

        // Nothing is notified for copies. Items with an id notify only in modes 0 and 1; items
        // without one always notify.
        if (!mCreateCopy) {
            if (mEvent.getItemId() != null) {
                if (mEditMode == 1 || mEditMode == 0) {
                    ((Event) mEvent).notifyNewIdListener();
                }
            } else {
                ((Event) mEvent).notifyNewIdListener();
            }
        }

        // Saves with the edit mode, which may now be -1 after a calendar move.
        mEvent.save(this, mEditMode, null);

        // Save the children for the updated item
        if (mEditMode != -1 && mEditMode != 0 && mEditMode != 1) {

            for (BaseReminder reminder : mEvent.getReminders(getContentResolver())) {
                if (isNewCalendar) {
                    reminder.setReminderId(null);
                }
                reminder.setItemId(mEvent.getItemId());
                reminder.save(this);
            }

            for (EventAttendee a : ((Event) mEvent).getAttendees(getContentResolver())) {
                if (isNewCalendar) {
                    a.setAttendeeId(-1L);
                }
                a.setEventId(mEvent.getItemId());
                a.save(this);
            }

            for (BaseReminder reminder : mReminderCard.getDeletedReminders()) {
                // Deleted reminders with a negative id are negated before deletion, so "-5"
                // becomes "5".
                if (reminder.getReminderId() != null && Integer.parseInt(reminder.getReminderId()) < 0) {
                    reminder.setReminderId("" + (Integer.parseInt(reminder.getReminderId()) * -1));
                }
                reminder.delete(this);
            }

            for (EventAttendee a : mAttendeeCard.getDeletedAttendees()) {
                a.delete(this);
            }
        }

        // Remember the last used calendar
        if (mEvent.getCollectionId().length() > 0) {
            // The collection id must be numeric here, because it is parsed as a long.
            SettingsHelper.Eventdefaults.setLastUsedCalendarId(this, Long.parseLong(mEvent.getCollectionId()));
        }

        //write event to the historyManager
        HistoryManager historyManager = new HistoryManager(this);
        // The title's history entry (type 2) is created if missing, and its use count and
        // timestamp are updated.
        HistoryItem historyItem = historyManager.getItem(2, mEvent.getTitle());

        if (historyItem == null) {
            historyItem = new HistoryItem(2, mEvent.getTitle());
        }

        historyItem.setCount(historyItem.getCount() + 1);
        historyItem.setTimestamp(System.currentTimeMillis());

        historyManager.addOrEditItem(historyItem);

        //Write event-attendees to the historyManager
        for (EventAttendee attendee : ((Event) mEvent).getAttendees(getContentResolver())) {
            if (attendee.getEmail() != null && !attendee.getEmail().equals(mEvent.getAccountName()) && !attendee.getEmail().equals(((CalendarModel) mSelectedCollection).getOwnerAccount())) {
                String attendeeName = attendee.getName() + " <" + attendee.getEmail() + '>';

                HistoryItem attendeeHistoryItem = historyManager.getItem(4, attendeeName);

                if (attendeeHistoryItem == null) {
                    attendeeHistoryItem = new HistoryItem(4, attendeeName);
                }

                attendeeHistoryItem.setCount(attendeeHistoryItem.getCount() + 1);
                attendeeHistoryItem.setTimestamp(System.currentTimeMillis());

                historyManager.addOrEditItem(attendeeHistoryItem);
            }
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private void loadEventColors() {
        // Builds the palette from the selected calendar's colour keys, passing whether the account
        // is LOCAL; without keys the fixed GOOGLE_EVENT_COLORS list is used.
        mEventColorKeyMap = EventUtil.loadEventColorKeyMap(EditActivity.this, mSelectedCollection);

        if (mEventColorKeyMap != null && mEventColorKeyMap.size() > 0) {
            mEventColors = EventUtil.getArrayFromEventColorMap(mEventColorKeyMap, mSelectedCollection.getAccountType() != null && mSelectedCollection.getAccountType().equals("LOCAL"));
        } else {
            mEventColors = EventUtil.GOOGLE_EVENT_COLORS;
        }
    }

    // Adjust the height of the description card to its line count.
    private void updateDescriptionLayout() {

        // The first call with a count of 0 only records the count. Later the card grows or shrinks
        // by one line height per line: with a 40 px line height, going from 3 to 5 lines turns a
        // 200 px card into 280 px.
        if (mDescriptionLineCount != 0) {
            int lineChange = mEventDescription.getLineCount() - mDescriptionLineCount;
            if (mDescriptionLineCount < mEventDescription.getLineCount()) {
                //increase size
                int mLayoutParamsHeight = mDescriptionLayout.getHeight() + ((mEventDescription.getLineHeight()) * (lineChange));
                LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mDescriptionLayout.getLayoutParams();
                mParams.height = mLayoutParamsHeight;
                mDescriptionLayout.setLayoutParams(mParams);
            } else if (mDescriptionLineCount > mEventDescription.getLineCount()) {
                //decrease size
                int mLayoutParamsHeight = mDescriptionLayout.getHeight() - ((mEventDescription.getLineHeight()) * (lineChange * -1));
                LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mDescriptionLayout.getLayoutParams();
                mParams.height = mLayoutParamsHeight;
                mDescriptionLayout.setLayoutParams(mParams);
            }
        }
        // A count of 0 is not stored, so the next change is again treated as a first call.
        if (mEventDescription.getLineCount() > 0) {
            mDescriptionLineCount = mEventDescription.getLineCount();
        }
    }

    private void clearFocusOnEventTitle() {
        // Guarded because mEventTitle is assigned only in addLayouts.
        if (mEventTitle != null) {
            mEventTitle.clearFocus();
        }
    }
}
