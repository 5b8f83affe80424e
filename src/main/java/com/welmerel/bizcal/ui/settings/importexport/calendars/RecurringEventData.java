/*
 * Holds data about one instance of a recurring event, keyed by UID and original instance time. The
 * first constructor records an EXDATE value and leaves the future flag false; the second records
 * the flag and no EXDATE. The id stays null until setId is called.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

class RecurringEventData {

	private String mId = null;
	private final String mUid;
	private final long mOriginalInstanceTime;
	private boolean mFuture;
	private String mExDate;

	RecurringEventData(String uid, long originalInstanceTime, String exDate) {
		mUid = uid;
		mOriginalInstanceTime = originalInstanceTime;
		mExDate = exDate;
	}

	RecurringEventData(String uid, long originalInstanceTime, boolean future) {
		mUid = uid;
		mOriginalInstanceTime = originalInstanceTime;
		mFuture = future;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public String getUid() {
		return mUid;
	}

	public long getOriginalInstanceTimeAsLong() {
		return mOriginalInstanceTime;
	}

	public boolean getRange() {
		return mFuture;
	}

	public String getExDate() {
		return mExDate;
	}
}
