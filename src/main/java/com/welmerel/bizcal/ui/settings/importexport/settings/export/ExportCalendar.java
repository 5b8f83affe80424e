/*
 * Describes one calendar for export as a string-keyed map, so only the properties that were set
 * are present and the map can be passed on or replaced as a whole. The has- and is- checks test
 * whether a key is present, and the getters cast whatever value is stored.
 */
package com.welmerel.bizcal.ui.settings.importexport.settings.export;

import java.util.HashMap;
import java.util.Map;

public class ExportCalendar {
	public String id;

	/**
	 * Replaced wholesale by setExportCalendar and returned as-is by getExportCalendar, so changes
	 * made to that map elsewhere show up here.
	 */
	private Map<String, Object> calendar;

	private static final String ACCOUNT = "account";
	private static final String ACCOUNT_TYPE = "account_type";
	private static final String COLOR = "color";
	private static final String FAVOURITE = "favourite";
	private static final String SELECTED = "selected";
	private static final String RINGTONE = "ringtone";
	private static final String NEW_NAME = "newName";
	private static final String NAME = "calName";

	public ExportCalendar() {
		calendar = new HashMap<>();
	}

	public boolean hasAccount() {
		return calendar.containsKey(ACCOUNT) && calendar.containsKey(ACCOUNT_TYPE);
	}

	public boolean hasColor() {
		return calendar.containsKey(COLOR);
	}

	public boolean hasNewName() {
		return calendar.containsKey(NEW_NAME);
	}

	public boolean hasRingtone() {
		return calendar.containsKey(RINGTONE);
	}

	/**
	 * A missing key reads as false rather than failing on unboxing.
	 */
	public boolean isFavourite() {
		return calendar.containsKey(FAVOURITE) && (boolean) calendar.get(FAVOURITE);
	}

	public boolean isSelected() {
		return calendar.containsKey(SELECTED) && (boolean) calendar.get(SELECTED);
	}

	/**
	 * Matches by name, account and account type when both sides have an account, otherwise by name
	 * alone, so two calendars named Work where one lacks an account count as the same. This
	 * calendar's name must be set, or getName returns null and equals throws.
	 */
	public boolean sameCalendar(ExportCalendar calendar) {
		if (hasAccount() && calendar.hasAccount()) {
			return (getName().equals(calendar.getName()))
					&& (getAccount().equals(calendar.getAccount()))
					&& (getAccountType().equals(calendar.getAccountType()));
		}
		return getName().equals(calendar.getName());
	}

	// Getter:

	public String getAccount() {
		return (String) calendar.get(ACCOUNT);
	}

	public String getAccountType() {
		return (String) calendar.get(ACCOUNT_TYPE);
	}

	/**
	 * Unboxing throws when no color is stored, so check hasColor first.
	 */
	public int getColor() {
		return (int) calendar.get(COLOR);
	}

	public Map<String, Object> getExportCalendar() {
		return calendar;
	}

	public String getName() {
		return (String) calendar.get(NAME);
	}

	public String getNewName() {
		return (String) calendar.get(NEW_NAME);
	}

	public String getRingtone() {
		return (String) calendar.get(RINGTONE);
	}

	// Setter:

	public void setAccount(String account, String accountType) {
		calendar.put(ACCOUNT, account);
		calendar.put(ACCOUNT_TYPE, accountType);
	}

	public void setColor(int color) {
		calendar.put(COLOR, color);
	}

	public void setExportCalendar(Map<String, Object> calendar) {
		this.calendar = calendar;
	}

	public void setFavourite(boolean favourite) {
		calendar.put(FAVOURITE, favourite);
	}

	public void setNewName(String newName) {
		calendar.put(NEW_NAME, newName);
	}

	public void setSelected(boolean selected) {
		calendar.put(SELECTED, selected);
	}

	public void setName(String name) {
		calendar.put(NAME, name);
	}

	public void setRingtone(String ringtone) {
		calendar.put(RINGTONE, ringtone);
	}
}
