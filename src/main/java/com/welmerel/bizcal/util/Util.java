/*
 * Static helpers for an Android calendar app. They tint drawables, either in place or into new
 * bitmaps, and adjust the alpha of colors. They parse URI query values, build Gson instances that
 * know the model subclasses, fill contact badges and compose attendee e-mails, and postpone tasks
 * by shifting their stored dates and re-saving their reminders. They also turn descriptions into
 * linked spans, render localized digits, and answer device and layout questions. The class has no
 * fields, so the methods share no state. A few calls are chained: emailAll ends in a picker dialog
 * or in emailAllImpl, the digit helpers consult useEasternArabicDigits, and the desktop and drawer
 * checks consult showDrawerPermanentlyInLandscape.
 */
package com.welmerel.bizcal.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.fragment.app.Fragment;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CustomTooltipCompatHandler;
import com.welmerel.bizcal.misc.RuntimeTypeAdapterFactory;
import com.welmerel.bizcal.misc.YearActionBarNumberDrawable;
import com.welmerel.bizcal.ui.content.SimpleContact;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.view.ExtendedQuickContactBadge;
import com.welmerel.calendar.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Declared abstract and made up only of static members, so it is used without creating an
 * instance.
 */
public abstract class Util {

    /**
     * Tints the drawable with the color behind the theme's iconColor attribute; a null context
     * returns the drawable untouched.
     */
    public static Drawable getThemeDrawable(Context context, Drawable drawable) {
        if (context == null) {
            return drawable;
        }

        // The attribute is resolved to a resource id first and only then turned into a color
        // through ContextCompat.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
        // Mutating first gives this drawable its own state, so the color filter does not spread to
        // other drawables loaded from the same resource.
        drawable.mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, typedValue.resourceId), PorterDuff.Mode.SRC_ATOP));

        return drawable;
    }

    /**
     * Tints in place with SRC_ATOP, which keeps the drawable's shape and replaces its colors with
     * the given one; null is passed straight through.
     */
    public static Drawable colorizeDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
        return drawable;
    }

    /**
     * Renders the drawable, tinted with MULTIPLY, centered inside a transparent bitmap of the
     * container size; returns null for a null drawable or when the bitmap cannot be allocated.
     */
    public static Bitmap colorizeDrawable(Drawable drawable, int color, int width, int height, int containerWidth, int containerHeight) {
        if (drawable == null) {
            return null;
        }

        // A width or height of zero or less falls back to the drawable's intrinsic size.
        if (width <= 0) {
            width = drawable.getIntrinsicWidth();
        }
        if (height <= 0) {
            height = drawable.getIntrinsicHeight();
        }
        // The container is never smaller than the drawable, so the drawable is never clipped and
        // the offsets below never go negative.
        if (containerWidth <= 0 || containerWidth < width) {
            containerWidth = width;
        }
        if (containerHeight <= 0 || containerHeight < height) {
            containerHeight = height;
        }

        // Centering example: width 24 in a container 40 wide gives left = (40-24)/2 = 8, so the
        // drawable spans 8 to 32; an odd gap of 17 gives 8, with the spare pixel on the right.
        int left = 0, top = 0;
        if (containerWidth > width) {
            left = (containerWidth-width)/2;
        }
        if (containerHeight > height) {
            top = (containerHeight-height)/2;
        }

        drawable.mutate();
        drawable.setBounds(left, top, left+width, top+height);

        // Allocation failure is logged rather than thrown, and the caller receives null.
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap((int)(containerWidth), (int)(containerHeight), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            LogUtil.logOutOfMemory(e);
        }
        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        // The filter is set only for the draw and removed afterwards, so the mutated drawable is
        // left without a tint.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        drawable.draw(canvas);
        drawable.setColorFilter(null);
        // Clears the drawable's callback after drawing into the bitmap.
        drawable.setCallback(null);

        return bitmap;
    }

    /**
     * Same as the mirroring variant below, without the horizontal flip.
     */
    public static Bitmap colorizeDrawable(Drawable drawable, int color, int width, int height) {
        return colorizeDrawable(drawable, color, width, height, false);
    }

    /**
     * Renders the tinted drawable at exactly width by height, optionally flipped horizontally;
     * null drawable or allocation failure yields null.
     */
    public static Bitmap colorizeDrawable(Drawable drawable, int color, int width, int height, boolean mirror) {
        if (drawable == null) {
            return null;
        }

        if (width <= 0) {
            width = drawable.getIntrinsicWidth();
        }
        if (height <= 0) {
            height = drawable.getIntrinsicHeight();
        }

        drawable.mutate();
        drawable.setBounds(0, 0, width, height);

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            LogUtil.logOutOfMemory(e);
        }
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);

        // Scaling x by -1 around the horizontal center flips the drawing left to right while
        // keeping it inside the bitmap.
        if (mirror) {
            // scalex, scaley, pivotx, pivoty
            canvas.scale(-1, 1, ((float)width)/2.0f, ((float)height)/2.0f);
        }

        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        drawable.draw(canvas);
        drawable.setColorFilter(null);
        drawable.setCallback(null);

        return bitmap;
    }

    /**
     * Multiplies the alpha channel and keeps RGB; for example, alpha 200 with reduceAmount 0.5
     * becomes 100, with the product truncated toward zero by the int cast.
     */
    public static int reduceAlphaOfColor(int color, float reduceAmount) {
        return Color.argb((int)(Color.alpha(color)*reduceAmount), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Replaces the alpha channel with the given value and keeps the RGB channels unchanged.
     */
    public static int setAlphaOfColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Forces full opacity (alpha 255) and keeps the color channels.
     */
    public static int removeAlphaOfColor(int color) {
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }



    /**
     * Puts the count into the badge layer of the layered icon.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_year_col_switch_badge);
        YearActionBarNumberDrawable badge;

        // An existing badge layer is reused with the new count. A new badge is created only when
        // the layer is not already a YearActionBarNumberDrawable.
        if (reuse instanceof YearActionBarNumberDrawable) {
            badge = (YearActionBarNumberDrawable) reuse;
            badge.setNumber(count);
        } else {
            badge = new YearActionBarNumberDrawable(context, count);
        }

        // The layer drawable is mutated before its layer is swapped, so icons that share its state
        // are not changed.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_year_col_switch_badge, badge);
    }

    /**
     * Finds the first occurrence of the key followed by '=' in the encoded query of the URI
     * and returns the associated value or null if there is no such key.
     *
     * @return decoded parameter as a string, or null if there's no parameter with the key
     */
    public static String getQueryParameter(Uri uri, String key) {
        // Works on the still-encoded query and decodes only the value that is found.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int keyLength = key.length();
        int i = 0;
        // Scans occurrences of the key until one is directly followed by '='; reaching the end of
        // the query right after a key, or finding no further occurrence, gives null.
        do {
            int keyIndex = query.indexOf(key, i);
            if (keyIndex == -1) {
                return null;
            }

            // Move start to end of name.
            i = keyIndex + keyLength;
            if (queryLength == i) {
                return null;
            }
        } while (query.charAt(i) != '=');

        // Example: query "a=1&b=x%20y" with key "b" finds the key at 4, sees '=' at 5, takes
        // "x%20y" up to the end because no '&' follows, and returns "x y".
        i++;
        int nextAmpersand = query.indexOf('&', i);
        String encodedValue = nextAmpersand == -1 ? query.substring(i) : query.substring(i, nextAmpersand);
        return Uri.decode(encodedValue);
    }


    /**
     * Counts as a tablet when the smallest screen width is at least 600 dp, whatever the current
     * orientation.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Plain Gson with pretty printing; it has no subtype adapters, so polymorphic model fields
     * need getGson instead.
     */
    public static Gson getSimpleGson() {
        return new GsonBuilder().setPrettyPrinting().create();
    }
    /**
     * Builds one runtime type adapter factory per model base type, so fields declared as the base
     * type can be written and read back as the registered concrete subclasses.
     */
    public static Gson getGson() {
        RuntimeTypeAdapterFactory<BaseCollection> collectionRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.
            of(BaseCollection.class).
            registerSubtype(CalendarModel.class).
            registerSubtype(Tasklist.class);

        RuntimeTypeAdapterFactory<BaseItem> itemRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.
            of(BaseItem.class).
            registerSubtype(Event.class).
            registerSubtype(Task.class).
            registerSubtype(Birthday.class);

        RuntimeTypeAdapterFactory<BaseReminder> reminderRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.
            of(BaseReminder.class).
            registerSubtype(EventReminder.class).
            registerSubtype(TaskReminder.class).
            registerSubtype(BirthdayReminder.class);

        RuntimeTypeAdapterFactory<BaseAlert> alertRuntimeTypeAdapterFactory = RuntimeTypeAdapterFactory.
                of(BaseAlert.class).
                registerSubtype(EventAlert.class).
                registerSubtype(TaskAlert.class).
                registerSubtype(BirthdayAlert.class);

        // A fresh Gson is built on every call, each time with all four factories registered.
        return new GsonBuilder().
                registerTypeAdapterFactory(collectionRuntimeTypeAdapterFactory).
                registerTypeAdapterFactory(itemRuntimeTypeAdapterFactory).
                registerTypeAdapterFactory(reminderRuntimeTypeAdapterFactory).
                registerTypeAdapterFactory(alertRuntimeTypeAdapterFactory).
                create();
    }




    /**
     * Points the badge at the contact by e-mail, or by phone when there is no e-mail, and resets
     * its image; it returns a mailto or tel URI chosen by the same priority, or null when both are
     * null.
     */
    @SuppressLint("Range")
    public static Uri fillContactBadge(Context context, ExtendedQuickContactBadge contactBadge, String phone, String email, int rootId,
                                       boolean queryContactName) {
        // Lookup and assign the photo and uri
        if (contactBadge != null) {
            // E-mail wins over phone for the badge lookup, matching the order used for the
            // returned URI.
            if (email != null) {
                contactBadge.assignContactFromEmail(email, true);
            } else if (phone != null) {
                contactBadge.assignContactFromPhone(phone, true);
            }

            contactBadge.setImageToDefault();
        }

        Uri contactUri = null;
        if (email != null) {
            contactUri = Uri.fromParts("mailto", email, null);
        } else if (phone != null) {
            contactUri = Uri.fromParts("tel", phone, null);
        }

        return contactUri;
    }



    /**
     * Collects the event's attendee addresses, leaving out the owner account, and either opens a
     * dialog to pick a stored short answer or composes an empty e-mail right away.
     */
    public static void emailAll(final Event event, final Context context, final Fragment fragment, final Activity activity, boolean finishActivity) {
        // The subject is the event title, or the no-title text, followed by its time text in
        // parentheses.
        String title = event.getEventTitleOrNoTitle(context) + " (" + DateTimeUtil.getTimeText(context, event, false, true, false, -1, true, false, -1) + ")";

        ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
        StringBuilder receiverBuilder = new StringBuilder();
        for (SimpleContact attendee : attendees) {
            if (!attendee.getEmail().equals(event.getOwnerAccount())) {
                receiverBuilder.append(attendee.getEmail());
                receiverBuilder.append(",");
            }
        }
        // Drops the trailing comma left by the loop; with no recipients the builder stays empty.
        if (receiverBuilder.length() > 0) {
            receiverBuilder.replace(receiverBuilder.length()-1, receiverBuilder.length(), "");
        }

        // Fetch appropriate message
        TreeSet<String> shortAnswers = SettingsHelper.Detail.getShortAnswers(context);
        // The array is one slot longer than the set, so toArray fills the answers in sorted order
        // and the last slot, set to null by toArray, is then overwritten with the own-message
        // entry.
        String[] array = new String[shortAnswers.size() + 1];
        array = shortAnswers.toArray(array);
        array[array.length-1] = context.getString(R.string.own_message);

        // A length above 1 means at least one stored short answer exists; otherwise only the
        // own-message entry is present and no picker is shown.
        if (array.length > 1) {
            Bundle args = ListPickerDialogFragment.createBundle(context.getString(R.string.choose_message), array);
            if (fragment != null) {
                // The picker is opened from the fragment when there is one, else from the
                // activity, with request code 1125 and the subject and recipients passed along for
                // the result.
                DialogActivity.open(fragment, 1125, ListPickerDialogFragment.class, args, title, receiverBuilder.toString());
            } else {
                DialogActivity.open(activity, 1125, ListPickerDialogFragment.class, args, title, receiverBuilder.toString());
            }
        } else {
            emailAllImpl(title, receiverBuilder.toString(), "", context);
            // Only on the direct-compose path can the activity be finished here; on the dialog
            // path the caller handles the result.
            if (finishActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Fires a send intent through a chooser with the subject, comma-separated recipients split
     * into an array, and the message body.
     */
    public static void emailAllImpl(String subject, String receiver, String message, Context context) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // An empty receiver string splits into an array holding one empty string, not an empty
        // array.
        String[] recipients = receiver.split(",");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        i.putExtra(android.content.Intent.EXTRA_TEXT, message);
        i.setType("plain/text");
        context.startActivity(Intent.createChooser(i, context.getString(R.string.email)));
    }

    /**
     *
     * @return true if the manufacturer is Amazon and the model name starts with "KF" (Kindle Fire)
     */
    public static boolean isKindleFireDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") && Build.MODEL.startsWith("KF");
    }

    /**
     * Always returns false, so drawerIsShownPermanently is always false and
     * isSuitableForDesktopMode depends only on the Windows and screen-size checks.
     */
    public static boolean showDrawerPermanentlyInLandscape(Context context) {
        return false;
    }

    /**
     * Moves a task so that its end day lands on today plus the chosen offset, shifts begin and end
     * by the same number of days, saves it, and clears the snooze on its reminders.
     */
    public static void postponeTask(Context context, BaseItem item, int which, boolean workaround) {
        Task task = (Task) item;

        // A task previously moved to today gets its stored values back first, so the shift starts
        // from its real dates.
        if (task.isMovedToToday()) {
            task.restoreValuesBeforeMoveToToday();
        }


        // Example: the task ended three days ago and which is 1, so the interval is 3 + 1 = 4 and
        // the end day becomes tomorrow.
        Calendar newDate = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());
        int startDayInterval = (SharedDateTimeUtil.getJulianDay(newDate) - item.getEndDay());
        // All-day items keep their times in UTC, so the calendar used for the shifts below
        // switches to UTC before adding days.
        if (item.isAllDay()) {
            newDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        int dayDistanceToNextWeekStart;
        // Choices 0 to 4 add 0, 1, 2, 7 and 8 days on top of the move to today, while 5 jumps to
        // the next week start.
        switch (which) {
            case 0:
                startDayInterval += 0;
                break;
            case 1:
                startDayInterval += 1;
                break;
            case 2:
                startDayInterval += 2;
                break;
            case 3:
                startDayInterval += 7;
                break;
            case 4:
                startDayInterval += 8;
                break;
            case 5:
                // Example: today is Wednesday (4) and weeks start on Monday (2), so the distance
                // is 2 and 7 - 2 = 5 days are added, reaching next Monday; a negative distance
                // such as -1 adds just 1.
                dayDistanceToNextWeekStart = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Settings.Time.getWeekStartDay(context);
                startDayInterval += ((dayDistanceToNextWeekStart >= 0 ? 7 : 0) - dayDistanceToNextWeekStart);
                break;
            // An unknown choice sets the interval to zero, so the dates are rewritten unchanged.
            default:
                startDayInterval = 0;
                break;
        }
        // Begin, the original begin and end are all shifted from their stored values.
        newDate.setTimeInMillis(item.getBegin());
        newDate.add(Calendar.DAY_OF_YEAR, startDayInterval);
        item.setBegin(newDate.getTimeInMillis());
        item.setStartDay(item.getStartDay() + startDayInterval);

        // Dtstart is set to the shifted multi-day original begin, and dtend below to the shifted
        // end.
        newDate.setTimeInMillis(item.getMultiDayOriginalBegin());
        newDate.add(Calendar.DAY_OF_YEAR, startDayInterval);
        item.setMultiDayOriginalBegin(newDate.getTimeInMillis());
        item.setDtstart(newDate.getTimeInMillis());
        item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + startDayInterval);

        newDate.setTimeInMillis(item.getEnd());
        newDate.add(Calendar.DAY_OF_YEAR, startDayInterval);
        item.setEnd(newDate.getTimeInMillis());
        item.setDtend(newDate.getTimeInMillis());
        item.setEndDay(item.getEndDay() + startDayInterval);

        // The blocking path saves only TaskReminder instances, each with its item id refreshed and
        // its snooze reset.
        if (workaround) {
            ((Task) item).saveBlocking(context, 1, item.getId(), true);

            for (BaseReminder reminder : item.getReminders(context.getContentResolver())) {
                if (reminder instanceof TaskReminder) {
                    reminder.setItemId(item.getItemId());
                    TaskReminder taskReminder = (TaskReminder) reminder;
                    taskReminder.setSnoozedMinutes(0);
                    taskReminder.saveBlocking(context);
                }
            }
        } else {
            // The regular path re-links and saves every reminder, resetting the snooze only on
            // task reminders.
            item.save(context, 1, item.getId(), true);

            for (BaseReminder reminder : item.getReminders(context.getContentResolver())) {
                reminder.setItemId(item.getItemId());
                if (reminder instanceof TaskReminder) {
                    ((TaskReminder)reminder).setSnoozedMinutes(0);
                }
                reminder.save(context);
            }
        }
    }


    /**
     * Installs a link movement method only when links are clickable and none is set yet, so links
     * in the text respond to taps.
     */
    public static void addLinkMovementMethod(TextView textView) {
        MovementMethod movementMethod = textView.getMovementMethod();

        if (!(movementMethod instanceof LinkMovementMethod) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * True when a telephony service exists and reports a phone type other than none.
     */
    public static boolean canMakePhoneCalls(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the bundled licenses page from the app assets in a web view inside a dialog with an OK
     * button that only closes it.
     */
    public static void showOpenSourceLicenses(Activity activity) {
        WebView webView = new WebView(activity);
        webView.loadUrl("file:///android_asset/licenses.html");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.open_source_licenses);
        builder.setView(webView);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Uses legacy mode, which separates block-level elements with blank lines.
     */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Parses the description as HTML if it contains HTML tags, using a custom tag handler,
     * otherwise wraps it as plain text. Optionally adds links for web URLs, e-mail addresses
     * and phone numbers.
     *
     * @param html string to check for HTML
     * @return Spanned with decoded HTML else just simple text to put in a TextView
     */
    public static Spanned fromHtmlDescription(String html, boolean addLinksToHtmlDescription, TextPaint paint, Context context) {
        // The text is first passed through the tag handler's overrideTags, and that same handler
        // instance then serves the custom tags while parsing.
        if (textContainsHTML(html)) {
            MyKnifeTagHandler knifeTagHandler = new MyKnifeTagHandler(paint, context);
            html = knifeTagHandler.overrideTags(html);
            Spanned spanned = Html.fromHtml(html, null, knifeTagHandler);
            if (addLinksToHtmlDescription) {
                return linkifyHtml(spanned, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
            return spanned;
        } else {
            // Plain text is wrapped as is; linkify then runs directly on it, since there are no
            // HTML links to preserve.
            SpannableString spanned = new SpannableString(html);
            if (addLinksToHtmlDescription) {
                LinkifyCompat.addLinks(spanned, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            }
            return spanned;
        }
    }

    /**
     * Adds automatic links while keeping the anchors that came from the HTML.
     */
    public static Spannable linkifyHtml(Spanned spanned, int linkFlags) {
        // The HTML anchors are captured before linkifying, because Linkify.addLinks removes
        // existing URL spans from the text it processes.
        URLSpan[] spans1 = spanned.getSpans(0, spanned.length(), URLSpan.class);
        SpannableString spannable = new SpannableString(spanned);
        LinkifyCompat.addLinks(spannable, linkFlags);
        // keep the links from the HTML
        for (URLSpan s : spans1) {
            int end = spanned.getSpanEnd(s);
            int start = spanned.getSpanStart(s);
            // Reattaches each captured span at its original range from the parsed HTML.
            spannable.setSpan(s, start, end, 0);
        }
        return spannable;
    }


    /**
     * Uses the current default locale to decide between Eastern Arabic and Western digits.
     */
    public static String getLanguageSpecificDigit(int digit) {
        return getLanguageSpecificDigit(digit, useEasternArabicDigits());
    }

    /**
     * Numbers from 0 to 999 are rendered from the table when requested; anything else, and every
     * number when not requested, comes back as ordinary Western digits.
     */
    public static String getLanguageSpecificDigit(int digit, boolean useEasternArabicDigits) {
        if (useEasternArabicDigits) {
            // Entries 0 to 31 are complete numbers, so day-of-month values need a single lookup.
            String[] digits = {"٠", "١", "٢", "٣", "٤", "٥", "٦", "٧", "٨", "٩", "١٠", "١١", "١٢", "١٣", "١٤", "١٥", "١٦", "١٧", "١٨", "١٩",
                    "٢٠", "٢١", "٢٢", "٢٣", "٢٤", "٢٥", "٢٦", "٢٧", "٢٨", "٢٩", "٣٠", "٣١"};
            String prefix = "";
            // The sign is removed here and put back as a leading '-' on the table-built results.
            if (digit < 0) {
                digit = Math.abs(digit);
                prefix = "-";
            }
            if (digit <= 31) {
                return prefix + digits[digit];
            } else if (digit <= 99) {
                // Example: 45 becomes digits[4] followed by digits[5].
                return prefix + digits[digit/10] + digits[digit % 10];
            } else if (digit <= 999) {
                // Example: 123 becomes digits[1], then digits[(123 - 100) / 10] = digits[2], then
                // digits[3].
                return prefix + digits[digit/100] + digits[(digit - (digit/100)*100)/10] + digits[digit % 10];
            }
        }
        return String.valueOf(digit);
    }

    /**
     * True only for Arabic-language locales whose country is empty or not listed among the
     * countries that use Western Arabic numerals.
     */
    public static boolean useEasternArabicDigits() {
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().equals("ar")) {
            // The three-letter ISO code is used, so the list in LocaleUtil must hold three-letter
            // codes for the comparison to match.
            String countryCode = locale.getISO3Country();
            if (countryCode.length() > 0) {
                return !Arrays.asList(LocaleUtil.COUNTRY_CODES_WESTERN_ARABIC_NUMERALS).contains(countryCode);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Loads the icon font from assets as a new Typeface on each call; a null context gives null.
     */
    public static Typeface getBC2IconFont(Context context) {
        return context != null? Typeface.createFromAsset(context.getAssets(),  "bc2_iconfont.ttf") : null;
    }


    /**
     * Detects HTML by looking for a listed tag name in opening, closing or self-closing form.
     */
    public static boolean textContainsHTML(String text) {
        // The match is case-insensitive and allows one whitespace and one optional slash before
        // '>'; "<br/>" and "</DIV>" match, while "a < b" does not.
        Pattern pattern = Pattern.compile("</?(br|b|i|u|ol|ul|li|a|a\\shref=.*" +
                "|html|head|meta.*|body|header|footer|article|section|nav" +
                "|style|h[1-6]|p|hr|pre|blockquote|dl|figure|div" +
                "|strong|em|small|sub|sup|cite|q|code|var|abbr|span" +
                "|img.*|picture|iframe|table|tbody|tr|td|th)\\s?/?>", Pattern.CASE_INSENSITIVE);

        // find looks for a match anywhere in the text, so a single known tag is enough to treat
        // the text as HTML.
        return pattern.matcher(text).find();
    }

    /**
     * Opens the privacy policy link from resources in a viewer app; without a handler it logs and
     * shows a short snackbar.
     */
    public static void performPrivacyPolicyClick(Activity activity) {
        String url = activity.getString(R.string.gdpr_dialog_privacy_police_link);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK starts the viewer in its own task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            LogUtil.logException(e);

            SnackbarAndToastUtil.showExtendedSnackbar(activity, activity.getString(R.string.gdpr_text_link_error), Snackbar.LENGTH_SHORT);
        }
    }


    /**
     * A null context, or null resources in the overload below, counts as left-to-right.
     */
    public static boolean isRightToLeft(Context context) {
        return context != null && isRightToLeft(context.getResources());

    }

    public static boolean isRightToLeft(Resources resources) {
        return resources != null &&
                resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }


    /**
     * True on Chrome OS or Windows, based only on the Build fields checked below.
     */
    public static boolean isChromeOSOrWindows() {
        return isChromeOS() || isWindows();
    }

    public static boolean isChromeOS() {
        // Matches device names like "cheets_..." or "..._cheets"
        String device = Build.DEVICE;
        return device != null && device.matches(".+_cheets|cheets_.+");
    }

    public static boolean isWindows() {
        // Checks whether the build brand contains "Windows"; the check is case-sensitive.
        return Build.BRAND != null && Build.BRAND.contains("Windows");
    }

    /**
     * Desktop mode needs the smaller of the real screen dimensions to be at least 920 dp; Windows
     * counts as suitable without measuring.
     */
    public static boolean isSuitableForDesktopMode(Context context) {
        boolean hasEnoughScreenWidth;

        if (showDrawerPermanentlyInLandscape(context) || Util.isWindows()) {
            hasEnoughScreenWidth = true;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                // The smaller dimension is used so the result does not change with orientation.
                float minScreenSize = metrics.heightPixels;
                if (metrics.widthPixels < minScreenSize) {
                    minScreenSize = metrics.widthPixels;
                }

                // Example: a 1600 by 2560 pixel screen at density 2.0 gives 800 dp, which is below
                // 920, so the result is false.
                hasEnoughScreenWidth = Math.round(minScreenSize / metrics.density) >= 920;
            } else {
                hasEnoughScreenWidth = false;
            }
        }

        return hasEnoughScreenWidth;
    }

    /**
     * Requires both the permanent-drawer setting and the current landscape orientation.
     */
    public static boolean drawerIsShownPermanently(Context context) {
        return showDrawerPermanentlyInLandscape(context) &&
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /*
     * This method returns true when keyboard shortcuts should be activated, otherwise it returns false.
     * Right now it returns true for two cases:
     *      1) The sw_dp resource value is at least 720
     *      2) The device runs on Chrome OS or Windows
     */
    public static boolean enableKeyboardShortcuts(Context context) {
        return context.getResources().getInteger(R.integer.sw_dp) >= 720 || isChromeOSOrWindows();
    }


    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();

        // Hiding needs a focused view that is attached to a window, since the token is taken from
        // that view.
        if (imm != null && v != null && v.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static void setTooltipText(View view, CharSequence tooltipText) {
        if (view == null || tooltipText == null) {
            return;
        }

        // Android P and later have native tooltips; older versions go through the custom compat
        // handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setTooltipText(tooltipText);
        } else {
            CustomTooltipCompatHandler.setTooltipText(view, tooltipText);
        }
    }


    public static String getItemAddress(Context context, BaseItem item) {
        // Try to grab an address from LocationUtil
        return LocationUtil.getAddressFromLocation(context, item.getLocation());
    }



    /**
     * Returns when the fixed package name was first installed, or -1 when the package manager, the
     * package info or the package itself is missing.
     */
    public static long getInstallationDate(Context context) {
        PackageManager pkgManager = context.getPackageManager();

        if (pkgManager == null) {
            return -1L;
        }

        try {
            PackageInfo packageInfo = pkgManager.getPackageInfo("com.welmerel.calendar", 0);
            return packageInfo == null ? -1L : packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignore) {}

        return -1L;
    }
}
