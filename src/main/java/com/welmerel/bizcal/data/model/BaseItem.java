/*
 * Holds the state shared by event, task and birthday entries and the work the calendar views do on
 * it: comparing content, making copies, deriving text colours and loading reminders lazily.
 * Reminders come from the content provider on the first getReminders(ContentResolver) call and
 * stay cached in the reminders field, which valuesEqual and cloneItem both rely on. Full copies
 * are made by writing the item to a Parcel and reading it back, so they depend on writeToParcel
 * and baseItem staying in step. createPartialCopy instead copies a fixed subset by plain
 * assignment. The two derived text colours must be computed in a fixed order, because the second
 * reads the first.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welmerel.calendar.R;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.util.SharedColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;

import java.util.ArrayList;

/**
 * Item shown in the calendar views: an event, a task or a birthday. Subclasses restore state with
 * baseItem(Parcel), which reads fields in the same order writeToParcel writes them; the reminders
 * are not part of it, each subclass writes them itself.
 */
public abstract class BaseItem implements Parcelable {

    protected String id;
    /**
     * The key that getReminders(ContentResolver) passes to the reminder loaders; while it is null,
     * no reminders are loaded and an empty list is used.
     */
    protected String itemId;

    protected String accountName;
    protected String accountType;
    protected String collectionId;
    protected String collectionName;
    protected int collectionColor;
    protected String collectionTimeZone;
    protected int collectionAccessLevel;
    protected boolean collectionIsPrimary;
    protected boolean collectionVisible;
    /**
     * Starts at -1 instead of the int default 0. createPartialCopy and the Parcel form carry the
     * value over unchanged.
     */
    protected int collectionFavorite = -1;
    protected String collectionRingtoneUri;

    protected int color;
    protected boolean textColorOnColoredBgIsWhite;
    protected int textColorOnBlankBg;
    protected String title;
    protected String location;
    protected String description;

    protected long dtstart;
    protected long dtend;
    protected String duration;
    protected String timeZone;
    protected boolean allDay;
    protected String rrule;

    /**
     * The shown instance. begin and end are the instance times; the fake times are the same
     * instants moved into the home time zone when fakeTimes is set.
     */
    protected long begin;
    protected long end;
    protected long fakeBegin;
    protected long fakeEnd;
    protected boolean fakeTimes;
    protected int startDay;
    protected int startMinute;
    protected int endDay;
    protected int endMinute;

    /**
     * A multi-day item is shown once per day; every entry after the first is a duplicate that
     * starts at that day's midnight and keeps the real start in the multiDayOriginal fields.
     */
    protected boolean multiDayDuplicate;
    protected long multiDayOriginalBegin;
    protected int multiDayOriginalStartDay;
    protected int multiDayOriginalStartMinute;

    protected boolean canModify;
    protected boolean canInvite;
    protected boolean canRespond;

    /**
     * Set on its own, apart from the reminders list, and nothing here keeps the two in step. The
     * flag travels in the Parcel form and the partial copy, but the list does not.
     */
    protected boolean hasReminders;
    /**
     * Null means not loaded yet. getReminders(ContentResolver) fills it once, and any non-null
     * list, even an empty one, stops later loads. setReminders(null) makes the next call load
     * again.
     */
    protected ArrayList<BaseReminder> reminders;

    // Layout state of the views
    protected int column;
    protected int maxColumns;
    protected boolean markedForDeletion;
    protected boolean eventCopy;

    // Free flags for the widget lists
    protected boolean flagBoolean1;
    protected boolean flagBoolean2;
    protected boolean flagBoolean3;
    protected boolean flagBoolean4;
    protected long flagLong1;

    /**
     * Both arrays may be null. They travel in the Parcel form but are left out of
     * createPartialCopy.
     */
    protected String[] phoneNumbers;
    protected String[] emailAddresses;

    public BaseItem() {
    }

    public abstract void save(Context context, int mode, String extra);

    public abstract void save(Context context, int mode, String extra, boolean notifyChange);

    public abstract void delete(Context context, int mode);

    public abstract CalendarOperation getSaveContentProviderOperations(int mode, Context context, String extra);

    public abstract CalendarOperation getDeleteContentProviderOperation(int mode, Context context);

