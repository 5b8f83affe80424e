/*
 * Describes the three widget kinds the configuration screens offer. Each kind carries a title
 * string, a settings icon, a preview image and a pro-only flag. The choose fragment walks the
 * values in declaration order to build its tile grid and tags each tile with its index. The
 * configure activity passes the ordinal to the import dialog. Reordering the constants therefore
 * changes both.
 */
package com.welmerel.bizcal.appwidgets;

import com.welmerel.calendar.R;

public enum WidgetType {
	MONTH (R.string.month, R.drawable.ic_settingsmonth_24dp, R.drawable.widget_preview_provider_month, false),
	WEEK (R.string.week, R.drawable.ic_settingsweek_24dp, R.drawable.widget_preview_provider_week, false),
	/**
	 * None of the three constants is pro-only at present, so the pro badge in the choose grid
	 * stays hidden for every tile.
	 */
	AGENDA (R.string.agenda, R.drawable.ic_settingsagenda_24dp, R.drawable.widget_preview_provider_agenda, false);

	private int stringResourceId;
	private int iconDrawableResourceId;
	private int previewDrawableResourceId;
	private boolean proOnly;

	/**
	 * The constructor goes through the public setters. Each constant is a single shared instance,
	 * so a later setter call changes that value for every reader for the rest of the process.
	 */
	WidgetType(int stringResourceId, int iconDrawableResourceId, int previewDrawableResourceId, boolean proOnly) {
		setStringResourceId(stringResourceId);
		setIconDrawableResourceId(iconDrawableResourceId);
		setPreviewDrawableResourceId(previewDrawableResourceId);
		setProOnly(proOnly);
	}

	public int getStringResourceId() {
		return stringResourceId;
	}

	public void setStringResourceId(int stringResourceId) {
		this.stringResourceId = stringResourceId;
	}

	public void setIconDrawableResourceId(int iconDrawableResourceId) {
		this.iconDrawableResourceId = iconDrawableResourceId;
	}

	public int getPreviewDrawableResourceId() {
		return previewDrawableResourceId;
	}

	public void setPreviewDrawableResourceId(int previewDrawableResourceId) {
		this.previewDrawableResourceId = previewDrawableResourceId;
	}

	public boolean isProOnly() {
		return proOnly;
	}

	public void setProOnly(boolean proOnly) {
		this.proOnly = proOnly;
	}
}
