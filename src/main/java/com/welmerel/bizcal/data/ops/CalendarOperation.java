/*
 * Holds one provider operation plus what AsyncQueryHandler needs to report it. The cookie and
 * operation code go back to the matching completion callback along with the notify and sync flags,
 * and an optional secondary operation is batched beside it by the worker.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

public class CalendarOperation {

	private final Object cookie;
	private ContentValues values;
	/**
	 * Compared against AsyncQueryHandler's INSERT, UPDATE and DELETE codes; any other value gets
	 * no callback.
	 */
	private final int operation;
	private final ContentProviderOperation contentProviderOperation;
	/**
	 * Only one level is followed: the worker appends this operation but not its own secondary.
	 */
	private CalendarOperation secondaryOperation;
	private boolean notifyChange;
	private boolean syncToNetwork;

	/**
	 * @param cookie Any object the caller wants returned with the completion callback.
	 * @param operation The operation that is to be performed (e.g. {@link AsyncQueryHandler#INSERT}
	 * @param contentProviderOperation  The actual operation to be performed
	 */
	public CalendarOperation(Object cookie, int operation, ContentProviderOperation contentProviderOperation) {
		this.cookie = cookie;
		this.operation = operation;
		this.contentProviderOperation = contentProviderOperation;
		// Changes are reported to listeners by default, while syncToNetwork stays false until set.
		notifyChange = true;
	}

	public ContentProviderOperation getContentProviderOperation() {
		return contentProviderOperation;
	}

	public Object getCookie() {
		return cookie;
	}

	public ContentValues getValues() {
		return values;
	}

	public void setValues(ContentValues values) {
		this.values = values;
	}

	public int getOperation() {
		return operation;
	}

	public CalendarOperation getSecondaryOperation() {
		return secondaryOperation;
	}

	public void setSecondaryOperation(CalendarOperation secondaryOperation) {
		this.secondaryOperation = secondaryOperation;
	}

	public boolean isNotifyChange() {
		return notifyChange;
	}

	public void setNotifyChange(boolean notifyChange) {
		this.notifyChange = notifyChange;
	}

	public boolean isSyncToNetwork() {
		return syncToNetwork;
	}

	public void setSyncToNetwork(boolean syncToNetwork) {
		this.syncToNetwork = syncToNetwork;
	}
}
