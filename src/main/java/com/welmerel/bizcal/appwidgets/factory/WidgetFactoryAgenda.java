/*
 * Builds the agenda list for a widget by loading events and tasks over day windows starting today.
 * The windows grow until enough items are found, and each window can have its item-less days
 * filled with placeholder rows. The collected items are then filtered, optionally de-duplicated,
 * scanned for phone numbers and email addresses, and given list headers. onDataSetChanged stores
 * the result in the inherited mItems unless the factory was told not to reload and already holds
 * items. loadItems can also be called directly, optionally running the base refresh first.
 */
package com.welmerel.bizcal.appwidgets.factory;

import android.content.Context;
import android.os.Binder;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.content.AgendaAdapter;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class WidgetFactoryAgenda extends WidgetFactory {

	WidgetFactoryAgenda(Context context, int appWidgetId, WidgetProperties widgetProperties, boolean initItems) {
		super(context, appWidgetId, widgetProperties, initItems, null);
	}

	public WidgetFactoryAgenda(Context context, int appWidgetId, WidgetProperties widgetProperties, boolean textOnlyHeader, List<BaseItem> previewItems, boolean doNotLoadItemsInDataChanged) {
		super(context, appWidgetId, widgetProperties, textOnlyHeader, previewItems);
		// With this flag set, onDataSetChanged keeps the items already present, such as preview
		// items, and loads only while mItems is null.
		mDoNotLoadItemsInDataChanged = doNotLoadItemsInDataChanged;
	}


    @Override
    public void onDataSetChangedWithoutDataLoading() {
        super.onDataSetChangedWithoutDataLoading();
    }

	@Override
	public void onDataSetChanged() {
		super.onDataSetChanged();

		if (!mDoNotLoadItemsInDataChanged || mItems == null) {
			// Without widget properties nothing is loaded and mItems keeps its previous value.
			if (mWidgetProperties != null) {
				// Load the calendar items and parse them
				mItems = loadItems(false);
			}
		}
	}

	public List<BaseItem> loadItems(boolean performOnDataSetChanged) {

		if (performOnDataSetChanged) {
			super.onDataSetChanged();
		}

		ArrayList<BaseItem> totalList = new ArrayList<>();


		int dStartJulianDay = SharedDateTimeUtil.getJulianDay(mCalendarToday);
		// The first window covers seven days: today and the next six.
		int dEndJulianDay = dStartJulianDay + 6;
		int i = 1;


		// Clears the caller's binder identity so the data queries run as this app; it is restored
		// after the loop.
		long prevTime = Binder.clearCallingIdentity();

		int hideAllDaysFormat = mWidgetProperties.getHideAllDay();
		Calendar tempCal = Calendar.getInstance();
		int currJulianDay = SharedDateTimeUtil.getJulianDay(tempCal);
		long currTime = tempCal.getTimeInMillis();
		boolean hideAllDays = false;
		// A format of 1 always hides all-day items and 0 never does. A format of 2 or more hides
		// them once a cutoff hour of 8 + 2 * (format - 2) has passed today, so 2 means 08:00 and 4
		// means 12:00.
		if (hideAllDaysFormat == 1) {
			hideAllDays = true;
		} else if (hideAllDaysFormat >= 2) {
			tempCal.set(Calendar.MINUTE, 0);
			tempCal.set(Calendar.SECOND, 0);
			tempCal.set(Calendar.HOUR_OF_DAY, 8 + 2 * (hideAllDaysFormat - 2));
			if (tempCal.getTimeInMillis() < currTime) {
				hideAllDays = true;
			}
		}


		boolean hideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(mContext);

		// Load growing day ranges until enough items are found
		do {

			// Individual calendar and task list selections are passed only when the matching
			// setting equals 1, and null is passed otherwise.
			ArrayList<BaseItem>[] lists = ItemLoaderHelper.load(mContext, dStartJulianDay, dEndJulianDay, null, hideDeclinedEvents, mWidgetProperties.isHideCompletedTasks(), mWidgetProperties.isShowOverdueTasks(),
					mWidgetProperties.getCalendarsUseApp() == 1 ? mWidgetProperties.getCalendarsIndividual() : null, mWidgetProperties.getTaskListsUseApp() == 1 ? mWidgetProperties.getTaskListsIndividual() : null,
					mWidgetProperties.getCalendarsUseApp() != 0, mWidgetProperties.getTaskListsUseApp() != 0, mWidgetProperties.isShowSubTask(),
					mWidgetProperties.getBirthdaysUseApp() != 1, mWidgetProperties.getBirthdaysUseApp() == 2, mWidgetProperties.isHideCancelledEvents());

			// Only the list at index 1 is used; the other entries of the result are ignored.
			if (lists.length > 1 && lists[1] != null) {

				ArrayList<BaseItem> newItems = filterMultiDayItems(lists[1], mWidgetProperties.getShowMultiDayItems(), currJulianDay, Settings.Agenda.getAgendaEventsOverMidnight(mContext));

				if (mWidgetProperties.isShowEmptyDays()) {
					// Empty days are filled per window, using this window's own start and end
					// days.
					addEmptyDays(newItems, dStartJulianDay, dEndJulianDay);
				}

				totalList.addAll(newItems);
			}

			// Windows grow by 14 more days each pass: days 0–6, 7–20, 21–48 and 49–90 after today,
			// and so on. Loading stops once 100 items, placeholders included, are collected or
			// after nine windows, the last ending at today + 510.
			dStartJulianDay = dEndJulianDay + 1;
			dEndJulianDay += 14 * i;
			i++;
		} while (totalList.size() < 100 && i < 10);

		Binder.restoreCallingIdentity(prevTime);

		// Filtering uses the time, day and all-day decision captured before loading, not the
		// moment the loop ends.
		ArrayList<BaseItem> filteredItems = filterItems(totalList, -1, mWidgetProperties.isShowSubTask(), currTime, hideAllDays, currJulianDay, false);

		//filter event out with same name at same time
		if (Settings.Ui.getFilterOutDuplicates(mContext)) {
			filteredItems = EventLoader2.filterOutDuplicates(filteredItems);
		}

		parsePhoneNumbersAndEmailAddresses(filteredItems);

		// When empty days are shown, a "no more events" row is inserted before the first item if
		// that item starts after today. With no-due tasks shown, leading tasks without a due date
		// are skipped first, so the row lands after them.
		if (mWidgetProperties.isShowEmptyDays() && filteredItems != null && filteredItems.size() > 0) {
			int position = 0;

			if (mWidgetProperties.isShowNodueTasks()) {
				while (position < filteredItems.size() && filteredItems.get(position) instanceof Task && !((Task) filteredItems.get(position)).hasDueDate()) {
					position++;
				}
			}

			if (filteredItems.get(position).getStartDay() > mJulianToday) {
				BaseItem noEventsItem = AgendaAdapter.getEmptyDayDummyItem(mJulianToday);
				noEventsItem.setTitle(mContext.getString(R.string.widget_no_more_events));
				filteredItems.add(position, noEventsItem);
			}
		}

		addListHeaders(filteredItems);

		return filteredItems;
	}

	/**
	 * Walks the items in start-day order and inserts a placeholder before an item for each earlier
	 * day not yet covered, then appends placeholders up to the end day. For example, a window of
	 * days 10–16 with items on days 10 and 13 gets placeholders for days 11 and 12 before the
	 * day-13 item, then days 14 to 16 at the end. A list with no items gets one placeholder per
	 * day.
	 */
	private void addEmptyDays(ArrayList<BaseItem> items, int startJulianDay, int endJulianDay) {
		if (items != null) {
			if (items.size() > 0) {
				int position = 0;
				ListIterator<BaseItem> iterator = items.listIterator();
				while (iterator.hasNext()) {
					// position tracks the iterator's index, because iterator.add shifts later
					// elements; get() then peeks at the next item without advancing the iterator.
					BaseItem item = items.get(position);

					while (startJulianDay < item.getStartDay()) {
						iterator.add(getEmptyDayDummyItem(startJulianDay));
						startJulianDay++;
						position++;
					}

					// Several items on the same day leave startJulianDay at the day after them, so
					// no placeholder is added between them.
					startJulianDay = item.getStartDay() + 1;
					iterator.next();
					position++;
				}

				if (startJulianDay <= endJulianDay) {
					while (startJulianDay <= endJulianDay) {
						iterator.add(getEmptyDayDummyItem(startJulianDay));
						startJulianDay++;
					}
				}
			} else {
				while (startJulianDay <= endJulianDay) {
					items.add(getEmptyDayDummyItem(startJulianDay));
					startJulianDay++;
				}
			}
		}
	}

	/**
	 * These rows carry the plain no-events title, unlike the "no more events" row added in
	 * loadItems.
	 */
	private BaseItem getEmptyDayDummyItem(int julianDay) {
		BaseItem item = AgendaAdapter.getEmptyDayDummyItem(julianDay);
		item.setTitle(mContext.getString(R.string.widget_no_events));
		return item;
	}
}
