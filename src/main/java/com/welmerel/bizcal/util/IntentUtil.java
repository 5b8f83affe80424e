/*
 * Builds the Intents the app fires: view, detail and edit screens, widget configuration, maps,
 * mail, dialer, contact and web pages, plus a check on incoming intents. The app's own screens are
 * addressed by explicit package and class names with NEW_TASK and CLEAR_TOP. Items are told apart
 * by integer type codes, which getIntentItemTypeExtra produces: 12399712 for events, 34672342 for
 * tasks and 12399720 for birthdays. Callers pass these codes into getIntentDetailView and
 * getIntentEditView, which turn them into content URIs ending in the item id.
 */
package com.welmerel.bizcal.util;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import androidx.core.text.util.LinkifyCompat;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.MainActivity;

import java.util.Calendar;

public abstract class IntentUtil {

    /**
     * Opens the launch activity on the calendar content URI, and a positive time appends
     * /time/<millis>, so 1000 gives .../time/1000. The destination extra is set only for values 0
     * to 10, so an out-of-range value such as -1 adds no extra.
     */
    public static Intent getIntentAppView(int destination, long time) {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();

        if (time > 0) {
            builder.appendPath("time");
            ContentUris.appendId(builder, time);
        }

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(builder.build());

        viewIntent.setClassName("com.welmerel.calendar",
                "com.welmerel.bizcal.LaunchActivity");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (destination >= 0 && destination <= 10) {
            viewIntent.putExtra("extra_view", destination);
        }
        return viewIntent;
    }

    /**
     * The type code picks the events, tasks or birthdays content URI with itemId appended, and any
     * other code leaves the intent without data. Begin and end times are attached only when
     * positive, so 0 means unset.
     */
    public static Intent getIntentDetailView(int itemExtra, String itemId, long beginTime, long endTime) {
        Intent viewIntent;
        Uri.Builder builder;

        viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setClassName("com.welmerel.calendar",
                "com.welmerel.bizcal.EventActivity");
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        viewIntent.putExtra("extra_close_main_app", true);
        viewIntent.putExtra("extra_is_detail_view_intent", true);


        if (itemExtra == 12399712) { // event
            builder = CalendarContract.Events.CONTENT_URI.buildUpon();
            builder.appendPath(itemId);
            viewIntent.setData(builder.build());
        } else if (itemExtra == 34672342) { // task
            builder = TasksContract.Tasks.CONTENT_URI.buildUpon();
            builder.appendPath(itemId);
            viewIntent.setData(builder.build());
        } else if (itemExtra == 12399720) { // birthday
            builder = TasksContract.Birthdays.CONTENT_URI.buildUpon();
            builder.appendPath(itemId);
            viewIntent.setData(builder.build());
        }
        if (beginTime > 0) {
            viewIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        }
        if (endTime > 0) {
            viewIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
        }
        return viewIntent;
    }

    public static Intent getIntentEditView(Context context, int itemExtra, String itemId, long beginTime, boolean setBeginTime) {
        // A null itemId makes this an insert rather than an edit, and no id is then appended to
        // the URI.
        Intent editIntent = new Intent((itemId != null) ? Intent.ACTION_EDIT : Intent.ACTION_INSERT);
        editIntent.setClassName("com.welmerel.calendar",
                "com.welmerel.bizcal.EditActivity");
        editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Uri.Builder builder = null;

        if (itemExtra == 12399712) { // event
            builder = CalendarContract.Events.CONTENT_URI.buildUpon();
            // A new event with no time starts from today's midnight, passed through
            // MainActivity.addHoursToCalendar.
            if (beginTime == 0) {
                final Calendar calendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance());
                beginTime = MainActivity.addHoursToCalendar(context, calendar.getTimeInMillis(), false);
            }
        } else if (itemExtra == 34672342) { // task
            builder = TasksContract.Tasks.CONTENT_URI.buildUpon();
            editIntent.putExtra("extra_create_task", true);
            // -1 marks a dateless task; because it is non-zero, it is still sent as the begin-time
            // extra when setBeginTime is true.
            if (beginTime == 0) {
                // task without a date
                beginTime = -1L;
            }
        }

        // Birthdays and unknown codes leave builder null, so the intent carries no data URI.
        if (builder != null) {
            if (itemId != null) {
                builder.appendPath(itemId);
            }
            editIntent.setData(builder.build());
        }

        // A zero begin time is never sent, and no begin time is sent at all when setBeginTime is
        // false.
        if (beginTime != 0 && setBeginTime) {
            editIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
        }

