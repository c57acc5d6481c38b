/*
 * Formats an epoch timestamp as a localized "time ago" string from the app's string and plural
 * resources, or as a date pattern for older times. The three-argument and Date overloads pass
 * forceShort as false to the four-argument method. That method turns seconds into milliseconds,
 * sorts the elapsed time into minute, hour, yesterday or date buckets, and uses two helpers that
 * measure milliseconds since local midnight today and since local midnight yesterday.
 */
package com.calrorel.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	public static String timeAgo(Context context, long onTime, String dateFormat) {
		return timeAgo(context, onTime, dateFormat, false);
	}

    /**
     * Creates a localized 'time ago' String.
     *
     * @param onTime Epoch time (check to see if seconds or milliseconds)
     * @return null if unknown; otherwise a String version of a relative time. (ex. Yesterday, 4 hours ago)
     */
    public static String timeAgo(Context context, long onTime, String dateTimeFormat, boolean forceShort) {
        String timeAgo = null;
        // values below 1e12 are taken as seconds
        if(onTime < 1000000000000L) {
        	// For example 1,500,000,000 becomes 1,500,000,000,000.
        	onTime *= SECOND_MILLIS;
        }

        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();

        // A zero, negative or future time skips every branch, so the method returns null.
        if(onTime > 0 && onTime <= now) {
        	
            long diff = now - onTime;
            // forceShort only changes which minute plural is used; hour strings are the same
            // either way.
            int pluralMinutes = forceShort ? R.plurals.minsAgo : R.plurals.minutesAgo;

            if (diff < MINUTE_MILLIS) {
                timeAgo = context.getString(R.string.now);
            } else if (diff < 2 * MINUTE_MILLIS) {
                // In this range the division always gives 1, since diff is at least one minute and
                // under two.
                int minutes = (int)diff /MINUTE_MILLIS;
                timeAgo = context.getResources().getQuantityString(pluralMinutes, minutes, minutes);
            } else if (diff < 50 * MINUTE_MILLIS) {
                // The result is whole minutes, truncated, so a diff of 2,750,000 ms gives 45.
                int minutes = (int)diff/MINUTE_MILLIS;
                timeAgo = context.getResources().getQuantityString(pluralMinutes, minutes, minutes);
            } else if (diff < 90 * MINUTE_MILLIS) {
            	// Anything from 50 to just under 90 minutes is reported as one hour.
            	int hours = 1;
                timeAgo = context.getResources().getQuantityString(R.plurals.hoursAgo, hours, hours);
            } else if (diff > 180 * MINUTE_MILLIS && (diff >= DAY_MILLIS || diff > startOfDayToNowMilliseconds())) {
            	// "Yesterday" covers times before today's midnight but no earlier than yesterday's
            	// midnight; anything older is formatted as a date.
            	if(diff > startOfDayToNowMilliseconds() && diff <= yesterdayToNowMilliseconds()) {
            		timeAgo = context.getString(R.string.yesterday);
            	} else {
           		   // The pattern is applied in the default locale and time zone.
           		   SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
           		   timeAgo = sdf.format(new Date(onTime));
            	}
            } else {
                // The hours are truncated, so a diff of 150 minutes gives 2.
                int hours = (int)diff/ HOUR_MILLIS;
                timeAgo = context.getResources().getQuantityString(R.plurals.hoursAgo, hours, hours);
            }
        }
        return timeAgo;
    }

    public static String timeAgo(Context context, Date newsDate, String dateTimeFormat) {
        return timeAgo(context, newsDate.getTime(), dateTimeFormat);
    }

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * 86,400,000, which still fits in an int.
     */
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Calendar.getInstance uses the default time zone, so "midnight" is local midnight.
     */
    private static long startOfDayToNowMilliseconds() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return now - c.getTimeInMillis();
    }

    private static long yesterdayToNowMilliseconds() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        // A lenient Calendar rolls day-of-year 0 back to the last day of the previous year, so
        // this also works on January 1.
        c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return now - c.getTimeInMillis();
    }

}
