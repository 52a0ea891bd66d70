/*
 * Wraps one immutable millisecond value and reads it through a fresh calendar built on each call.
 * A UTC calendar serves the Get fields and toString, and a default-zone calendar serves the
 * GetLocal fields. Ordering compares the raw milliseconds, so two dates compare by instant
 * whatever their zone. The six-part constructor builds the value from UTC fields, the inverse of
 * the Get fields.
 */
package GarleLin;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An instant in epoch milliseconds. The Get fields read it in UTC, the GetLocal fields and the
 * toLocal strings in the device's time zone. Months run from 1 to 12. The int styles of the
 * toLocal strings are java.text.DateFormat's (FULL 0, LONG 1, MEDIUM 2, SHORT 3).
 */
public class UtcDate implements Comparable<UtcDate> {
	/**
	 * Shared by every calendar built here, so the Get fields never depend on the device's zone.
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	private final long m_lTime;

	/**
	 * Now, cut to whole seconds, so the value survives a trip through the UTC fields.
	 */
	public UtcDate() {
		// For example, 1234567 ms becomes 1234567 / 1000 * 1000 = 1234000, because the integer
		// division drops the 567.
		this(new Date().getTime() / 1000 * 1000);
	}

	public UtcDate(long lTime) {
		m_lTime = lTime;
	}

	public UtcDate(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond) {
		Calendar cCalendar = new GregorianCalendar(UTC);
		// A new calendar starts at the current time, and set leaves the milliseconds alone. clear
		// zeroes them, so the value is a whole second.
		cCalendar.clear();
		// Calendar months start at 0, so month 3 is set as 2.
		cCalendar.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);
		m_lTime = cCalendar.getTimeInMillis();
	}

	public long getTime() {
		return m_lTime;
	}

	public boolean before(UtcDate cDate) {
		return m_lTime < cDate.m_lTime;
	}

	@Override
	public int compareTo(UtcDate cDate) {
		// Long.compare gives the sign directly, with no subtraction that could overflow when
		// narrowed to int.
		return Long.compare(m_lTime, cDate.m_lTime);
	}

	public int GetYear() { return utc().get(Calendar.YEAR); }
	/**
	 * Adds 1 because Calendar months run from 0 to 11.
	 */
	public int GetMonth() { return utc().get(Calendar.MONTH) + 1; }
	public int GetDay() { return utc().get(Calendar.DAY_OF_MONTH); }
	public int GetHour() { return utc().get(Calendar.HOUR_OF_DAY); }
	public int GetMinute() { return utc().get(Calendar.MINUTE); }
	public int GetSecond() { return utc().get(Calendar.SECOND); }

	public int GetLocalYear() { return local().get(Calendar.YEAR); }
	public int GetLocalMonth() { return local().get(Calendar.MONTH) + 1; }
	public int GetLocalDay() { return local().get(Calendar.DAY_OF_MONTH); }
	public int GetLocalHour() { return local().get(Calendar.HOUR_OF_DAY); }
	public int GetLocalMinute() { return local().get(Calendar.MINUTE); }
	public int GetLocalSecond() { return local().get(Calendar.SECOND); }

	public String toLocalString() {
		// Uses the default locale and zone with DateFormat's default date and time styles.
		return DateFormat.getDateTimeInstance().format(new Date(m_lTime));
	}

	public String toLocalDateString(int iDateStyle) {
		return DateFormat.getDateInstance(iDateStyle).format(new Date(m_lTime));
	}

	public String toLocalTimeString(int iTimeStyle) {
		return DateFormat.getTimeInstance(iTimeStyle).format(new Date(m_lTime));
	}

	public String toLocalDateTimeString(int iDateStyle, int iTimeStyle) {
		return DateFormat.getDateTimeInstance(iDateStyle, iTimeStyle).format(new Date(m_lTime));
	}

	/**
	 * The UTC time, for traces and logs.
	 */
	@Override
	public String toString() {
		// Locale.US keeps the digits ASCII on any device; each field is zero-padded, so month 3
		// prints as 03.
		return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d UTC", GetYear(), GetMonth(), GetDay(), GetHour(), GetMinute(), GetSecond());
	}

	private Calendar utc() {
		// Built on each call, so the instance stays immutable and holds no calendar.
		Calendar cCalendar = new GregorianCalendar(UTC);
		cCalendar.setTimeInMillis(m_lTime);
		return cCalendar;
	}

	// The zone is read at each call, so a change of the device's zone shows at once.
	private Calendar local() {
		Calendar cCalendar = new GregorianCalendar();
		cCalendar.setTimeInMillis(m_lTime);
		return cCalendar;
	}
}
