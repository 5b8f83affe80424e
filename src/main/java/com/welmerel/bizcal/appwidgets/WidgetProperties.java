/*
 * Holds the display options of one app widget: which events, tasks and birthdays to show, layout
 * choices, font sizes and a full set of colors. The two-argument constructor builds the per-theme
 * color arrays first, then copies current values from the Settings helpers, then applies fixed
 * defaults chosen by WidgetType, and last enlarges sizes on one matching display. Every color
 * field, and every int flag stored beside the colors, is an array with one slot per theme, filled
 * from WidgetThemeColors. Its accessors read and write only the slot for the current theme index.
 * setTheme rebuilds all of those arrays, so it must run before any per-theme color is customised.
 */
package com.welmerel.bizcal.appwidgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;

import java.util.Locale;
import java.util.Set;

public class WidgetProperties {
	/**
	 * Only the two-argument constructor assigns this field, and there is no setter, so it stays
	 * null for instances made with the no-argument constructor.
	 */
	private WidgetType widgetType;

	private int dateStarts;
	private int hideAllDay = 0;
	private int eventVisibility;
	private int calendarsUseApp = 0;
	private String[] calendarsIndividual;
    private int taskListsUseApp;
    private String[] taskListsIndividual;
	private int birthdaysUseApp;
	private int listLayout;
	private boolean listShowEndTime = true;
	private boolean listShowLocation = true;
	private boolean dateShow = true;
	/**
	 * The font size fields, and colorBoxSize, start at 100. The two-argument constructor replaces
	 * them with 110, or 120 for the title, when isSamsungS8HighRes returns true.
	 */
	private int fontSizeTitle = 100;
	private int fontSizeTime = 100;
	private int fontSizeDay = 100;
	private int theme = 0;
	private boolean showEventTaskButton = true;
	private boolean showTaskButton = false;
	private boolean showVoiceInputButton = false;
    private int showPrevNextList;
	private boolean showConfigurationButton = true;
	private boolean showReloadButton = true;
	private int fontSizeEventTask = 100;
	private boolean showStartTime;
	private boolean showSaturday = true;
	private boolean showSunday = true;
	private boolean showWeekNumbers = false;
	private boolean showWeekdayBar = true;
    /**
     * This field initialiser and setDayProListSizeDefault both use 33, so changing the default for
     * constructed widgets means changing both places.
     */
    private int dayProListSize = 33;
    /**
     * The two-argument constructor replaces 3 with the int that DateTimeUtil derives from the
     * agenda all-day indicator setting, so 3 survives only with the no-argument constructor.
     */
    private int allDayIndicators = 3;
    private int monthViewStarts = 0;
    private boolean showEmptyDays = false;

	private int fontSizeLocation = 100;

	private int daysToShow = 7;
	private int daysToScroll = 7;
	private boolean showTimeBar = true;
	private boolean hideCompletedTasks;
	private boolean showOverdueTasks;
	private int sortOrder = 0;
    private boolean mShowSubTask = false;

	private int colorBoxLayout;
	private int colorBoxSize = 100;

	private boolean listShowReminder = false;

    /**
     * Holds -1 for every non-agenda widget built by the two-argument constructor; agenda widgets
     * take the agenda multi-day setting instead.
     */
    private int mShowMultiDayItems;

	private boolean showNodueTasks = false;

	private int monthGridLayout = 1;

	/**
	 * Each array from here on has one entry per theme, in the order getThemeParameter lists the
	 * theme tables. Getters and setters touch only the entry picked by theme, so an edit made
	 * under one theme leaves the other themes' entries unchanged.
	 */
	private int colorButtons[];
	private int colorTextListHeader[];
	private int colorTextTitle[];
	private int colorTextTimeAndLocation[];
	private int colorTextDate[];
	private int colorBackground[];
	private int colorBackgroundToday[] ;
	private int colorBackgroundTodayList[];
	private int colorTextWeekdays[];
	private int colorTextDaynumbers[];
	/**
	 * These flag arrays store 1 or 0 per theme. Their boolean getters treat exactly 1 as true and
	 * any other stored value as false; the same holds for headerDivider and colorizeTitle.
	 */
	private int dimBackground[];
	private int useIndividualWeekdaysBackground[];
	private int colorMonday[];
	private int colorTuesday[];
	private int colorWednesday[];
	private int colorThursday[];
	private int colorFriday[];
	private int colorSaturday[];
	private int colorSunday[];
	private int colorWeekAllDay[];
	private int colorDivider[];
	private int headerDivider[];
	private int backgroundTransparency[];
	private int colorizeTitle[];
	private int colorListBackground[];
	private int colorBackgroundDayProSidebar[];
	private int colorBackgroundDayProDay[];
	private int colorTimeline[];
    private int colorDayProHeadlines[];
    private int colorDayProText[];

	/**
	 * These four values are copied from the time and week settings when the object is constructed,
	 * so later changes to those settings do not reach an existing instance.
	 */
	private int weekStartTime;
	private int weekEndTime;
	private int weekStartsAt;
	private int showWeekAllDayLines;

	private boolean showFullTitle;

	private boolean shrinkContent = true;

	private boolean dayproShowWeather;
	private boolean dayproShowTasks;
	private boolean dayproShowBirthdays;
	private int fontSizeDayProTitle = 100;
	private int fontSizeDayProTime = 100;

