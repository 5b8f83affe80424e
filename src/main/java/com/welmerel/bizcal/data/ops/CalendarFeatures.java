/*
 * Answers static capability checks for a calendar account, judged only by the account type string.
 * A null type yields false in every method. canInsertCalendars, canDeleteCalendar,
 * canInsertColorWithoutId and canUpdateDisplayName return true only when the type equals LOCAL
 * exactly, with case mattering.
 */
package com.welmerel.bizcal.data.ops;

public class CalendarFeatures {

	/**
	 * For example, an account of type LOCAL gets true here, while com.google, local or null gets
	 * false.
	 */
	public static boolean canInsertCalendars(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
				return true;
			}
		}
		return false;
	}

	public static boolean canDeleteCalendar(String accountName, String accountType, boolean deleted) {
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
				return true;
			}
		}
		return false;
	}

	public static boolean canInsertColorId(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
            }
		}
		return false;
	}

	public static boolean canInsertColorWithoutId(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
				return true;
            }
		}
		return false;
	}

	public static boolean canUpdateName(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
            }
		}
		return false;
	}

	public static boolean canUpdateDisplayName(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
				return true;
            }
		}
		return false;
	}

	public static boolean canUpdateColorId(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
            }
		}
		return false;
	}

	public static boolean canUpdateColorWithoutId(String accountName, String accountType){
		if(accountType != null) {
			if(accountType.equals("LOCAL")) {
            }
		}
		return false;
	}
}
