/*
 * Reads and writes history rows (typed strings with a usage count and timestamp) through the
 * provider at TasksContract.History.CONTENT_URI. Queries combine a type filter, a prefix or
 * word-start constraint and one of three sort orders: sort 1 is newest first, sort 2 is most used
 * first, and any other value is alphabetical. Writes go through addOrEditItem. For attendee rows
 * (type 4) it first collects the rows with the same email and merges them into one row, summing
 * counts, keeping the latest timestamp and the best name. It then deletes the other matched rows
 * and updates the survivor. Time zone helpers raise a zone's usage and map stored zone ids back to
 * TimeZoneItem objects.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welmerel.androidextensions.timezonepicker.TimeZoneItem;
import com.welmerel.androidextensions.timezonepicker.TimeZoneUtil;
import com.welmerel.bc2contract.TasksContract;
import com.welmerel.bizcal.data.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HistoryManager {

	private final Context mContext;

	public HistoryManager(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when the provider gives no cursor, and an empty list when no rows match; the
	 * cursor is always closed here.
	 */
	public ArrayList<HistoryItem> getItems(int type, int sort) {
		Cursor c = getItemsCursor(type, sort);
		ArrayList<HistoryItem> items = null;
		if (c != null) {
			items = new ArrayList<>(c.getCount());
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				HistoryItem item = new HistoryItem();
				items.add(item.fromCursor(c));
			}
			c.close();
		}
		return items;
	}

	public Cursor getItemsCursor(int type, int sort) {
		return getItemsCursor(type, sort, null);
	}

	public Cursor getItemsCursor(int type, int sort, CharSequence constraint) {
		return getItemsCursor(type, sort, constraint, true);
	}

	/**
	 * Loads a cursor with entries that start with constraints.
	 * @param allWords Whether the constraint has to be the beginning of the item text
	 *                    or may occur in other word parts, too.
	 */
	public Cursor getItemsCursor(int type, int sort, CharSequence constraint, boolean allWords) {
		// "1=1" keeps the later " AND ..." clauses valid when a negative type means "all types".
		String where = "1=1";
		if (type >= 0) {
			where = "type=" + type;
		}

		String[] args = null;
		if (constraint != null && constraint.length() > 0) {
			String constraintString = constraint.toString();
			// Constraints under 3 characters, or allWords true, only match at the start of the
			// content. Longer ones with allWords false also match a word start after a space:
			// "Meet" finds "Meeting" and "Team Meeting", while "Me" finds only "Meeting". The
			// exact constraint itself is always excluded, so the typed text is never suggested
			// back.
			if (constraint.length() < 3 || allWords) {
				where += " AND content LIKE ? AND content != ?";
				args = new String[] {constraintString + "%", constraintString};
			} else {
				where += " AND (content LIKE ? OR content LIKE ?) AND content != ?";
				args = new String[] {constraintString + "%", "% " + constraintString + "%", constraintString};
			}
		}

		// sort order
		String sortOrder;
		if (sort == 1) {
			sortOrder = "timestamp DESC, count DESC, content COLLATE NOCASE ASC";
		} else if (sort == 2) {
			sortOrder = "count DESC, timestamp DESC, content COLLATE NOCASE ASC";
		} else {
			sortOrder = "content COLLATE NOCASE ASC, timestamp DESC, count DESC";
		}

		ContentResolver cr = mContext.getContentResolver();
		return cr.query(TasksContract.History.CONTENT_URI, null, where, args, sortOrder);
	}

	/**
	 * constraint must not be null, because its length is read on both branches.
	 */
	public Cursor getAttendeesCursor(int sort, CharSequence constraint, List<String> attendeesToExclude) {
		// type 4: attendees
		String where = "type=4";
		String[] args;
		where += " AND content LIKE ?";

		if (attendeesToExclude != null) {
			args = new String[attendeesToExclude.size() + 1];
			if (constraint.length() < 4) {
				args[0] = constraint + "%";
			} else {
				args[0] = "%" + constraint + "%";
			}
			for (int i = 0; i < attendeesToExclude.size(); i++) {
				where += " AND (content NOT LIKE ?)";
				// Each excluded address drops rows whose content holds it in angle brackets, one
				// NOT LIKE clause and one argument per address.
				args[i + 1] = "%<" + attendeesToExclude.get(i) + ">%";
			}
		} else {
			if (constraint.length() < 4) {
				args = new String[] {constraint + "%"};
			} else {
				args = new String[] {"%" + constraint + "%"};
			}
		}

		String sortOrder;
		if (sort == 1) {
			sortOrder = "timestamp DESC, count DESC, content COLLATE NOCASE ASC";
		} else if (sort == 2) {
			sortOrder = "count DESC, timestamp DESC, content COLLATE NOCASE ASC";
		} else {
			sortOrder = "content COLLATE NOCASE ASC, timestamp DESC, count DESC";
		}

		ContentResolver cr = mContext.getContentResolver();
		return cr.query(TasksContract.History.CONTENT_URI, null, where, args, sortOrder);
	}

	public HistoryItem getItem(int type, String title) {
		// Matches the trimmed title exactly; title must not be null. If several rows match, the
		// one with the highest count, then the newest, is returned.
		String select = "type=" + type + " AND content = ?";
		String[] selectArgs = new String[] {title.trim()};

		String sortOrder = "count DESC, timestamp DESC, content COLLATE NOCASE ASC";

		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(TasksContract.History.CONTENT_URI, null, select, selectArgs, sortOrder);
		HistoryItem item = null;
		if (c != null) {
			if (c.moveToFirst()) {
				item = new HistoryItem();
				item.fromCursor(c);
			}
			c.close();
		}
		return item;
	}

	/**
	 * LIKE only narrows the rows down; the case-insensitive equality check on the parsed email
	 * keeps the real matches. Returns null, never an empty list, when the item has no email,
	 * nothing matches, or no cursor is returned.
	 */
	private ArrayList<HistoryItem> findEmailMatchingAttendeeEntries(HistoryItem newItem) {
		String email = newItem.getEmailFromContent();
		if (email != null) {
			String query = "type = 4 AND (content LIKE ?)";
			String[] selectArgs = new String[] {"%" + email + "%"};

			ContentResolver cr = mContext.getContentResolver();
			Cursor c = cr.query(TasksContract.History.CONTENT_URI, null, query, selectArgs, null);
			ArrayList<HistoryItem> items = null;
			if (c != null) {
				c.moveToPosition(-1);
				items = new ArrayList<>();
				while (c.moveToNext()) {
					HistoryItem item = new HistoryItem();
					item.fromCursor(c);
					if (email.equalsIgnoreCase(item.getEmailFromContent())) {
						items.add(item);
					}
				}
				c.close();
			}
			if (items != null && items.size() > 0) {
				return items;
			}
		}
		return null;
	}

	/**
	 * A single item is returned unchanged. For several items, the merged row takes the first
	 * item's id, the sum of the counts and the latest timestamp, e.g. counts 2 and 3 with
	 * timestamps 100 and 200 give count 5 and timestamp 200. Names are merged pairwise from left
	 * to right. It returns null when the first item has no email.
	 */
	private HistoryItem mergeEmailMatchingAttendeeEntries(ArrayList<HistoryItem> items) {
		if (items == null) {
			return null;
		}
		if (items.size() > 1) {
			HistoryItem mergedItem = new HistoryItem();
			mergedItem.setId(items.get(0).getId());
			mergedItem.setType(4);
			String email = items.get(0).getEmailFromContent();
			if (email == null) {
				return null;
			}
			String name = null;
			int count = 0;
			long latestTimestamp = 0;
			for (int i = 0; i < items.size(); i++) {
				HistoryItem item = items.get(i);
				count += item.getCount();
				latestTimestamp = Math.max(latestTimestamp, item.getTimestamp());
				name = mergeAttendeeContentNames(email, name, item.getNameFromContent());
			}
			mergedItem.setCount(count);
			mergedItem.setTimestamp(latestTimestamp);
			// Without any name the email stands in, giving "email <email>".
			name = TextUtils.isEmpty(name) ? email : name;
			mergedItem.setContent(name + " <" + email + ">");
			return mergedItem;
		} else {
			return items.get(0);
		}
	}

	/**
	 * Picks the better display name for one email. An empty name loses, equal names are kept, and
	 * a name equal to the email loses. A name with an inner space beats one without, e.g. "ann"
	 * versus "Ann Lee" gives "Ann Lee". Otherwise the longer trimmed name wins, and a tie keeps
	 * name1. A null email always gives null.
	 */
	public static String mergeAttendeeContentNames(String email, String name1, String name2) {
		if (email != null) {
			if (TextUtils.isEmpty(name1)) {
				return name2;
			} else if (TextUtils.isEmpty(name2)) {
				return name1;
			} else if (name1.equals(name2)) {
				return name1;
			} else if (name1.equals(email)) {
				return name2;
			} else if (name2.equals(email)) {
				return name1;
			} else if (!name1.trim().contains(" ") && name2.trim().contains(" ")) {
				return name2;
			} else if (name1.trim().contains(" ") && !name2.trim().contains(" ")) {
				return name1;
			} else if (name1.trim().length() < name2.trim().length()) {
				return name2;
			} else {
				return name1;
			}
		}
		return null;
	}

	public void addOrEditItem(HistoryItem item) {
		// Attendee rows are merged by email; all other types are inserted when they have no id and
		// updated otherwise.
		if (item.getType() == 4) {
			ArrayList<HistoryItem> items = findEmailMatchingAttendeeEntries(item);
			if (item.getId() == null) {
				if (items == null) {
					//add new entry
					insertItem(item);
				} else {
					// The new item goes last, so the merged row keeps the id of the first stored
					// match and the unsaved item is never deleted.
					items.add(item);
					HistoryItem mergedItem = mergeEmailMatchingAttendeeEntries(items);
					if (mergedItem != null) {
						deleteDoubleMatches(items, mergedItem);
						updateItem(mergedItem);
					} else {
						//the first matching entry has no email
						updateItem(item);
					}
				}
			} else {
				if (items != null && items.size() > 1) {
					// Drops the stored copy of the edited row so its new values take part in the
					// merge instead of the old ones.
					for (int i = items.size() - 1; i >= 0; i--) {
						if (item.getId().equals(items.get(i).getId())) {
							items.remove(i);
						}
					}
					items.add(item);
					HistoryItem mergedItem = mergeEmailMatchingAttendeeEntries(items);
					if (mergedItem != null) {
						// Forces the edited row's id onto the merged row, so the edited row
						// survives and the other matches are deleted.
						mergedItem.setId(item.getId());
						deleteDoubleMatches(items, mergedItem);
						updateItem(mergedItem);
					} else {
						updateItem(item);
					}
				} else {
					// Only one or no matching row, so there is nothing to merge.
					updateItem(item);
				}
			}
		} else {
			if (item.getId() == null) {
				insertItem(item);
			} else {
				updateItem(item);
			}
		}
	}

	/**
	 * Deletes the matched rows whose id the merged row did not keep. The last element is never
	 * deleted; on the insert path it is the new, unsaved item. Nothing is deleted for a single
	 * item.
	 */
	private void deleteDoubleMatches(ArrayList<HistoryItem> items, HistoryItem mergedItem) {
		if (items.size() > 1) {
			for (int i = 0; i < items.size() - 1; i++) {
				if (!items.get(i).getId().equals(mergedItem.getId())) {
					deleteItem(items.get(i));
				}
			}
		}
	}

	private void insertItem(HistoryItem item) {
		addNameIfEmpty(mContext, item);
		// Always assigns a new random id, replacing any id already set on the item.
		item.setId(UUID.randomUUID().toString());
		ContentValues values = item.toValues();
		ContentResolver cr = mContext.getContentResolver();
		cr.insert(TasksContract.History.CONTENT_URI, values);
	}

	private void updateItem(HistoryItem item) {
		addNameIfEmpty(mContext, item);
		// The row is addressed by appending its id to the content URI; all of the item's values
		// are written.
		Uri uri = TasksContract.History.CONTENT_URI.buildUpon().appendPath(item.getId()).build();
		ContentValues values = item.toValues();

		ContentResolver cr = mContext.getContentResolver();
		cr.update(uri, values, null, null);
	}

	public static void addNameIfEmpty(Context context, HistoryItem item) {
		if (item.getType() == 4) {
			String name = item.getNameFromContent();
			String email = item.getEmailFromContent();

			if (TextUtils.isEmpty(name) || (name != null && name.equals(email))) {
				String content = TextUtils.isEmpty(name) ? email : name;
				//noinspection ConstantConditions
				content += " <" + email + ">";
				item.setContent(content);
			}
		}
	}

	/**
	 * Sets a new random id on each passed item (changing the caller's objects) and inserts all
	 * rows in one bulkInsert call, without matching existing rows.
	 */
	public void bulkInsertTitleLocation(HistoryItem[] items) {
		ContentValues[] values = new ContentValues[items.length];
		for (int i = 0; i < items.length; i++) {
			HistoryItem item = items[i];
			item.setId(UUID.randomUUID().toString());
			values[i] = item.toValues();
		}

		ContentResolver cr = mContext.getContentResolver();
		cr.bulkInsert(TasksContract.History.CONTENT_URI, values);
	}

	public void deleteItem(HistoryItem item) {
		// Unsaved items have no row to delete, so they are skipped.
		if (item.getId() == null) {
			return;
		}
		Uri uri = TasksContract.History.CONTENT_URI.buildUpon().appendPath(item.getId()).build();
		ContentResolver cr = mContext.getContentResolver();
		cr.delete(uri, null, null);
	}

	public void storeTimeZoneInHistoryDatabase(String timeZoneRawName) {
		// type 13: time zones
		HistoryItem historyTimeZone = getItem(13, timeZoneRawName);
		if (historyTimeZone == null) {
			historyTimeZone = new HistoryItem(13, timeZoneRawName);
		}
		// Each call raises the zone's count by one and makes it the newest; addOrEditItem then
		// updates a stored row or inserts a new one.
		historyTimeZone.setCount(historyTimeZone.getCount() + 1);
		historyTimeZone.setTimestamp(System.currentTimeMillis());
		addOrEditItem(historyTimeZone);
	}

	public ArrayList<TimeZoneItem> loadHistoryTimeZones(boolean sortByOffset,
														String currentFirstElementRawName,
														String countryCode) {
		ArrayList<TimeZoneItem> historyItems = new ArrayList<>();

		// Newest first (sort 1). Zone ids that TimeZoneUtil cannot resolve are skipped, and the
		// result is an empty list rather than null when nothing is found.
		ArrayList<HistoryItem> timeZoneItems = getItems(13, 1);
		if (timeZoneItems != null && timeZoneItems.size() > 0) {
			for (HistoryItem item : timeZoneItems) {
				TimeZoneItem timeZoneItem = TimeZoneUtil.getTimeZoneItemById(item.getContent(), false, sortByOffset, currentFirstElementRawName, countryCode);
				if (timeZoneItem != null) {
					historyItems.add(timeZoneItem);
				}
			}
		}

		return historyItems;
	}
}
