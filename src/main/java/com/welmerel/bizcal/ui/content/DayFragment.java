package com.welmerel.bizcal.ui.content;

/**
 * The day view: a WeekFragment that always shows a single day. WeekFragment tells it apart by its
 * class, so it starts at the selected day with one day shown, reads and writes the day slider
 * setting (SettingsHelper.Day) and takes the day position in the navigation.
 */
public class DayFragment extends WeekFragment {
}
