/*
 * Turns Unix timestamps in seconds into display strings in the device's default time zone.
 * getAbsoluteDateWithAgo compares a timestamp with the current second and gives a relative phrase
 * for the last four hours. Otherwise it falls back to getAbsoluteDate, which labels tomorrow,
 * today or yesterday, or prints day and short month (plus the year if it differs), each followed
 * by the time. getNormalTime returns only hours and minutes, and getAge returns whole years since
 * a birth date.
 */
package ru.quavorio.sovalite.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.quavorio.sovalite.R;

public class TimeUtils {

	public static long getOffsetMillis() {
		Calendar cal = getCalendar();
		return cal.getTimeZone().getOffset(new Date().getTime());
	}

	private static String getAbsoluteDate(Context context, long date) {
		Resources res = context.getResources();
		// Input is in seconds and is scaled to milliseconds to compare with the calendar and to
		// set it.
		date *= 1000;
		Calendar calendar = getCalendar();
		// Read before the calendar moves to the target time, so this is the current year.
		int curYear = calendar.get(Calendar.YEAR);

		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long startDate = calendar.getTimeInMillis();
		// 24 * 3600 * 1000 is 86_400_000, which fits in an int, so the product cannot overflow
		// before it is widened to long.
		long startTomorrow = startDate + 24 * 3600 * 1000;
		long startYesteday = startDate - 24 * 3600 * 1000;

		calendar.setTimeInMillis(date);
		Object[] objects;

		// Each window runs from its first millisecond to the last one before the next day:
		// tomorrow is [startTomorrow, startTomorrow + 86_399_999], today is [startDate,
		// startTomorrow - 1] and yesterday is [startYesteday, startDate). For example, at 15:00, a
		// timestamp of 23:30 on the previous day takes the third branch and prints the yesterday
		// label, the at word and 23:30. Hour 1 picks date_at_1am instead of date_at.
		if (startTomorrow <= date && startTomorrow + 24 * 3600 * 1000 - 1 >= date) {
			objects = new Object[] {res.getString(R.string.tomorrow), res.getString(calendar.get(Calendar.HOUR_OF_DAY) == 1 ? R.string.date_at_1am : R.string.date_at), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
			// Locale.ENGLISH keeps ASCII digits; the hour is unpadded and the minute padded, as in
			// 9:05.
			return String.format(Locale.ENGLISH, "%s %s %d:%02d", objects);
		} else if (startDate <= date && startTomorrow - 1 >= date) {
			objects = new Object[] {res.getString(R.string.today), res.getString(calendar.get(Calendar.HOUR_OF_DAY) == 1 ? R.string.date_at_1am : R.string.date_at), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
			return String.format(Locale.ENGLISH, "%s %s %d:%02d", objects);
		} else if (date >= startYesteday && date < startDate) {
			objects = new Object[] {res.getString(R.string.yesterday), res.getString(calendar.get(Calendar.HOUR_OF_DAY) == 1 ? R.string.date_at_1am : R.string.date_at), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
			return String.format(Locale.ENGLISH, "%s %s %d:%02d", objects);
		} else {
			String date_text;
			// Math.min caps the month index at 11 for the short-month array, and the year is
			// printed only when it differs from curYear.
			if (calendar.get(Calendar.YEAR) != curYear)
				date_text = res.getString(R.string.date_format_day_month_year, calendar.get(Calendar.DAY_OF_MONTH), res.getStringArray(R.array.date_shortmonths)[Math.min(calendar.get(Calendar.MONTH), 11)], calendar.get(Calendar.YEAR));
			else
				date_text = res.getString(R.string.date_format_day_month, calendar.get(Calendar.DAY_OF_MONTH), res.getStringArray(R.array.date_shortmonths)[Math.min(calendar.get(Calendar.MONTH), 11)]);
			objects = new Object[] {res.getString(calendar.get(Calendar.HOUR_OF_DAY) == 1 ? R.string.date_at_1am : R.string.date_at), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)};
			return date_text + String.format(Locale.ENGLISH, " %s %d:%02d", objects);
		}
	}

	private static Calendar getCalendar() {
	    return Calendar.getInstance();
	}

	public static String getAbsoluteDateWithAgo(Context context, long date) {
		Resources res = context.getResources();
		long curTime = getCurrentTime();
		long diff = curTime - date;

        // diff is in seconds. Four hours or more, or a timestamp in the future (negative diff),
        // gets the absolute form.
        if (diff >= 4 * 3600 || diff < 0)
            return getAbsoluteDate(context, date);
        else {
        	// Whole hours index date_ago_hrs from entry 2 (three to four hours) down to entry 0
        	// (one to two hours), so the array needs at least three entries.
        	if (diff >= 3 * 3600) {
        		return res.getStringArray(R.array.date_ago_hrs)[2];
			}

            if (diff >= 2 * 3600) {
                return res.getStringArray(R.array.date_ago_hrs)[1];
            }

            if (diff >= 3600) {
                return res.getStringArray(R.array.date_ago_hrs)[0];
            }

        	// Minutes are floored, so 150 seconds gives 2. Up to 10 seconds counts as now, and 11
        	// to 59 seconds uses the seconds plural.
        	if (diff >= 60) {
                int amount = (int) (diff / 60);
        		return res.getQuantityString(R.plurals.date_ago_mins, amount, amount);
			}
			
			if (diff <= 10)
                return res.getString(R.string.date_ago_now);

        	int amount = (int) diff;
        	return res.getQuantityString(R.plurals.date_ago_secs, amount, amount);
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getNormalTime(Context context, int date) {
        Calendar calendar = getCalendar();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // 1000L widens the product to long; an int product of a current timestamp in seconds and
        // 1000 would overflow.
        calendar.setTimeInMillis(date * 1000L);
        context.getResources();
        return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

	private static long getCurrentTime() {
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * month is 1-based and converted to Calendar's 0-based month. The birthday is placed in the
	 * current year at the current time of day. If it is still ahead (for example day 20 of month 3
	 * when today is day 10 of month 3), one is subtracted from the year difference.
	 */
	public static int getAge(int day, int month, int year) {
        Calendar now = Calendar.getInstance();
        int curYear = now.get(Calendar.YEAR);

        Calendar birthday = Calendar.getInstance();
        birthday.set(Calendar.DAY_OF_MONTH, day);
        birthday.set(Calendar.MONTH, month - 1);
        int age = curYear - year;

        if (birthday.after(now))
            age --;

        return age;
	}
}