	/**
	 * The week-view color arrays follow the same per-theme scheme and are filled from parameter
	 * indexes 34 to 37.
	 */
	private int[] colorWeekBGTimeline;
	private int[] colorWeekHours;
    private int[] colorWeekBGFooter;
    private int[] colorWeekButtonsPrevNext;

	private boolean showHeaderAddButtons = true;
	private boolean indentHeader = true;

	private boolean listShowLocationButton;
	private boolean listShowPostponeButton;
    private boolean listShowPhoneButton;
    private boolean listShowEmailButton;
	private boolean hideTaskCheckBox = false;
	private boolean hideCancelledEvents = false;
	private int monthViewNumberOfWeeks = 6;

	/**
	 * Only the theme color arrays are built here. widgetType stays null and every settings-derived
	 * field keeps its field initialiser or Java default, so color getters work but getWidgetType
	 * returns null.
	 */
	public WidgetProperties() {
		setThemeParameters();
	}

	/**
	 * The theme arrays must exist before setBackgroundTransparencyDefault runs at the end, because
	 * it writes into backgroundTransparency. A widgetType other than MONTH, WEEK or AGENDA makes
	 * setDateStartsDefault throw IllegalArgumentException. A null widgetType reaches that switch
	 * unchanged and fails there with a NullPointerException, since the earlier settings calls do
	 * not use the type.
	 */
	public WidgetProperties(WidgetType widgetType, Context context) {
		this.widgetType = widgetType;
		setThemeParameters();
		
		setShowOverdueTasks(Settings.Ui.getTasksShowOverdueToday(context));
		setWeekStartTime(Settings.Time.getStartTime(context));
		setWeekEndTime(Settings.Time.getEndTime(context));
		setWeekStartsAt(Settings.Week.getWeekViewStartsAt(context));
		setShowWeekAllDayLines(Settings.Week.getWeekViewAllDayLines(context));
		setShowFullTitle(Settings.Agenda.getAgendaShowFullTitle(context));

		// Weather stays off whatever the settings say; only a later setDayproShowWeather(true)
		// call turns it on.
		setDayproShowWeather(false);
		setDayproShowTasks(Settings.Day.getDayShowTasks(context));
		setDayproShowBirthdays(Settings.Day.getDayShowBirthdays(context));

        setAllDayIndicators(Settings.Agenda.getAgendaAlldayIndicator(context));
        setMonthViewStarts(Settings.Month.getMonthViewStartWith(context));

		setDateStartsDefault(widgetType);
		setWidgetTypeTaskDefault(widgetType);
		setHideCompletedTasksDefault(widgetType, context);
		setEventVisibilityDefault(widgetType);
		setColorBoxLayoutDefault(widgetType);
		setListLayoutDefault(widgetType);
		setListShowLocationButtonDefault(widgetType);
        setListShowPhoneButtonDefault(widgetType);
        setListShowEmailButtonDefault(widgetType);
        setShowEmptyDaysDefault(widgetType, context);
		setShowWeekNumbersDefault(widgetType,context);
		setListShowLinkedContactButtonDefault(widgetType, context);
		setShowMultiDayItemsDefault(widgetType, context);
		setListShowPostponeButtonDefault(widgetType, false);
        setDayProListSizeDefault(widgetType, false);
        setShowPrevNextIcons(widgetType);
        setShowStartTimeDefault(widgetType);
		setBackgroundTransparencyDefault(widgetType);

		// This check runs after all the defaults, so its sizes replace the field defaults of 100
		// rather than being overwritten by them.
		if (isSamsungS8HighRes(context)) {
			// Larger sizes for the Samsung S8 high-resolution mode
			setColorBoxSize(110);
			setFontSizeDay(110);
			setFontSizeDayProTime(110);
			setFontSizeDayProTitle(110);
			setFontSizeEventTask(110);
			setFontSizeLocation(110);
			setFontSizeTime(110);
			setFontSizeTitle(120);
		}
	}

    /**
     * Creates fresh arrays for every color and flag field from the theme tables, so any per-theme
     * value changed through a setter is lost each time this runs. Each field maps to one fixed
     * parameter index, and a table entry added for a new field needs a matching line here.
     */
    private void setThemeParameters() {
        colorBackground = getThemeParameter(0);
        colorTextDate = getThemeParameter(1);
        colorTextTitle = getThemeParameter(2);
        colorTextTimeAndLocation = getThemeParameter(3);
        colorButtons = getThemeParameter(5);
        colorTextListHeader = getThemeParameter(6);
        colorBackgroundToday = getThemeParameter(7);
        colorBackgroundTodayList = getThemeParameter(25);
        colorTextWeekdays = getThemeParameter(8);
        colorTextDaynumbers = getThemeParameter(9);
        dimBackground = getThemeParameter(10);
        useIndividualWeekdaysBackground = getThemeParameter(11);
        colorMonday = getThemeParameter(12);
        colorTuesday = getThemeParameter(13);
        colorWednesday = getThemeParameter(14);
        colorThursday = getThemeParameter(15);
        colorFriday = getThemeParameter(16);
        colorSaturday = getThemeParameter(17);
        colorSunday = getThemeParameter(18);
        colorWeekAllDay = getThemeParameter(19);
        colorDivider = getThemeParameter(20);
        headerDivider = getThemeParameter(21);
        backgroundTransparency = getThemeParameter(22);
        colorizeTitle = getThemeParameter(23);
        colorListBackground = getThemeParameter(24);

        // Day Pro
        colorBackgroundDayProSidebar = getThemeParameter(29);
        colorBackgroundDayProDay = getThemeParameter(30);
        colorTimeline = getThemeParameter(31);
        colorDayProHeadlines = getThemeParameter(32);
        colorDayProText = getThemeParameter(33);

        colorWeekBGTimeline = getThemeParameter(34);
        colorWeekHours = getThemeParameter(35);
        colorWeekBGFooter = getThemeParameter(36);
		colorWeekButtonsPrevNext = getThemeParameter(37);
    }

