/*
 * Lets the user pick a country, and for some countries a region, then has a download service fetch
 * holiday data and turns it into a new local calendar filled with all-day events. onCreate builds
 * parallel arrays of display names and codes. A list click records the choice into mFilePath and
 * starts HolidaysDownloadIntentService with a pending result. onActivityResult then either swaps
 * the list to the returned regions (mMode 1) or parses the returned lines into events through
 * static helpers that share one UTC Calendar. addHolidaysCalendar inserts the calendar before
 * bulk-inserting its events, and the dialog closes through finish or callFinish on the hosting
 * DialogActivity.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.schoolholidays.HolidaysDownloadIntentService;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.LocationUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.NetworkUtil;
import com.welmerel.bizcal.util.SharedDateTimeUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.calendar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class HolidaysDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener{

    /**
     * Request code for the pending result given to the download service; onActivityResult only
     * acts on results carrying it.
     */
    public static final int REQUEST_CODE = 1442;

    public static final String BUNDLE_STARTED_FROM_MENU = "started_from_menu";
    public static final String BUNDLE_SCHOOL_HOLIDAYS = "school_holidays";

    private DialogActivity mActivity;

    private boolean mStartedFromMenu;
    private boolean mSchoolHolidays;

    private ListView mListView;
    private ListPickerDialogAdapter mListAdapter;
    private ProgressBar mProgressBar;
    private String[] mRegionsHolidays, mCountryCodesHolidays, mCountriesHolidays;

    /**
     * 0 while the list shows countries, 1 after the service returned a region list; it drives both
     * getTitle and how onItemClick reads the clicked position.
     */
    private int mMode = 0;
    /**
     * mSelectedRegionBelgium keeps the label shown in the list for Belgium while mSelectedRegion
     * holds the fixed name from setRegionByPositionForBelgium; mSelectedRegion stays null when no
     * region step happened.
     */
    private String mSelectedCountry, mSelectedRegion, mSelectedCountryCode, mSelectedRegionBelgium;
    /**
     * Key sent to the service and suffix of the calendar account name: the country code, plus '_'
     * and the sanitized region after a region click, e.g. 'be_Flandre'.
     */
    private String mFilePath;

    /**
     * Arguments read back in onCreate, where both flags default to false when absent.
     */
    public static Bundle createBundle(boolean startedFromMenu, boolean schoolHolidays) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_STARTED_FROM_MENU, startedFromMenu);
        bundle.putBoolean(BUNDLE_SCHOOL_HOLIDAYS, schoolHolidays);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            mStartedFromMenu = getArguments().getBoolean(BUNDLE_STARTED_FROM_MENU, false);
            mSchoolHolidays = getArguments().getBoolean(BUNDLE_SCHOOL_HOLIDAYS, false);
        }

        // The cast requires the hosting activity to be a DialogActivity, whose finish(int, Intent)
        // and createPendingResult are used later.
        mActivity = (DialogActivity)getActivity();

        // The three arrays are read as parallel by index: entry i of each describes the same
        // country, so they must keep the same order and length.
        String[] countries = getResources().getStringArray(R.array.holidays_countries);
        String[] countryCodesIso = getResources().getStringArray(R.array.country_codes_iso_3166);
        String[] countryCodesHolidays = getResources().getStringArray(R.array.holidays_country_codes);

        // Localize the name of Belgium for French and Dutch
        String language = Locale.getDefault().getLanguage();
        if(language.equals("fr") || language.equals("nl")) {
            for (int i = 0; i < countries.length; i++) {
                if(countries[i].equals("Belgium")) {
                    countries[i] = language.equals("fr") ? "Belgique" : "België";
                    break;
                }
            }
        }

        Set<String> countriesWithSchoolHolidays = SettingsHelper.Setup.getCountriesWithSchoolHolidays(mActivity);

        // In school mode the arrays are sized to the school-holiday country set, otherwise to all
        // countries; both loops below fill the next free slot via startPosition.
        mCountryCodesHolidays = new String[(mSchoolHolidays) ? countriesWithSchoolHolidays.size() : countries.length];
        mCountriesHolidays = new String[(mSchoolHolidays) ? countriesWithSchoolHolidays.size() : countries.length];
        int startPosition = 0;

        // The user's country is placed first so it heads the list; the second loop adds the rest
        // in resource order and skips it, so it appears once. If the user's country is not in the
        // ISO list, no entry is moved ahead.
        String userCountry = LocationUtil.getUserCountry(mActivity).toLowerCase();
        for(int i = 0; i < countryCodesIso.length; i++) {
            if (countryCodesIso[i].equals(userCountry) &&
                    (countriesWithSchoolHolidays.contains(userCountry) || !mSchoolHolidays)) {
                // School mode keeps the ISO code itself and public mode uses the holiday code at
                // the same index, so mCountryCodesHolidays[k] always matches
                // mCountriesHolidays[k].
                mCountryCodesHolidays[startPosition] = (mSchoolHolidays) ? userCountry : countryCodesHolidays[i];
                mCountriesHolidays[startPosition] = countries[i];
                startPosition++;
                break;
            }
        }

        for(int i = 0; i < countryCodesIso.length; i++) {

            if(!countryCodesIso[i].equals(userCountry) &&
                    (countriesWithSchoolHolidays.contains(countryCodesIso[i]) || !mSchoolHolidays)) {
                mCountryCodesHolidays[startPosition] = (mSchoolHolidays) ? countryCodesIso[i] : countryCodesHolidays[i];
                mCountriesHolidays[startPosition] = countries[i];
                startPosition++;
            }
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.dialog_holidays, container, false);
        // The adapter shows the country names built in onCreate; the clicked position indexes the
        // parallel code array in onItemClick.
        mListAdapter = new ListPickerDialogAdapter(mActivity, this, mCountriesHolidays, false, false);
        mListView = (ListView) layout.findViewById(R.id.holidays_list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner is added to the activity's root layout at child index 1 and hidden until a
        // download starts; onItemClick and onActivityResult toggle it against mDialogContent.
        ViewGroup relativeLayout = (ViewGroup) mActivity.findViewById(R.id.dialog_root_layout);
        mProgressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyle);
        mProgressBar.setVisibility(View.GONE);
        relativeLayout.addView(mProgressBar, 1);
    }

    @Override
    public String getTitle(Resources res) {
        // Mode 0 asks for a country, with a different string when getActiveStore returns 7; after
        // the region list arrives, refreshActionBar re-reads this and shows the region prompt.
        if(mMode == 0) {
            return res.getString((StoreUtil.getActiveStore() != 7) ? R.string.select_country : R.string.select_country_region);
        } else {
            return res.getString(R.string.select_region);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View parentView, int position, long id) {
        // Without a connection nothing is downloaded: a toast is shown and the dialog closes
        // through finish(false).
        if (NetworkUtil.checkNetworkConnection(mActivity)) {

            if(mMode == 0) {
                mSelectedCountry = mCountriesHolidays[position];
                mSelectedCountryCode = mCountryCodesHolidays[position];
                // Picking a country resets mFilePath to just its code, which is what the service
                // receives for the first request.
                mFilePath = mSelectedCountryCode;
            } else if(mMode == 1) {
                // For Belgium the stored region is chosen by position, not by the shown text, so
                // the path stays the same whatever language the list uses.
                if("be".equals(mFilePath)) {
                    mSelectedRegionBelgium = mRegionsHolidays[position];
                    mSelectedRegion = setRegionByPositionForBelgium(position);
                } else {
                    mSelectedRegion = mRegionsHolidays[position];
                }
                // Worked example: 'be' with position 1 becomes 'be_Wallonie-en-Brussel', as
                // replaceSpecialChars turns spaces into '-' and 'ë' into 'e'.
                mFilePath += "_" + replaceSpecialChars(mSelectedRegion);
            }

            startHolidaysDownloadService();

            // The list is hidden while waiting, so it cannot be clicked again until the service
            // answers.
            mDialogContent.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

        } else {
            Toast.makeText(mActivity, R.string.request_failed, Toast.LENGTH_LONG).show();
            finish(false);
        }
    }

    private void startHolidaysDownloadService() {
        // createPendingResult makes the service's reply arrive as an activity result with
        // REQUEST_CODE, which onActivityResult below checks for before reading 'is_regions' and
        // 'lines'.
        PendingIntent pendingIntent = mActivity.createPendingResult(REQUEST_CODE, new Intent(), 0);
        Intent serviceIntent = new Intent(mActivity.getApplicationContext(), HolidaysDownloadIntentService.class);
        serviceIntent.putExtra("file_path", mFilePath);
        serviceIntent.putExtra("country_code", mSelectedCountryCode);
        serviceIntent.putExtra("pending_result", pendingIntent);
        serviceIntent.putExtra("school_holidays", mSchoolHolidays);
        mActivity.startService(serviceIntent);
    }

    private boolean addHolidaysCalendar(ArrayList<Event> events) {

        // Account names join the type prefix with mFilePath, e.g. 'holidays_account_de' or
        // 'school_holidays_be_Flandre', so each country or region maps to one calendar.
        String accountName = (mSchoolHolidays) ? "school_holidays" :
                "holidays_account";
        accountName += "_"+mFilePath;

        // Existing calendars are loaded by prefix only; a matching full account name means this
        // selection was already added, so nothing is inserted and false is returned.
        ArrayList<CalendarModel> holidaysCalendars = CalendarLoaderHelper.loadHolidaysCalendars(mActivity,
                (!mSchoolHolidays) ? "holidays_account" :
                        "school_holidays");

        for(CalendarModel holidaysCalendar : holidaysCalendars) {
            if(holidaysCalendar.getAccountName().equals(accountName)) {
                int message = (mSchoolHolidays) ? R.string.school_holidays_calendar_already_exists :
                        R.string.public_holidays_calendar_already_exists;
                Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        int color;
        // School calendars take a colour by how many already exist: none gives the first colour,
        // one the second, two or more the third; public ones use the default colour.
        if(mSchoolHolidays) {
            if(holidaysCalendars.size() == 0) {
                color = mActivity.getResources().getColor(R.color.first_school_holiday_calendar_color);
            } else if(holidaysCalendars.size() == 1) {
                color = mActivity.getResources().getColor(R.color.second_school_holiday_calendar_color);
            } else {
                color = mActivity.getResources().getColor(R.color.third_school_holiday_calendar_color);
            }
        } else {
            color = mActivity.getResources().getColor(R.color.default_holiday_calendar_color);
        }

        CalendarModel calendarModel = new CalendarModel();
        calendarModel.setAccountName(accountName);
        calendarModel.setAccountType(CalendarContract.ACCOUNT_TYPE_LOCAL);
        // The display name uses the country when no region was picked, the shown Belgian label for
        // 'be_' paths, otherwise the region name.
        String region = (mSelectedRegion == null) ? mSelectedCountry : (mFilePath.startsWith("be_")) ? mSelectedRegionBelgium : mSelectedRegion;
        int holidaysCalendarString = (mSchoolHolidays) ? R.string.school_holidays_country_or_region : R.string.holidays_country_or_region;
        calendarModel.setName(mActivity.getString(holidaysCalendarString, region));
        calendarModel.setFavorite(225);
        calendarModel.setVisible(true);
        calendarModel.setColor(color);
        calendarModel.setOriginalColor(calendarModel.getColor());
        // The insert has to finish first, since fillHolidaysCalendar links each event to the
        // calendar's id.
        calendarModel.insertBlocking(mActivity);

        fillHolidaysCalendar(mActivity, calendarModel, events);

        // The last-update time is stored only while it is still 0, so it marks the first calendar
        // of each kind and later additions leave it unchanged.
        if(mSchoolHolidays && SettingsHelper.Setup.getLastUpdateSchoolHolidays(mActivity) == 0) {
            SettingsHelper.Setup.setLastUpdateSchoolHolidays(mActivity, System.currentTimeMillis());
        } else if(!mSchoolHolidays && SettingsHelper.Setup.getLastUpdatePublicHolidays(mActivity) == 0) {
            SettingsHelper.Setup.setLastUpdatePublicHolidays(mActivity, System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Each event is tied to the calendar's id and account type before conversion, and all rows go
     * in one bulkInsert. A SecurityException, such as when calendar access is not granted, is only
     * logged, so the calendar then stays empty and the caller is not told.
     */
    public static void fillHolidaysCalendar(Context context, CalendarModel calendar, ArrayList<Event> events) {
        try {
            ArrayList<ContentValues> valuesArrayList = new ArrayList<>();
            for(Event event : events) {
                event.setCollectionId(calendar.getId());
                event.setAccountType(calendar.getAccountType());
                valuesArrayList.add(event.toValues(true, false, context));
            }
            context.getContentResolver().bulkInsert(CalendarContract.Events.CONTENT_URI, valuesArrayList.toArray(new ContentValues[0]));
        } catch(SecurityException e) {
            LogUtil.logException(e);
        }
    }

    @Override
    public void callFinish() {
        // Closing without a choice reports RESULT_CANCELED with no data.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * The toast only appears when opened from the menu and a calendar was made; the activity gets
     * RESULT_OK with an empty intent whatever isCreated is.
     */
    public void finish(boolean isCreated) {
        Intent resultIntent = new Intent();

        if(mStartedFromMenu && isCreated) {
            int message = (mSchoolHolidays) ? R.string.school_holidays_calendar_added : R.string.holidays_calendar_added;
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }

        mActivity.finish(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Makes a region name usable in a file path: apostrophes are dropped, separators and spaces
     * become '-', and the listed accented letters are spelled in ASCII. ': ' and ', ' are replaced
     * before plain spaces, so 'A: B' becomes 'A-B' rather than 'A:-B'. Characters not listed pass
     * through unchanged.
     */
    public static String replaceSpecialChars(String value) {
        value = value.replace("'", "");
        value = value.replace(": ", "-");
        value = value.replace(", ", "-");
        value = value.replace(" ", "-");
        // E.g. 'Baden-Württemberg' becomes 'Baden-Wuerttemberg'.
        value = value.replace("ä", "ae");
        value = value.replace("ö", "oe");
        value = value.replace("Ö", "Oe");
        value = value.replace("ü", "ue");
        value = value.replace("ß", "ss");
        value = value.replace("ó", "o");
        value = value.replace("ñ", "n");
        value = value.replace("í", "i");
        value = value.replace("ç", "c");
        value = value.replace("é", "e");
        value = value.replace("ę", "e");
        value = value.replace("ś", "s");
        value = value.replace("ń", "n");
        value = value.replace("ą", "a");
        value = value.replace("ł", "l");
        value = value.replace("ď", "d");
        value = value.replace("å", "a");
        value = value.replace("Å", "A");
        value = value.replace("ž", "z");
        value = value.replace("ě", "e");
        value = value.replace("ř", "r");
        value = value.replace("š", "s");
        value = value.replace("á", "a");
        value = value.replace("ů", "u");
        value = value.replace("č", "c");
        value = value.replace("ý", "y");
        value = value.replace("Č", "C");
        value = value.replace("Ž", "Z");
        value = value.replace("ň", "n");
        value = value.replace("Ú", "U");
        value = value.replace("Š", "S");
        value = value.replace("ø", "o");
        value = value.replace("Ø", "O");
        value = value.replace("æ", "ae");
        value = value.replace("Æ", "Ae");
        value = value.replace("ë", "e");
        return value;
    }

    /**
     * Each line must be 'title,start,end' with exactly three comma parts; any other line makes the
     * whole method return null, which onActivityResult reports as an error. The end date is pushed
     * one day forward so the all-day event covers the last day.
     */
    public static ArrayList<Event> getSchoolHolidayItems(ArrayList<String> lines, String countryCode) {
        ArrayList<Event> items = new ArrayList<>();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        // One UTC Calendar is reused for every date; processDate overwrites only year, month and
        // day, so each timestamp keeps the time of day set here.
        Calendar calendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance(timeZone));

        for(String line : lines) {
            String[] parts = line.split(",");
            if(parts.length != 3) {
                return null;
            }

            BaseItem item = new Event();
            item.setTitle(getTitleInProperLanguage(parts[0].trim(), countryCode));
            item.setDtstart(processDate(parts[1].trim(), calendar, false));
            item.setDtend(processDate(parts[2].trim(), calendar, true));
            item.setAllDay(true);
            item.setTimeZone(timeZone.getID());

            items.add((Event) item);
        }

        return items;

    }

    /**
     * Lines are 'title,date'; splitting at the last comma lets the title itself contain commas,
     * and a line without any comma makes the result null. Start and end use the same date with the
     * end pushed one day forward, giving a one-day all-day event.
     */
    public static ArrayList<Event> getPublicHolidayItems(ArrayList<String> lines, String countryCode) {
        ArrayList<Event> items = new ArrayList<>();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = SharedDateTimeUtil.setToMidnight(Calendar.getInstance(timeZone));

        for(String line : lines) {

            int lastColonPosition = line.lastIndexOf(",");

            if(lastColonPosition == -1) {
                return null;
            }

            String title = line.substring(0, lastColonPosition);
            String date = line.substring(lastColonPosition + 1);
            title = getTitleInProperLanguage(title, countryCode);

            BaseItem item = new Event();
            item.setTitle(title);
            item.setDtstart(processDate(date.trim(), calendar, false));
            item.setDtend(processDate(date.trim(), calendar, true));
            item.setAllDay(true);
            item.setTimeZone(timeZone.getID());

            items.add((Event) item);
        }

        return items;
    }

    private static String getTitleInProperLanguage(String title, String countryCode) {

        // For these codes titles hold several translations separated by '/', in the listed
        // language order; 'bel' and 'be' share the Belgian order, and other codes keep the title
        // as is.
        switch (countryCode) {
            case "sgp":
                return parseTitleForLanguage(title, new String[]{"zh", "ms", "ta"});
            case "che":
                return parseTitleForLanguage(title, new String[]{"de", "fr", "it"});
            case "can":
                return parseTitleForLanguage(title, new String[]{"en", "fr"});
            case "bel":
            case "be":
                return parseTitleForLanguage(title, new String[]{"nl", "fr", "de"});
            default:
                return title;
        }
    }

    /**
     * Returns the part for the device language only when that language is listed and the title
     * splits into exactly as many parts as languages; otherwise the full title. E.g. for 'can' a
     * title 'X / Y' on a French device yields 'Y'.
     */
    private static String parseTitleForLanguage(String title, String[] languageCodes) {
        String language = Locale.getDefault().getLanguage();

        if(!Arrays.asList(languageCodes).contains(language)) {
            return title;
        }

        if(title.contains("/")) {
            String[] lang = title.split("/");
            if(lang.length == languageCodes.length) {
                for(int i = 0; i < lang.length; i++) {
                    if(languageCodes[i].equals(language)) {
                        return lang[i].trim();
                    }
                }
            }
        }

        return title;
    }

    /**
     * Parses day.month.year using the first and last dot; the month is lowered by 1 because
     * Calendar months start at 0, so month 1 becomes 0. With icsAllDayEnd the following day is
     * returned as an exclusive end. A string without dots or with non-digits throws instead of
     * returning null.
     */
    private static long processDate(String dateString, Calendar calendar, boolean icsAllDayEnd) {
        int firstDotPosition = dateString.indexOf(".");
        int lastDotPosition = dateString.lastIndexOf(".");
        int day = Integer.parseInt(dateString.substring(0, firstDotPosition));
        int month = Integer.parseInt(dateString.substring(firstDotPosition + 1, lastDotPosition)) - 1;
        int year = Integer.parseInt(dateString.substring(lastDotPosition + 1));

        calendar.set(year, month, day);
        if(icsAllDayEnd) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // Result received from download service, which reports success with result code 0
            if(resultCode == 0) {

                // 'is_regions' tells whether the country needs a region step; 'lines' holds either
                // region names or holiday lines.
                boolean isRegions = data.getBooleanExtra("is_regions", false);
                ArrayList<String> lines = data.getStringArrayListExtra("lines");

                // A missing list is ignored without changing the screen.
                if(lines == null) {
                    return;
                }

                if(isRegions) {
                    // Switching to mode 1 reuses the same list view for region names; the next
                    // click appends the region to mFilePath and downloads again.
                    mRegionsHolidays = lines.toArray(new String[0]);
                    mMode = 1;
                    mListAdapter = new ListPickerDialogAdapter(mActivity, this, mRegionsHolidays, false, false);
                    mListView.setAdapter(mListAdapter);
                    mListView.setOnItemClickListener(this);
                    mDialogContent.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    refreshActionBar();
                } else {

                    ArrayList<Event> items;
                    // The parser follows the dialog's type, and mSelectedCountryCode picks which
                    // translation rules apply to the titles.
                    if(mSchoolHolidays) {
                        items = getSchoolHolidayItems(lines, mSelectedCountryCode);
                    } else {
                        items = getPublicHolidayItems(lines, mSelectedCountryCode);
                    }

                    // null means a line had the wrong shape, so no calendar is created and an
                    // error toast is shown.
                    if(items == null) {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(mActivity, R.string.error_try_again, Toast.LENGTH_LONG).show();
                        finish(false);
                    } else {
                        boolean isCreated = addHolidaysCalendar(items);
                        finish(isCreated);
                    }

                }

            } else {
                // Any non-zero result code from the service is treated as a failed download.
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.error_try_again, Toast.LENGTH_LONG).show();
                finish(false);
            }
        }
    }

    /**
     * Maps the clicked Belgian row to the fixed region name used in the file path: position 0
     * gives 'Flandre', every other position the second name.
     */
    private String setRegionByPositionForBelgium(int position) {
        if(position == 0) {
            return "Flandre";
        } else {
            return "Wallonië en Brussel";
        }
    }
}
