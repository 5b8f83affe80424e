/*
 * Backs an auto-completion dropdown with history entries read through a cursor. When the text is
 * filtered, runQueryOnBackgroundThread saves the lowercased constraint and queries HistoryManager.
 * bindView then uses that saved text to bold the matching part of each row's title. The match
 * counts only at the start of the title or at the start of a later word.
 */
package com.welmerel.bizcal.ui.content;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.view.CircularImageView;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.calendar.R;

public class AddTextToAdapter extends CursorAdapter {

    private Context mContext;
    /**
     * Lowercased constraint from the latest filter run. bindView reads it to place the bold span;
     * it is never null once filtering has run.
     */
    private String mConstraintLowerCase;
    private int mMode;

    public AddTextToAdapter(Context context, int mode) {
        super(context, null, true);
        mContext = context;
        mMode = mode;
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // The history item's content serves both as the text put into the field on selection and
        // as the row title in bindView.
        HistoryItem historyItem = new HistoryItem().fromCursor(cursor);
        return historyItem.getContent();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        mConstraintLowerCase = constraint == null ? "" : constraint.toString();
        mConstraintLowerCase = mConstraintLowerCase.toLowerCase();

        // Mode 0 queries history type 11 and any other mode type 12. The sort order comes from the
        // event-default settings.
        int type = mMode == 0 ? 11 : 12;
        int sort = SettingsHelper.Eventdefaults.getTitleHistorySort(mContext);
        HistoryManager manager = new HistoryManager(mContext);
        return manager.getItemsCursor(type, sort, constraint, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return LayoutInflater.from(mContext).inflate(R.layout.activity_editevent_name_dropdown, viewGroup, false);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        CircularImageView image = (CircularImageView) view.findViewById(R.id.editevent_autocompletion_image);
        IconImageView icon = (IconImageView) view.findViewById(R.id.editevent_autocompletion_icon);
        TextView text = (TextView) view.findViewById(R.id.editevent_autocompletion_text);
        TextView subText = (TextView) view.findViewById(R.id.editevent_autocompletion_email);
        IconImageView smallIcon = (IconImageView) view.findViewById(R.id.editevent_autocompletion_invite);

        // Views are recycled, so the image and the optional parts are cleared or hidden before
        // each bind.
        image.setImageDrawable(null);

        String title = convertToString(cursor);
        icon.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        subText.setVisibility(View.GONE);
        smallIcon.setVisibility(View.GONE);

        int index;

        String lowerTitle = title.toLowerCase();
        // A match at the start gives index 0, otherwise the constraint is searched after a space.
        // For "Team meeting" with constraint "me", " me" is found at 4, moved past the space to 5,
        // and "me" at 5–7 is bolded. No match gives -1 and plain text.
        if (lowerTitle.startsWith(mConstraintLowerCase)) {
            index = 0;
        } else {
            index = lowerTitle.indexOf(" " + mConstraintLowerCase);
        }
        if (index > 0) {
            // do not use prefix in string
            index++;
        }

        if (index != -1) {
            SpannableString span = new SpannableString(title);
            // Keeps the span end inside the title before bolding.
            if (span.length() >= index + mConstraintLowerCase.length()) {
                span.setSpan(new StyleSpan(Typeface.BOLD), index, index + mConstraintLowerCase.length(), 0);
            }
            text.setText(span);
        } else {
            text.setText(title);
        }
    }
}