    public abstract String getCustomNotificationChannelBaseId();

    /**
     * Only events can be Exchange all-day items.
     */
    public boolean isExchangeAllDay() {
        return false;
    }

    /**
     * All-day and Exchange all-day items are drawn in the all-day area. A timed multi-day item is
     * drawn in the time grid on its first and last day; the duplicates in between cover their
     * whole day and form a bar in the all-day area.
     */
    public boolean drawAsAllDay() {
        // Traced: a timed duplicate with startDay 11 and endDay 12 gives true and is drawn in the
        // all-day area. A duplicate with startDay 12 and endDay 12 gives false and is drawn in the
        // time grid. A non-duplicate timed item gives false whatever its days.
        return allDay || isExchangeAllDay() || (multiDayDuplicate && startDay != endDay);
    }

    /**
     * 1 for the first day of a multi-day item, 2 for its first duplicate and so on.
     */
    public int getDayOfMultiDayEvent() {
        // Example: startDay 12 with multiDayOriginalStartDay 10 gives 3. The result relies on
        // multiDayOriginalStartDay being set; with its default 0 it is simply startDay + 1.
        return startDay - multiDayOriginalStartDay + 1;
    }

    public String getEventTitleOrNoTitle(Context context) {
        // TextUtils.isEmpty treats both null and "" as missing, so either one shows the
        // placeholder string.
        return TextUtils.isEmpty(title) ? context.getString(R.string.no_title) : title;
    }