    /**
     * Collects entry parameterIndex from each of the 14 theme tables into a new array, so a theme
     * number is a position in this list: 0 takes the dark table, 1 the light table, and so on.
     * Every table needs more than parameterIndex entries or this throws
     * ArrayIndexOutOfBoundsException. A new theme must be appended here for its index to resolve.
     */
    private int[] getThemeParameter(int parameterIndex) {
        return new int[] {
                WidgetThemeColors.APPWIDGET_THEME_DARK[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_LIGHT[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_BLACK_ON_WHITE[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_WHITE_ON_BLACK[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_PHANTOM_DARK[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_PHANTOM_LIGHT[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_CARRIBEANFLAIR[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_MOTHERNATURE[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_NIGHTSKY[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_VIOLETBLOOM[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_RED_HORIZON[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_WARM_SUNRISE[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_BLUE_DIAMOND[parameterIndex],
                WidgetThemeColors.APPWIDGET_THEME_IRISH_COFFEE[parameterIndex]
        };
    }

	public WidgetType getWidgetType() {
		return widgetType;
	}

	/**
	 * Sets taskListsUseApp to 0 for every widget type.
	 */
	private void setWidgetTypeTaskDefault(WidgetType widgetType) {
		setTaskListsUseApp(0);
	}

    /**
     * Only agenda widgets read the agenda multi-day setting; month and week widgets get -1.
     */
    private void setShowMultiDayItemsDefault(WidgetType widgetType, Context context) {
        if (widgetType == WidgetType.AGENDA) {
            setShowMultiDayItems(Settings.Agenda.getAgendaMultiDayEvents(context));
        } else {
            setShowMultiDayItems(-1);
        }
    }

	/**
	 * Month, week and agenda widgets all start at 42. Any other enum constant throws and aborts
	 * construction, so a new WidgetType needs a case here before it can be built.
	 */
	private void setDateStartsDefault(WidgetType widgetType) {
		switch (widgetType) {
			case MONTH:
			case WEEK:
			case AGENDA:
				setDateStarts(42);
				break;
			default:
				throw new IllegalArgumentException("WidgetProperties: Illegal WidgetType");
		}
	}

	/**
	 * Takes the app-wide hide-completed-tasks setting for every widget type.
	 */
	private void setHideCompletedTasksDefault(WidgetType widgetType, Context context) {
		setHideCompletedTasks(Settings.Ui.getTasksHideCompleted(context));
	}

	/**
	 * Agenda widgets follow the agenda show-empty-days setting; month and week widgets never show
	 * empty days by default.
	 */
	private void setShowEmptyDaysDefault(WidgetType widgetType, Context context) {
        if (widgetType == WidgetType.AGENDA) {
            setShowEmptyDays(Settings.Agenda.getAgendaShowEmptyDays(context));
        } else {
            setShowEmptyDays(false);
        }
    }

	/**
	 * Like the other fixed defaults below it, this gives every widget type the same value; here
	 * eventVisibility is set to 1.
	 */
	private void setEventVisibilityDefault(WidgetType widgetType) {
		setEventVisibility(1);
	}

	private void setColorBoxLayoutDefault(WidgetType widgetType) {
		setColorBoxLayout(3);
	}

	private void setListLayoutDefault(WidgetType widgetType) {
		setListLayout(2);
	}

	private void setListShowLocationButtonDefault(WidgetType widgetType) {
		setListShowLocationButton(true);
	}

    private void setListShowPhoneButtonDefault(WidgetType widgetType) {
        setListShowPhoneButton(true);
    }

    private void setListShowEmailButtonDefault(WidgetType widgetType) {
        setListShowEmailButton(true);
    }

	private void setListShowPostponeButtonDefault(WidgetType widgetType, boolean useApp) {
        setListShowPostponeButton(true);
	}

	private void setListShowLinkedContactButtonDefault(WidgetType widgetType, Context context) {
		if (widgetType == WidgetType.AGENDA) {
			setListShowPostponeButton(Settings.Agenda.getAgendaShowLinkedContact(context));
		} else {
			setListShowPostponeButton(false);
		}
	}

	private void setDayProListSizeDefault(WidgetType widgetType, boolean useApp) {
        setDayProListSize(33);
	}

    /**
     * Month widgets get 2 and every other type gets 3.
     */
    private void setShowPrevNextIcons(WidgetType widgetType) {
        if (widgetType == WidgetType.MONTH) {
            setShowPrevNextList(2);
        } else {
            setShowPrevNextList(3);
        }
    }

	/**
	 * The start-time flag begins false for every widget type.
	 */
	private void setShowStartTimeDefault(WidgetType widgetType) {
		setShowStartTime(false);
	}

	/**
	 * Reads parameter 22 of the current theme through APPWIDGET_THEMES and stores it in that
	 * theme's slot. During construction theme is still 0, so only slot 0 is written, and a later
	 * setTheme call discards it again.
	 */
	private void setBackgroundTransparencyDefault(WidgetType widgetType) {
		setBackgroundTransparency(WidgetThemeColors.APPWIDGET_THEMES[theme][22]);
	}

	/**
	 * Returns false for a null context. Otherwise it needs all four tests to pass: screen width
	 * divided by height must equal one fixed ratio exactly, height must be at least 1384 pixels,
	 * the lower-cased manufacturer must equal a fixed name, and the device name must start with a
	 * fixed prefix. Width is divided by height, so a display reported in landscape gives a ratio
	 * above 1 and never matches.
	 */
	public static boolean isSamsungS8HighRes(Context context) {
		boolean isS8HighRes = false;
		if (context != null) {
			Resources r = context.getResources();
			// Locale.US keeps the lower-casing independent of the device's default locale, so
			// locale-specific case rules cannot change the comparison. The device prefix test
			// below stays case-sensitive.
			String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
			String device = Build.DEVICE;
			// Multiplying by 1f makes the pixel counts floats, so the division below is not
			// integer division; integer division would yield 0 for every screen taller than it is
			// wide.
			float height = r.getDisplayMetrics().heightPixels * 1f;
			float width = r.getDisplayMetrics().widthPixels * 1f;

			if (width / height == 0.52023119f && height >= 1384f && "samsung".equals(manufacturer) && device.startsWith("dream")) {
				isS8HighRes = true;
			}
		}
		return isS8HighRes;
	}

	public int getDateStarts() {
		return dateStarts;
	}

	public void setDateStarts(int dateStarts) {
		this.dateStarts = dateStarts;
	}
	
    public int getHideAllDay() {
		return hideAllDay;
	}
    public void setHideAllDay(int hideAllDay) {
		this.hideAllDay = hideAllDay;
	}

	public int getEventVisibility() {
		return eventVisibility;
	}
	public void setEventVisibility(int eventVisibility) {
		this.eventVisibility = eventVisibility;
	}

    public int getCalendarsUseApp() {
        return calendarsUseApp;
    }
    public void setCalendarsUseApp(int calendarsUseApp) {
        this.calendarsUseApp = calendarsUseApp;
    }

	public String[] getCalendarsIndividual() {
		return calendarsIndividual;
	}

    public int getTaskListsUseApp() {
        return taskListsUseApp;
    }
    public void setTaskListsUseApp(int taskListsUseApp) {
        this.taskListsUseApp = taskListsUseApp;
    }

	public String[] getTaskListsIndividual() {
		return taskListsIndividual;
	}

    public int getBirthdaysUseApp() {
        return birthdaysUseApp;
    }
    public void setBirthdaysUseApp(int birthdaysUseApp) {
        this.birthdaysUseApp = birthdaysUseApp;
    }

	public int getListLayout() {
		return listLayout;
	}
	public void setListLayout(int listLayout) {
		this.listLayout = listLayout;
	}

	public boolean isListShowEndTime() {
		return listShowEndTime;
	}

	public void setListShowEndTime(boolean listShowEndTime) {
		this.listShowEndTime = listShowEndTime;
	}

	public boolean isListShowLocation() {
		return listShowLocation;
	}

	public void setListShowLocation(boolean listShowLocation) {
		this.listShowLocation = listShowLocation;
	}

	public boolean isListShowLocationButton() {
		return listShowLocationButton;
	}

	public void setListShowLocationButton(boolean listShowLocationButton) {
		this.listShowLocationButton = listShowLocationButton;
	}

    public boolean isListShowPostponeButton() {
		return listShowPostponeButton;
	}

	public void setListShowPostponeButton(boolean listShowPostponeButton) {
		this.listShowPostponeButton = listShowPostponeButton;
	}

	public boolean isDateShow() {
		return dateShow;
	}

	public void setDateShow(boolean dateShow) {
		this.dateShow = dateShow;
	}

	public int getFontSizeTitle() {
		return fontSizeTitle;
	}

	public void setFontSizeTitle(int fontSizeTitle) {
		this.fontSizeTitle = fontSizeTitle;
	}

	public int getFontSizeTime() {
		return fontSizeTime;
	}

	public void setFontSizeTime(int fontSizeTime) {
		this.fontSizeTime = fontSizeTime;
	}

	public int getTheme() {
		return theme;
	}

	/**
	 * Stores the new index, then rebuilds every color array from the theme tables, discarding
	 * custom colors and flags set earlier for any theme. Callers must therefore call this before
	 * applying saved color overrides, or the overrides are reset. The index is not range-checked:
	 * a value outside 0 to 13 makes the next color getter or setter throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setTheme(int theme) {
		this.theme = theme;
        setThemeParameters();
	}

	/**
	 * Every color getter returns the slot for the current theme, so its result changes when
	 * setTheme switches theme even without any color setter call.
	 */
	public int getColorBackground() {
		return colorBackground[theme];
	}

	public void setColorBackground(int colorBackground) {
		this.colorBackground[theme] = colorBackground;
	}

	/**
	 * Keeps the red, green and blue of the current background, replaces only the alpha, then
	 * stores and returns the result. For example, a background of 0xFF336699 with alpha 128
	 * becomes 0x80336699. The old alpha is dropped, not combined with the new one.
	 */
	public int setColorBackgroundTransparency(int alpha) {
		int transparentColor = Color.argb(alpha, Color.red(getColorBackground()), Color.green(getColorBackground()), Color.blue(getColorBackground()));
		setColorBackground(transparentColor);
		return transparentColor;
	}

	public int getColorTextDate() {
		return colorTextDate[theme];
	}

	public void setColorTextDate(int colorTextDate) {
		this.colorTextDate[theme] = colorTextDate;
	}

	public int getColorTextTitle() {
		return colorTextTitle[theme];
	}

	public void setColorTextTitle(int colorTextTitle) {
		this.colorTextTitle[theme] = colorTextTitle;
	}

	public int getColorTextTimeAndLocation() {
		return colorTextTimeAndLocation[theme];
	}

	public void setColorTextTimeAndLocation(int colorTextTimeAndLocation) {
		this.colorTextTimeAndLocation[theme] = colorTextTimeAndLocation;
	}

	public int getColorButtons() {
		return colorButtons[theme];
	}

	public void setColorButtons(int colorButtons) {
		this.colorButtons[theme] = colorButtons;
	}

	public int getColorTextListHeader() {
		return colorTextListHeader[theme];
	}

	public void setColorTextListHeader(int colorTextListHeader) {
		this.colorTextListHeader[theme] = colorTextListHeader;
	}

	public int getColorBackgroundToday() {
		return colorBackgroundToday[theme];
	}

	public void setColorBackgroundToday(int colorBackgroundToday) {
		this.colorBackgroundToday[theme] = colorBackgroundToday;
	}

	/**
	 * Replaces the alpha of the current theme's today highlight the same way
	 * setColorBackgroundTransparency does, storing and returning the new color.
	 */
	public int setColorBackgroundTodayTransparency(int alpha) {
		int transparentColor = Color.argb(alpha, Color.red(getColorBackgroundToday()), Color.green(getColorBackgroundToday()), Color.blue(getColorBackgroundToday()));
		setColorBackgroundToday(transparentColor);
		return transparentColor;
	}

    public int getColorBackgroundTodayList() {
        return colorBackgroundTodayList[theme];
    }

    public void setColorBackgroundTodayList(int colorBackgroundTodayList) {
        this.colorBackgroundTodayList[theme] = colorBackgroundTodayList;
    }

    /**
     * Same alpha replacement for the today color used in lists; only the current theme's slot
     * changes.
     */
    public int setColorBackgroundTodayListTransparency(int alpha) {
        int transparentColor = Color.argb(alpha, Color.red(getColorBackgroundTodayList()), Color.green(getColorBackgroundTodayList()), Color.blue(getColorBackgroundTodayList()));
        setColorBackgroundTodayList(transparentColor);
        return transparentColor;
    }

	public int  getColorTextWeekdays() {
		return colorTextWeekdays[theme];
	}

	public void setColorTextWeekdays(int colorTextWeekdays) {
		this.colorTextWeekdays[theme] = colorTextWeekdays;
	}

	public int  getColorTextDaynumbers() {
		return colorTextDaynumbers[theme];
	}

	public void setColorTextDaynumbers(int colorTextDaynumbers) {
		this.colorTextDaynumbers[theme] = colorTextDaynumbers;
	}

	/**
	 * True only when the stored flag is exactly 1; the initial flag comes from the theme tables,
	 * not from a field initialiser.
	 */
	public boolean getDimBackground() {
		return dimBackground[theme] == 1;
	}

	public void setDimBackground(boolean dimBackground) {
		this.dimBackground[theme] = dimBackground ? 1 : 0;
	}

	public boolean getUseIndividualWeekdaysBackground() {
		return useIndividualWeekdaysBackground[theme] == 1;
	}

	public void setUseIndividualWeekdaysBackground(boolean useIndividualWeekdaysBackground) {
		this.useIndividualWeekdaysBackground[theme] = useIndividualWeekdaysBackground ? 1 : 0;
	}

	public int  getColorMonday() {
		return colorMonday[theme];
	}

	public void setColorMonday(int colorMonday) {
		this.colorMonday[theme] = colorMonday;
	}

	public int  getColorTuesday() {
		return colorTuesday[theme];
	}

	public void setColorTuesday(int colorTuesday) {
		this.colorTuesday[theme] = colorTuesday;
	}

	public int  getColorWednesday() {
		return colorWednesday[theme];
	}

	public void setColorWednesday(int colorWednesday) {
		this.colorWednesday[theme] = colorWednesday;
	}

	public int  getColorThursday() {
		return colorThursday[theme];
	}

	public void setColorThursday(int colorThursday) {
		this.colorThursday[theme] = colorThursday;
	}

	public int  getColorFriday() {
		return colorFriday[theme];
	}

	public void setColorFriday(int colorFriday) {
		this.colorFriday[theme] = colorFriday;
	}

	public int  getColorSaturday() {
		return colorSaturday[theme];
	}

	public void setColorSaturday(int colorSaturday) {
		this.colorSaturday[theme] = colorSaturday;
	}

	public int  getColorSunday() {
		return colorSunday[theme];
	}

	public void setColorSunday(int colorSunday) {
		this.colorSunday[theme] = colorSunday;
	}

	public int getFontSizeDay() {
		return fontSizeDay;
	}

	public void setFontSizeDay(int fontSizeDay) {
		this.fontSizeDay = fontSizeDay;
	}

	public boolean isShowConfigurationButton() {
		return showConfigurationButton;
	}

	public void setShowConfigurationButton(boolean showConfigurationButton) {
		this.showConfigurationButton = showConfigurationButton;
	}

	public int getMonthGridLayout() {
		return monthGridLayout;
	}

	public void setMonthGridLayout(int monthGridLayout) {
		this.monthGridLayout = monthGridLayout;
	}

	public int getFontSizeEventTask() {
		return fontSizeEventTask;
	}

	public void setFontSizeEventTask(int fontSizeEventTask) {
		this.fontSizeEventTask = fontSizeEventTask;
	}

	public boolean isShowStartTime() {
		return showStartTime;
	}

	public void setShowStartTime(boolean showStartTime) {
		this.showStartTime = showStartTime;
	}

	public boolean isShowSaturday() {
		return showSaturday;
	}

	public void setShowSaturday(boolean showSaturday) {
		this.showSaturday = showSaturday;
	}

	public boolean isShowSunday() {
		return showSunday;
	}

	public void setShowSunday(boolean showSunday) {
		this.showSunday = showSunday;
	}

	public boolean isShowWeekdayBar() {
		return showWeekdayBar;
	}

	public void setShowWeekdayBar(boolean showWeekdayBar) {
		this.showWeekdayBar = showWeekdayBar;
	}

	public int getFontSizeLocation() {
		return fontSizeLocation;
	}

	public void setFontSizeLocation(int fontSizeLocation) {
		this.fontSizeLocation = fontSizeLocation;
	}

	public int  getDaysToShow() {
		return daysToShow;
	}

	public void setDaysToShow(int daysToShow) {
		this.daysToShow = daysToShow;
	}

	public int  getDaysToScroll() {
		return daysToScroll;
	}

	public void setDaysToScroll(int daysToScroll) {
		this.daysToScroll = daysToScroll;
	}

	public boolean isShowTimeBar() {
		return showTimeBar;
	}

	public void setShowTimeBar(boolean showTimeBar) {
		this.showTimeBar = showTimeBar;
	}

	public boolean isHideCompletedTasks() {
		return hideCompletedTasks;
	}

	public void setHideCompletedTasks(boolean hideCompletedTasks) {
		this.hideCompletedTasks = hideCompletedTasks;
	}

	public boolean isShowOverdueTasks() {
		return showOverdueTasks;
	}

	public void setShowOverdueTasks(boolean showOverdueTasks) {
		this.showOverdueTasks = showOverdueTasks;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public boolean isShowEventTaskButton() {
		return showEventTaskButton;
	}

	public void setShowEventTaskButton(boolean showEventTaskButton) {
		this.showEventTaskButton = showEventTaskButton;
	}

    public boolean isShowTaskButton() {
        return showTaskButton;
    }

    public void setShowTaskButton(boolean showTaskButton) {
        this.showTaskButton = showTaskButton;
    }

	public boolean isShowVoiceInputButton() {
		return showVoiceInputButton;
	}

	public void setShowVoiceInputButton(boolean showVoiceInputButton) {
		this.showVoiceInputButton = showVoiceInputButton;
	}

	public boolean isListShowReminder() {
		return listShowReminder;
	}

	public void setListShowReminder(boolean listShowReminder) {
		this.listShowReminder = listShowReminder;
	}

	public boolean isShowWeekNumbers() {
		return showWeekNumbers;
	}

	public void setShowWeekNumbers(boolean showWeekNumbers) {
		this.showWeekNumbers = showWeekNumbers;
	}

	/**
	 * Month widgets read the month week-number setting and week widgets the week setting; agenda
	 * widgets always start without week numbers.
	 */
	private void setShowWeekNumbersDefault(WidgetType widgetType, Context context) {
		if (widgetType == WidgetType.MONTH) {
			setShowWeekNumbers(Settings.Month.getShowWeekNumbers(context));
		} else if (widgetType == WidgetType.WEEK) {
			setShowWeekNumbers(Settings.Week.getWeekShowWeekNumbers(context));
		} else {
			setShowWeekNumbers(false);
		}
	}

    public boolean isShowSubTask() {
        return mShowSubTask;
    }

    public void setShowSubTask(boolean showSubTask) {
        mShowSubTask = showSubTask;
    }

	/**
	 * Returns -1 for month and week widgets built by the two-argument constructor unless a caller
	 * sets another value.
	 */
	public int getShowMultiDayItems() {
		return mShowMultiDayItems;
	}

	public void setShowMultiDayItems(int showMultiDayItems) {
		mShowMultiDayItems = showMultiDayItems;
	}

	public boolean isShowNodueTasks() {
		return showNodueTasks;
	}

	public void setShowNodueTasks(boolean showNodueTasks) {
		this.showNodueTasks = showNodueTasks;
	}

	public int getWeekStartTime() {
		return weekStartTime;
	}

	public void setWeekStartTime(int weekStartTimeHour) {
		this.weekStartTime = weekStartTimeHour;
	}

	public int getWeekEndTime() {
		return weekEndTime;
	}

	public void setWeekEndTime(int weekEndTimeHour) {
		this.weekEndTime = weekEndTimeHour;
	}

	public int getWeekStartsAt() {
		return this.weekStartsAt;
	}

	public void setWeekStartsAt(int weekStartsAt) {
		this.weekStartsAt = weekStartsAt;
	}

	public int getShowWeekAllDayLines() {
		return showWeekAllDayLines;
	}

	public void setShowWeekAllDayLines(int showWeekAllDayLines) {
		this.showWeekAllDayLines = showWeekAllDayLines;
	}

	public int getColorBoxLayout() {
		return colorBoxLayout;
	}

	public void setColorBoxLayout(int colorBoxLayout) {
		this.colorBoxLayout = colorBoxLayout;
	}

	public int getColorBoxSize() {
		return colorBoxSize;
	}

	public void setColorBoxSize(int colorBoxSize) {
		this.colorBoxSize = colorBoxSize;
	}

	public boolean isShowFullTitle() {
		return showFullTitle;
	}

	public void setShowFullTitle(boolean showFullTitle) {
		this.showFullTitle = showFullTitle;
	}

	public int getColorWeekAllDay() {
		return this.colorWeekAllDay[theme];
	}

	public void setColorWeekAllDay(int colorWeekAllDay) {
		this.colorWeekAllDay[theme] = colorWeekAllDay;
	}

	/**
	 * Replaces only the alpha of the all-day color for the current theme, then stores and returns
	 * the result, e.g. 0xFF00FF00 with alpha 64 gives 0x4000FF00.
	 */
	public int setColorWeekAllDayTransparency(int alpha) {
		int transparentColor = Color.argb(alpha, Color.red(getColorWeekAllDay()), Color.green(getColorWeekAllDay()), Color.blue(getColorWeekAllDay()));
		setColorWeekAllDay(transparentColor);
		return transparentColor;
	}

	public int getColorDivider() {
		return colorDivider[theme];
	}

	public void setColorDivider(int colorDivider) {
		this.colorDivider[theme] = colorDivider;
	}

	/**
	 * Converts the per-theme 1 or 0 flag into a boolean; any value other than 1 reads as false.
	 */
	public boolean getHeaderDivider() {
		return headerDivider[theme] == 1;
	}

	public void setHeaderDivider(boolean headerDividerEnabled) {
		this.headerDivider[theme] = headerDividerEnabled ? 1 : 0;
	}

	public boolean isShowReloadButton() {
		return showReloadButton;
	}

	public void setShowReloadButton(boolean showReloadButton) {
		this.showReloadButton = showReloadButton;
	}

	/**
	 * Per-theme value like the colors; during construction the default is written only into slot
	 * 0, the slot for theme 0.
	 */
	public int getBackgroundTransparency() {
		return backgroundTransparency[theme];
	}

	public void setBackgroundTransparency(int backgroundTransparency) {
		this.backgroundTransparency[theme] = backgroundTransparency;
	}

	public boolean getColorizeTitle() {
		return colorizeTitle[theme] == 1;
	}

	public void setColorizeTitle(boolean colorizeTitle) {
		this.colorizeTitle[theme] = colorizeTitle ? 1 : 0;
	}

	public int getColorListBackground() {
		return colorListBackground[theme];
	}

	public void setColorListBackground(int colorListBackground) {
		this.colorListBackground[theme] = colorListBackground;
	}

	/**
	 * Alpha replacement for the list background of the current theme; the red, green and blue
	 * parts stay as they were.
	 */
	public int setColorListBackgroundTransparency(int alpha) {
		int transparentColor = Color.argb(alpha, Color.red(getColorListBackground()), Color.green(getColorListBackground()), Color.blue(getColorListBackground()));
		setColorListBackground(transparentColor);
		return transparentColor;
	}

	public boolean isShrinkContent() {
		return shrinkContent;
	}

	public void setShrinkContent(boolean shrinkContent) {
		this.shrinkContent = shrinkContent;
	}

    public int getColorBackgroundDayProSidebar() {
        return colorBackgroundDayProSidebar[theme];
    }

    public void setColorBackgroundDayProSidebar(int color) {
        colorBackgroundDayProSidebar[theme] = color;
    }

    /**
     * Alpha replacement for the sidebar background of the current theme, returned so the caller
     * can use the stored color directly.
     */
    public int setColorBackgroundDayProSidebarTransparency(int alpha) {
        int transparentColor = Color.argb(alpha, Color.red(getColorBackgroundDayProSidebar()), Color.green(getColorBackgroundDayProSidebar()), Color.blue(getColorBackgroundDayProSidebar()));
        setColorBackgroundDayProSidebar(transparentColor);
        return transparentColor;
    }

    public int getColorBackgroundDayProDay() {
        return colorBackgroundDayProDay[theme];
    }

    public void setColorBackgroundDayProDay(int color) {
        colorBackgroundDayProDay[theme] = color;
    }

    /**
     * Alpha replacement for the day-area background of the current theme, following the same steps
     * as the other transparency setters.
     */
    public int setColorBackgroundDayProDayTransparency(int alpha) {
        int transparentColor = Color.argb(alpha, Color.red(getColorBackgroundDayProDay()), Color.green(getColorBackgroundDayProDay()), Color.blue(getColorBackgroundDayProDay()));
        setColorBackgroundDayProDay(transparentColor);
        return transparentColor;
    }

    public int getColorTimeline() {
        return colorTimeline[theme];
    }

    public void setColorTimeline(int color) {
        colorTimeline[theme] = color;
    }

    public void setColorDayProHeadlines(int color) {
        colorDayProHeadlines[theme] = color;
    }

	/**
	 * Enable weather entries in DayPro Widget
     */
	public boolean isDayproShowWeather() {
		return dayproShowWeather;
	}

	public void setDayproShowWeather(boolean dayproShowWeather) {
		this.dayproShowWeather = dayproShowWeather;
	}

	/**
	 * Enable task entries in DayPro Widget
     */
	public boolean isDayproShowTasks() {
		return dayproShowTasks;
	}

	public void setDayproShowTasks(boolean dayproShowTasks) {
		this.dayproShowTasks = dayproShowTasks;
	}

	/**
	 * Enable birthday entries in DayPro Widget
     */
	public boolean isDayproShowBirthdays() {
		return dayproShowBirthdays;
	}

	public void setDayproShowBirthdays(boolean dayproShowBirthdays) {
		this.dayproShowBirthdays = dayproShowBirthdays;
	}

	public int getFontSizeDayProTitle() {
		return fontSizeDayProTitle;
	}

	public void setFontSizeDayProTitle(int fontSizeDayProTitle) {
		this.fontSizeDayProTitle = fontSizeDayProTitle;
	}

	public int getFontSizeDayProTime() {
		return fontSizeDayProTime;
	}

	public void setFontSizeDayProTime(int fontSizeDayProTime) {
		this.fontSizeDayProTime = fontSizeDayProTime;
	}

    public int getDayProListSize() {
        return dayProListSize;
    }

    public void setDayProListSize(int dayProListSize) {
        this.dayProListSize = dayProListSize;
    }

    public int getColorDayProText() {
        return colorDayProText[theme];
    }

    public void setColorDayProText(int colorDayProText) {
        this.colorDayProText[theme] = colorDayProText;
    }

    public int getShowPrevNextList() {
        return showPrevNextList;
    }

    public void setShowPrevNextList(int showPrevNextList) {
        this.showPrevNextList = showPrevNextList;
    }

    public int getColorWeekBGTimeline() {
        return colorWeekBGTimeline[theme];
    }

    public void setColorWeekBGTimeline(int color) {
        colorWeekBGTimeline[theme] = color;
    }

    /**
     * Alpha replacement for the week timeline background; only the current theme's slot is
     * written.
     */
    public int setColorWeekBGTimelineTransparency(int alpha) {
        int transparentColor = Color.argb(alpha, Color.red(getColorWeekBGTimeline()), Color.green(getColorWeekBGTimeline()), Color.blue(getColorWeekBGTimeline()));
        setColorWeekBGTimeline(transparentColor);
        return transparentColor;
    }

    public int getColorWeekHours() {
        return colorWeekHours[theme];
    }

    public void setColorWeekHours(int color) {
        colorWeekHours[theme] = color;
    }

    public int getColorWeekBGFooter() {
        return colorWeekBGFooter[theme];
    }

    public void setColorWeekBGFooter(int color) {
        colorWeekBGFooter[theme] = color;
    }

    /**
     * Alpha replacement for the week footer background; only the current theme's slot is written.
     */
    public int setColorWeekBGFooterTransparency(int alpha) {
        int transparentColor = Color.argb(alpha, Color.red(getColorWeekBGFooter()), Color.green(getColorWeekBGFooter()), Color.blue(getColorWeekBGFooter()));
        setColorWeekBGFooter(transparentColor);
        return transparentColor;
    }

	public int getColorWeekButtonsPrevNext() {
		return colorWeekButtonsPrevNext[theme];
	}

	public void setColorWeekButtonsPrevNext(int color) {
		colorWeekButtonsPrevNext[theme] = color;
	}

    public int getAllDayIndicators() {
        return allDayIndicators;
    }

    /**
     * Takes the set form of the setting and stores the single int that
     * DateTimeUtil.transformAllDayIndicatorInt derives from it, so getAllDayIndicators returns
     * that int rather than the set.
     */
    public void setAllDayIndicators(Set<?> allDayIndicators) {
        this.allDayIndicators = DateTimeUtil.transformAllDayIndicatorInt(allDayIndicators);
    }

    public int getMonthViewStarts() {
        return monthViewStarts;
    }

    /**
     * Filled at construction from the month start-with setting and stored unchanged.
     */
    public void setMonthViewStarts(int monthViewStarts) {
        this.monthViewStarts = monthViewStarts;
    }

    public boolean isShowEmptyDays() {
        return showEmptyDays;
    }

    public void setShowEmptyDays(boolean showEmptyDays) {
        this.showEmptyDays = showEmptyDays;
    }

    public boolean isShowHeaderAddButtons() {
        return showHeaderAddButtons;
    }

    public void setShowHeaderAddButtons(boolean showHeaderAddButtons) {
        this.showHeaderAddButtons = showHeaderAddButtons;
    }

    public boolean isIndentHeader() {
        return indentHeader;
    }

    public void setIndentHeader(boolean indentHeader) {
        this.indentHeader = indentHeader;
    }

    public boolean isListShowPhoneButton() {
        return listShowPhoneButton;
    }

    public void setListShowPhoneButton(boolean listShowPhoneButton) {
        this.listShowPhoneButton = listShowPhoneButton;
    }

    public boolean isListShowEmailButton() {
        return listShowEmailButton;
    }

    public void setListShowEmailButton(boolean listShowEmailButton) {
        this.listShowEmailButton = listShowEmailButton;
    }

    public boolean isHideTaskCheckBox() {
        return hideTaskCheckBox;
    }

    public void setHideTaskCheckBox(boolean hideTaskCheckBox) {
        this.hideTaskCheckBox = hideTaskCheckBox;
    }

    public boolean isHideCancelledEvents() {
        return hideCancelledEvents;
    }

    public void setHideCancelledEvents(boolean hideCancelledEvents) {
        this.hideCancelledEvents = hideCancelledEvents;
    }

    /**
     * Starts at 6; the two-argument constructor leaves it at 6, so only this setter changes it.
     */
    public int getMonthViewNumberOfWeeks() {
        return monthViewNumberOfWeeks;
    }

    public void setMonthViewNumberOfWeeks(int monthViewNumberOfWeeks) {
        this.monthViewNumberOfWeeks = monthViewNumberOfWeeks;
    }
}
