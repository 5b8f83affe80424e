package com.welmerel.bizcal.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;

/**
 * Row of the history table: a typed text (title, attendee, time zone, ...) with its usage count and
 * last-used timestamp. Attendee content is stored as "Name <email>".
 */
public class HistoryItem {

    private String id;
    private int type;
    private String content;
    private long timestamp;
    private int count;

    public HistoryItem() {
    }

    /**
     * id stays null, and timestamp and count stay 0, until set or loaded from a cursor.
     */
    public HistoryItem(int type, String content) {
        this.type = type;
        this.content = content;
    }

    /**
     * Expects the cursor on a row with the history columns in contract order: id, type, content,
     * timestamp, count. Fills this instance and returns it.
     */
    public HistoryItem fromCursor(Cursor cursor) {
        this.id = cursor.getString(0);
        this.type = cursor.getInt(1);
        this.content = cursor.getString(2);
        this.timestamp = cursor.getLong(3);
        this.count = cursor.getInt(4);

        return this;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(TasksContract.History.Columns.ID.getName(), id);
        values.put(TasksContract.History.Columns.TYPE.getName(), type);
        values.put(TasksContract.History.Columns.CONTENT.getName(), content);
        values.put(TasksContract.History.Columns.TIMESTAMP.getName(), timestamp);
        values.put(TasksContract.History.Columns.COUNT.getName(), count);
        return values;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getNameFromContent() {
        return getNameFromContent(content);
    }

    public String getEmailFromContent() {
        return getEmailFromContent(content);
    }

    /**
     * The text before " <email>". Content without the brackets is a name unless it holds an "@".
     */
    public static String getNameFromContent(String content) {
        if (content == null) {
            return null;
        }
        int start = content.lastIndexOf('<');
        if (start >= 0 && content.lastIndexOf('>') > start) {
            return content.substring(0, start).trim();
        }
        return content.contains("@") ? null : content.trim();
    }

    /**
     * The text inside the last "<...>". Content without the brackets is an email when it holds an
     * "@", otherwise there is none.
     */
    public static String getEmailFromContent(String content) {
        if (content == null) {
            return null;
        }
        int start = content.lastIndexOf('<');
        int end = content.lastIndexOf('>');
        if (start >= 0 && end > start) {
            return content.substring(start + 1, end).trim();
        }
        return content.contains("@") ? content.trim() : null;
    }
}
