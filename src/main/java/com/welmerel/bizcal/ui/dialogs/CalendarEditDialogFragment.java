/*
 * Creates or edits a calendar or tasklist, held as a BaseCollection, inside a dialog hosted by a
 * DialogActivity. onCreate restores the collection from saved state or arguments and gives a new
 * one defaults: visible, the default color for calendars, the device time zone, owner access, and
 * the local account when none is set. It then loads the color palette. getContentView and
 * onActivityCreated bind the name field, time zone row and account row to that collection. The
 * color and time zone pickers write back through setCollectionColor and setSelectedTimeZone. Save,
 * cancel and delete all end in the activity's finish with a result code and intent, and
 * finish(true) first validates the name and saves the collection or stores name and color
 * overrides.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarFeatures;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.timezone.TimeZonePickerDialogFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.FlurryUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.calendar.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The one collection instance is changed in place by every method, and this class is the click
 * listener for the time zone row, the account row and both dialog buttons.
 */
public class CalendarEditDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * The calendar or tasklist being edited; a null id means it has not been created yet.
     */
    private BaseCollection mCollection;
    /**
     * True when the collection already had an id in onCreate. It hides the time zone row, controls
     * whether delete is shown, and is returned inverted as "extra_create_mode".
     */
    private boolean mEditing;
    /**
     * Set when a "com.google" calendar's name or palette color changes. When true, finish skips
     * mCollection.save and only writes preference overrides, and the flag is returned as
     * "extra_edit_mode".
     */
    private boolean mEditingRequiresApiCall = false;

    private boolean mHasGoogleDriveUsers;
    /**
     * True when the first arguments already carried both an account type and name; it keeps the
     * account row hidden and skips the last-used-account default.
     */
    private boolean mAccountIsAlreadyChosen;

    private EditText mNameEdit;
    private LinearLayout mAccountLayouts;
    private LinearLayout mAccountView;
    private TextView mAccountText;
    private LinearLayout mTimeZoneLayouts;
    private LinearLayout mTimeZoneView;
    private TextView mTimeZoneText1;
    private TextView mTimeZoneText2;

    /**
     * Palette values in the map's insertion order, derived from mCalendarColorKeyMap in onCreate;
     * used by the picker and for last-used-color tracking.
     */
    private int[] mColors;
    private LinkedHashMap<String, Integer> mCalendarColorKeyMap;
    /**
     * The cast throws ClassCastException if the fragment is attached to any other kind of
     * activity.
     */
    private DialogActivity mActivity;

    /**
     * onCreate reads only "extra_collection" from this bundle; "extra_app_has_googledrive_users"
     * is not set here, so it falls back to false.
     */
    public static Bundle createBundle(BaseCollection collection) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_collection", collection);
        bundle.putBoolean("extra_type_calendar", collection instanceof CalendarModel);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();

        Bundle arguments = getArguments();
        // Saved state wins over arguments so that a re-created dialog keeps the user's edits
        // instead of reloading the original collection.
        if (savedInstanceState != null) {
            mCollection = savedInstanceState.getParcelable("extra_collection");
            mAccountIsAlreadyChosen = savedInstanceState.getBoolean("extra_account_already_chosen");
            mHasGoogleDriveUsers = savedInstanceState.getBoolean("extra_app_has_googledrive_users");
        } else if (arguments != null) {
            mCollection = arguments.getParcelable("extra_collection");
            mHasGoogleDriveUsers = arguments.getBoolean("extra_app_has_googledrive_users", false);
        }

        // Only on first creation: a collection with both account fields is treated as pre-chosen,
        // and any other collection is put on the local account.
        if (arguments != null && savedInstanceState == null && mCollection != null) {
            if (mCollection.getAccountType() != null && mCollection.getAccountName() != null) {
                mAccountIsAlreadyChosen = true;
            } else {
                mCollection.setAccountName("local_account");
                mCollection.setAccountType("LOCAL");
            }
        }

        // Defaults are applied only to a new collection on first creation, so a restored
        // collection keeps whatever the user picked.
        if (savedInstanceState == null && mCollection != null && mCollection.getId() == null) {
            mCollection.setVisible(true);
            if (mCollection instanceof CalendarModel) {
                mCollection.setColor(ContextCompat.getColor(mActivity, R.color.default_calendar_color));
                mCollection.setOriginalColor(ContextCompat.getColor(mActivity, R.color.default_calendar_color));
            }
            mCollection.setTimeZone(TimeZone.getDefault().getID());
            mCollection.setAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        }

        if (mCollection != null) {
            // Editing is decided by the id alone, after the defaults above, which never assign an
            // id.
            mEditing = mCollection.getId() != null;
        }

        // For a new collection without a preset account, remembering "local_account" as the last
        // quick-add choice forces the local account.
        if (!mEditing && !mAccountIsAlreadyChosen && mActivity != null) {
            String lastUsedAccount = SettingsHelper.Tasks.getTasksQuickaddLastChosenAccount(mActivity);
            if (!TextUtils.isEmpty(lastUsedAccount) && lastUsedAccount.equals("local_account") && !mCollection.getAccountName().equals("local_account")) {
                mCollection.setAccountName("local_account");
                mCollection.setAccountType("LOCAL");
            }
        }

        // Sent once per dialog for a new calendar; re-creation after a configuration change does
        // not repeat it.
        if (savedInstanceState == null && !mEditing && mCollection instanceof CalendarModel) {
            FlurryUtil.sendEvent("Action",
                    "Create Calendar",
                    "CalendarEditDialog opened: " + (mCollection.getAccountType() != null ? mCollection.getAccountType() : "null"));
        }

        // The palette is reloaded on every creation rather than saved, since only the collection
        // and two flags go into the instance state.
        mCalendarColorKeyMap = EventUtil.loadCalendarColors(mActivity, mCollection);
        mColors = EventUtil.getArrayFromCalendarColorMap(mCalendarColorKeyMap);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Inflated without attaching; the base class decides where the view goes.
        View view = inflater.inflate(R.layout.dialog_calendaredit, root, false);

        mNameEdit = view.findViewById(R.id.calendaredit_name);
        // Only afterTextChanged acts: it clears the error finish sets on an empty calendar name as
        // soon as any text is entered.
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* do nothing */
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* do nothing */
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(mNameEdit.getText())) {
                    mNameEdit.setError(null);
                }
            }
        });

        mAccountLayouts = view.findViewById(R.id.calendaredit_account_layouts);
        mAccountView = view.findViewById(R.id.calendaredit_account);
        mAccountText = view.findViewById(R.id.calendaredit_account_label);

        mTimeZoneLayouts = view.findViewById(R.id.calendaredit_timezone_layouts);
        mTimeZoneView = view.findViewById(R.id.calendaredit_timezone);
        mTimeZoneText1 = view.findViewById(R.id.calendaredit_timezone_label_top);
        mTimeZoneText2 = view.findViewById(R.id.calendaredit_timezone_label_bottom);

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        // A null id gives the create title, otherwise the edit title.
        boolean isNewCalendar = mCollection.getId() == null;
        return resources.getString(isNewCalendar ? R.string.create_calendar : R.string.edit_calendar);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both buttons route to onClick, which treats only the positive button id as save.
        setNegativeButton(R.string.cancel, this);
        setPositiveButton(R.string.save, this);
        // The cursor is placed after the last character, or at 0 when the field has no text.
        mNameEdit.setText(mCollection.getName());
        mNameEdit.setSelection(mNameEdit.getText() != null ? mNameEdit.getText().length() : 0);

        // Time zone can only be chosen while creating; when editing, focus moves from the name
        // field to its parent.
        if (mEditing) {
            mTimeZoneLayouts.setVisibility(View.GONE);
            ((View)mNameEdit.getParent()).requestFocus();
        } else {
            mTimeZoneLayouts.setVisibility(View.VISIBLE);
            mTimeZoneView.setOnClickListener(this);
            setTimeZoneText();
        }

        if (mEditing || mAccountIsAlreadyChosen) {
            mAccountLayouts.setVisibility(View.GONE);
        } else {
            // the account chooser stays hidden
            mAccountLayouts.setVisibility(View.GONE);
            // The click listener and label are still bound, so the row works the same if its
            // visibility changes.
            mAccountView.setOnClickListener(this);
            setAccountText();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones onCreate reads back, so the edited collection and both flags
        // survive re-creation.
        outState.putParcelable("extra_collection", mCollection);
        outState.putBoolean("extra_account_already_chosen", mAccountIsAlreadyChosen);
        outState.putBoolean("extra_app_has_googledrive_users", mHasGoogleDriveUsers);
        outState.putBoolean("extra_app_has_googledrive_users", mHasGoogleDriveUsers);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_calendaredit);
        Menu menu = toolbar.getMenu();
        colorizeToolbarAndMenuItems();

        // Delete is shown only for an existing calendar whose account CalendarFeatures lets it
        // delete. Tasklists, new calendars and collections without account data never show it.
        if (mCollection.getAccountType() != null && mCollection.getAccountName() != null) {
            boolean isPrimary = mCollection.isPrimary();
            boolean canDeleteCalendar = CalendarFeatures.canDeleteCalendar(mCollection.getAccountName(), mCollection.getAccountType(), isPrimary);
            MenuItem deleteItem = menu.findItem(R.id.calendaredit_delete);
            deleteItem.setVisible(mEditing && mCollection instanceof CalendarModel && canDeleteCalendar);
        } else {
            menu.findItem(R.id.calendaredit_delete).setVisible(false);
        }

    }

    /**
     * setToolbarColor paints the toolbar with the collection color and returns the color used to
     * tint the menu icons. Returns early until the toolbar exists.
     */
    private void colorizeToolbarAndMenuItems() {
        if (mCollection == null || getToolbar() == null) {
            return;
        }

        int toolbarItemColor = setToolbarColor(mCollection.getColor());
        Menu menu = getToolbar().getMenu();

        MenuItem colorItem = menu.findItem(R.id.calendaredit_select_color);
        MenuItem deleteItem = menu.findItem(R.id.calendaredit_delete);

        colorItem.setIcon(Util.colorizeDrawable(colorItem.getIcon(), toolbarItemColor));
        // A hidden delete item is left untinted.
        if (deleteItem.isVisible()) {
            deleteItem.setIcon(Util.colorizeDrawable(deleteItem.getIcon(), toolbarItemColor));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.calendaredit_select_color) {
            // The keyboard is closed before the picker opens over the name field.
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
            }

            int[] collectionColors;
            // With the darker calendar color theme on, the picker shows the darkened form of each
            // palette color. setCollectionColor maps a picked value back to its palette entry.
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                collectionColors = new int[mColors.length];
                for (int i = 0; i < mColors.length; i++) {
                    collectionColors[i] = SharedColorUtil.getDarkerCalendarColor(mColors[i]);
                }
            } else {
                collectionColors = mColors;
            }

            // The picker reports back through setCollectionColor. The current color is passed both
            // as the initial selection and beside the revert-color label.
            ColorPickerDialogFragment.showDialog(
                    mActivity,
                    this,
                    "TAG:color.picker.dialog.fragment.calendar.edit.calendar.color",
                    this::setCollectionColor,
                    collectionColors,
                    mCollection.getColor(),
                    true,
                    false,
                    4,
                    getString(R.string.revert_color),
                    mCollection.getColor(),
                    false,
                    false,
                    null,
                    new int[]{},
                    null,
                    -1
            );

            return true;
        } else if (id == R.id.calendaredit_delete) {
            delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a picker result into the collection's color, original color and, for calendars, color
     * key.
     */
    public void setCollectionColor(Bundle b) {
        if (b != null) {
            // A missing selection falls back to the current color and so changes nothing.
            int selectedColor = b.getInt("content_selected_color", mCollection.getColor());
            String selectedColorKey = EventUtil.getColorKeyFromEventColorValue(mCalendarColorKeyMap, selectedColor);
            boolean colorFromPalette = b.getBoolean("content_is_from_palette", true);

            // Picking the current color again leaves the collection and mEditingRequiresApiCall
            // untouched.
            if (selectedColor != mCollection.getColor()) {
                if (mCollection instanceof CalendarModel && mCollection.getAccountType() != null && mCollection.getAccountType().equals("com.google")) {
                    mEditingRequiresApiCall = true;
                }

                int originalColor;
                if (colorFromPalette) {
                    // Searches for the palette color whose darker form was picked. The undarkened
                    // value becomes the original color and supplies the color key, and -1 marks
                    // that no entry matched.
                    if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                        originalColor = -1;
                        for (int color : mColors) {
                            if (selectedColor == SharedColorUtil.getDarkerCalendarColor(color)) {
                                originalColor = color;
                                selectedColorKey = EventUtil.getColorKeyFromEventColorValue(mCalendarColorKeyMap, color);
                                break;
                            }
                        }
                        if (originalColor == -1) {
                            // Opaque colors are negative ints, so negation gives a positive value;
                            // for example, -16777216 becomes 16777216.
                            originalColor = selectedColor * -1;
                        }
                    } else {
                        originalColor = selectedColor;
                    }
                } else if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                    // A custom color under the darker theme clears the API flag and stores the
                    // negated color as original.
                    mEditingRequiresApiCall = false;
                    originalColor = selectedColor * - 1;
                } else {
                    originalColor = selectedColor;
                }
                if (mCollection instanceof CalendarModel) {
                    ((CalendarModel) mCollection).setColorKey(selectedColorKey);
                }
                mCollection.setColor(selectedColor);
                mCollection.setOriginalColor(originalColor);
                // Retints the toolbar and icons so the new color shows at once.
                colorizeToolbarAndMenuItems();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The time zone row opens the picker and applies its result unless it was cancelled. Any
        // other clicked view ends the dialog, saving only for the positive button.
        if (v == mTimeZoneView) {
            TimeZonePickerDialogFragment.showDialog(
                    mActivity,
                    this,
                    "TAG:listpicker.dialog.fragment.choose.timezone.calendar.edit.dialog",
                    (bundle, cancelled) -> {
                        if (!cancelled) {
                            setSelectedTimeZone(bundle);
                        }
                    },
                    mCollection.getTimeZone(),
                    mCollection.getColor()
            );
        } else {
            finish(v.getId() == R.id.dialog_positive_button);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 stores the returned "primary_titles" string as the ringtone. Request code
        // 4 is an account choice, and position 0 switches to the local account and remembers it
        // for the default read in onCreate.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String ringtoneUri = data.getStringExtra("primary_titles");
                mCollection.setRingtoneUri(ringtoneUri);
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                int which = data.getIntExtra("selected_position", 0);
                if (which == 0) {
                    mCollection.setAccountName("local_account");
                    mCollection.setAccountType("LOCAL");
                    SettingsHelper.Tasks.setTasksQuickaddLastChosenAccount(mActivity, "local_account");
                }
                // The label is refreshed even when another position leaves the account unchanged.
                setAccountText();
            }
        }
    }

    /**
     * A missing or empty id is ignored, so the previous time zone stays.
     */
    public void setSelectedTimeZone(Bundle b) {
        if (b != null) {
            String timeZoneId = b.getString("content_selected_timezone_id");
            if (!TextUtils.isEmpty(timeZoneId)) {
                mCollection.setTimeZone(timeZoneId);
                setTimeZoneText();
            }
        }
    }

    private void setTimeZoneText() {
        // A null time zone is filled with the device default, which also changes the collection,
        // not just the label.
        if (mCollection.getTimeZone() == null) {
            mCollection.setTimeZone(TimeZone.getDefault().getID());
        }
        Calendar calendar = Calendar.getInstance();
        // Formats the current moment, so the long name reflects daylight saving as of now. A name
        // such as "Pacific Standard Time" has no colon, so the offset line below is shown too.
        DateFormat formatter = new SimpleDateFormat("zzzz", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone(mCollection.getTimeZone()));
        String timeZone = formatter.format(calendar.getTime());
        mTimeZoneText1.setText(timeZone);
        // only show the second time zone if the first is not in offset format
        if (!timeZone.contains(":")) {
            formatter = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone(mCollection.getTimeZone()));
            mTimeZoneText2.setText(formatter.format(calendar.getTime()));
            mTimeZoneText2.setVisibility(View.VISIBLE);
        } else {
            mTimeZoneText2.setVisibility(View.GONE);
        }
        // Both labels are forced right-to-left in RTL layouts so the name and offset read in the
        // layout's direction.
        if (Util.isRightToLeft(mActivity)) {
            mTimeZoneText1.setTextDirection(View.TEXT_DIRECTION_RTL);
            mTimeZoneText2.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    private void setAccountText() {
        // Only local collections get a label; for other account types the text is left as it was.
        if (mCollection.getAccountType() != null && mCollection.getAccountType().equals("LOCAL")) {
            if (mCollection instanceof Tasklist) {
                mAccountText.setText(mActivity.getString(R.string.local_tasklist));
            } else if (mCollection instanceof CalendarModel) {
                mAccountText.setText(mActivity.getString(R.string.local_calendar));
            }
        }
    }

    /**
     * Nothing is deleted here; the collection and its type flags go back to the activity with
     * RESULT_OK for it to act on.
     */
    private void delete() {
        Intent data = new Intent("action_delete_calendar");
        data.putExtra("extra_collection", mCollection);
        data.putExtra("extra_type_calendar", mCollection instanceof CalendarModel);
        data.putExtra("extra_type_google_calendar", mCollection instanceof CalendarModel && mCollection.getAccountType().equals("com.google"));
        mActivity.finish(Activity.RESULT_OK, data);
    }

    @Override
    public void callFinish() {
        // The same cancel event is sent in every mode and for every collection type.
        FlurryUtil.sendEvent("Action",
                "Create Google Calendar",
                "CalendarEditDialog cancelled");
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Cancels through callFinish or validates and saves, then returns the result to the activity.
     */
    private void finish(boolean isOk) {
        if (!isOk) {
            callFinish();
        } else {
            // Only calendars require a name; a tasklist may be saved with an empty one.
            if (mCollection instanceof CalendarModel && TextUtils.isEmpty(mNameEdit.getText())) {
                mNameEdit.setError(getString(R.string.name_emtpy));
                mNameEdit.requestFocus();
            } else {
                // Renaming a "com.google" calendar needs an API call, like a palette color change
                // does.
                if (mCollection instanceof CalendarModel && mCollection.getAccountType() != null && mCollection.getAccountType().equals("com.google") && !mNameEdit.getText().toString().equals(mCollection.getName())) {
                    mEditingRequiresApiCall = true;
                }

                // The name is copied into the collection before either save path and the result
                // intent. Every saved calendar gets notifications on and drive attachments off.
                mCollection.setName(mNameEdit.getText().toString());
                if (mCollection instanceof CalendarModel) {
                    ((CalendarModel) mCollection).setShowNotifications(true);
                    ((CalendarModel) mCollection).setSynchronizeGoogleDriveAttachments(false);
                }

                // Only a new collection's time zone is recorded in the history database.
                if (!mEditing && mCollection.getTimeZone() != null) {
                    new HistoryManager(mActivity).storeTimeZoneInHistoryDatabase(mCollection.getTimeZone());
                }

                // Operator precedence groups the last two tests together, so only a new calendar
                // whose account type is "com.google" or "com.welmerel.calendar" skips this block.
                // Such a calendar is not saved here and is only handed back in the result intent.
                // Tasklists, existing calendars and new calendars of any other account type go
                // through the save path.
                if (!(mCollection instanceof CalendarModel) || mCollection.getId() != null || !mCollection.getAccountType().equals("com.google") && !mCollection.getAccountType().equals("com.welmerel.calendar")) {
                    // Counts new calendars saved through the collection's own save method, tagged
                    // with the account type.
                    if (!mEditing && mCollection instanceof CalendarModel) {
                        FlurryUtil.sendEvent("Action",
                                "Create Calendar",
                                "Save calendar via collection method: " + (mCollection.getAccountType() != null ? mCollection.getAccountType() : "null"));
                    }

                    if (!mEditingRequiresApiCall) {
                        // When the color is recorded as last used, the custom color list is
                        // updated as well; then the collection is saved.
                        if (ColorUtil.saveLastUsedCollectionColor(mActivity, mColors, mCollection.getColor())) {
                            ColorUtil.updateLastUsedCustomColors(mActivity, mCollection.getColor(), 4);
                        }
                        mCollection.save(mActivity);
                    } else {
                        // When the provider cannot rename the calendar, the name goes into the
                        // "Name" preferences instead. Its key is id, account name and database
                        // name joined, e.g. id 12, account "acc" and database name "Cal" give
                        // "12accCal".
                        if (!CalendarFeatures.canUpdateDisplayName(mCollection.getAccountName(), mCollection.getAccountType())) {
                            SharedPreferences preferences = mActivity.getSharedPreferences("Name", Context.MODE_PRIVATE);
                            preferences.edit().putString(mCollection.getId() + mCollection.getAccountName() + mCollection.getDatabaseName(), mCollection.getName()).apply();
                        }
                        // If any of the four color capabilities is missing, the original color
                        // goes into the "Color" preferences. The cast holds because the API flag
                        // is only ever set for calendars.
                        if (!CalendarFeatures.canInsertColorId(mCollection.getAccountName(), mCollection.getAccountType())
                                || !CalendarFeatures.canInsertColorWithoutId(mCollection.getAccountName(), mCollection.getAccountType())
                                || !CalendarFeatures.canUpdateColorId(mCollection.getAccountName(), mCollection.getAccountType())
                                || !CalendarFeatures.canUpdateColorWithoutId(mCollection.getAccountName(), mCollection.getAccountType())) {
                            SharedPreferences preferences = mActivity.getSharedPreferences("Color", Context.MODE_PRIVATE);
                            preferences.edit().putInt(mCollection.getId() + mCollection.getAccountName() + ((CalendarModel) mCollection).getDatabaseColor(), mCollection.getOriginalColor()).apply();
                        }
                    }
                }

                // Every save ends here, including new "com.google" or "com.welmerel.calendar"
                // calendars that were not saved above and are handed back for the activity to
                // create.
                Intent data = new Intent("action_save_calendar");
                data.putExtra("extra_type_calendar", mCollection instanceof CalendarModel);
                data.putExtra("extra_collection", mCollection);
                data.putExtra("extra_create_mode", !mEditing);
                data.putExtra("extra_edit_mode", mEditingRequiresApiCall);
                mActivity.finish(Activity.RESULT_OK, data);
            }
        }
    }
}
