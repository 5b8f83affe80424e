/*
 * Maps one calendar-provider cursor row onto an event item and turns the item back into provider
 * operations for saving, deleting and repairing. fromCursor fills the collection fields, from the
 * cursor or from SharedPreferences overrides, then hands off to fromCursorRaw. fromCursorRaw fills
 * the event fields, derives the display day and minute values, and snapshots the loaded begin,
 * dtstart, duration, location, rrule and all-day flag. toValues builds the ContentValues that the
 * save and delete paths wrap in CalendarOperation objects. For recurring events those paths either
 * insert an exception row linked through the ORIGINAL_* columns, or cut the old series with an
 * UNTIL and insert a new one, and both rely on the snapshot taken at load time.
 */
package com.welmerel.bizcal.data.model.events;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.Time;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.CalendarFeatures;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.ops.RecurrentAllDayEventsDurationSingleton;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.SimpleContact;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Fills and reads the inherited BaseItem fields (ids, times, colors, collection data) directly,
 * and adds attendee, organizer, availability and recurrence-exception state.
 */
public class Event extends BaseItem {

    /**
     * Read from column 26. toValues writes it as EVENT_COLOR_KEY only when the event color differs
     * from the collection color. When hasEmuiRom is true it is also the lookup key into the
     * color_key_mapping preferences.
     */
    private String colorKey;
    private int selfAttendeeStatus;
    private String organizer;
    private boolean isOrganizer;
    private String ownerAccount;
    /**
     * Keeps this initial value unless column 37 of the cursor is non-null; toValues always writes
     * it to STATUS.
     */
    private int eventStatus = 1;
    private String syncId;
    private String originalId;
    private String originalSyncId;
    private long originalInstanceTime;

    /**
     * These six snapshot fields are set at the end of fromCursorRaw, before any edit. The
     * exception and series-cutting operations use them, so changing begin, rrule or duration in
     * the editor does not move the original instance or the old series' start.
     */
    private long beginBeforeModifications;
    private long dtstartBeforeModifications;
    private String durationBeforeModifications;
    private String locationBeforeModifications;
    private String rruleBeforeModifications;
    private boolean allDayBeforeModifications;

    // For Samsung Exchange
    private boolean availabilitySamsungExchangeAlreadySet = false;

    private boolean attachmentLoaded = false;

    // Weitere
    private int availability;
    private int eventAccessLevel;
    private boolean eventCancelled = false;
    private boolean hasAttendees;
    private ArrayList<EventAttendee> attendees;


    // Modifizierung des Ereignisses
    private long instanceTimeAdjustment;

    // Emoticon
    private String emoticon;

    /**
     * One-shot flag: set by notifyNewIdListener, read and optionally cleared by notifyNewId, and
     * carried through parcelling.
     */
    private boolean mNotifyNewId;

    public Event() {
        super();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them after the BaseItem part. A
     * new field must be added at the same position in both methods, or every later value is read
     * into the wrong field.
     */
    protected Event(Parcel in) {
        super.baseItem(in);
        colorKey = in.readString();
        selfAttendeeStatus = in.readInt();
        organizer = in.readString();
        isOrganizer = in.readByte() != 0;
        eventStatus = in.readInt();
        syncId = in.readString();
        originalId = in.readString();
        originalSyncId = in.readString();
        originalInstanceTime = in.readLong();
        availability = in.readInt();
        eventAccessLevel = in.readInt();
        hasAttendees = in.readByte() != 0;
        attendees = in.createTypedArrayList(EventAttendee.CREATOR);
        beginBeforeModifications = in.readLong();
        dtstartBeforeModifications = in.readLong();
        durationBeforeModifications = in.readString();
        locationBeforeModifications = in.readString();
        rruleBeforeModifications = in.readString();
        allDayBeforeModifications = in.readByte() != 0;
        instanceTimeAdjustment = in.readLong();
        availabilitySamsungExchangeAlreadySet = in.readByte() != 0;
        emoticon = in.readString();
        eventCancelled = in.readByte() != 0;
        mNotifyNewId = in.readByte() != 0;
        reminders = in.createTypedArrayList(EventReminder.CREATOR);

    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Uses a fresh Calendar, treats the background as blank only when the theme is not dark, and
     * evaluates the ROM check on every call. Callers converting many rows can use the longer
     * overload to compute these once.
     */
    public Event fromCursor(Cursor cursor, Context context) {
        return fromCursor(cursor, context, Calendar.getInstance(), !ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)), Util.getSimpleGson(), EventUtil.deviceHasEmuiRom());
    }

    /**
     * Takes the collection name, color, favorite and ringtone from the caller instead of resolving
     * them. This skips the preference lookups and the color sign handling done in the other
     * overload; the remaining collection fields still come from the cursor.
     */
    public Event fromCursor(Cursor cursor, Context context, String collectionName, int collectionColor, int collectionFavorite, String collectionRingtoneUri, Calendar timeZone, boolean blankBgFlag, Gson simpleGson, boolean hasEmuiRom) {
        accountName = cursor.getString(34);
        accountType = cursor.getString(35);
        this.collectionId = cursor.getString(0);

        this.collectionName = collectionName;
        this.collectionColor = collectionColor;

        collectionTimeZone = cursor.getString(3);
        collectionAccessLevel = cursor.getInt(4);
        collectionIsPrimary = true;
        collectionVisible = (cursor.getInt(5) == 1);

        this.collectionFavorite = collectionFavorite;
        this.collectionRingtoneUri = collectionRingtoneUri;

        return fromCursorRaw(cursor, context, timeZone, blankBgFlag, simpleGson, hasEmuiRom);
    }


