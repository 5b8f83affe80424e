/*
 * One row of a ReminderCard, with an icon, a text button showing the formatted reminder time and a
 * remove button. The card creates or reuses rows in updateReminderItems and binds each one to a
 * reminder with setEventReminder, which must run before any click because onClick reads the card
 * and reminder it stores. A text click opens a ReminderDialogFragment whose result goes to the
 * card's editReminder. A remove click starts a transition on the root view and hands the row back
 * to the card's removedReminder.
 */
package com.welmerel.bizcal.view.component;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.dialogs.ReminderDialogFragment;
import com.welmerel.bizcal.ui.dialogs.base.DialogContentFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.SpinnerButton;
import com.welmerel.calendar.R;

/**
 * Only a code constructor exists, so the row is never inflated from XML; the lint warning about
 * that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class ReminderCardItem extends LinearLayout implements View.OnClickListener {

    private BaseReminder mReminder;
    /**
     * Bell and mail icons are themed once per row so setEventReminder only swaps them.
     */
    private final Drawable mBellIcon;
    private final Drawable mMailIcon;
    private final Fragment mFragment;
    private final BaseActivity mActivity;
    private final BaseItem mEvent;

    SpinnerButton mSpinnerButton;
    IconImageButton mRemoveButton;
    private IconImageView mSpinnerIcon;
    /**
     * Set in setEventReminder; onClick relies on it for the item and both callbacks.
     */
    private ReminderCard mReminderCard;


    public ReminderCardItem(BaseActivity activity, Fragment f, BaseItem event) {
        super(activity);
        mActivity = activity;
        mFragment = f;
        mBellIcon = Util.getThemeDrawable(activity, ContextCompat.getDrawable(activity, R.drawable.ic_notifications_18dp));
        mMailIcon = Util.getThemeDrawable(activity, ContextCompat.getDrawable(activity, R.drawable.ic_mail_18dp));
        mEvent = event;
        init();
    }

    private void init() {
        View view;
        if (mFragment instanceof DialogContentFragment) {
            view = DialogContentFragment.inflateThemedView(getContext(), R.layout.comp_reminder_card_item, ReminderCardItem.this);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.comp_reminder_card_item, ReminderCardItem.this, true);
        }

        mSpinnerIcon = (IconImageView) view.findViewById(R.id.reminder_card_item_icon);
        mSpinnerButton = (SpinnerButton) view.findViewById(R.id.reminder_card_item_text);
        mRemoveButton = (IconImageButton) view.findViewById(R.id.reminder_card_item_remove);

        TypedValue outValue = new TypedValue();
        // Same theme colour as the card's add button, applied to the icon and the remove button.
        mActivity.getTheme().resolveAttribute(R.attr.edit_event_icon, outValue, true);
        int color = ContextCompat.getColor(mActivity, outValue.resourceId);
        mSpinnerIcon.setIconColor(color);
        mRemoveButton.setIconColor(color);

        mSpinnerButton.setOnClickListener(this);
        mRemoveButton.setOnClickListener(this);
    }

    public void setEventReminder(ReminderCard reminderCard, BaseReminder reminder) {
        mReminderCard = reminderCard;
        mReminder = reminder;

        // Birthdays count as modifiable whatever isCanModify says; when not modifiable, the text
        // and icon are disabled and the remove button is hidden.
        boolean isCanModifyItem = mReminderCard.mItem.isCanModify() || mEvent instanceof Birthday;

        // Birthday reminders, and items for which EventUtil uses all-day reminders, share one time
        // formatter; all others use formatMinutes.
        if (mReminder instanceof BirthdayReminder || EventUtil.useAllDayReminders(mReminderCard.mItem.isAllDay())) {
            mSpinnerButton.setText(DateTimeUtil.formatBirthdayAndAllDayReminderTime(getContext(), reminder.getMinutes()));
        } else {
            mSpinnerButton.setText(DateTimeUtil.formatMinutes(getContext(), reminder.getMinutes(), false));
        }

        mSpinnerButton.setEnabled(isCanModifyItem);
        mSpinnerIcon.setEnabled(isCanModifyItem);
        // Method 2 shows the mail icon, any other method the bell.
        mSpinnerIcon.setImageDrawable(mReminder.getMethod() == 2 ? mMailIcon : mBellIcon);
        // Appending the reminder id gives each row distinct descriptions, e.g. id "5" yields the
        // reminder label followed by 5.
        mSpinnerButton.setContentDescription(mActivity.getString(R.string.reminder) + reminder.getReminderId());
        mRemoveButton.setContentDescription(mActivity.getString(R.string.attachment_card_content_description_remove) + reminder.getReminderId());
        mRemoveButton.setVisibility(isCanModifyItem ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            if (v.getId() == R.id.reminder_card_item_text) {
                // The edit dialog gets the bound reminder object and the card's editReminder as
                // callback.
                ReminderDialogFragment.showDialog(mActivity, mFragment, "TAG:dialog.fragment.reminder.card.edit.reminder", mReminderCard::editReminder, mReminder, false,  mReminderCard.mItem.isAllDay());

            } else if (v.getId() == R.id.reminder_card_item_remove) {
                // The transition starts on the root view before the removal, so the row's
                // disappearance and the layout shift animate over 225 ms.
                if (mReminderCard.getRootView() != null && mReminderCard.getRootView() instanceof ViewGroup) {
                    AutoTransition autoTransition = new AutoTransition();
                    autoTransition.setDuration(225);
                    TransitionManager.beginDelayedTransition((ViewGroup) mReminderCard.getRootView(), autoTransition);
                }

                mReminderCard.removedReminder(this, mReminder);
            }
        }
    }
}
