/*
 * Builds the calendar entries for the manage screen from the loaded calendar list, adding bare
 * entries that carry only an account name and the LOCAL type for the holiday, local and (when
 * enabled) school-holiday accounts. One pass records the highest favorite value and the last list
 * position of each of those three local account groups. Each bare entry is then spliced in right
 * after its group, or appended at the end when the group has no calendars. The entries and the
 * favorite maximum are returned together in an AsyncTaskLoaderItemsWrapper.
 */
package com.welmerel.bizcal.ui.content.manage;

import android.content.Context;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;

import java.util.ArrayList;

abstract class ManageFragmentLoaderHelper {

    /**
     * Returns null only for a null context; otherwise the array always holds at least the holiday
     * and local entries, even when no calendars load.
     */
    static AsyncTaskLoaderItemsWrapper loadCalendars(Context context, boolean showSchoolHolidays) {

        ArrayList<CalendarModel> fullCalendarList;


        if (null == context)
            return null;

        fullCalendarList = CalendarLoaderHelper.loadCalendarsList(context, false, true, false, false);


        // Copy the calendars and insert entries for the local, holiday and school holiday accounts.
        final ArrayList<CalendarModel> calendarList = new ArrayList<>();

        // Starting at -1 makes an empty calendar list report -1 as its favorite maximum.
        int maxCalendarFavorite = -1;
        String accountName = null;
        String accountType = null;
        int accountIndexLocalCalendar = -1, accountIndexHolidayCalendar = -1, accountIndexSchoolHolidayCalendar = -1;

        for(CalendarModel calendar : fullCalendarList) {

            if((null == accountName && null == accountType) || !calendar.getAccountType().equals(accountType) || !calendar.getAccountName().equals(accountName)) {

                accountName = calendar.getAccountName();
                accountType = calendar.getAccountType();

            }
            calendarList.add(calendar);
        }

        if (calendarList.size() > 0) {
            for (int i = 0; i < calendarList.size(); i++) {
                BaseCollection c = calendarList.get(i);
                maxCalendarFavorite = Math.max(c.getFavorite(), maxCalendarFavorite);

                // Only named local-account calendars are matched, and each later match overwrites
                // the index, so holiday calendars at 1 and 2 leave index 2.
                if(c.isLocalCalendarAccount() && null != c.getAccountName()){
                    if(c.getAccountName().startsWith("holidays_account")){
                        accountIndexHolidayCalendar = i;
                    }
                    else if(c.getAccountName().startsWith("school_holidays")){
                        accountIndexSchoolHolidayCalendar = i;
                        // An existing school-holiday calendar turns the school-holiday entry on
                        // even when the caller passed false.
                        showSchoolHolidays = true;
                    }
                    else if(c.isLocalCalendarAccount()){
                        accountIndexLocalCalendar = i;
                    }
                }
            }
        }

        CalendarModel holidayCalendar = new CalendarModel();
        holidayCalendar.setAccountName("holidays_account");
        holidayCalendar.setAccountType("LOCAL");

        if(accountIndexHolidayCalendar != -1) {
            // Inserting at index + 1 places the entry after the group's last calendar and shifts
            // later items right, so the other recorded indices are raised by one: holidays at 2
            // and local at 5 give an insert at 3 and a local index of 6.
            calendarList.add(accountIndexHolidayCalendar + 1, holidayCalendar);
            if(accountIndexLocalCalendar != -1){
                accountIndexLocalCalendar++;
            }
            if(accountIndexSchoolHolidayCalendar != -1){
                accountIndexSchoolHolidayCalendar ++;
            }

        }

        CalendarModel schoolHolidaysCalendar = new CalendarModel();

        if(showSchoolHolidays){
            schoolHolidaysCalendar.setAccountName("school_holidays");
            schoolHolidaysCalendar.setAccountType("LOCAL");

            if(accountIndexSchoolHolidayCalendar != -1) {
                // Inserted after the last school-holiday calendar, which shifts the local index by
                // one as above.
                calendarList.add(accountIndexSchoolHolidayCalendar + 1, schoolHolidaysCalendar);

                if(accountIndexLocalCalendar != -1){
                    accountIndexLocalCalendar++;
                }

            }
        }


        CalendarModel localAccountCalendar = new CalendarModel();
        localAccountCalendar.setAccountName("local_account");
        localAccountCalendar.setAccountType("LOCAL");

        if(accountIndexLocalCalendar != -1) {
            calendarList.add(accountIndexLocalCalendar + 1, localAccountCalendar);
        }

        // Groups with no calendars get their entry appended in holiday, school-holiday, local
        // order, so an empty load returns just these entries.
        if(accountIndexHolidayCalendar == -1) {
            calendarList.add(holidayCalendar);
        }
        if(showSchoolHolidays && accountIndexSchoolHolidayCalendar == -1) {
            calendarList.add(schoolHolidaysCalendar);
        }
        if(accountIndexLocalCalendar == -1) {
            calendarList.add(localAccountCalendar);
        }

        return new AsyncTaskLoaderItemsWrapper(calendarList.toArray(new CalendarModel[0]), maxCalendarFavorite);

    }
}