    public Event fromCursor(Cursor cursor, Context context, Calendar timeZone, boolean blankBgFlag, Gson simpleGson, boolean hasEmuiRom) {
        accountName = cursor.getString(34);
        accountType = cursor.getString(35);

        collectionId = cursor.getString(0);
        String displayName = cursor.getString(1);

        // Accounts whose calendar display name cannot be updated keep a local name in the "Name"
        // preferences, keyed by collection id + account name + provider name. The provider name is
        // the fallback when no entry exists.
        if(!CalendarFeatures.canUpdateDisplayName(accountName, accountType)) {
            SharedPreferences sp = context.getSharedPreferences("Name", Context.MODE_PRIVATE);
            collectionName = sp.getString(collectionId+accountName+displayName, displayName);
        } else {
            collectionName = displayName;
        }

        collectionColor = cursor.getInt(2);

        // The override is applied when any one of the four color capabilities is missing, not only
        // when all are. The ROM-specific mapping runs first, so the "Color" lookup below is keyed
        // by the already-mapped color.
        if(!CalendarFeatures.canInsertColorId(accountName, accountType) ||
                !CalendarFeatures.canInsertColorWithoutId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorId(accountName, accountType) ||
                !CalendarFeatures.canUpdateColorWithoutId(accountName, accountType)) {

            if(hasEmuiRom) {
                String colorValue = cursor.getString(38);
                if(colorValue != null) {
                    SharedPreferences sp = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
                    collectionColor = sp.getInt(ColorUtil.getKeyForColorKeyMapping(colorValue, 0, accountType), collectionColor);
                }
            }

            SharedPreferences sp = context.getSharedPreferences("Color", Context.MODE_PRIVATE);
            collectionColor = sp.getInt(collectionId+accountName+collectionColor, collectionColor);
        }

        // Afterwards collectionColor is zero or negative. A negative value is optionally darkened
        // by the calendar-color setting, and a positive value is negated without darkening.
        if(collectionColor < 0) {
            collectionColor = SettingsHelper.UiCalendarColors.getCalendarColorTheme(context) ? SharedColorUtil.getDarkerCalendarColor(collectionColor) : collectionColor;
        } else {
            collectionColor = collectionColor * -1;
        }

        collectionTimeZone = cursor.getString(3);
        collectionAccessLevel = cursor.getInt(4);
        collectionIsPrimary = true;
        collectionVisible = (cursor.getInt(5) == 1);

        // Favorite defaults to -1 and ringtone to null when no preference exists for this
        // collection id + account name.
        SharedPreferences sp = context.getSharedPreferences("Favorite", Context.MODE_PRIVATE);
        collectionFavorite = sp.getInt(collectionId+accountName, -1);

        sp = context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE);
        collectionRingtoneUri = sp.getString(collectionId+accountName, null);