    /**
     * Content compare used to tell whether an edit changed anything. The reminders of both items
     * are loaded when missing and compared in list order.
     */
    public boolean valuesEqual(Context context, BaseItem item) {
        // The cheap field checks run first, so the provider is queried for reminders only when
        // every plain field already matches. TextUtils.equals counts two nulls as equal but null
        // and "" as different. Fields such as duration, the instance times and the colours derived
        // from color are not compared. The item passed in must not be null.
        if (!TextUtils.equals(collectionId, item.getCollectionId())) {
            return false;
        }
        if (color != item.getColor()) {
            return false;
        }
        if (!TextUtils.equals(title, item.getTitle())) {
            return false;
        }
        if (!TextUtils.equals(location, item.getLocation()) || !TextUtils.equals(description, item.getDescription())) {
            return false;
        }
        if (allDay != item.isAllDay() || dtstart != item.getDtstart() || dtend != item.getDtend()) {
            return false;
        }
        if (!TextUtils.equals(rrule, item.getRrule()) || !TextUtils.equals(timeZone, item.getTimeZone())) {
            return false;
        }

        // Both calls may load and cache reminders, so this compare also fills the reminders field
        // of both items as a side effect.
        ArrayList<BaseReminder> ownReminders = getReminders(context.getContentResolver());
        ArrayList<BaseReminder> refReminders = item.getReminders(context.getContentResolver());
        if (ownReminders.size() != refReminders.size()) {
            return false;
        }
        // The compare goes by position, so the same reminders in a different order count as a
        // change.
        for (int i = 0; i < ownReminders.size(); i++) {
            if (!ownReminders.get(i).valuesEqual(refReminders.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A new item of the same class holding only the fields of this class, without reminders.
     * Drag and drop keeps these as snapshots of the times.
     */
    public BaseItem createPartialCopy() {
        BaseItem copy;
        try {
            // Reflection needs a no-argument constructor in the concrete subclass that this code
            // is allowed to call. If it is missing or not accessible, the checked exception is
            // wrapped in a RuntimeException.
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Only fields of this class are copied, so fields a subclass adds keep their constructor
        // defaults. The flags, phoneNumbers and emailAddresses are skipped too. reminders stays
        // null in the copy, so getReminders(ContentResolver) on the copy loads them from the
        // provider again.
        copy.id = id;
        copy.itemId = itemId;
        copy.accountName = accountName;
        copy.accountType = accountType;
        copy.collectionId = collectionId;
        copy.collectionName = collectionName;
        copy.collectionColor = collectionColor;
        copy.collectionTimeZone = collectionTimeZone;
        copy.collectionAccessLevel = collectionAccessLevel;
        copy.collectionIsPrimary = collectionIsPrimary;
        copy.collectionVisible = collectionVisible;
        copy.collectionFavorite = collectionFavorite;
        copy.collectionRingtoneUri = collectionRingtoneUri;
        copy.color = color;
        copy.textColorOnColoredBgIsWhite = textColorOnColoredBgIsWhite;
        copy.textColorOnBlankBg = textColorOnBlankBg;
        copy.title = title;
        copy.location = location;
        copy.description = description;
        copy.dtstart = dtstart;
        copy.dtend = dtend;
        copy.duration = duration;
        copy.timeZone = timeZone;
        copy.allDay = allDay;
        copy.rrule = rrule;
        copy.begin = begin;
        copy.end = end;
        copy.fakeBegin = fakeBegin;
        copy.fakeEnd = fakeEnd;
        copy.fakeTimes = fakeTimes;
        copy.startDay = startDay;
        copy.startMinute = startMinute;
        copy.endDay = endDay;
        copy.endMinute = endMinute;
        copy.multiDayDuplicate = multiDayDuplicate;
        copy.multiDayOriginalBegin = multiDayOriginalBegin;
        copy.multiDayOriginalStartDay = multiDayOriginalStartDay;
        copy.multiDayOriginalStartMinute = multiDayOriginalStartMinute;
        copy.canModify = canModify;
        copy.canInvite = canInvite;
        copy.canRespond = canRespond;
        copy.hasReminders = hasReminders;
        copy.column = column;
        copy.maxColumns = maxColumns;
        copy.markedForDeletion = markedForDeletion;
        copy.eventCopy = eventCopy;

        return copy;
    }

    /**
     * Compares the values drag and drop changes: the instance times and the deletion mark.
     */
    public boolean partialCopyEquals(BaseItem item) {
        // fakeBegin, fakeEnd and multiDayOriginalBegin are not compared. Two items that differ
        // only in those fields count as equal here.
        return begin == item.getBegin()
                && end == item.getEnd()
                && startDay == item.getStartDay()
                && endDay == item.getEndDay()
                && startMinute == item.getStartMinute()
                && endMinute == item.getEndMinute()
                && multiDayOriginalStartDay == item.getMultiDayOriginalStartDay()
                && multiDayOriginalStartMinute == item.getMultiDayOriginalStartMinute()
                && allDay == item.isAllDay()
                && markedForDeletion == item.isMarkedForDeletion();
    }

    /**
     * A full copy through the item's own Parcel form, so lists loaded so far are copied too and
     * no longer shared.
     */
    public BaseItem cloneSimple() {
        // writeParcelable stores the class name before calling writeToParcel, and readParcelable
        // uses that name with the class loader to find the subclass's creator. The copy therefore
        // has the same concrete class, provided the subclass supplies one.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(this, 0);
            // Writing leaves the position at the end of the data, so it is rewound before reading.
            // Without this, the read would start past the written fields.
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClass().getClassLoader());
        } finally {
            // Runs even when reading throws, so the pooled Parcel is always given back.
            parcel.recycle();
        }
    }

    /**
     * A full copy. Attendees and reminders are loaded from the provider first when they are to be
     * kept; otherwise the copy starts without them.
     */
    public BaseItem cloneItem(Context context, boolean withAttendees, boolean withReminders) {
        ContentResolver cr = context.getContentResolver();
        // Attendees and reminders are loaded into this item before the Parcel copy is made, so the
        // copy receives them. As a side effect, the original keeps them cached afterwards.
        if (withAttendees && this instanceof Event) {
            ((Event) this).getAttendees(cr);
        }
        if (withReminders) {
            getReminders(cr);
        }

        BaseItem copy = cloneSimple();

        if (!withAttendees && copy instanceof Event) {
            ((Event) copy).clearAttendees();
        }
        if (!withReminders) {
            // An empty list, not null, so getReminders(ContentResolver) on the copy will not load
            // the original's reminders from the provider later.
            copy.reminders = new ArrayList<>();
        }
        return copy;
    }

    protected void computeTextColorOnColoredBgIsWhite() {
        textColorOnColoredBgIsWhite = ThemeUtil.computeTextColorOnColoredBgIsWhite(color);
    }

    /**
     * The item colour made readable as text on the plain background: dark enough on a light
     * theme (blankBgFlag true), light enough on a dark one.
     */
    public void computeTextColorOnBlankBg(boolean blankBgFlag) {
        if (blankBgFlag) {
            // On a light background, a colour that takes white text is used as it is. Any other
            // colour goes through getReadableColorOnWhiteBG. This reads
            // textColorOnColoredBgIsWhite, so that field must be computed from the current color
            // first.
            textColorOnBlankBg = textColorOnColoredBgIsWhite ? color : SharedColorUtil.getReadableColorOnWhiteBG(color);
        } else {
            textColorOnBlankBg = SharedColorUtil.getReadableColorOnBlackBG(color);
        }
    }

    public void setColor(int color, boolean blankBgFlag) {
        this.color = color;
        // The order matters: computeTextColorOnBlankBg reads the flag computed on this line.
        // Setting color directly, or reversing these calls, would leave the blank-background
        // colour based on a stale flag.
        computeTextColorOnColoredBgIsWhite();
        computeTextColorOnBlankBg(blankBgFlag);
    }

    public int getColor() {
        return color;
    }

    public boolean getTextColorOnColoredBgIsWhite() {
        return textColorOnColoredBgIsWhite;
    }

    public int getTextColorOnBlankBg() {
        return textColorOnBlankBg;
    }

    public ArrayList<BaseReminder> getReminders() {
        // Unlike the overload below, this never loads anything and may return null.
        return reminders;
    }

    /**
     * Loads the reminders once from the provider when none are held and the item has an id. Never
     * returns null.
     */
    public ArrayList<BaseReminder> getReminders(ContentResolver cr) {
        // Only Event, Task and Birthday have a loader. Any other subclass, or an item without
        // itemId, ends up with an empty list.
        if (reminders == null && itemId != null) {
            if (this instanceof Event) {
                reminders = ItemContentLoaderHelper.loadEventReminders(cr, itemId);
            } else if (this instanceof Task) {
                reminders = ItemContentLoaderHelper.loadTaskReminders(cr, itemId);
            } else if (this instanceof Birthday) {
                reminders = ItemContentLoaderHelper.loadBirthdayReminders(cr, itemId);
            }
        }

        // Also covers a loader that returns null, so callers can iterate the result without a null
        // check.
        if (reminders == null) {
            reminders = new ArrayList<>();
        }

        return reminders;
    }

    public void setReminders(ArrayList<BaseReminder> reminders) {
        this.reminders = reminders;
    }

    public boolean isHasReminders() {
        return hasReminders;
    }

    public void setHasReminders(boolean hasReminders) {
        this.hasReminders = hasReminders;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public int getCollectionColor() {
        return collectionColor;
    }

    public void setCollectionColor(int collectionColor) {
        this.collectionColor = collectionColor;
    }

    public int getCollectionAccessLevel() {
        return collectionAccessLevel;
    }

    public void setCollectionAccessLevel(int collectionAccessLevel) {
        this.collectionAccessLevel = collectionAccessLevel;
    }

    public boolean isCollectionIsPrimary() {
        return collectionIsPrimary;
    }

    public int getCollectionFavorite() {
        return collectionFavorite;
    }

    public String getCollectionRingtoneUri() {
        return collectionRingtoneUri;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDtstart() {
        return dtstart;
    }

    public void setDtstart(long dtstart) {
        this.dtstart = dtstart;
    }

    public long getDtend() {
        return dtend;
    }

    public void setDtend(long dtend) {
        this.dtend = dtend;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getFakeBegin() {
        return fakeBegin;
    }

    public void setFakeBegin(long fakeBegin) {
        this.fakeBegin = fakeBegin;
    }

    public long getFakeEnd() {
        return fakeEnd;
    }

    public void setFakeEnd(long fakeEnd) {
        this.fakeEnd = fakeEnd;
    }

    public boolean getFakeTimes() {
        return fakeTimes;
    }

    public void setFakeTimes(boolean fakeTimes) {
        this.fakeTimes = fakeTimes;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public boolean isMultiDayDuplicate() {
        return multiDayDuplicate;
    }

    public void setMultiDayDuplicate(boolean multiDayDuplicate) {
        this.multiDayDuplicate = multiDayDuplicate;
    }

    public long getMultiDayOriginalBegin() {
        return multiDayOriginalBegin;
    }

    public void setMultiDayOriginalBegin(long multiDayOriginalBegin) {
        this.multiDayOriginalBegin = multiDayOriginalBegin;
    }

    public int getMultiDayOriginalStartDay() {
        return multiDayOriginalStartDay;
    }

    public void setMultiDayOriginalStartDay(int multiDayOriginalStartDay) {
        this.multiDayOriginalStartDay = multiDayOriginalStartDay;
    }

    public int getMultiDayOriginalStartMinute() {
        return multiDayOriginalStartMinute;
    }

    public void setMultiDayOriginalStartMinute(int multiDayOriginalStartMinute) {
        this.multiDayOriginalStartMinute = multiDayOriginalStartMinute;
    }

    public boolean isCanModify() {
        return canModify;
    }

    public void setCanModify(boolean canModify) {
        this.canModify = canModify;
    }

    public boolean isCanInvite() {
        return canInvite;
    }

    public void setCanInvite(boolean canInvite) {
        this.canInvite = canInvite;
    }

    public boolean isCanRespond() {
        return canRespond;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public int getMaxColumns() {
        return maxColumns;
    }

    public void setMaxColumns(int maxColumns) {
        this.maxColumns = maxColumns;
    }

    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        this.markedForDeletion = markedForDeletion;
    }

    public boolean isEventCopy() {
        return eventCopy;
    }

    public void setEventCopy(boolean eventCopy) {
        this.eventCopy = eventCopy;
    }

    public boolean isFlagBoolean1() {
        return flagBoolean1;
    }

    public void setFlagBoolean1(boolean flagBoolean1) {
        this.flagBoolean1 = flagBoolean1;
    }

    public boolean isFlagBoolean2() {
        return flagBoolean2;
    }

    public void setFlagBoolean2(boolean flagBoolean2) {
        this.flagBoolean2 = flagBoolean2;
    }

    public boolean isFlagBoolean3() {
        return flagBoolean3;
    }

    public void setFlagBoolean3(boolean flagBoolean3) {
        this.flagBoolean3 = flagBoolean3;
    }

    public boolean isFlagBoolean4() {
        return flagBoolean4;
    }

    public void setFlagBoolean4(boolean flagBoolean4) {
        this.flagBoolean4 = flagBoolean4;
    }

    public long getFlagLong1() {
        return flagLong1;
    }

    public void setFlagLong1(long flagLong1) {
        this.flagLong1 = flagLong1;
    }

    public String[] getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(String[] phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(String[] emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    @Override
    public int describeContents() {
        // 0 because none of the written values is a file descriptor.
        return 0;
    }

    /**
     * The order here must match baseItem(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as bytes 1 and 0, and baseItem reads any non-zero byte as true. The
        // reminders list is not written here. A new field must go at the same place in baseItem,
        // and in createPartialCopy if partial copies should keep it.
        dest.writeString(id);
        dest.writeString(itemId);
        dest.writeString(accountName);
        dest.writeString(accountType);
        dest.writeString(collectionId);
        dest.writeString(collectionName);
        dest.writeInt(collectionColor);
        dest.writeString(collectionTimeZone);
        dest.writeInt(collectionAccessLevel);
        dest.writeByte(collectionIsPrimary ? (byte) 1 : (byte) 0);
        dest.writeByte(collectionVisible ? (byte) 1 : (byte) 0);
        dest.writeInt(collectionFavorite);
        dest.writeString(collectionRingtoneUri);
        dest.writeInt(color);
        dest.writeByte(textColorOnColoredBgIsWhite ? (byte) 1 : (byte) 0);
        dest.writeInt(textColorOnBlankBg);
        dest.writeString(title);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeLong(dtstart);
        dest.writeLong(dtend);
        dest.writeString(duration);
        dest.writeString(timeZone);
        dest.writeByte(allDay ? (byte) 1 : (byte) 0);
        dest.writeString(rrule);
        dest.writeLong(begin);
        dest.writeLong(end);
        dest.writeLong(fakeBegin);
        dest.writeLong(fakeEnd);
        dest.writeByte(fakeTimes ? (byte) 1 : (byte) 0);
        dest.writeInt(startDay);
        dest.writeInt(startMinute);
        dest.writeInt(endDay);
        dest.writeInt(endMinute);
        dest.writeByte(multiDayDuplicate ? (byte) 1 : (byte) 0);
        dest.writeLong(multiDayOriginalBegin);
        dest.writeInt(multiDayOriginalStartDay);
        dest.writeInt(multiDayOriginalStartMinute);
        dest.writeByte(canModify ? (byte) 1 : (byte) 0);
        dest.writeByte(canInvite ? (byte) 1 : (byte) 0);
        dest.writeByte(canRespond ? (byte) 1 : (byte) 0);
        dest.writeByte(hasReminders ? (byte) 1 : (byte) 0);
        dest.writeInt(column);
        dest.writeInt(maxColumns);
        dest.writeByte(markedForDeletion ? (byte) 1 : (byte) 0);
        dest.writeByte(eventCopy ? (byte) 1 : (byte) 0);
        dest.writeByte(flagBoolean1 ? (byte) 1 : (byte) 0);
        dest.writeByte(flagBoolean2 ? (byte) 1 : (byte) 0);
        dest.writeByte(flagBoolean3 ? (byte) 1 : (byte) 0);
        dest.writeByte(flagBoolean4 ? (byte) 1 : (byte) 0);
        dest.writeLong(flagLong1);
        // writeStringArray also accepts null, and createStringArray in baseItem gives null back,
        // so a missing array survives the round trip as null.
        dest.writeStringArray(phoneNumbers);
        dest.writeStringArray(emailAddresses);
    }

    /**
     * Reads from the Parcel's current position. A subclass must call this before reading its own
     * fields, in the same order its writeToParcel calls super.writeToParcel, or every later value
     * is read from the wrong slot.
     */
    protected void baseItem(Parcel in) {
        id = in.readString();
        itemId = in.readString();
        accountName = in.readString();
        accountType = in.readString();
        collectionId = in.readString();
        collectionName = in.readString();
        collectionColor = in.readInt();
        collectionTimeZone = in.readString();
        collectionAccessLevel = in.readInt();
        collectionIsPrimary = in.readByte() != 0;
        collectionVisible = in.readByte() != 0;
        collectionFavorite = in.readInt();
        collectionRingtoneUri = in.readString();
        color = in.readInt();
        textColorOnColoredBgIsWhite = in.readByte() != 0;
        textColorOnBlankBg = in.readInt();
        title = in.readString();
        location = in.readString();
        description = in.readString();
        dtstart = in.readLong();
        dtend = in.readLong();
        duration = in.readString();
        timeZone = in.readString();
        allDay = in.readByte() != 0;
        rrule = in.readString();
        begin = in.readLong();
        end = in.readLong();
        fakeBegin = in.readLong();
        fakeEnd = in.readLong();
        fakeTimes = in.readByte() != 0;
        startDay = in.readInt();
        startMinute = in.readInt();
        endDay = in.readInt();
        endMinute = in.readInt();
        multiDayDuplicate = in.readByte() != 0;
        multiDayOriginalBegin = in.readLong();
        multiDayOriginalStartDay = in.readInt();
        multiDayOriginalStartMinute = in.readInt();
        canModify = in.readByte() != 0;
        canInvite = in.readByte() != 0;
        canRespond = in.readByte() != 0;
        hasReminders = in.readByte() != 0;
        column = in.readInt();
        maxColumns = in.readInt();
        markedForDeletion = in.readByte() != 0;
        eventCopy = in.readByte() != 0;
        flagBoolean1 = in.readByte() != 0;
        flagBoolean2 = in.readByte() != 0;
        flagBoolean3 = in.readByte() != 0;
        flagBoolean4 = in.readByte() != 0;
        flagLong1 = in.readLong();
        // Each read must match the type written at the same place. Reading an int where a long was
        // written, for example, shifts every field that follows.
        phoneNumbers = in.createStringArray();
        emailAddresses = in.createStringArray();
    }
}
