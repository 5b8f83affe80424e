/*
 * Shows an item's reminders in a card, with one ReminderCardItem row per reminder and an add
 * button, and keeps the list, the rows and the visibility of each part in step. setItem must run
 * first: it loads the reminders through the content resolver, then updateVisibilities and
 * updateReminderItems redraw the card. addReminder, editReminder and removedReminder change the
 * list and redraw the card the same way. Outside edit screen mode each change is saved or deleted
 * at once; in edit screen mode saves are skipped and removed reminders are collected in the list
 * set through setDeletedReminders. New reminders start in addReminderClick, which opens a
 * ReminderDialogFragment whose result comes back through addReminder.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.settings.Settings.EventDefaults;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.ReminderDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderCard extends LinearLayout {

    IconTextView mAddButton;
    LinearLayout mContainer;
    CardView mCardView;
    TextView mHeadline;
    IconTextView mTextViewDisabled;
    View mDivider;
    /**
     * Reminders currently shown, in row order; after updateReminderItems, entry i is bound to
     * child i of mContainer.
     */
    List<BaseReminder> mEventReminders;

    BaseActivity mActivity;
    BaseItem mItem;
    Fragment mFragment;
    /**
     * When true, changes stay in memory only and removals go to mDeletedReminders instead of being
     * saved or deleted right away.
     */
    boolean mEditScreenMode;

    /**
     * Filled by removedReminder in edit screen mode and only ever assigned from outside, so it
     * must be set before a reminder is removed in that mode.
     */
    private ArrayList<BaseReminder> mDeletedReminders;

    public ReminderCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        View view;
        if (mFragment instanceof DialogContentFragment) {
            view = DialogContentFragment.inflateThemedView(getContext(), R.layout.comp_reminder_card, ReminderCard.this);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.comp_reminder_card, ReminderCard.this, true);
        }
        mCardView = (CardView) view.findViewById(R.id.reminder_cardview);
        mTextViewDisabled = (IconTextView) view.findViewById(R.id.reminder_card_disabled);
        mHeadline = (TextView) view.findViewById(R.id.reminder_card_headline);
        mContainer = (LinearLayout) view.findViewById(R.id.reminder_card_container);
        mDivider = view.findViewById(R.id.reminder_card_container_divider);
        mAddButton = (IconTextView) view.findViewById(R.id.reminder_card_add);

        // The lambda reads mFragment, mActivity and mItem when clicked, not now, so it uses the
        // values that setItem stores later.
        mAddButton.setOnClickListener(v -> addReminderClick(getContext(), mFragment, mActivity, ReminderCard.this, mItem));
    }

    public void setItem(BaseActivity activity, Fragment fragment, BaseItem item, boolean editScreenMode) {
        mActivity = activity;
        mFragment = fragment;
        TypedValue outValue = new TypedValue();
        // The theme attribute is resolved to a colour resource so the add icon matches the current
        // theme.
        mActivity.getTheme().resolveAttribute(R.attr.edit_event_icon, outValue, true);
        int color = ContextCompat.getColor(mActivity, outValue.resourceId);
        mAddButton.setIconColor(color);
        setItem(item, editScreenMode);
    }

    private void setItem(BaseItem item, boolean editScreenMode) {
        mItem = item;
        mEventReminders = item.getReminders(getContext().getContentResolver());
        mEditScreenMode = editScreenMode;
        updateVisibilities();
        updateReminderItems();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mAddButton.setEnabled(enabled);
        if (!enabled) {
            mCardView.setVisibility(GONE);
            mTextViewDisabled.setVisibility(VISIBLE);
            // Each call removes the first reminder and the first row, so the list shrinks every
            // pass and the loop ends when it is empty.
            while (mEventReminders.size() > 0) {
                removedReminder((ReminderCardItem) mContainer.getChildAt(0), mEventReminders.get(0));
            }
        } else {
            mCardView.setVisibility(VISIBLE);
            mTextViewDisabled.setVisibility(GONE);
        }
    }

    public ArrayList<BaseReminder> getDeletedReminders() {
        return mDeletedReminders;
    }

    public List<BaseReminder> getEventReminders() {
        return mEventReminders;
    }

    public void setDeletedReminders(ArrayList<BaseReminder> deletedReminders) {
        mDeletedReminders = deletedReminders;
    }

    private void updateVisibilities() {
        int reminderCount = mEventReminders.size();
        boolean additionalVisible = reminderCount > 0;
        // Caps the list at five: with five reminders the add button hides until one is removed.
        boolean addButtonVisibility = (mItem.isCanModify() || mItem instanceof Birthday) && reminderCount < 5;
        boolean isCanModifyItem = mItem.isCanModify() || mItem instanceof Birthday;
        // The card shows when the item can be modified (birthdays always count as modifiable) and
        // it has reminders or sits in EditActivity; e.g. a modifiable item with no reminders on
        // any other screen hides the whole card.
        boolean visibility = isCanModifyItem && !(!additionalVisible && !(mActivity instanceof EditActivity));

        setVisibility(visibility ? VISIBLE : GONE);
        mHeadline.setVisibility(additionalVisible ? VISIBLE : GONE);
        mContainer.setVisibility(additionalVisible ? VISIBLE : GONE);
        // The divider separates the rows from the add button, so it shows only when both are
        // visible.
        mDivider.setVisibility(addButtonVisibility && additionalVisible ? VISIBLE : GONE);
        mAddButton.setVisibility(addButtonVisibility && !(!additionalVisible && !(mActivity instanceof EditActivity)) ? VISIBLE : GONE);
    }

    private void updateReminderItems() {
        int reminderCount = mEventReminders.size();

        for (int i = 0; i < reminderCount; ++i) {
            ReminderCardItem reminderItem;
            // Existing rows are reused by index and only missing ones are created, so a redraw
            // doesn't rebuild every view.
            if (i < mContainer.getChildCount()) {
                reminderItem = (ReminderCardItem) mContainer.getChildAt(i);
            } else {
                if (mFragment != null) {
                    // A fragment-hosted card takes the activity from the fragment rather than from
                    // mActivity.
                    reminderItem = new ReminderCardItem((BaseActivity) mFragment.getActivity(), mFragment, mItem);
                } else {
                    reminderItem = new ReminderCardItem(mActivity, null, mItem);
                }
                mContainer.addView(reminderItem, i);
            }
            BaseReminder reminder = mEventReminders.get(i);
            // A reminder without an item id gets its list index as reminder id, e.g. the third one
            // gets "2".
            if (reminder.getItemId() == null) {
                reminder.setReminderId(String.valueOf(i));
            }
            try {
                // unsaved reminders in the edit screen get temporary negative ids
                if (mEditScreenMode && (reminder.getReminderId() == null || Long.parseLong(reminder.getReminderId()) < 0)) {
                    // Index 0 maps to -1000 and index 2 to -1002, so temporary ids differ within
                    // one pass; an id that is not a number throws NumberFormatException and stays
                    // unchanged.
                    reminder.setReminderId(String.valueOf(-i - 1000));
                }
            } catch (NumberFormatException exc) {
            }
            reminderItem.setEventReminder(ReminderCard.this, reminder);
        }
        // Drops rows left over from a longer list: with 3 rows and 2 reminders it removes one view
        // at index 2; the loop above keeps the count from going negative.
        mContainer.removeViews(reminderCount, mContainer.getChildCount() - reminderCount);
    }

    /**
     * Called by a row's remove button and by setEnabled(false); updateReminderItems is not called,
     * so the remaining rows keep the reminders and ids they already had.
     */
    public void removedReminder(ReminderCardItem item, BaseReminder reminder) {
        mEventReminders.remove(reminder);
        mItem.setHasReminders(mEventReminders.size() > 0);
        mContainer.removeView(item);
        updateVisibilities();

        // In edit screen mode deletion is deferred by recording the reminder; otherwise it is
        // deleted at once.
        if (mEditScreenMode) {
            mDeletedReminders.add(reminder);
        } else {
            reminder.delete(getContext());
        }
    }

    /**
     * Result callback of the add dialog; a null bundle is ignored.
     */
    public void addReminder(Bundle b) {
        if (b != null) {
            BaseReminder reminder = b.getParcelable("content_reminder");

            // Creates the list if none was loaded, so the first add has somewhere to go.
            if (mEventReminders == null) {
                mEventReminders = new ArrayList<>();
            }

            boolean hasAlreadyReminders = mEventReminders.size() > 0;

            mEventReminders.add(reminder);

            // The transition must begin before the views change; it runs only when rows already
            // exist, so the first reminder appears without animation.
            if (hasAlreadyReminders) {
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.setDuration(225);
                TransitionManager.beginDelayedTransition(mCardView, autoTransition);
            }

            updateVisibilities();

            updateReminderItems();

            if (!mEditScreenMode) {
                reminder.save(getContext());
            }

            // Any add made here clears the edit activity's mChangeDefaultReminders flag.
            if (mActivity instanceof EditActivity) {
                ((EditActivity) mActivity).mChangeDefaultReminders = false;
            }
        }
    }

    public void editReminder(Bundle b) {
        if (b != null) {
            BaseReminder reminder = b.getParcelable("content_reminder");

            // Lookup uses BaseReminder's equals; a reminder that is not found is appended instead
            // of being dropped.
            int index = mEventReminders.indexOf(reminder);

            if (index == -1) {
                mEventReminders.add(reminder);
            } else {
                mEventReminders.set(index, reminder);
            }

            updateVisibilities();
            updateReminderItems();

            // Task reminders get status and snoozed minutes reset to 0 before the save below, so
            // the saved copy holds the reset values.
            if (reminder instanceof TaskReminder) {
                TaskReminder tReminder = (TaskReminder) reminder;
                tReminder.setStatus(0);
                tReminder.setSnoozedMinutes(0);
            }

            if (!mEditScreenMode) {
                reminder.save(getContext());
            }

            if (mActivity instanceof EditActivity) {
                ((EditActivity) mActivity).mChangeDefaultReminders = false;
            }
        }
    }

    /**
     * Builds a default reminder for the item and opens the add dialog, whose result goes to
     * reminderCard.addReminder. Events and tasks get their own reminder type and default minutes;
     * every other item, birthdays included, gets a BirthdayReminder.
     */
    public static void addReminderClick(Context context, Fragment fragment, BaseActivity baseActivity, ReminderCard reminderCard, BaseItem event) {
        BaseReminder reminder;
        if (event instanceof Event) {
            reminder = new EventReminder();
            reminder.setMinutes(EventDefaults.getStandardReminderTimeEvents(context));
        } else if (event instanceof Task) {
            reminder = new TaskReminder();
            reminder.setMinutes(EventDefaults.getStandardReminderTimeTasks(context));
        } else {
            reminder = new BirthdayReminder();
            reminder.setMinutes(EventDefaults.getStandardReminderTimeBirthdays(context));
        }
        // A null reminder id lets updateReminderItems give a temporary id in edit screen mode;
        // method 1 is drawn with the bell icon, since ReminderCardItem uses the mail icon only for
        // method 2.
        reminder.setReminderId(null);
        reminder.setItemId(event.getItemId());
        reminder.setMethod(1);

        // Hides the keyboard in whichever activity hosts the card before the dialog opens.
        if (fragment != null) {
            Util.hideKeyboard(fragment.getActivity());
        } else {
            Util.hideKeyboard(baseActivity);
        }

        ReminderDialogFragment.showDialog(baseActivity, fragment, "TAG:dialog.fragment.reminder.card.add.reminder", reminderCard::addReminder, reminder, false, event.isAllDay());
    }

}