        return fromCursorRaw(cursor, context, timeZone, blankBgFlag, simpleGson, hasEmuiRom);
    }

    /**
     * Must run after one of the fromCursor overloads, because it reads collectionColor,
     * collectionAccessLevel and accountType. It mutates the passed Calendar's time zone and time,
     * and returns this.
     */
    private Event fromCursorRaw(Cursor cursor, Context context, Calendar calendar, boolean blankBgFlag, Gson simpleGson, boolean hasEmuiRom) {
        id = cursor.getString(6);
        itemId = cursor.getString(7);

        // A null or zero event color means the event follows its calendar, so it inherits
        // collectionColor.
        if (cursor.isNull(8) || cursor.getInt(8) == 0) {
            color = collectionColor;
        } else {
            color = cursor.getInt(8);
        }

        colorKey = cursor.getString(26);

        if(colorKey != null && hasEmuiRom) {
            SharedPreferences sp = context.getSharedPreferences("color_key_mapping", Context.MODE_PRIVATE);
            color = sp.getInt(ColorUtil.getKeyForColorKeyMapping(colorKey, 1, accountType), color);
        }

        title = cursor.getString(9);
        // A null title becomes "", so later title.equals calls in valuesEqual do not meet null.
        if(title == null) {
            title = "";
        }
        location = cursor.getString(10);
        description = cursor.getString(11);

        if(!TextUtils.isEmpty(description)) {
            // The assignment inside the condition sets eventCancelled from the description. If the
            // description is empty, eventCancelled keeps its previous value. The cancel marker is
            // stripped here and re-added by toValues on save.
            if(eventCancelled = EventUtil.getEventCancelledFromDescription(description)) {
                description = EventUtil.getDescriptionWithoutEventCancelled(description);
                title = EventUtil.getTitleWithoutEventCancelled(title, context);
            }
            // The helper returns the color found in the description, or the value passed in. Any
            // result other than -1 becomes the event color and the marker is stripped from the
            // description.
            if((color = EventUtil.getColorFromDescription(description, color)) != -1) {
                description = EventUtil.getDescriptionWithoutColor(description);
            }
        }

        // ITEM-COLOR must be set before computeTextColorOnColoredBgIsWhite(); method in order to use the right Color
        if (Color.alpha(color) < 255) {
            // Forces full opacity but keeps RGB: for example, 0x80112233 becomes 0xFF112233.
            color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        }
        computeTextColorOnColoredBgIsWhite();
        computeTextColorOnBlankBg(blankBgFlag);


        // Start and end are truncated to whole seconds (see correctValue).
        dtstart = correctValue(cursor.getLong(12));
        dtend = correctValue(cursor.getLong(13));
        duration = cursor.getString(14);

        timeZone = cursor.getString(15);
        // A missing event time zone falls back to the device default, so the later
        // getTimeZone(this.timeZone) call gets a valid ID.
        if(timeZone == null) {
            timeZone = TimeZone.getDefault().getID();
        }

        allDay = cursor.getInt(16) == 1;
        rrule = cursor.getString(17);

        selfAttendeeStatus = cursor.getInt(18);
        organizer = cursor.getString(19);
        ownerAccount = cursor.getString(20);

        // Two null strings are equal under TextUtils.equals, so an event with neither organizer
        // nor owner account counts as organized by the user.
        isOrganizer = TextUtils.equals(organizer, ownerAccount);

        // "LOCAL" and the other literal are the account types treated as local here, and the same
        // pair selects the sync-adapter URI in the save path. An organizer on a non-local account
        // may invite. A non-organizer may invite when guests can modify, and may respond with at
        // least RESPOND access.
        boolean notLocalCalendar = !(accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc"));
        boolean guestsCanModify = cursor.getInt(22) == 1;
        boolean guestsCanInvite = cursor.getInt(23) == 1;

        canModify = collectionAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_OVERRIDE;
        canInvite = (isOrganizer && notLocalCalendar) || (!isOrganizer && guestsCanModify);
        canRespond = (isOrganizer && guestsCanInvite) || (!isOrganizer && collectionAccessLevel >= CalendarContract.Calendars.CAL_ACCESS_RESPOND);

        // begin is rounded, and the dropped part is kept. For example, raw 1000000500 gives begin
        // 1000000000 and an adjustment of 500. Adding the adjustment back later restores the exact
        // provider value for ORIGINAL_INSTANCE_TIME.
        long beginUncorrected = cursor.getLong(24);
        begin = correctValue(beginUncorrected);
        instanceTimeAdjustment = beginUncorrected - begin;
        end = correctValue(cursor.getLong(25));

        // Recurring all-day events with a zero duration get their stored duration, or one day
        if((rrule != null && !rrule.isEmpty() && allDay && duration != null && duration.equalsIgnoreCase("P0D")) && begin == end) {
            // A stored duration for this series is used when it is non-zero; otherwise one day is
            // assumed.
            RecurrentAllDayEventsDurationSingleton recurrentAllDayEventsDurationSingleton = RecurrentAllDayEventsDurationSingleton.getInstance(context);
            Long durationForRecurrentEvent = recurrentAllDayEventsDurationSingleton.getDurationForRecurrentAllDayEvent(itemId);

            int amountAllDay = 1;
            if(durationForRecurrentEvent == null || durationForRecurrentEvent == 0) {
                durationForRecurrentEvent = 1000 * 60 * 60 * 24L;
            } else {
                // Rounds to whole days. For example, 172800000 ms gives 2.0, so duration becomes
                // "P2D", and end and dtend move 172800000 ms past begin and dtstart.
                float amountAllDayFloat = (float)durationForRecurrentEvent / (1000 * 60 * 60 * 24);
                amountAllDay = Math.round(amountAllDayFloat);
            }

            duration = "P" + amountAllDay + "D";
            end = begin + durationForRecurrentEvent;
            dtend = dtstart + durationForRecurrentEvent;
        }

        // All-day times are handled in UTC, so the Julian day and minute below come out in UTC and
        // fake times equal the real ones.
        if (allDay) {
            calendar.setTimeZone(TimeZone.getTimeZone(Time.TIMEZONE_UTC));
            fakeBegin = begin;
            fakeEnd = end;
            fakeTimes = false;
        } else if (Settings.Time.getUseHomeTimeZone(context)
                && TimeZone.getDefault().getOffset(begin) != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin)
                && TimeZone.getTimeZone(this.timeZone).getOffset(begin) == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin)) {

            // This branch runs only when the home-zone setting is on, the device offset differs
            // from the home offset at begin, and the event's own zone has the home offset.
            TimeZone homeTimeZone = TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context));
            calendar.setTimeZone(homeTimeZone);

            // Shifts by the offset difference so that device-local display shows home wall time.
            // For example, with the device at +2h and home at 0h, fakeBegin = begin - 2h. end is
            // shifted by its own offsets, so a DST change between begin and end is respected.
            fakeBegin = begin - (TimeZone.getDefault().getOffset(begin) - homeTimeZone.getOffset(begin));
            fakeEnd = end - (TimeZone.getDefault().getOffset(end) - homeTimeZone.getOffset(end));
            fakeTimes = true;
        } else {
            fakeBegin = begin;
            fakeEnd = end;
            fakeTimes = false;
            calendar.setTimeZone(TimeZone.getDefault());
        }

        // startDay and startMinute come from begin in whichever zone the branch above chose. For
        // example, 09:30 gives startMinute 570.
        calendar.setTimeInMillis(begin);
        startDay = SharedDateTimeUtil.getJulianDay(calendar);
        startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        calendar.setTimeInMillis(end);

        // Makes endDay the last day covered rather than the following one. For example, an all-day
        // end at 00:00 of day D+1 becomes 23:59:59.999 of day D, so endMinute is 1439.
        if (allDay && dtstart != dtend) {
            calendar.add(Calendar.MILLISECOND, -1); // example exchange all day duration 1 day 0:00 - 1.1 0:00
        }

        endDay = SharedDateTimeUtil.getJulianDay(calendar);
        endMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

        // Starts out as a non-duplicate whose original begin, start day and start minute equal its
        // own; the delete path later reads multiDayOriginalBegin.
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMinute;


        // Must come after the all-day duration fix above, so the snapshot holds the corrected
        // duration and end-related values.
        beginBeforeModifications = begin;
        dtstartBeforeModifications = dtstart;
        durationBeforeModifications = duration;
        locationBeforeModifications = location;
        rruleBeforeModifications = rrule;
        allDayBeforeModifications = allDay;


        // Sonderfelder
        syncId = cursor.getString(36);
        originalId = cursor.getString(27);
        originalSyncId = cursor.getString(28);
        originalInstanceTime = cursor.getLong(29);
        availability = cursor.getInt(30);
        eventAccessLevel = cursor.getInt(31);
        hasReminders = cursor.getInt(32) == 1;
        hasAttendees = cursor.getInt(33) == 1;

        // Column 37 is read only when non-null, so a null status keeps the field's default.
        if(!cursor.isNull(37)) {
            eventStatus = cursor.getInt(37);
        }

        return this;
    }

    /**
     * Truncates to whole seconds toward zero. For example, 1234567 becomes 1234000. For a negative
     * value the sub-second part is dropped and 1000 is added.
     */
    private long correctValue(long value) {
        if(value < 0) {
            return (value - value%1000) + 1000;
        } else {
            return (value - value%1000);
        }
    }




    /**
     * notSave is true for inserts and false for plain updates. isLocal adds DIRTY=1 and, on
     * insert, the sync columns, which the provider accepts only through the sync-adapter URI built
     * by getWorkaroundUri.
     */
    public ContentValues toValues(boolean notSave, boolean isLocal, Context context) {

        ContentValues v = new ContentValues();

        if(isLocal) {
            v.put(CalendarContract.Events.DIRTY, 1);
        }

        if(notSave) {
            if(isLocal) {
                v.put(CalendarContract.Events.SYNC_DATA9, 0);
                // Rows in the two local account types get a random UUID as _SYNC_ID, so later
                // exception rows have an ORIGINAL_SYNC_ID to point at.
                if((accountType.equals("LOCAL")) || accountType.equals("com.htc.pcsc")) {
                    v.put(CalendarContract.Events._SYNC_ID, UUID.randomUUID().toString());
                }
            }
            v.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);

            // For account types containing either substring, an event with attendees but no syncId
            // is marked accepted. An already-synced event keeps the status it was loaded with.
            if(accountType.contains("eas") || accountType.contains("exchange")) {
                if(attendees != null && attendees.size() > 0) {
                    if(syncId == null) {
                        v.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                    } else {
                        v.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, selfAttendeeStatus);
                    }
                }
            }

        }

        v.put(CalendarContract.Events.CALENDAR_ID, collectionId);

        // An event whose color equals the collection color, or is 0, nulls both color columns so
        // it keeps following the calendar color.
        if(color != collectionColor && color != 0) {
            v.put(CalendarContract.Events.EVENT_COLOR_KEY, colorKey);
            v.put(CalendarContract.Events.EVENT_COLOR, color);
        } else {
            v.putNull(CalendarContract.Events.EVENT_COLOR_KEY);
            v.putNull(CalendarContract.Events.EVENT_COLOR);
        }

        // Re-adds the cancel marker that fromCursorRaw strips, so the flag round-trips through the
        // title.
        v.put(CalendarContract.Events.TITLE, eventCancelled ? EventUtil.eventCancelledToTitle(title, context) : title);
        v.put(CalendarContract.Events.EVENT_LOCATION, location);
        // The plain description is written only when there is no emoticon, no cancel flag and no
        // color to embed. Otherwise the helper adds those markers, which fromCursorRaw strips on
        // the next load.
        v.put(CalendarContract.Events.DESCRIPTION, emoticon == null && !eventCancelled && !EventUtil.addEventColorToDescription(this) ? description : EventUtil.emoticonLinkedContactAttachmentEventCancelledColorTaskPriorityToDescription(description, eventCancelled, EventUtil.addEventColorToDescription(this), this));

        v.put(CalendarContract.Events.DTSTART, dtstart);

        // The provider expects DTEND for single events and DURATION for recurring ones, so the
        // unused column is nulled explicitly. Clearing rrule before calling this therefore
        // switches the row to DTEND.
        if (rrule == null || rrule.isEmpty()) {
            v.put(CalendarContract.Events.DTEND, dtend);
            v.putNull(CalendarContract.Events.DURATION);
        } else {
            v.put(CalendarContract.Events.DURATION, duration);
            v.putNull(CalendarContract.Events.DTEND);
        }

        v.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        v.put(CalendarContract.Events.RRULE, rrule);


        // Samsung Exchange compatibility
        if(isSamsungExchange(context)) {
            // The given availability goes into the custom "availabilityStatus" column, and
            // AVAILABILITY gets the inverse: BUSY becomes FREE and any other value becomes BUSY.
            v.put("availabilityStatus", availability);
            v.put(CalendarContract.Events.AVAILABILITY, availability == CalendarContract.Events.AVAILABILITY_BUSY ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
        } else {
            v.put(CalendarContract.Events.AVAILABILITY, availability);
        }

        v.put(CalendarContract.Events.ACCESS_LEVEL, eventAccessLevel);
        v.put(CalendarContract.Events.STATUS, eventStatus);

        return v;

    }

    /**
     * The operation is started even when the builder returns null. The ROM workaround runs only
     * for mode 0, after the operation has been started.
     */
    @Override
    public void save(Context context, int mode, String copiedEventIdPatternRepetition) {
        new CalendarQueryHandler(context).startOperation(getSaveContentProviderOperations(mode, context, copiedEventIdPatternRepetition));

        if(mode == 0 && EventUtil.deviceHasEmuiRom()) {
            EventUtil.executeWorkaroundForEmuiRoms(context, collectionId);
        }
    }

    @Override
    public CalendarOperation getSaveContentProviderOperations(int mode, Context context, String copiedEventId) {
        // Availability is converted at most once per object, before any values are built; the flag
        // stops a repeated save from converting an already-converted value.
        if (isSamsungExchange(context) && !availabilitySamsungExchangeAlreadySet) {
            setAvailabilitySamsungExchange(context);
        }

        // Neu anlegen
        if (itemId == null || mode == -1) {
            // The insert goes through the sync-adapter URI only for the two local account types,
            // matching the isLocal handling in toValues.
            boolean metaByProvider = accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");

            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(getWorkaroundUri(CalendarContract.Events.CONTENT_URI, metaByProvider)).withValues(toValues(true, metaByProvider, context)).build());

            // Bearbeiten
        } else {

            // Mode 0 on a recurring event edits one occurrence by inserting an exception row.
            // Without a syncId the series cannot be referenced, so null is returned and nothing is
            // saved.
            if (mode == 0 && rrule != null && !rrule.isEmpty()) {
                if (syncId == null) return null;

                //Loose old rrule for new copied repeating Event
                rrule = null;

                boolean metaByProvider = accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");

                // rrule was cleared above, so toValues writes DTEND and no RRULE. This also clears
                // rrule on this object itself.
                ContentValues values = toValues(true, metaByProvider, context);

                values.put(CalendarContract.Events.ORIGINAL_ID, itemId);
                values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
                values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, allDayBeforeModifications ? 1 : 0);
                // Restores the exact provider begin of the instance from the snapshot plus the
                // rounding adjustment. For example, 1000000000 + 500 gives 1000000500.
                values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, beginBeforeModifications + instanceTimeAdjustment);

                if (organizer != null) {
                    values.put(CalendarContract.Events.ORGANIZER, organizer);
                }

                CalendarOperation calendarOperation = new CalendarOperation(this, 2, ContentProviderOperation.newInsert(getWorkaroundUri(CalendarContract.Events.CONTENT_URI, metaByProvider)).withValues(values).build());
                // The values are also attached to the operation, not only baked into the built
                // insert.
                calendarOperation.setValues(values);
                return calendarOperation;

            } else if (mode == 1
                    && rrule != null && !rrule.isEmpty()) {

                // Mode 1 splits the series: the insert creates a new series from the edited
                // fields, and the secondary operation cuts the old series off before the original
                // begin.
                boolean metaByProvider = accountType.equals("LOCAL") || accountType.equals("com.htc.pcsc");
                CalendarOperation calendarOperation = new CalendarOperation(this, 2, ContentProviderOperation.newInsert(getWorkaroundUri(CalendarContract.Events.CONTENT_URI, metaByProvider))
                        .withValues(toValues(true, metaByProvider, context))
                        .build());

                CalendarOperation secondaryOperation = getEndEventSeriesContentProviderOperation();

                calendarOperation.setSecondaryOperation(secondaryOperation);

                return calendarOperation;

            } else {
                // Einfach nur dieses Event bearbeiten
                Uri uri = CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(itemId).build();

                // The remaining cases update the row in place by itemId through the plain URI,
                // with no sync columns and no DIRTY flag.
                return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(getWorkaroundUri(uri, false)).withValues(toValues(false, false, context)).build());
            }
        }
    }

    @Override
    public void save(Context context, int mode, String copiedEventId, boolean notifyChange) {
        CalendarQueryHandler mCalendarQueryHandler = new CalendarQueryHandler(context);
        mCalendarQueryHandler.startOperation(getSaveContentProviderOperations(context, mode, copiedEventId, notifyChange));
    }

    /**
     * Wraps the four-argument builder and sets notifyChange only when an operation was produced;
     * null passes through unchanged.
     */
    public CalendarOperation getSaveContentProviderOperations(Context context, int mode, String copiedEventId, boolean notifyChange) {
        CalendarOperation op = getSaveContentProviderOperations(mode, context, copiedEventId);
        if (op != null) {
            op.setNotifyChange(notifyChange);
        }
        return op;
    }

    /**
     * For local rows, appends CALLER_IS_SYNCADAPTER with the account name and type, which the
     * provider requires with that flag.
     */
    private Uri getWorkaroundUri(Uri uri, boolean isLocal) {
        if(!isLocal) {
            return uri;
        }
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    @Override
    public void delete(Context context, int mode) {

        CalendarQueryHandler calendarQueryHandler = new CalendarQueryHandler(context);
        calendarQueryHandler.startOperation(getDeleteContentProviderOperation(mode, context));
    }

    /**
     * A null return means there is nothing to do: the item was never stored, or a single
     * occurrence has no syncId to reference.
     */
    @Override
    public CalendarOperation getDeleteContentProviderOperation(int mode, Context context) {
        if (itemId == null) {
            return null;
        }

        // Exception of a recurring event: mark it as canceled
        if (originalId != null) {
            // A row with originalId set is already an exception of a series; it is cancelled in
            // place rather than deleted.
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
            Uri uri = CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(itemId).build();
            return new CalendarOperation(this, 4, ContentProviderOperation.newUpdate(uri).withValues(values).build());
        }

        // Nur dieses Event löschen
        if (mode == 0
                && rrule != null
                && !rrule.isEmpty()) {

            if(syncId == null) return null;

            //Loose old rrule for new copied repeating Event
            rrule = null;

            // Builds a cancelled exception for one occurrence. rrule is cleared first so toValues
            // writes DTEND; DTSTART and DTEND are then overridden with the occurrence's original
            // begin and its end.
            ContentValues values = toValues(true, false, context);
            values.put(CalendarContract.Events.DTSTART, multiDayOriginalBegin);
            values.put(CalendarContract.Events.DTEND, end);

            //CANCELED
            values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

            values.put(CalendarContract.Events.ORIGINAL_ID, itemId);
            values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, syncId);
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, allDayBeforeModifications ? 1 : 0);
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, beginBeforeModifications + instanceTimeAdjustment);

            // Unlike the save path, this insert always uses the plain URI, and toValues is called
            // with isLocal false.
            return new CalendarOperation(this, 2, ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI).withValues(values).build());

            // Alle zukünftigen Events löschen
        } else if(mode == 1
                && rrule != null
                && !rrule.isEmpty()) {
            // Deleting this and later occurrences only cuts the old series; no new row is
            // inserted.
            return getEndEventSeriesContentProviderOperation();
        }

        // Event komplett löschen
        Uri uri = CalendarContract.Events.CONTENT_URI.buildUpon().appendPath(itemId).build();
        // Any other case, including a non-recurring event in any mode, deletes the row itself.
        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        return NotificationChannelUtil.getChannelBaseId("calendar", accountType, accountName, collectionId, ownerAccount);
    }

    /**
     * Rewrites the original rule so the series ends one second before the snapshot begin,
     * restoring the snapshot dtstart and duration. itemId must be numeric, or Long.parseLong
     * throws.
     */
    private CalendarOperation getEndEventSeriesContentProviderOperation() {
        //Loose the pattern after beginning...
        ContentValues values = new ContentValues();
        // Compute an UNTIL by taking the begin and subtracting one second
        Time localTime = new Time();
        // Subtracting the device offset makes the local fields of Time equal UTC, so appending "Z"
        // is correct. For example, at +2h a begin of 10:00:00 UTC gives 09:59:59, formatted as
        // …T095959Z.
        localTime.set(beginBeforeModifications - TimeZone.getDefault().getOffset(beginBeforeModifications) - 1000);

        // Aus dem Exception String die zusätzlichen Repetition Patterns rausfiltern und mit einem UNTIL Pattern zu einer FinalRepetition String verschmelzen
        String newRepetition = EventUtil.deleteKeyFromRepetitionRule(rruleBeforeModifications, "UNTIL");
        newRepetition = EventUtil.deleteKeyFromRepetitionRule(newRepetition, "COUNT");
        newRepetition = newRepetition.concat(";UNTIL=" + localTime.format2445() + "Z");

        values.put(CalendarContract.Events.RRULE, newRepetition);
        values.put(CalendarContract.Events.DTSTART, dtstartBeforeModifications);
        values.put(CalendarContract.Events.DURATION, durationBeforeModifications);

        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(itemId));
        return new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri).withValues(values).build());
    }

    public String getEmoticon() {
        return emoticon;
    }

    public String getColorKey() {
        return colorKey;
    }

    public void setColorKey(String colorKey) {
        this.colorKey = colorKey;
    }

    public int getSelfAttendeeStatus() {
        return selfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(int selfAttendeeStatus) {
        this.selfAttendeeStatus = selfAttendeeStatus;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public boolean isOrganizer() {
        return isOrganizer;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public long getOriginalInstanceTime() {
        return originalInstanceTime;
    }

    public long getBeginBeforeModifications() {
        return beginBeforeModifications;
    }

    public long getDtstartBeforeModifications() {
        return dtstartBeforeModifications;
    }

    public boolean getAllDayBeforeModifications() {
        return allDayBeforeModifications;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public int getEventAccessLevel() {
        return eventAccessLevel;
    }

    public void setEventAccessLevel(int eventAccessLevel) {
        this.eventAccessLevel = eventAccessLevel;
    }

    public boolean getEventCancelled() {
        return eventCancelled;
    }

    public void setEventCancelled(boolean eventCancelled) {
        this.eventCancelled = eventCancelled;
    }

    public boolean isHasAttendees() {
        return hasAttendees;
    }

    public void setHasAttendees(boolean hasAttendees) {
        this.hasAttendees = hasAttendees;
    }

    public ArrayList<EventAttendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(ArrayList<EventAttendee> attendees) {
        this.attendees = attendees;
    }

    /**
     * Skips an attendee whose email matches one already present; a null email on the added
     * attendee would throw. The first attendee is added without comparison.
     */
    public void addAttendee(EventAttendee addedAttendee) {
        if(this.attendees == null) {
            this.attendees = new ArrayList<>();
        } else {
            for(SimpleContact attendee : this.attendees) {
                if(addedAttendee.getEmail().equals(attendee.getEmail())) {
                    return;
                }
            }
        }

        this.attendees.add(addedAttendee);
    }

    public void addAttendeeWithoutCheck(EventAttendee addedAttendee) {
        if(this.attendees == null) {
            this.attendees = new ArrayList<>();
        }
        this.attendees.add(addedAttendee);
    }

    public void removeAttendees(List<EventAttendee> attendees) {
        if(attendees != null && attendees.size() > 0) {
            this.attendees.removeAll(attendees);
        }
    }


    /**
     * Loads attendees from the provider only once, and only for stored events, then caches them;
     * the result is never null.
     */
    public ArrayList<EventAttendee> getAttendees(ContentResolver cr) {
        if(this.attendees == null && itemId != null) {
            this.attendees = ItemContentLoaderHelper.loadEventAttendees(cr, itemId);
        }

        if(this.attendees == null) {
            this.attendees = new ArrayList<>();
        }

        return this.attendees;
    }

    public void clearAttendees() {
        this.attendees = new ArrayList<>();
    }

    @Override
    public boolean isExchangeAllDay() {
        // A timed event that starts and ends at minute 0 and spans at least 86400000 ms counts as
        // all-day. For example, 00:00 to 00:00 the next day returns true.
        if(!allDay && multiDayOriginalStartMinute == 0 && startMinute == 0 && endMinute == 0 && (end - begin) >= 86400000L) {
            return true;
        }

        return false;
    }

    /**
     * False when Build.BRAND is null or lacks the lowercase literal, when EventUtil does not
     * classify the account type, or when the support setting is off.
     */
    public boolean isSamsungExchange(Context context) {
        return Build.BRAND != null && Build.BRAND.contains("samsung") && EventUtil.isExchangeAccount(accountType) && SettingsHelper.SamsungExchangeSupport.getSamsungExchangeSupport(context);
    }

    public void setAvailabilitySamsungExchange(Context context) {
        // Stored rows reload the value from the provider. New or copied items, whose itemId is
        // null or starts with "COPIEDEVENT", convert the in-memory value instead.
        if (itemId != null && !itemId.startsWith("COPIEDEVENT")) {
            availability = ItemContentLoaderHelper.loadAvailabilitySamsungExchange(context.getContentResolver(), itemId);
        } else {
            convertAvailabilityStatus(context);
        }

        availabilitySamsungExchangeAlreadySet = true;
    }

    public void convertAvailabilityStatus(Context context) {
        if (isSamsungExchange(context)) {
            availability = getSamsungAvailabilityFromStandardValue();
        } else {
            availability = getStandardValueFromSamsungAvailability();
        }
    }

    /**
     * The standard FREE value maps to 0 and every other value maps to 2; the reverse mapping below
     * turns 0 into FREE and anything else into BUSY.
     */
    private int getSamsungAvailabilityFromStandardValue() {
        return availability == CalendarContract.Events.AVAILABILITY_FREE ? 0 : 2;
    }

    public int getStandardValueFromSamsungAvailability() {
        return availability == 0
                ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY;
    }


    /**
     * Compares times, all-day flag, title, rrule, emoticon and cancel flag exactly. For location
     * and description, null and "" count as equal.
     */
    public boolean isDuplicateFrom(BaseItem ref) {
        if(!(ref instanceof Event)) {
            return false;
        }

        return dtstart == ref.getDtstart()
                && dtend == ref.getDtend()
                && begin == ref.getBegin()
                && end == ref.getEnd()
                && allDay == ref.isAllDay()
                && TextUtils.equals(title, ref.getTitle())
                && TextUtils.equals(rrule, ref.getRrule())
                && checkLocation(ref.getLocation())
                && checkDescription(ref.getDescription())
                && TextUtils.equals(emoticon, ((Event)ref).getEmoticon())
                && eventCancelled == ((Event)ref).getEventCancelled();
    }

    private boolean checkLocation(String location) {
        return TextUtils.equals(this.location, location)
                || ((this.location == null && (location != null && location.length() == 0))
                || (this.location != null && this.location.length() == 0 && location == null));
    }

    private boolean checkDescription(String description) {
        return TextUtils.equals(this.description, description)
                || ((this.description == null && (description != null && description.length() == 0))
                || (this.description != null && this.description.length() == 0 && description == null));
    }

    /**
     * Applies only to events not yet synced, which have no syncId. It takes the first attendee
     * whose email equals the account name, has no display name and is not the performer.
     */
    public CalendarOperation getRepairExchangeAttendeesContentProviderOperation(Context context) {
        if(syncId != null) {
            return null;
        }

        ArrayList<EventAttendee> attendees = ItemContentLoaderHelper.loadEventAttendees(context.getContentResolver(), itemId);
        EventAttendee ownAttendee = null;

        if(attendees.size() > 0) {
            for (EventAttendee a : attendees) {
                if (a.getEmail() != null && a.getEmail().equals(accountName)) {
                    if (a.getName() == null && a.getRelationship() != CalendarContract.Attendees.RELATIONSHIP_PERFORMER) {
                        ownAttendee = a;
                        break;
                    }
                }
            }
        }

        // That attendee is marked accepted and performer, and its own save operation is returned;
        // null means nothing needed changing.
        if(ownAttendee != null) {
            ownAttendee.setStatus(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            ownAttendee.setRelationship(CalendarContract.Attendees.RELATIONSHIP_PERFORMER);
            return ownAttendee.getSaveContentProviderOperation();
        }

        return null;
    }

    /**
     * Deletes this event's extended-property rows whose VALUE matches the literal, through a
     * sync-adapter URI carrying this event's account. The pattern has no wildcard, so the whole
     * value must match.
     */
    public CalendarOperation getRepairHuaweiOutlookEventsContentProviderOperation(Context context) {

        Uri uri = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
                                         .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                                         .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                                         .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                                         .build();

        CalendarOperation calendarOperation = new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri)
                .withSelection(CalendarContract.ExtendedProperties.EVENT_ID + " =? AND " +
                        CalendarContract.ExtendedProperties.VALUE + " like ?", new String[] {itemId, "Come from :com.welmerel.calendar"})
                .build());

        return calendarOperation;
    }

    public void notifyNewIdListener() {
        mNotifyNewId = true;
    }

    /**
     * Returns whether the flag was set. Passing true clears it, so a second call returns false
     * until notifyNewIdListener is called again.
     */
    public boolean notifyNewId(boolean notifyAndClear) {
        boolean tmp = mNotifyNewId;
        if(notifyAndClear) {
            mNotifyNewId = false;
        }
        return tmp;
    }


    /**
     * Adds beginBeforeModifications to the superclass copy; the other snapshot fields are not
     * copied here.
     */
    @Override
    public Event createPartialCopy() {
        Event copiedEvent = (Event) super.createPartialCopy();

        copiedEvent.beginBeforeModifications = beginBeforeModifications;

        return copiedEvent;
    }

    /**
     * ownerAccount and attachmentLoaded are not written, so they are null and false after
     * unparcelling. The order must stay in step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(colorKey);
        dest.writeInt(selfAttendeeStatus);
        dest.writeString(organizer);
        dest.writeByte(isOrganizer ? (byte) 1 : (byte) 0);
        dest.writeInt(eventStatus);
        dest.writeString(syncId);
        dest.writeString(originalId);
        dest.writeString(originalSyncId);
        dest.writeLong(originalInstanceTime);
        dest.writeInt(availability);
        dest.writeInt(eventAccessLevel);
        dest.writeByte(hasAttendees ? (byte) 1 : (byte) 0);
        dest.writeTypedList(attendees);
        dest.writeLong(beginBeforeModifications);
        dest.writeLong(dtstartBeforeModifications);
        dest.writeString(durationBeforeModifications);
        dest.writeString(locationBeforeModifications);
        dest.writeString(rruleBeforeModifications);
        dest.writeByte(allDayBeforeModifications ? (byte) 1 : (byte) 0);
        dest.writeLong(instanceTimeAdjustment);
        dest.writeByte(availabilitySamsungExchangeAlreadySet ? (byte) 1 : (byte) 0);
        dest.writeString(emoticon);
        dest.writeByte(eventCancelled ? (byte) 1 : (byte) 0);
        dest.writeByte(mNotifyNewId ? (byte) 1 : (byte) 0);
        dest.writeTypedList(reminders);
    }


    /**
     * item must be an Event, and both attendee lists must be non-null. Attendees are compared
     * pairwise by position, so the same attendees in a different order count as different.
     */
    @Override
    public boolean valuesEqual(Context context, BaseItem item) {
        if(!title.equals(item.getTitle())) {
            return false;
        }
        // Emoticons match when both are null or both are equal strings.
        if((emoticon == null && ((Event)item).getEmoticon() != null)
            || (emoticon != null && ((Event)item).getEmoticon() == null)) {
            return false;
        }

        if(emoticon != null && ((Event)item).getEmoticon() != null) {
            if (!emoticon.equals(((Event) item).getEmoticon())) {
                return false;
            }
        }

        if(availability != ((Event)item).getAvailability()) {
            return false;
        }
        if(eventAccessLevel != ((Event)item).getEventAccessLevel()) {
            return false;
        }
        if(eventCancelled != ((Event)item).getEventCancelled()) {
            return false;
        }
        // Lists of different length fail at once, before the per-attendee comparison.
        if(attendees.size() != ((Event)item).getAttendees().size()) {
            return false;
        }

        if(attendees.size() == ((Event)item).getAttendees().size()) {
            ArrayList<EventAttendee> refAttendees = ((Event)item).getAttendees();
            for(int i = 0; i < attendees.size(); i++) {
                if(!attendees.get(i).valuesEqual(refAttendees.get(i))) {
                    return false;
                }
            }
        }

        return super.valuesEqual(context, item);
    }
}
