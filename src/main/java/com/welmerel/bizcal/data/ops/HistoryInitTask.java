/*
 * Seeds the history store from a list of calendar items. In the background it counts titles and
 * locations of modifiable events and tasks that begin within the last two months. It turns those
 * counts into history rows (event titles, task titles and locations) that all share one timestamp,
 * adds localized default task titles for some languages, and bulk-inserts them through
 * HistoryManager. When that finishes, it starts a HistoryAutoFillTask on the thread pool.
 */
package com.welmerel.bizcal.data.ops;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.LocationItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.dialogs.history.HistoryAutoFillTask;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.calendar.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HistoryInitTask extends AsyncTask<String, Integer, Void> {

	/**
	 * Language codes for which R.array.default_tasks holds translated titles; other locales get no
	 * default tasks.
	 */
	private static final String[] DEFAULT_TASKS_TRANSLATED = new String[] {"de", "en"};

	private final List<BaseItem> mItems;
	/**
	 * Held weakly so a task still running in the background does not keep an activity context
	 * alive.
	 */
	private final WeakReference<Context> mContext;

	public HistoryInitTask(List<BaseItem> events, Context context) {
		mItems = events;
		mContext = new WeakReference<>(context);
	}

	/**
	 * A new non-empty key starts at 1, and null or empty keys are ignored. An existing key goes up
	 * only when countOnlyOnMasterEvent is true. For example, three separate events titled "Lunch"
	 * give 3, while a recurring series adds its title once and raises it only for the instance
	 * whose dtstart equals its multi-day original begin.
	 */
	private void addToMapOrIncreaseCount(HashMap<String, Integer> map, String k, boolean countOnlyOnMasterEvent) {
		if (k != null && !k.isEmpty()) {
			if (!map.containsKey(k)) {
				map.put(k, 1);
			} else if (countOnlyOnMasterEvent) {
				Integer count = map.get(k);
				// Treats a missing value as a fresh count of 1 instead of unboxing null.
				count = count != null ? ++count : 1;
				map.put(k, count);
			}
		}
	}

	/**
	 * Makes one HistoryItem of the given type per map key, carrying its counted occurrences and
	 * the shared timestamp.
	 */
	private void addItemsToArrayList(ArrayList<HistoryItem> list, HashMap<String, Integer> items, int type, long timestamp) {
		for (String s : items.keySet()) {
			HistoryItem item = new HistoryItem(type, s);
			Integer count = items.get(s);
			item.setCount(count != null ? count : 0);
			item.setTimestamp(timestamp);
			list.add(item);
		}
	}

	private void addItemsToArrayList(ArrayList<LocationItem> list, HashMap<String, Integer> items, long timestamp) {
		for (String s : items.keySet()) {
			// Resolves an address for each location string through LocationUtil, one lookup per
			// distinct location.
			LocationItem item = new LocationItem(s, LocationUtil.getAddressFromLocation(mContext.get(), s), null, null, null, 5);
			Integer count = items.get(s);
			item.setCount(count != null ? count : 0);
			item.setTimestamp(timestamp);
			list.add(item);
		}
	}

	private void addDefaultTasksToArrayList(ArrayList<HistoryItem> list, long timestamp) {
		String language = Locale.getDefault().getLanguage();
		// Default titles are only added for "de" or "en" locales, matching the translated array.
		if (Arrays.asList(DEFAULT_TASKS_TRANSLATED).contains(language)) {
			String[] defaultTasks = mContext.get().getResources().getStringArray(R.array.default_tasks);
			for (String defaultTask : defaultTasks) {
				// type 5: task titles
				HistoryItem item = new HistoryItem(5, defaultTask);
				// Count 0 ranks these defaults below any title the user actually entered when
				// sorting by count.
				item.setCount(0);
				item.setTimestamp(timestamp);
				list.add(item);
			}
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	protected Void doInBackground(String... params) {
		HashMap<String, Integer> eventTitles = new HashMap<>();
		HashMap<String, Integer> taskTitles = new HashMap<>();
		HashMap<String, Integer> locations = new HashMap<>();

		Calendar c = Calendar.getInstance();
		// The cutoff is two calendar months before now, so older items add nothing to the history.
		c.add(Calendar.MONTH, -2);
		long twoMonthsBackInMillis = c.getTimeInMillis();

		for (BaseItem baseItem : mItems) {
			// only write writable + only entries at most 2 months old
			if (baseItem.isCanModify() && baseItem.getBegin() > twoMonthsBackInMillis) {
				// Skips the extra copies of multi-day items, so each spans only one count.
				if (!baseItem.isMultiDayDuplicate()) {
					if (baseItem instanceof Event) {
						addToMapOrIncreaseCount(eventTitles, baseItem.getTitle(), baseItem.getRrule() == null || baseItem.getDtstart() == baseItem.getMultiDayOriginalBegin());
					} else if (baseItem instanceof Task) {
						addToMapOrIncreaseCount(taskTitles, baseItem.getTitle(), true);
					}

					// Locations are counted for both events and tasks, using the same recurrence
					// rule as event titles.
					addToMapOrIncreaseCount(locations, baseItem.getLocation(), baseItem.getRrule() == null || baseItem.getDtstart() == baseItem.getMultiDayOriginalBegin());
				}
			}
		}

		// One timestamp for every generated row, so they all sort together by recency.
		long timeStamp = System.currentTimeMillis();
		ArrayList<HistoryItem> itemsList = new ArrayList<>();
		ArrayList<LocationItem> locationItemList = new ArrayList<>();

		// type 2: event titles, type 5: task titles, type 3: locations
		addItemsToArrayList(itemsList, eventTitles, 2, timeStamp);
		addItemsToArrayList(itemsList, taskTitles, 5, timeStamp);
		addItemsToArrayList(itemsList, locations, 3, timeStamp);
		// Location strings feed two lists: as type-3 history rows above and as LocationItem
		// entries here.
		addItemsToArrayList(locationItemList, locations, timeStamp);

		addDefaultTasksToArrayList(itemsList, timeStamp);

		HistoryManager manager = new HistoryManager(mContext.get());
		// bulkInsertTitleLocation gives every item a fresh random id, so these rows are inserted
		// as new rows.
		manager.bulkInsertTitleLocation(itemsList.toArray(new HistoryItem[0]));
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// Runs on the main thread after doInBackground has returned, so the auto-fill task only
		// starts once the bulk insert has finished; executeOnExecutor lets it run in parallel
		// instead of waiting in the default serial queue.
		HistoryAutoFillTask task = new HistoryAutoFillTask(mContext.get(), 4, null);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
