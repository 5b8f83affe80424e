/*
 * Keeps an in-memory map from event id to a duration, read once from the
 * RecurrentAllDayEventsDuration content URI the first time getInstance is called. Later reads and
 * writes touch only this map; nothing here writes back to the provider.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bc2contract.TasksContract;

import java.util.HashMap;

public class RecurrentAllDayEventsDurationSingleton {
    /**
     * The key is the event id from cursor column 1, and the value is the duration from column 2.
     */
    private final HashMap<String, Long> mRecurrentEventsDurationHashMap;
    private static RecurrentAllDayEventsDurationSingleton instance;

    private RecurrentAllDayEventsDurationSingleton(Context c) {
        mRecurrentEventsDurationHashMap = loadRecurrentEventDurations(c);
    }

    public static RecurrentAllDayEventsDurationSingleton getInstance(Context c) {
        // Only the first call loads data and uses its context. Later calls return the same
        // instance and ignore the context they pass.
        if (instance == null) {
            instance = new RecurrentAllDayEventsDurationSingleton(c);
        }

        return instance;
    }

    /**
     * Returns null for an event id that was neither loaded nor added.
     */
    public Long getDurationForRecurrentAllDayEvent(String eventId) {
        return mRecurrentEventsDurationHashMap.get(eventId);

    }

    /**
     * The change is kept in memory only, so it is lost when the process ends unless it is also
     * stored elsewhere.
     */
    public void addOrUpdateDurationForEvent(String eventId, Long duration) {
        mRecurrentEventsDurationHashMap.put(eventId, duration);
    }

    private static HashMap<String, Long> loadRecurrentEventDurations(Context context) {
        HashMap<String, Long> durations = new HashMap<>();
        // A null projection returns all columns, so reading positions 1 and 2 relies on the
        // table's column order. In the recurrent_all_day_events_duration table built by
        // TasksDatabaseHelper, those positions are event_id and duration_millis.
        Cursor c = context.getContentResolver().query(TasksContract.RecurrentAllDayEventsDuration.CONTENT_URI, null, null, null, null);
        // A null cursor leaves the map empty, and that empty map is kept for the life of the
        // instance.
        if (c == null) {
            return durations;
        }

        c.moveToPosition(-1);
        while (c.moveToNext()) {
            String recurrentEventId = c.getString(1);
            // If two rows share an event id, the later row's duration replaces the earlier one.
            Long duration = c.getLong(2);
            durations.put(recurrentEventId, duration);
        }
        c.close();

        return durations;
    }
}
