/*
 * Defines the names a content provider and its clients share: a base content URI built from an
 * authority read at class load, one nested holder per table, and a Table enum that gathers each
 * table's settings in one place. Each holder pairs a URI with a Columns enum whose constants carry
 * SQL column names, and a static block copies those names, in declaration order, into a PROJECTION
 * array. Table then binds each holder's URI and projection to a table name, a FROM clause that may
 * join parent tables, a key column, a filter for live rows and a filter for rows awaiting sync.
 * Every nested URI is built from TasksContract.CONTENT_URI, so the outer static initialization
 * must succeed before any holder can load.
 */
package com.welmerel.bc2contract;

import android.net.Uri;
import android.text.TextUtils;

import com.welmerel.bizcal.BuildConfig;

public class TasksContract {


    /**
     * Set once by the static block below from a BuildConfig field named
     * BC2_TASKS_PROVIDER_AUTHORITY. Every URI in this contract starts from it, so a wrong value
     * here moves all of them.
     */
    public static String AUTHORITY;
    static {
        // The field is looked up by reflection rather than referenced directly. A missing field
        // (NoSuchFieldException) or a non-String value (ClassCastException) is rethrown wrapped in
        // a RuntimeException. Because this runs during class initialization, the JVM turns that
        // into an ExceptionInInitializerError, and any later use of TasksContract fails with
        // NoClassDefFoundError.
        try {
            // get(null) is allowed only because the field is static; an instance field would need
            // an object here.
            AUTHORITY = (String)
                    BuildConfig.class.getDeclaredField("BC2_TASKS_PROVIDER_AUTHORITY").get(null);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
	}
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri CONTENT_URI_TIMEZONE = CONTENT_URI.buildUpon().appendPath("timezone-update").build();

    /**
     * URIs and column names for the task list table, which has no joins (see Table.TASKLISTS).
     */
    public static class Tasklists {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasklists");
        /**
         * A separate path on the same authority, so the provider can route requests here apart
         * from plain task list queries.
         */
        public static final Uri CONTENT_URI_INCREMENT_CHANNEL_VERSION = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasklists-incChannelVersion");
        /**
         * Each constant's string, not its name, is the SQL column. Declaration order sets the
         * order of PROJECTION, so inserting or moving a constant shifts the cursor column
         * positions for any query that uses that projection.
         */
        public enum Columns {
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            TASKLIST_ETAG("tasklist_etag"),
            TASKLIST_ACCOUNT_NAME("tasklist_account_name"),
            TASKLIST_ACCOUNT_TYPE("tasklist_account_type"),
            /**
             * The three sync columns carry the "tasklists." table prefix, which keeps them
             * unambiguous once a query joins other tables that have sync_changed_flag,
             * sync_deleted_flag or sync_external_id columns of their own.
             */
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKLIST_SYNC_EXTERNAL_ID("tasklists.sync_external_id");

            /**
             * Set only by the constructor; getName returns it unchanged.
             */
            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        /**
         * Sized from the constant count, so it grows with the enum and needs no manual upkeep.
         */
        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            // Fills slot i with the name of the constant whose ordinal is i, so PROJECTION[i]
            // always matches Columns.values()[i].
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs, URI builders and column names for tasks. Table.TASKS reads tasks joined with their
     * task lists.
     */
    public static class Tasks  {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks");
        /**
         * Package-private; outside code reaches this path only through getContentUriCheck.
         */
        static final Uri CONTENT_URI_CHECK = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-check");
        static final Uri CONTENT_URI_EXPAND_STATE = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-expandstate");
        static final Uri CONTENT_URI_MOVE = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-move");
        /**
         * Package-private; outside code reaches this path only through getContentUriTrash.
         */
        static final Uri CONTENT_URI_TRASH = Uri.withAppendedPath(TasksContract.CONTENT_URI, "tasks-trash");

        public static Uri getContentUriCheck(String tasklistSyncId, String taskSyncId, boolean isChecked, boolean notifyChange) {
            // TextUtils.isEmpty is true for both null and "", so either one becomes the literal
            // segment "null" and the third path position always holds text.
            if (TextUtils.isEmpty(taskSyncId)) taskSyncId = "null";
            return CONTENT_URI_CHECK.buildUpon()
                    .appendPath(tasklistSyncId)
                    .appendPath(taskSyncId)
                    .appendPath(isChecked ? "1" : "0")
                    .appendQueryParameter("notify_change", Boolean.toString(notifyChange))
                    .build();
        }

        public static Uri getContentUriTrash(String accountName, String accountType, String taskSyncId, boolean showInCalendar) {
            if (TextUtils.isEmpty(taskSyncId)) taskSyncId = "null";
            return CONTENT_URI_TRASH.buildUpon()
                    .appendPath(accountName)
                    .appendPath(accountType)
                    .appendPath(taskSyncId)
                    .appendPath(showInCalendar ? "1" : "0")
                    .build();
        }

        /**
         * Column names for a task row read through the tasks-tasklists join. The first twelve
         * constants come from the owning task list, so one cursor row carries both the task and
         * its list's settings.
         */
        public enum Columns {
            /**
             * Named ACCOUNT_NAME here, but the column is the task list's tasklist_account_name;
             * the same holds for ACCOUNT_TYPE below.
             */
            ACCOUNT_NAME("tasklist_account_name"),
            ACCOUNT_TYPE("tasklist_account_type"),
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            TASK_ID("task_id"),
            TASK_PARENT_ID("task_parent_id"),
            TASK_BEFORE_ID("task_before_id"),
            TASK_TITLE("task_title"),
            TASK_COLOR("task_color"),
            TASK_DUEDATE("task_duedate"),
            TASK_ALLDAY("task_allday"),
            TASK_TIMEZONE("task_timezone"),
            TASK_DUEDAY("task_dueday"),
            TASK_DUEMINUTE("task_dueminute"),
            TASK_LOCATION("task_location"),
            TASK_DESCRIPTION("task_description"),
            TASK_LINKEDCONTACT("task_linkedcontact"),
            TASK_RRULE("task_rrule"),
            TASK_STATUS("task_status"),
            TASK_PRIORITY("task_priority"),
            TASK_REPEAT_USE_COMPLETION_TIME("task_repeat_use_completion_time"),
            TASK_TRASHED("task_trashed"),
            TASK_HAS_REMINDERS("task_has_reminders"),
            TASK_HAS_SUBTASKS("task_has_subtasks"),
            /**
             * The constant name differs from the column: TASK_SUBTASKS_EXPANDED reads
             * "task_is_expanded".
             */
            TASK_SUBTASKS_EXPANDED("task_is_expanded"),
            TASK_ETAG("task_etag"),
            TASK_ASSIGNED_TO("task_assigned_to"),
            TASK_COMPLETED_DATE_TIME("task_completed_date_time"),
            TASK_OWNER("task_owner"),
            TASK_START_DATE_TIME("task_start_date_time"),
            TASK_STATUS_DETAILED("task_status_detailed"),
            TASK_SENSITIVITY("task_sensitivity"),
            /**
             * Both joined tables have sync flag columns, so each flag is prefixed with its table.
             * Table.TASKS filters on tasks.sync_deleted_flag and tasklists.sync_deleted_flag side
             * by side.
             */
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKLIST_SYNC_EXTERNAL_ID("tasklists.sync_external_id"),
            TASKS_SYNC_CHANGED_FLAG("tasks.sync_changed_flag"),
            TASKS_SYNC_DELETED_FLAG("tasks.sync_deleted_flag"),
            TASKS_SYNC_EXTERNAL_ID("tasks.sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        /**
         * Unlike the other holders, this projection is public, so code outside the package can
         * query with the full task column list.
         */
        public static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for task reminders. Table.REMINDERS reads reminders joined with tasks and
     * then task lists.
     */
    public static class Reminders {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "reminders");
        static final Uri CONTENT_URI_TASK = Uri.withAppendedPath(TasksContract.CONTENT_URI, "reminders-task");

        public static Uri getTaskContentUri(String taskSyncId) {
            return CONTENT_URI_TASK.buildUpon()
                    .appendPath(taskSyncId)
                    .build();
        }

        /**
         * A reminder row also carries its task's and its list's columns, taken from the
         * three-table join in Table.REMINDERS.
         */
        public enum Columns {
            ACCOUNT_NAME("tasklist_account_name"),
            ACCOUNT_TYPE("tasklist_account_type"),
            TASKLIST_ID("tasklist_id"),
            TASKLIST_NAME("tasklist_name"),
            TASKLIST_COLOR("tasklist_color"),
            TASKLIST_TIMEZONE("tasklist_timezone"),
            TASKLIST_CUSTOM_RINGTONE("tasklist_custom_ringtone"),
            TASKLIST_CUSTOM_NOTIFICATION_CHANNEL_VERSION("tasklist_custom_notification_channel_version"),
            TASKLIST_VISIBILITY("tasklist_visibility"),
            TASKLIST_FAVORITE("tasklist_favorite"),
            TASKLIST_IS_PRIMARY("tasklist_is_primary"),
            TASKLIST_ACCESS_LEVEL("tasklist_access_level"),
            TASK_ID("task_id"),
            TASK_PARENT_ID("task_parent_id"),
            TASK_BEFORE_ID("task_before_id"),
            TASK_TITLE("task_title"),
            TASK_COLOR("task_color"),
            TASK_DUEDATE("task_duedate"),
            TASK_ALLDAY("task_allday"),
            TASK_TIMEZONE("task_timezone"),
            TASK_DUEDAY("task_dueday"),
            TASK_DUEMINUTE("task_dueminute"),
            TASK_LOCATION("task_location"),
            TASK_DESCRIPTION("task_description"),
            TASK_LINKEDCONTACT("task_linkedcontact"),
            TASK_RRULE("task_rrule"),
            TASK_STATUS("task_status"),
            TASK_PRIORITY("task_priority"),
            TASK_REPEAT_USE_COMPLETION_TIME("task_repeat_use_completion_time"),
            TASK_TRASHED("task_trashed"),
            TASK_HAS_REMINDERS("task_has_reminders"),
            TASK_HAS_SUBTASKS("task_has_subtasks"),
            /**
             * The reminder's own columns begin here, after the 32 task and task list columns, so
             * REMINDER_ID has ordinal 32.
             */
            REMINDER_ID("reminder_id"),
            REMINDER_METHOD("reminder_method"),
            REMINDER_MINUTES("reminder_minutes"),
            REMINDER_STATUS("reminder_status"),
            REMINDER_SNOOZED_MINUTES("reminder_snoozed_minutes"),
            REMINDER_ALARM_TIME("reminder_alarm_time"),
            TASKLIST_SYNC_CHANGED_FLAG("tasklists.sync_changed_flag"),
            TASKLIST_SYNC_DELETED_FLAG("tasklists.sync_deleted_flag"),
            TASKS_SYNC_CHANGED_FLAG("tasks.sync_changed_flag"),
            TASKS_SYNC_DELETED_FLAG("tasks.sync_deleted_flag"),
            REMINDER_SYNC_CHANGED_FLAG("reminders.sync_changed_flag"),
            REMINDER_SYNC_DELETED_FLAG("reminders.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }

            /**
             * Returns the ordinal, which equals this column's position in PROJECTION because the
             * static block fills the array by ordinal. For a cursor queried with PROJECTION,
             * REMINDER_ID.getIndex() is 32. Adding a constant above it changes that number.
             */
            public int getIndex() {
                return ordinal();
            }
        }

        /**
         * Filled in ordinal order, which is what makes getIndex valid as a cursor column index.
         */
        public static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for the history table, read with no join. Its sync flags are unprefixed,
     * matching the plain filters in Table.HISTORY.
     */
    public static class History {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "history");

        public enum Columns {
            ID("_id"),
            TYPE("type"),
            CONTENT("content"),
            TIMESTAMP("timestamp"),
            COUNT("count"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        /**
         * Package-private; Table.HISTORY reaches it from inside the contract.
         */
        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for the templates table, read with no join (Table.TEMPLATES).
     */
    public static class Templates {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "templates");

        /**
         * Several constants map to column names unlike their own: EVENT_NAME reads "title",
         * CALENDAR reads "calendar_name_and_account" and EVENT_DURATION reads "duration_days".
         * Always use getName for SQL, never the constant name.
         */
        public enum Columns {
            ID("_id"),
            NAME("template_name"),
            TEMPLATE_TYPE("template_type"),
            CALENDAR("calendar_name_and_account"),
            EVENT_NAME("title"),
            EVENT_TIME("time"),
            EVENT_DURATION("duration_days"),
            EVENT_LOCATION("location"),
            EVENT_DESCR("description"),
            EVENT_REMINDER("reminder"),
            EVENT_PRIORITY("priority"),
            EVENT_GUESTS("guests"),
            EVENT_SHOWMEAS("show_me_as"),
            EVENT_PRIVACY("privacy"),
            EVENT_RRULE("rrule"),
            CUSTOM_COLOR_KEY("custom_color_key"),
            CUSTOM_COLOR("custom_color"),
            EVENT_LINKEDCONTACT("linkedcontact"),
            TIMESTAMP("timestamp"),
            COUNT("count"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag"),
            /**
             * The last constant, so it is the last entry of PROJECTION.
             */
            EMOTICON("emoticon");


            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for birthday accounts. The same column names appear in the Birthdays and
     * BirthdayReminders enums, which read this table through joins.
     */
    public static class BirthdayAccounts {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_accounts");

        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            /**
             * The constant is BIRTHDAY_VISIBILITY, but the column is the account's
             * birthday_account_visibility.
             */
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for birthday types. This is one of the holders that also defines its own
     * row filters, which Table.BIRTHDAYTYPES uses directly.
     */
    public static class BirthdayTypes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdaytypes");
        /**
         * A separate path, parallel to Tasklists.CONTENT_URI_INCREMENT_CHANNEL_VERSION.
         */
        public static final Uri CONTENT_URI_INCREMENT_CHANNEL_VERSION = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdaytypes-incChannelVersion");

        public enum Columns {
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAYTYPE_SYNC_CHANGED_FLAG("birthdaytypes.sync_changed_flag"),
            BIRTHDAYTYPE_SYNC_DELETED_FLAG("birthdaytypes.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        /**
         * Built from the enum, so it reads "birthdaytypes.sync_deleted_flag = 0". Renaming the
         * column string updates this filter too. Static fields initialize in textual order, and
         * this one depends only on the enum, not on PROJECTION.
         */
        static final String SELECTION = Columns.BIRTHDAYTYPE_SYNC_DELETED_FLAG.getName() + " = 0";
        /**
         * Reads "birthdaytypes.sync_changed_flag = 1" and picks the rows that still have changes
         * to sync.
         */
        static final String SELECTION_SYNC = Columns.BIRTHDAYTYPE_SYNC_CHANGED_FLAG.getName() + " = 1";
    }

    /**
     * URIs and columns for birthdays. Table.BIRTHDAY reads them joined with their birthday type
     * and their account.
     */
    public static class Birthdays {
        /**
         * Uri.parse("birthdays") gives a relative URI with only a path and no scheme or authority,
         * unlike CONTENT_URI below.
         */
        public static final Uri TABLE_NAME_URI = Uri.parse("birthdays");
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthdays");

        /**
         * A birthday row opens with its account's and its type's columns (thirteen in all),
         * followed by the birthday's own columns from BIRTHDAY_ID on.
         */
        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAY_ID("birthday_id"),
            BIRTHDAY_SYNC_ID("birthday_sync_id"),
            BIRTHDAY_CONTACT_ID("birthday_contact_id"),
            BIRTHDAY_RAWCONTACT_ID("birthday_rawcontact_id"),
            BIRTHDAY_DATA_ID("birthday_data_id"),
            BIRTHDAY_LOOKUP_KEY("birthday_lookup_key"),
            BIRTHDAY_NAME("birthday_name"),
            BIRTHDAY_DATE("birthday_date"),
            BIRTHDAY_DAY_OF_MONTH("birthday_day_of_month"),
            BIRTHDAY_MONTH("birthday_month"),
            BIRTHDAY_YEAR("birthday_year"),
            BIRTHDAY_TRASHED("birthday_trashed"),
            BIRTHDAY_COLOR("birthday_color"),
            BIRTHDAY_DESCRIPTION("birthday_description"),
            BIRTHDAY_LINKED_CONTACT("birthday_linked_contact"),
            BIRTHDAY_LINKED_CONTACTS("birthday_linked_contacts"),
            BIRTHDAY_HAS_REMINDERS("birthday_has_reminders"),
            BIRTHDAY_CUSTOM_LABEL("birthday_custom_label"),
            /**
             * Flags from the three joined tables are told apart by their table prefixes, the same
             * ones used in Table.BIRTHDAY's filters.
             */
            BIRTHDAY_ACCOUNT_SYNC_CHANGED_FLAG("birthday_accounts.sync_changed_flag"),
            BIRTHDAY_ACCOUNT_SYNC_DELETED_FLAG("birthday_accounts.sync_deleted_flag"),
            BIRTHDAY_SYNC_CHANGED_FLAG("birthdays.sync_changed_flag"),
            BIRTHDAY_SYNC_DELETED_FLAG("birthdays.sync_deleted_flag"),
            BIRTHDAYTYPE_SYNC_CHANGED_FLAG("birthdaytypes.sync_changed_flag"),
            BIRTHDAYTYPE_SYNC_DELETED_FLAG("birthdaytypes.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for birthday reminders, read through a four-table join in
     * Table.BIRTHDAY_REMINDERS.
     */
    public static class BirthdayReminders {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_reminders");
        static final Uri CONTENT_URI_BIRTHDAY = Uri.withAppendedPath(TasksContract.CONTENT_URI, "birthday_reminders-birthday");

        public static Uri getBirthdayContentUri(String birthdaySyncId) {
            return CONTENT_URI_BIRTHDAY.buildUpon()
                    .appendPath(birthdaySyncId)
                    .build();
        }

        /**
         * A birthday reminder row carries account, type and birthday columns before its own
         * reminder columns.
         */
        public enum Columns {
            BIRTHDAY_ACCOUNT_ID("birthday_account_id"),
            BIRTHDAY_ACCOUNT_NAME("birthday_account_name"),
            BIRTHDAY_ACCOUNT_TYPE("birthday_account_type"),
            BIRTHDAY_VISIBILITY("birthday_account_visibility"),
            BIRTHDAYTYPE_ID("birthdaytype_id"),
            BIRTHDAYTYPE_TYPE("birthdaytype_type"),
            BIRTHDAYTYPE_NAME("birthdaytype_name"),
            BIRTHDAYTYPE_COLOR("birthdaytype_color"),
            BIRTHDAYTYPE_CUSTOM_RINGTONE("birthdaytype_custom_ringtone"),
            BIRTHDAYTYPE_CUSTOM_NOTIFICATION_CHANNEL_VERSION("birthdaytype_custom_notification_channel_version"),
            BIRTHDAYTYPE_VISIBILITY("birthdaytype_visibility"),
            BIRTHDAYTYPE_FAVORITE("birthdaytype_favorite"),
            BIRTHDAYTYPE_IS_PRIMARY("birthdaytype_is_primary"),
            BIRTHDAY_ID("birthday_id"),
            BIRTHDAY_SYNC_ID("birthday_sync_id"),
            BIRTHDAY_CONTACT_ID("birthday_contact_id"),
            BIRTHDAY_RAWCONTACT_ID("birthday_rawcontact_id"),
            BIRTHDAY_DATA_ID("birthday_data_id"),
            BIRTHDAY_LOOKUP_KEY("birthday_lookup_key"),
            BIRTHDAY_NAME("birthday_name"),
            BIRTHDAY_DATE("birthday_date"),
            BIRTHDAY_DAY_OF_MONTH("birthday_day_of_month"),
            BIRTHDAY_MONTH("birthday_month"),
            BIRTHDAY_YEAR("birthday_year"),
            BIRTHDAY_TRASHED("birthday_trashed"),
            BIRTHDAY_COLOR("birthday_color"),
            BIRTHDAY_DESCRIPTION("birthday_description"),
            BIRTHDAY_LINKED_CONTACT("birthday_linked_contact"),
            BIRTHDAY_LINKED_CONTACTS("birthday_linked_contacts"),
            BIRTHDAY_HAS_REMINDERS("birthday_has_reminders"),
            BIRTHDAY_CUSTOM_LABEL("birthday_custom_label"),
            BIRTHDAY_SYNC_CHANGED_FLAG("birthdays.sync_changed_flag"),
            BIRTHDAY_SYNC_DELETED_FLAG("birthdays.sync_deleted_flag"),
            /**
             * Reminder columns begin here, after 33 account, type and birthday columns, so
             * REMINDER_ID has ordinal 33.
             */
            REMINDER_ID("reminder_id"),
            REMINDER_METHOD("reminder_method"),
            REMINDER_MINUTES("reminder_minutes"),
            REMINDER_STATUS("reminder_status"),
            REMINDER_SNOOZED_MINUTES("reminder_snoozed_minutes"),
            REMINDER_ALARM_TIME("reminder_alarm_time"),
            /**
             * Prefixed "birthday_reminders." so these flags are not confused with the birthdays or
             * birthday_accounts flags in the same join.
             */
            REMINDER_SYNC_CHANGED_FLAG("birthday_reminders.sync_changed_flag"),
            REMINDER_SYNC_DELETED_FLAG("birthday_reminders.sync_deleted_flag"),
            BIRTHDAY_ACCOUNT_SYNC_CHANGED_FLAG("birthday_accounts.sync_changed_flag"),
            BIRTHDAY_ACCOUNT_SYNC_DELETED_FLAG("birthday_accounts.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }

            /**
             * Returns the ordinal, which is also the PROJECTION index. For a cursor queried with
             * PROJECTION, REMINDER_ID.getIndex() is 33.
             */
            public int getIndex() {
                return ordinal();
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns for collection groups, read with no join.
     */
    public static class CollectionGroups {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "collectiongroups");

        public enum Columns {
            COLLECTIONGROUP_ID("collectiongroup_id"),
            COLLECTIONGROUP_NAME("collectiongroup_name"),
            COLLECTIONGROUP_COLOR("collectiongroup_color"),
            COLLECTIONGROUP_VISIBILITY("collectiongroup_visibility"),
            COLLECTIONGROUP_FAVORITE("collectiongroup_favorite"),
            /**
             * Holds the group's collections in a single column. How they are encoded is up to the
             * code that writes it.
             */
            COLLECTIONGROUP_COLLECTIONS("collectiongroup_collections"),
            COLLECTIONGROUP_SYNC_CHANGED_FLAG("collectiongroups.sync_changed_flag"),
            COLLECTIONGROUP_SYNC_DELETED_FLAG("collectiongroups.sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        /**
         * Reads "collectiongroups.sync_deleted_flag = 0". The prefix is harmless because
         * Table.COLLECTIONGROUPS reads one table only.
         */
        static final String SELECTION = Columns.COLLECTIONGROUP_SYNC_DELETED_FLAG.getName() + " = 0";
        static final String SELECTION_SYNC = Columns.COLLECTIONGROUP_SYNC_CHANGED_FLAG.getName() + " = 1";
    }

    /**
     * URIs and columns for categories. Unlike most holders, its column names are camelCase
     * (colorKey, accountName, accountType).
     */
    public static class Categories {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "categories");

        public enum Columns {
            ID("_id"),
            NAME("name"),
            COLOR("color"),
            COLOR_KEY("colorKey"),
            ACCOUNT_NAME("accountName"),
            ACCOUNT_TYPE("accountType"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag"),
            SYNC_EXTERNAL_ID("sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * URIs and columns linking events to categories, each link ordered by a position column.
     */
    public static class EventCategories {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "event_categories");

        public enum Columns {
            ID("_id"),
            EVENT_ID("eventId"),
            CATEGORY_ID("categoryId"),
            POSITION("position"),
            NAME("name"),
            /**
             * This constant is named Color in mixed case, unlike the upper-case COLOR in
             * TaskCategories, so the two enums cannot be swapped by constant name.
             */
            Color("color");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        static final String SELECTION = null; // no "deleted" flag here
        static final String SELECTION_SYNC = null; // no "deleted" flag here
    }

    /**
     * The task-side counterpart of EventCategories, keyed by taskId instead of eventId.
     */
    public static class TaskCategories {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "task_categories");

        public enum Columns {
            ID("_id"),
            TASK_ID("taskId"),
            CATEGORY_ID("categoryId"),
            POSITION("position"),
            NAME("name"),
            COLOR("color");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        static final String SELECTION = null; // no "deleted" flag here
        static final String SELECTION_SYNC = null; // no "deleted" flag here
    }

    /**
     * URIs and columns for event attachments, which carry both an event id and an event sync id.
     */
    public static class EventAttachments  {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "event_attachments");

        public enum Columns {
            ID("_id"),
            EVENT_ID("eventId"),
            EVENT_SYNC_ID("eventSyncId"),
            NAME("name"),
            MIME_TYPE("mimeType"),
            SOURCE_URL("sourceUrl"),
            THUMBNAIL_URL("thumbnailUrl"),
            IS_FOLDER("isFolder"),
            PROVIDER("provider"),
            MAIL("mail"),
            PATH("path"),
            ATTENDEE_ACCESS("attendee_access"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag"),
            SYNC_EXTERNAL_ID("sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * The task-side counterpart of EventAttachments. It has only taskId, with no separate task
     * sync id column.
     */
    public static class TaskAttachments  {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "task_attachments");

        public enum Columns {
            ID("_id"),
            TASK_ID("taskId"),
            NAME("name"),
            MIME_TYPE("mimeType"),
            SOURCE_URL("sourceUrl"),
            THUMBNAIL_URL("thumbnailUrl"),
            IS_FOLDER("isFolder"),
            PROVIDER("provider"),
            MAIL("mail"),
            PATH("path"),
            ATTENDEE_ACCESS("attendee_access"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag"),
            SYNC_EXTERNAL_ID("sync_external_id");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * Maps an account (name and type) to a user id and a user principal name. The table has no
     * sync flag columns.
     */
    public static class SharedMicrosoftUsers {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "shared_microsoft_users");

        public enum Columns {
            ID("_id"),
            ACCOUNT_NAME("accountName"),
            ACCOUNT_TYPE("accountType"),
            USER_ID("userId"),
            USER_PRINCIPAL_NAME("userPrincipalName");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        static final String SELECTION = null; // no "deleted" flag here
        static final String SELECTION_SYNC = null; // no "deleted" flag here
    }

    /**
     * Stores a duration in milliseconds per event_id, in a table of its own.
     */
    public static class RecurrentAllDayEventsDuration {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "recurrent_all_day_events_duration");

        public enum Columns {
            ID("_id"),
            EVENT_ID("event_id"),
            DURATION_MILLIS("duration_millis"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        /**
         * Both filters are null, so Table.RECURRENT_ALL_DAY_EVENTS_DURATION carries no live-row or
         * sync filter even though the columns include sync flags.
         */
        static final String SELECTION = null;
        static final String SELECTION_SYNC = null;
    }

    /**
     * Stores a background color per day, keyed by julian_day, which is also this table's primaryId
     * in Table.
     */
    public static class ColorizedDays {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "colorized_days");

        public enum Columns {
            JULIAN_DAY("julian_day"),
            DAY_BG_COLOR("day_bg_color"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }

        /**
         * Null for both, as for RecurrentAllDayEventsDuration; Table.COLORIZED_DAYS passes these
         * on unchanged.
         */
        static final String SELECTION = null;
        static final String SELECTION_SYNC = null;
    }

    /**
     * URIs and columns for saved locations. Table.MAP_VIEW_LOCATIONS reads them from the
     * "locations" table.
     */
    public static class Location {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(TasksContract.CONTENT_URI, "locations");

        public enum Columns {
            ID("_id"),
            LOCATION("location"),
            ADDRESS("address"),
            ADDRESS_LINE("address_line"),
            CUSTOM_NAME("custom_name"),
            /**
             * Stored as a single column, latLng, not as two separate coordinate columns.
             */
            LAT_LNG("latLng"),
            QUALITY("quality"),
            TIMESTAMP("timestamp"),
            COUNT("count"),
            SYNC_CHANGED_FLAG("sync_changed_flag"),
            SYNC_DELETED_FLAG("sync_deleted_flag");

            protected final String mName;

            Columns(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }
        }

        static final String[] PROJECTION = new String[Columns.values().length];
        static {
            for (int i = 0; i < PROJECTION.length; i++) {
                PROJECTION[i] = Columns.values()[i].getName();
            }
        }
    }

    /**
     * One constant per table, in the constructor's argument order: content URI, table name, FROM
     * clause, projection, key column, live-row filter and sync filter. The first use of a constant
     * loads the nested holder it refers to, which runs that holder's PROJECTION static block.
     */
    public enum Table {
        /**
         * Every setting is null, so each getter returns null for ACCOUNTS and callers must handle
         * that.
         */
        ACCOUNTS(null, null, null, null, null, null, null),
        /**
         * A single table with prefixed filters: rows not deleted count as live, and rows with
         * sync_changed_flag = 1 are due for sync.
         */
        TASKLISTS(Tasklists.CONTENT_URI, "tasklists", "tasklists", Tasklists.PROJECTION, "tasklist_id", "tasklists.sync_deleted_flag = 0", "tasklists.sync_changed_flag = 1"),
        /**
         * The join puts each task's list columns on its row. The live filter drops a task if it or
         * its list is deleted. The sync filter takes changed tasks and also every task whose list
         * is deleted; for example, a task with changed flag 0 in a deleted list is picked for sync
         * but hidden from live reads.
         */
        TASKS(Tasks.CONTENT_URI, "tasks", "tasks JOIN tasklists USING (tasklist_id)", Tasks.PROJECTION, "task_id", "tasks.sync_deleted_flag = 0 AND tasklists.sync_deleted_flag = 0", "tasks.sync_changed_flag = 1 OR tasklists.sync_deleted_flag = 1"),
        /**
         * Extends the TASKS pattern one level. A reminder is live only if the reminder, its task
         * and its list are all undeleted, and it is picked for sync if it changed or if its task
         * or list is deleted.
         */
        REMINDERS(Reminders.CONTENT_URI, "reminders", "reminders JOIN tasks USING (task_id) JOIN tasklists USING (tasklist_id)", Reminders.PROJECTION, "reminder_id", "reminders.sync_deleted_flag = 0 AND tasks.sync_deleted_flag = 0 AND tasklists.sync_deleted_flag = 0", "reminders.sync_changed_flag = 1 OR tasks.sync_deleted_flag = 1 OR tasklists.sync_deleted_flag = 1"),
        /**
         * Unprefixed filters are enough here because the FROM clause names one table.
         */
        TEMPLATES(Templates.CONTENT_URI, "templates", "templates", Templates.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        HISTORY(History.CONTENT_URI, "history", "history", History.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        BIRTHDAY_ACCOUNTS(BirthdayAccounts.CONTENT_URI, "birthday_accounts", "birthday_accounts", BirthdayAccounts.PROJECTION, "birthday_account_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        /**
         * Uses the holder's own SELECTION and SELECTION_SYNC, whose text is the same pattern
         * written inline elsewhere.
         */
        BIRTHDAYTYPES(BirthdayTypes.CONTENT_URI, "birthdaytypes", "birthdaytypes", BirthdayTypes.PROJECTION, "birthdaytype_id", BirthdayTypes.SELECTION, BirthdayTypes.SELECTION_SYNC),
        /**
         * Birthdays join their type on birthdaytype_type, not on birthdaytype_id, and join their
         * account on birthday_account_id. A birthday is live only if it, its type and its account
         * are all undeleted.
         */
        BIRTHDAY(Birthdays.CONTENT_URI, "birthdays", "birthdays JOIN birthdaytypes USING (birthdaytype_type) JOIN birthday_accounts USING (birthday_account_id)", Birthdays.PROJECTION, "birthday_id", "birthdays.sync_deleted_flag = 0 AND birthdaytypes.sync_deleted_flag = 0 AND birthday_accounts.sync_deleted_flag = 0", "birthdays.sync_changed_flag = 1 OR birthdaytypes.sync_deleted_flag = 1 OR birthday_accounts.sync_deleted_flag = 1"),
        /**
         * A four-table chain. Deleting an account, type or birthday makes every reminder under it
         * drop out of live reads and match the sync filter.
         */
        BIRTHDAY_REMINDERS(BirthdayReminders.CONTENT_URI, "birthday_reminders", "birthday_reminders JOIN birthdays USING (birthday_id) JOIN birthdaytypes USING (birthdaytype_type) JOIN birthday_accounts USING (birthday_account_id)", BirthdayReminders.PROJECTION, "reminder_id", "birthday_reminders.sync_deleted_flag = 0 AND birthdays.sync_deleted_flag = 0 AND birthdaytypes.sync_deleted_flag = 0 AND birthday_accounts.sync_deleted_flag = 0", "birthday_reminders.sync_changed_flag = 1 OR birthdays.sync_deleted_flag = 1 OR birthdaytypes.sync_deleted_flag = 1 OR birthday_accounts.sync_deleted_flag = 1"),
        /**
         * Takes both filters from CollectionGroups, already prefixed with the table name.
         */
        COLLECTIONGROUPS(CollectionGroups.CONTENT_URI, "collectiongroups", "collectiongroups", CollectionGroups.PROJECTION, "collectiongroup_id", CollectionGroups.SELECTION, CollectionGroups.SELECTION_SYNC),
        CATEGORIES(Categories.CONTENT_URI, "categories", "categories", Categories.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        /**
         * Filters come from EventCategories and are null, so linked rows get no deleted-flag
         * filtering here.
         */
        EVENT_CATEGORIES(EventCategories.CONTENT_URI, "event_categories", "event_categories JOIN categories USING (_id)", EventCategories.PROJECTION, "_id", EventCategories.SELECTION, EventCategories.SELECTION_SYNC),
        /**
         * Same as EVENT_CATEGORIES on the task side, with null filters from TaskCategories.
         */
        TASK_CATEGORIES(TaskCategories.CONTENT_URI, "task_categories", "task_categories JOIN categories USING (_id)", TaskCategories.PROJECTION, "_id", TaskCategories.SELECTION, TaskCategories.SELECTION_SYNC),
        EVENT_ATTACHMENTS(EventAttachments.CONTENT_URI, "event_attachments", "event_attachments", EventAttachments.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        TASK_ATTACHMENTS(TaskAttachments.CONTENT_URI, "task_attachments", "task_attachments", TaskAttachments.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1"),
        /**
         * Both filters are null because the holder defines no sync flag columns.
         */
        SHARED_MICROSOFT_USERS(SharedMicrosoftUsers.CONTENT_URI, "shared_microsoft_users", "shared_microsoft_users", SharedMicrosoftUsers.PROJECTION, "_id", SharedMicrosoftUsers.SELECTION, SharedMicrosoftUsers.SELECTION_SYNC),
        RECURRENT_ALL_DAY_EVENTS_DURATION(RecurrentAllDayEventsDuration.CONTENT_URI, "recurrent_all_day_events_duration", "recurrent_all_day_events_duration", RecurrentAllDayEventsDuration.PROJECTION, "_id", RecurrentAllDayEventsDuration.SELECTION, RecurrentAllDayEventsDuration.SELECTION_SYNC),
        /**
         * The key column is julian_day, not _id, matching the ColorizedDays columns.
         */
        COLORIZED_DAYS(ColorizedDays.CONTENT_URI, "colorized_days", "colorized_days", ColorizedDays.PROJECTION, "julian_day", ColorizedDays.SELECTION, ColorizedDays.SELECTION_SYNC),
        /**
         * The constant name and the table name differ: MAP_VIEW_LOCATIONS reads the "locations"
         * table through Location's URI and projection.
         */
        MAP_VIEW_LOCATIONS(Location.CONTENT_URI, "locations", "locations", Location.PROJECTION, "_id", "sync_deleted_flag = 0", "sync_changed_flag = 1");

        /**
         * Assigned only in the constructor and never changed afterwards, so each constant's
         * settings stay fixed for the process.
         */
        private Uri contentUri;
        private String table;
        private String from;
        /**
         * The same array object as the holder's PROJECTION, not a copy, so writing into what
         * getProjection returns changes the projection for every user of that table.
         */
        private String[] projection;
        private String primaryId;
        private String selection;
        private String selectionSync;

        /**
         * The second argument is stored as table, while from holds the full FROM text. For a flat
         * table both are the same name; for joined tables only from contains the JOIN clauses.
         */
        Table(Uri contentUri, String name, String from, String[] projection, String primaryId, String selection, String selectionSync) {
            this.contentUri = contentUri;
            this.table = name;
            this.from = from;
            this.projection = projection;
            this.primaryId = primaryId;
            this.selection = selection;
            this.selectionSync = selectionSync;
        }

        public Uri getContentUri() {
            return contentUri;
        }

        public String getTable() {
            return table;
        }

        /**
         * For joined tables this returns the whole JOIN text, so it belongs where SQL expects a
         * FROM source, not where a single table name is needed (use getTable there).
         */
        public String getFrom() {
            return from;
        }

        public String[] getProjection() {
            return projection;
        }

        /**
         * The key column for this table, such as "task_id" for TASKS or "julian_day" for
         * COLORIZED_DAYS; null for ACCOUNTS.
         */
        public String getPrimaryId() {
            return primaryId;
        }

        /**
         * A WHERE fragment selecting rows not marked deleted. It may be null, as for
         * EVENT_CATEGORIES or COLORIZED_DAYS.
         */
        public String getSelection() {
            return selection;
        }

        /**
         * A WHERE fragment selecting rows that still need syncing, including those orphaned by a
         * deleted parent in the joined tables. It may be null.
         */
        public String getSelectionSync() {
            return selectionSync;
        }
    }
}
