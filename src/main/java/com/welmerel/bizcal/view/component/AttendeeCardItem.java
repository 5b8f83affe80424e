/*
 * Shows one event attendee as a row with a contact badge, a label and a remove button, inside a
 * parent view group. The constructor builds and attaches the row. setEventAttendee fills the label
 * and badge, and it must run before any click, because onClick uses the card and attendee it
 * stores. A row tap goes to the badge or opens the contact, depending on a setting, and the remove
 * button reports the row and attendee back to the card.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ExtendedQuickContactBadge;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.calendar.R;

public class AttendeeCardItem implements View.OnClickListener {
    private EventAttendee mEventAttendee;
    private AttendeeCard mAttendeeCard;
    private Context mContext;
    private LinearLayout mLayout;
    private TextView mText;
    private IconImageButton mRemove;
    private ExtendedQuickContactBadge mBadge;
    private Uri mContactUri;

    AttendeeCardItem(Context ctx, ViewGroup parent) {
        mContext = ctx;
        // Inflated without attaching, so the badge can be inserted at index 0 before the row is
        // added to parent.
        mLayout = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.comp_attendee_card_item, parent, false);

        initContactBadge(mLayout);

        parent.addView(mLayout);

        initLayouts(mLayout);
    }

    private void initLayouts(View layout) {
        // findViewById also checks the view it is called on, so this can return the inflated root
        // itself.
        mLayout = (LinearLayout) layout.findViewById(R.id.comp_attendee_card_item);
        mText = (TextView) layout.findViewById(R.id.attendee_card_item_text);
        mRemove = (IconImageButton) layout.findViewById(R.id.attendee_card_item_remove);

        TypedValue iconBaseColor = new TypedValue();
        // The color comes from the resource that the theme's edit_event_icon attribute points to.
        mContext.getTheme().resolveAttribute(R.attr.edit_event_icon, iconBaseColor, true);
        int activeColor = ContextCompat.getColor(mContext, iconBaseColor.resourceId);
        mRemove.setIconColor(activeColor);

        mLayout.setOnClickListener(this);
        mRemove.setOnClickListener(this);
    }

    void setEventAttendee(AttendeeCard card, EventAttendee eventAttendee) {
        init(card, eventAttendee);
        // Keeps the URI returned for the attendee's email; onClick opens it only when it is
        // non-null.
        mContactUri = Util.fillContactBadge(mContext, mBadge, null, eventAttendee.getEmail(), -1, false);
    }

    private void init(AttendeeCard attendeeCard, EventAttendee eventAttendee) {
        mAttendeeCard = attendeeCard;
        mEventAttendee = eventAttendee;

        String label;
        // Uses the email when the name is null or empty.
        if (eventAttendee.getName() == null || eventAttendee.getName().isEmpty()) {
            label = eventAttendee.getEmail();
        } else {
            label = eventAttendee.getName();
        }

        mText.setText(label);

        // The remove button shows only when the card is in edit screen mode.
        mRemove.setVisibility(mAttendeeCard.mEditScreenMode ? View.VISIBLE : View.GONE);
    }

    private void initContactBadge(LinearLayout layout) {
        int size = mContext.getResources().getDimensionPixelSize(R.dimen.attendee_badge_size);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        mBadge = new ExtendedQuickContactBadge(mContext);
        mBadge.setLayoutParams(layoutParams);

        layout.addView(mBadge, 0);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view == mLayout) {
                // A setting of 0 sends the tap through the badge; any other value opens the
                // contact directly.
                if (Settings.Detail.getTapOnContactName(mContext) == 0) {
                    mBadge.performClick();
                } else {
                    if (mContactUri != null) {
                        mContext.startActivity(IntentUtil.getIntentContact(mContactUri));
                    }
                }
            } else if (view == mRemove) {
                mAttendeeCard.removedAttendee(mLayout, mEventAttendee);
            }
        }
    }
}