        return editIntent;
    }

    /**
     * Wraps getIntentEditView with the begin time always sent, then adds CLEAR_TASK and SINGLE_TOP
     * plus extras for closing the main app, the chosen collection and the show-all-task-lists
     * setting.
     */
    public static Intent getIntentEditViewAndCloseMain(Context context, int itemExtra, String itemId, long beginTime, boolean showAllTaskLists, String chosenCollectionId) {
        Intent editIntent = getIntentEditView(context, itemExtra, itemId, beginTime, true);

        editIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        editIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        editIntent.putExtra("extra_close_main_app", true);
        editIntent.putExtra("extra_chosen_collection_id", chosenCollectionId);
        editIntent.putExtra("extra_show_all_tasklists", showAllTaskLists);

        return editIntent;
    }

    /**
     * The widget id extra is added only for a real id, so INVALID_APPWIDGET_ID opens the
     * configuration screen without one.
     */
    public static Intent getIntentWidgetConfig(Context context, int widgetId) {
        Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return configIntent;
    }

    /**
     * A null location yields a bare VIEW intent with no data, carrying only NEW_TASK.
     */
    public static Intent getIntentMaps(String location) {
        Intent intentMap = new Intent(Intent.ACTION_VIEW);

        if (location != null) {
            String mapsUrl = "";
            boolean isUrl = false;
            // Text holding a short maps link is opened as that link only if linkify finds exactly
            // one URL and stripping the link prefix and scheme leaves exactly 12 characters;
            // anything else falls through to a geo search.
            if (location.contains("goo.gl/maps/")) {
                SpannableString link = new SpannableString(location);
                if (LinkifyCompat.addLinks(link, Linkify.WEB_URLS)) {
                    URLSpan[] urlSpans = link.getSpans(0, link.length(), URLSpan.class);
                    if (urlSpans.length == 1 && urlSpans[0] != null) {
                        if (location.replace("goo.gl/maps/", "").replace("https://", "").replace("http://", "").replace("http", "").trim().length() == 12) {
                            isUrl = true;
                            mapsUrl = urlSpans[0].getURL();
                        }
                    }
                }
            }
            if (isUrl) {
                intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
            } else {
                Uri.Builder builder = new Uri.Builder();
                // The first builder yields geo:0,0, and the second appends ?q= with the encoded
                // location text, so "Main St 1" becomes geo:0,0?q=Main%20St%201.
                builder.scheme("geo").encodedOpaquePart("0,0").toString();
                mapsUrl = builder.toString();

                // Search the location text as query
                builder =  new Uri.Builder();
                builder.appendQueryParameter("q", location);
                mapsUrl += builder.toString();

                intentMap.setData(Uri.parse(mapsUrl));
            }
        }

        intentMap.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intentMap;
    }

    /**
     * SENDTO with a mailto: URI is meant for mail apps; the address is concatenated as given, so a
     * null email becomes the text mailto:null.
     */
    public static Intent getIntentEmail(String email) {
        Intent intentMail = new Intent(Intent.ACTION_SENDTO);
        intentMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMail.setData(Uri.parse("mailto:" + email));

        return intentMail;
    }

    /**
     * ACTION_DIAL only fills the dialer with the tel: number and does not place the call.
     */
    public static Intent getIntentCall(String number) {
        Intent intentMail = new Intent(Intent.ACTION_DIAL);
        intentMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentMail.setData(Uri.parse("tel:" + number));

        return intentMail;
    }

    public static Intent getIntentContact(Uri lookupUri) {
        Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
        contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contactIntent.setData(lookupUri);

        return contactIntent;
    }

    public static Intent getIntentWebsite(String url) {
        String finalUrl = url;
        if (!finalUrl.contains("http")) {
            finalUrl = "http://" + finalUrl;
        }

        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        webIntent.setData(Uri.parse(finalUrl));

        return webIntent;
    }

    /**
     * Returns true only for text/plain intents carrying one of the two AUTO_SEND actions; a null
     * intent or any other type gives false.
     */
    public static boolean isIntentTakeANote(Intent incomingIntent) {
        boolean isTakeANote = false;
        if (incomingIntent != null) {
            String action = incomingIntent.getAction();
            final String type = incomingIntent.getType();
            if ("text/plain".equals(type) && ("com.google.android.gm.action.AUTO_SEND".equals(action)
                    || "com.google.android.voicesearch.action.AUTO_SEND".equals(action))) {
                isTakeANote = true;
            }
        }

        return isTakeANote;
    }

    public static Intent getIntentAddAccountOnFireTablets() {
        return new Intent("com.android.email.ADD_ACCOUNT");
    }

    /**
     * Reverses the type codes used above: a Task gives the task code, a Birthday the birthday
     * code, and any other item, null included, the event code.
     */
    public static int getIntentItemTypeExtra(BaseItem origItem) {
        int itemType;
        if (origItem instanceof Task) {
            itemType = 34672342;
        } else if (origItem instanceof Birthday) {
            itemType = 12399720;
        } else {
            itemType = 12399712;
        }
        return itemType;
    }
}
