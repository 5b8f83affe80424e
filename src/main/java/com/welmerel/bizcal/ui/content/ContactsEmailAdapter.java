/*
 * Drives the attendee autocomplete dropdown. Each filter pass merges up to three cursors into one
 * MergeCursor, in this order: attendee history from HistoryManager, device email contacts, then
 * contact groups. Binding and convertToString work out each row's kind from the column names of
 * the sub-cursor it came from. The lowercase filter text saved during the query is reused at bind
 * time to bold the matching part of each name. Addresses in the disable list are drawn faded.
 */
package com.welmerel.bizcal.ui.content;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.util.Rfc822Token;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.view.CircularImageView;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsEmailAdapter extends CursorAdapter {
    private final Context mContext;
    /**
     * Null whenever the given list was null or empty, so isItemDisabled can skip the loop;
     * otherwise it is the caller's own list, so later changes to it change which rows fade.
     */
    private List<String> mEmailsToDisable;
    /**
     * Written by each filter pass and read by drawFilterBoldInName and getSpannable to find where
     * the bold range starts and how long it is.
     */
    private String mConstraintLowerCase;
    /**
     * Loaded once here and reused as the picture on every contact row.
     */
    private Drawable mDefaultContactDrawable;

    public ContactsEmailAdapter(Context context, List<String> emailsToDisable) {
        // No cursor yet (null); rows appear only after the first filter pass returns its
        // MergeCursor.
        super(context, null, true);
        mContext = context;
        setEmailsToDisable(emailsToDisable);
        mDefaultContactDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_user_anonym_24dp);
    }

    @Override
    public final String convertToString(Cursor cursor) {
        if (cursor != null) {
            if (isCursorOfTypeContact(cursor)) {
                return new Rfc822Token(cursor.getString(1), cursor.getString(2), null).toString();
            } else if (isCursorOfTypeGroup(cursor)) {
                // Group columns are _ID, TITLE, SUMMARY_COUNT, so the numeric id becomes the name
                // part and the title the address part; id 7 and title Team give text of the form 7
                // <Team>.
                return new Rfc822Token(String.valueOf(cursor.getInt(0)), cursor.getString(1), null).toString();
            }
        }
        // Reached for a null cursor or for a row that has neither contact nor group columns.
        return "";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint becomes "", so every LIKE pattern below becomes "%" and matches all
        // rows.
        String constr = constraint == null ? "" : constraint.toString();
        mConstraintLowerCase = constr.toLowerCase();
        // The constraint is never null here, so the helper returns null only when the context is
        // null.
        Cursor attendeesCursor = loadAttendeeDataFromHistory(mContext, constr, null);
        List<Cursor> cursors = new ArrayList<>();
        // An empty or null history cursor is left out, as are empty contact and group cursors.
        if (attendeesCursor != null && attendeesCursor.getCount() > 0) {
            cursors.add(attendeesCursor);
        } else if (attendeesCursor != null) {
            attendeesCursor.close();
        }
        // Contacts whose name or address starts with the text, then contact groups whose title
        // does, in the column order that bindView and AttendeeCard.onItemClick read.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor contactsCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.CommonDataKinds.Email.ADDRESS + " LIKE ?",
                    new String[] {constr + "%", constr + "%"}, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (contactsCursor != null && contactsCursor.getCount() > 0) {
                cursors.add(contactsCursor);
            } else if (contactsCursor != null) {
                contactsCursor.close();
            }
            Cursor groupsCursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI,
                    new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT},
                    ContactsContract.Groups.TITLE + " LIKE ?", new String[] {constr + "%"}, ContactsContract.Groups.TITLE + " ASC");
            if (groupsCursor != null && groupsCursor.getCount() > 0) {
                cursors.add(groupsCursor);
            } else if (groupsCursor != null) {
                groupsCursor.close();
            }
        }
        // A MergeCursor needs at least one cursor: no match gives an empty one with the contact
        // columns, so the dropdown empties instead of the filter failing.
        if (cursors.isEmpty()) {
            cursors.add(new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI}));
        }
        // Rows come out in the order the cursors were added, so history entries always precede
        // contacts, and contacts precede groups.
        MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[0]));
        return mergeCursor;
    }

    /**
     * Returns null when context or constr is null; otherwise it passes 0, constr and emails
     * unchanged to HistoryManager.getAttendeesCursor.
     */
    public static Cursor loadAttendeeDataFromHistory(Context context, String constr, List<String> emails) {
        if (context == null || constr == null) {
            return null;
        }
        HistoryManager historyManager = new HistoryManager(context);
        Cursor attendeesCursor = historyManager.getAttendeesCursor(0, constr, emails);
        return attendeesCursor;
    }

    /**
     * On a MergeCursor these column checks see the columns of the sub-cursor the current row
     * belongs to, so the answer can change from row to row.
     */
    public static boolean isCursorOfTypeAttendee(Cursor cursor) {
        return cursor.getColumnIndex("content") != -1;
    }

    public static boolean isCursorOfTypeContact(Cursor cursor) {
        return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) != -1;
    }

    public static boolean isCursorOfTypeGroup(Cursor cursor) {
        return cursor.getColumnIndex(ContactsContract.Groups.TITLE) != -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // All three row kinds share one layout; each bind method switches which of the two images
        // is visible, because a recycled view may last have shown another kind.
        return LayoutInflater.from(mContext).inflate(R.layout.activity_editevent_attendee_dropdown, parent, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        // History is tested first, so a cursor with a content column binds as history even if it
        // also has other columns.
        if (isCursorOfTypeAttendee(cursor)) {
            bindAttendeeView(view, cursor);
        } else if (isCursorOfTypeContact(cursor)) {
            bindContactView(view, context, cursor);
        } else if (isCursorOfTypeGroup(cursor)) {
            bindGroupView(view, context, cursor);
        }
    }

    private void bindAttendeeView(View view, Cursor cursor) {
        HistoryItem historyItem = new HistoryItem().fromCursor(cursor);
        LinearLayout attendeeLayout = (LinearLayout) view.findViewById(R.id.editevent_event_attendee_layout);
        if (attendeeLayout != null) {
            CircularImageView image = (CircularImageView) view.findViewById(R.id.editevent_event_attendee_image);
            IconImageView historyImage = (IconImageView) view.findViewById(R.id.editevent_event_history_attendee_image);
            TextView name = (TextView) view.findViewById(R.id.editevent_event_attendee_name);
            TextView email = (TextView) view.findViewById(R.id.editevent_event_attendee_email);
            // A history row hides the contact picture and shows the history icon.
            image.setVisibility(View.GONE);
            historyImage.setVisibility(View.VISIBLE);
            String emailString = historyItem.getEmailFromContent();
            email.setText(emailString);
            drawFilterBoldInName(name, historyItem.getNameFromContent());
            // An address that is already in the disable list is faded to 35% opacity; the else
            // branch restores full opacity on a recycled view.
            if (isItemDisabled(emailString)) {
                attendeeLayout.setAlpha(0.35f);
            } else {
                attendeeLayout.setAlpha(1f);
            }
        }
    }

    private void bindContactView(View view, Context context, Cursor cursor) {
        LinearLayout attendeeLayout = (LinearLayout) view.findViewById(R.id.editevent_event_attendee_layout);
        ImageView image = (ImageView) view.findViewById(R.id.editevent_event_attendee_image);
        IconImageView historyImage = (IconImageView) view.findViewById(R.id.editevent_event_history_attendee_image);
        TextView name = (TextView) view.findViewById(R.id.editevent_event_attendee_name);
        TextView email = (TextView) view.findViewById(R.id.editevent_event_attendee_email);
        image.setImageDrawable(mDefaultContactDrawable);
        image.setVisibility(View.VISIBLE);
        historyImage.setVisibility(View.GONE);
        // Column 1 is DISPLAY_NAME and column 2 is ADDRESS, in the order given by the projection
        // in runQueryOnBackgroundThread.
        drawFilterBoldInName(name, cursor.getString(1));
        String emailString = cursor.getString(2);
        // Made visible explicitly rather than relying on the state left by an earlier bind of this
        // recycled view.
        email.setVisibility(View.VISIBLE);
        email.setText(emailString);
        if (isItemDisabled(emailString)) {
            attendeeLayout.setAlpha(0.35f);
        } else {
            attendeeLayout.setAlpha(1f);
        }
    }

    // Bolds the part of the name that matches the filter at its start or at the start of a word
    private void drawFilterBoldInName(TextView nameView, String name) {
        // Example: filter "le" and name "Ann Lee" give "ann lee", which does not start with "le"
        // but contains " le" at 3, so index becomes 4 and "Le" is bolded.
        String nameLowerCase = name.toLowerCase();
        int index = -1;
        if (nameLowerCase.startsWith(mConstraintLowerCase)) {
            index = 0;
        } else if (nameLowerCase.contains(" " + mConstraintLowerCase)) {
            // The +1 moves past the space so that only the word start is bolded.
            index = nameLowerCase.indexOf(" " + mConstraintLowerCase) + 1;
        }
        if (index != -1) {
            nameView.setText(getSpannable(name, index));
        } else {
            nameView.setText(name);
        }
    }

    private void bindGroupView(View view, Context context, Cursor cursor) {
        LinearLayout attendeeLayout = (LinearLayout) view.findViewById(R.id.editevent_event_attendee_layout);
        CircularImageView image = (CircularImageView) view.findViewById(R.id.editevent_event_attendee_image);
        IconImageView historyImage = (IconImageView) view.findViewById(R.id.editevent_event_history_attendee_image);
        TextView name = (TextView) view.findViewById(R.id.editevent_event_attendee_name);
        TextView email = (TextView) view.findViewById(R.id.editevent_event_attendee_email);
        image.setImageDrawable(null);
        image.setVisibility(View.VISIBLE);
        historyImage.setVisibility(View.GONE);
        // The picture is cleared and then replaced by the group icon.
        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_people_18dp));
        name.setText(cursor.getString(1));
        // SUMMARY_COUNT is read as a string and parsed; the count both picks the plural form and
        // fills it in.
        int count = Integer.parseInt(cursor.getString(2));
        String str = context.getResources().getQuantityString(R.plurals.number_contacts, count, count);
        email.setText(str);
        // Group rows never check the disable list, so they are always at full opacity.
        attendeeLayout.setAlpha(1f);
    }

    private Spannable getSpannable(String value, int index) {
        SpannableString spannableString = new SpannableString(value);
        // Only called when the name holds the filter text at index, so the range spans exactly the
        // matched characters.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, index + mConstraintLowerCase.length(), 0);
        return spannableString;
    }

    /**
     * Exact, case-sensitive comparison; a null email is never treated as disabled.
     */
    public boolean isItemDisabled(String email) {
        if (mEmailsToDisable != null) {
            for(String emailString : mEmailsToDisable) {
                if (email != null && email.equals(emailString)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setEmailsToDisable(List<String> emailsToDisable) {
        if (emailsToDisable != null && emailsToDisable.size() > 0) {
            mEmailsToDisable = emailsToDisable;
        } else {
            mEmailsToDisable = null;
        }
    }
}
