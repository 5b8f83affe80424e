/*
 * Collects the completion callbacks of asynchronous calendar, event, reminder, attendee, birthday
 * and task writes and turns them into content change notifications. Each of onInsertComplete,
 * onUpdateComplete and onDeleteComplete picks notification URIs by the cookie's type and adds
 * them, without duplicates, to a shared list. Each then bumps a shared completion counter and
 * calls checkEndOfOperations, which sends every collected notification once the counter equals the
 * inherited mNumberOperations. Inserting an event also queues follow-up saves for its reminders
 * and attendees under the new ID. Inserts and updates of recurring all-day events keep a stored
 * duration row and an in-memory cache in step.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

public class CalendarQueryHandler extends AsyncQueryHandler {

    /**
     * URIs to notify when the batch ends; addNotifyChangeUri keeps the list free of duplicates, so
     * each URI is notified at most once per flush.
     */
    private final ArrayList<Uri> mNotifyChangeUris = new ArrayList<>();
    /**
     * Set when a calendar insert or delete asked for network sync; only the two calendar URIs are
     * notified with this flag.
     */
    private boolean mSyncToNetwork;
    /**
     * Completion callbacks seen so far, compared against mNumberOperations in
     * checkEndOfOperations.
     */
    private int mCountOperations = 0;

    public CalendarQueryHandler(Context context) {
        super(context);
    }

    /**
     * Records nothing when notify is false; duplicates are dropped by a linear contains check.
     */
    private void addNotifyChangeUri(Uri notifyUri, boolean notify) {
        if(notify && !mNotifyChangeUris.contains(notifyUri)) {
            mNotifyChangeUris.add(notifyUri);
        }
    }

    /**
     * The new row's ID is the last path segment of result.uri; a null result or URI skips all
     * ID-based work, but the callback is still counted.
     */
    @Override
    protected void onInsertComplete(Object cookie, ContentProviderResult result, boolean notify, boolean syncToNetwork) {

        if (result != null && result.uri != null) {
            String itemId = result.uri.getLastPathSegment();

            if (itemId != null && cookie instanceof Event) {
                // When saving an event, notify the new ID directly so the event can be loaded from the database as soon as possible
                final boolean check = ((Event) cookie).notifyNewId(true);
                if (check) {
                    final Uri.Builder builder = CustomListenerProvider.ID_UPDATE_URI.buildUpon();
                    builder.appendPath(itemId);
                    notifyChange(builder.build());
                }
            }
        }

        if (cookie instanceof CalendarModel) {
            final CalendarModel collection = ((CalendarModel) cookie);
            if (result != null && result.uri != null) {
                final String id = result.uri.getLastPathSegment();
                final Context context = mContext.get();
                if (context != null) {
                    // Favorite and ringtone are kept in local preferences, keyed by the new
                    // calendar ID joined to the account name, e.g. ID "12" and account "work" give
                    // key "12work".
                    final SharedPreferences favPrefs = context.getSharedPreferences("Favorite", Context.MODE_PRIVATE);
                    favPrefs.edit().putInt(id + collection.getAccountName(), collection.getFavorite()).apply();

                    final SharedPreferences ringtonePrefs = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE);
                    ringtonePrefs.edit().putString(id + collection.getAccountName(), collection.getRingtoneUri(context)).apply();
                }
            }

            addNotifyChangeUri(CustomListenerProvider.CALENDAR_URI, notify);
            // The sync flag and the system Calendars URI are recorded only when the caller asked
            // for both notify and sync.
            if (notify && syncToNetwork) {
                mSyncToNetwork = true;
                addNotifyChangeUri(CalendarContract.Calendars.CONTENT_URI, notify);
            }
        }
        else if (cookie instanceof Event) {
            final Event event = (Event) cookie;

            if (result != null && result.uri != null) {
                final String id = result.uri.getLastPathSegment();
                // The event receives its new ID first, so the reminders and attendees below are
                // pointed at it.
                event.setItemId(id);

                final ArrayList<CalendarOperation> ops = new ArrayList<>();
                if (event.getReminders() != null) {
                    for (BaseReminder reminder : event.getReminders()) {
                        // Each reminder's old ID is cleared and its item ID set to the new event
                        // ID before its save operation is built.
                        reminder.setReminderId(null);
                        reminder.setItemId(event.getItemId());
                        ops.add(reminder.getSaveContentProviderOperation());
                    }
                }

                if (event.getAttendees() != null && event.getAttendees().size() > 0) {
                    final String accountType = event.getAccountType();
                    // For account types containing "eas" or "exchange", a repair operation is
                    // queued ahead of the attendee saves; it is left out when the helper returns
                    // null or the context is gone.
                    if (accountType.contains("eas") || accountType.contains("exchange")) {
                        final Context context = mContext.get();
                        if (context != null) {
                            final CalendarOperation repairExchangeAttendeesContentProviderOperation = event.getRepairExchangeAttendeesContentProviderOperation(context);
                            if (repairExchangeAttendeesContentProviderOperation != null) {
                                ops.add(repairExchangeAttendeesContentProviderOperation);
                            }
                        }
                    }

                    for (EventAttendee attendee : event.getAttendees()) {
                        // Attendee ID is reset to -1 and the event ID set to the new one before
                        // each save operation is built.
                        attendee.setAttendeeId(-1);
                        attendee.setEventId(event.getItemId());
                        ops.add(attendee.getSaveContentProviderOperation());
                    }
                }

                // A further operation for "eas" or "exchange" accounts when
                // EventUtil.deviceHasEmuiRom() is true; unlike the attendee repair above, its
                // result is added without a null check.
                if ((event.getAccountType().contains("eas") || event.getAccountType().contains("exchange")) && EventUtil.deviceHasEmuiRom()) {
                    final Context context = mContext.get();
                    if (context != null) {
                        ops.add(event.getRepairHuaweiOutlookEventsContentProviderOperation(context));
                    }
                }

                // All follow-up operations go out in a single startOperation call, and none is
                // started for an empty list.
                if (ops.size() > 0) {
                    startOperation(ops.toArray(new CalendarOperation[0]));
                }

                // -1: newly inserted event
                final Context context = mContext.get();
                if (context != null) {
                    executeWorkaroundForRecurrentAllDayEvents(context, event, -1);
                }
            }

            // Event notifications are recorded whether or not the insert returned a URI.
            addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
            addNotifyChangeUri(CalendarContract.Events.CONTENT_URI, notify);
        }
        else if (cookie instanceof EventReminder) {
            addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
        }
        else if (cookie instanceof EventAttendee) {
            addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
        }
        // Tasks
        else if (cookie instanceof Task) {
            addNotifyChangeUri(TasksContract.Tasks.CONTENT_URI, notify);
        }

        // Counted for every callback, including inserts with a null result, so the flush is not
        // held back by a failed insert.
        mCountOperations++;
        checkEndOfOperations();
    }

    /**
     * When notify is false, updates record nothing and skip the duration check, but the counter
     * still advances. Birthday updates notify BIRTHDAY_URI, a case the insert and delete handlers
     * do not have.
     */
    @Override
    protected void onUpdateComplete(Object cookie, ContentProviderResult result, boolean notify) {
        if (notify) {
            if (cookie instanceof CalendarModel) {
                addNotifyChangeUri(CustomListenerProvider.CALENDAR_URI, notify);
            }
            else if (cookie instanceof Event) {
                addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
                addNotifyChangeUri(CalendarContract.Events.CONTENT_URI, notify);

                // 2: updated existing event
                final Context context = mContext.get();
                if (context != null) {
                    executeWorkaroundForRecurrentAllDayEvents(context, (Event) cookie, 2);
                }
            }
            else if (cookie instanceof EventReminder) {
                addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
            }
            else if (cookie instanceof EventAttendee) {
                addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
            }
            else if (cookie instanceof Birthday) {
                addNotifyChangeUri(CustomListenerProvider.BIRTHDAY_URI, notify);
            }
            // Tasks
            else if (cookie instanceof Task) {
                addNotifyChangeUri(TasksContract.Tasks.CONTENT_URI, notify);
            }
        }

        mCountOperations++;
        checkEndOfOperations();
    }


    /**
     * For calendars the sync flag is OR-ed in, so one syncing delete makes the whole flush sync
     * even if other deletes did not ask for it.
     */
    @Override
    protected void onDeleteComplete(Object cookie, ContentProviderResult result, boolean notify, boolean syncToNetwork) {
        if (notify) {
            if (cookie instanceof CalendarModel) {
                addNotifyChangeUri(CustomListenerProvider.CALENDAR_URI, notify);
                mSyncToNetwork = mSyncToNetwork || syncToNetwork;
                if (syncToNetwork) {
                    addNotifyChangeUri(CalendarContract.Calendars.CONTENT_URI, notify);
                }
            }

            else if (cookie instanceof Event) {
                // Skip the event notification when the event handles the ID notification itself
                final boolean check = ((Event) cookie).notifyNewId(false);
                if (!check) {
                    addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
                }
            }
            else if (cookie instanceof EventReminder) {
                addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
            }
            else if (cookie instanceof EventAttendee) {
                addNotifyChangeUri(CustomListenerProvider.EVENT_URI, notify);
            }
            // Tasks
            else if (cookie instanceof Task) {
                addNotifyChangeUri(TasksContract.Tasks.CONTENT_URI, notify);
            }
        }

        mCountOperations++;
        checkEndOfOperations();
    }

    /**
     * Runs after every callback but acts only when the count equals mNumberOperations; e.g. with
     * three queued operations, only the third callback sends the notifications. Calendar URIs
     * carry mSyncToNetwork, every other URI is notified without sync.
     */
    private void checkEndOfOperations() {
        if (mCountOperations == mNumberOperations) {
            for (Uri notifyUri : mNotifyChangeUris) {
                if (notifyUri.equals(CalendarContract.Calendars.CONTENT_URI) || notifyUri.equals(CustomListenerProvider.CALENDAR_URI)) {
                    notifyChange(notifyUri, mSyncToNetwork);
                } else {
                    notifyChange(notifyUri);
                }
            }
        }
    }

    /**
     * Handles only all-day events with a non-empty rrule. dbOperation -1 means a new event and
     * always inserts; any other value (2 for updates) first looks up the stored row by event_id.
     */
    private void executeWorkaroundForRecurrentAllDayEvents(Context context, Event event, int dbOperation) {
        if (!event.isAllDay() || event.getRrule() == null || event.getRrule().isEmpty()) {
            return;
        }

        if (dbOperation == -1) {
            // Add DURATION to database
            workAroundRecurrentAllDayEventsAddItem(context, event);
        } else {
            // Check, if the DURATION for this event needs to be updated (when the user changes an event)
            String selection = "event_id =?";
            String[] selectionArgs = new String[] {event.getItemId()};
            ContentResolver contentResolver = context.getContentResolver();
            final Uri uri = TasksContract.RecurrentAllDayEventsDuration.CONTENT_URI;
            Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Check if duration has changed
                    String itemId = cursor.getString(0);
                    long dbDuration = cursor.getLong(2);
                    // Example: dtstart 0 and dtend 259,200,000 give a 3-day span; the row and
                    // cache change only when this differs from the stored value.
                    long eventDuration = event.getDtend() - event.getDtstart();

                    if (eventDuration != dbDuration) {
                        // Update duration in database
                        ContentValues values = new ContentValues();
                        values.put("duration_millis", eventDuration);
                        Uri durationUri = TasksContract.RecurrentAllDayEventsDuration.CONTENT_URI;
                        durationUri = durationUri.buildUpon().appendPath(itemId).build();

                        // Unlike the insert in workAroundRecurrentAllDayEventsAddItem, this update
                        // is not wrapped in a try block.
                        context.getContentResolver().update(durationUri, values, null, null);

                        // Update the singleton for recurrent all day events
                        RecurrentAllDayEventsDurationSingleton.getInstance(context).addOrUpdateDurationForEvent(event.getItemId(), eventDuration);
                    }
                } else {
                    // If there is no entry for this event in the database, then create one
                    workAroundRecurrentAllDayEventsAddItem(context, event);
                }
                // Closed on both branches; a null cursor skips the whole check without any entry
                // being created.
                cursor.close();
            }
        }
    }

    /**
     * Stores the event's span in milliseconds, but skips spans that round to exactly one day.
     */
    private void workAroundRecurrentAllDayEventsAddItem(Context context, Event event) {
        // Add the duration of the current event to the database
        long duration = event.getDtend() - event.getDtstart();

        // The span is divided by 86,400,000 ms as a float and rounded: 82,800,000 (23 h) gives
        // 0.96, rounds to 1 and is skipped; 172,800,000 gives 2 and is stored.
        if (Math.round((float) duration / (1000 * 60 * 60 * 24)) == 1) {
            // All-Day (one day event): don't save the duration
            return;
        }

        ContentValues values = new ContentValues();
        // The row key is a random UUID; rows are found again by event_id, not by this key.
        values.put("_id", UUID.randomUUID().toString()); // random ID
        values.put("event_id", event.getItemId());
        values.put("duration_millis", duration);

        // Insert failures are only logged, and the cache below is updated anyway, so memory can
        // hold a duration with no stored row.
        try {
            context.getContentResolver().insert(TasksContract.RecurrentAllDayEventsDuration.CONTENT_URI, values);
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        // Update the singleton for recurrent all day events
        RecurrentAllDayEventsDurationSingleton.getInstance(context).addOrUpdateDurationForEvent(event.getItemId(), duration);
    }

    /**
     * Plain notification without the network sync flag.
     */
    private void notifyChange(Uri uri) {
        notifyChange(uri, false);
    }

    /**
     * Does nothing once the resolver reference has been cleared; no observer is excluded from the
     * notification.
     */
    private void notifyChange(Uri uri, boolean syncToNetwork) {
        final ContentResolver resolver = mResolver.get();
        if (resolver != null) {
            resolver.notifyChange(uri, null, syncToNetwork);
        }
    }
}
