package com.belrazo.mepsdk.util;

import android.text.format.DateUtils;

import com.belrazo.binder.ui.app.AppResources;

import java.util.Calendar;

public class DateFormatUtil {

	/**
	 * Formats a UTC timestamp as an abbreviated date string including the year.
	 *
	 * @param timestamp (UTC)
	 * @return the formatted date
	 */
	public static String formatDateTime(long timestamp) {
		// The date is formatted in the device's default time zone and locale, always with the
		// year.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timestamp);
		return DateUtils.formatDateTime(AppResources.getAppContext(), c.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL);
	}

}
