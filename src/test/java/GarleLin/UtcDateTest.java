/*
 * Tests UtcDate: building from UTC fields or milliseconds, reading the UTC and local fields back,
 * ordering, and the local formatters. The default time zone and locale are fixed before each test
 * and restored after, so local values do not depend on the machine.
 */
package GarleLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtcDateTest {
	private TimeZone m_cZone;
	private Locale m_cLocale;

	// 2011-12-31 20:00:05 UTC is 2012-01-01 01:30:05 in Kolkata (+05:30, no daylight saving).
	private static final long TIME = 1325361605000L;

	@Before
	public void setUp() {
		m_cZone = TimeZone.getDefault();
		m_cLocale = Locale.getDefault();
		// A zone without daylight saving keeps the local offset at +05:30 all year.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(m_cZone);
		Locale.setDefault(m_cLocale);
	}

	@Test
	public void utcFieldsRoundTrip() {
		// Months run 1 to 12 here, so 12 is December, and these fields are read as UTC, not local
		// time.
		UtcDate cDate = new UtcDate(2011, 12, 31, 20, 0, 5);
		assertEquals(TIME, cDate.getTime());
		assertEquals(2011, cDate.GetYear());
		assertEquals(12, cDate.GetMonth());
		assertEquals(31, cDate.GetDay());
		assertEquals(20, cDate.GetHour());
		assertEquals(0, cDate.GetMinute());
		assertEquals(5, cDate.GetSecond());
		// toString shows the UTC fields with a UTC suffix, not the local time.
		assertEquals("2011-12-31 20:00:05 UTC", cDate.toString());

		// Zero milliseconds is the epoch, 1970-01-01 00:00 UTC.
		UtcDate cZero = new UtcDate(0);
		assertEquals(1970, cZero.GetYear());
		assertEquals(1, cZero.GetMonth());
		assertEquals(1, cZero.GetDay());
		assertEquals(0, cZero.GetHour());

		// Now is whole seconds, so it survives the trip through the fields as the chat code makes it.
		UtcDate cNow = new UtcDate();
		// Whole seconds matter because the six fields hold no milliseconds.
		assertEquals(0, cNow.getTime() % 1000);
		UtcDate cBack = new UtcDate(cNow.GetYear(), cNow.GetMonth(), cNow.GetDay(), cNow.GetHour(), cNow.GetMinute(), cNow.GetSecond());
		// compareTo gives 0 because the rebuilt date lands on the same millisecond.
		assertEquals(0, cBack.compareTo(cNow));
	}

	@Test
	public void orderAndLocalFields() {
		UtcDate cDate = new UtcDate(TIME);
		UtcDate cLater = new UtcDate(TIME + 1);
		assertTrue(cDate.before(cLater));
		assertFalse(cLater.before(cDate));
		// before is strict: an equal time is not before itself.
		assertFalse(cDate.before(new UtcDate(TIME)));
		assertTrue(cDate.compareTo(cLater) < 0);
		assertTrue(cLater.compareTo(cDate) > 0);
		assertEquals(0, cDate.compareTo(new UtcDate(TIME)));

		// The local getters add +05:30 to 20:00:05 UTC on 31 December, giving 01:30:05 on 1
		// January 2012.
		assertEquals(2012, cDate.GetLocalYear());
		assertEquals(1, cDate.GetLocalMonth());
		assertEquals(1, cDate.GetLocalDay());
		assertEquals(1, cDate.GetLocalHour());
		assertEquals(30, cDate.GetLocalMinute());
		assertEquals(5, cDate.GetLocalSecond());
	}

	@Test
	public void localFormatters() {
		UtcDate cDate = new UtcDate(TIME);
		// Argument 1 gives the long date with the month spelled out, 3 gives a short time without
		// seconds, and 2 for both parts gives the medium date and time.
		assertEquals("January 1, 2012", cDate.toLocalDateString(1));
		assertEquals("1:30 AM", cDate.toLocalTimeString(3));
		assertEquals("Jan 1, 2012, 1:30:05 AM", cDate.toLocalDateTimeString(2, 2));
		// toLocalString gives the same text as the medium date and time pair.
		assertEquals("Jan 1, 2012, 1:30:05 AM", cDate.toLocalString());

		// The date string is a per-day key: equal within a local day, different across days.
		assertEquals(cDate.toLocalDateString(1), new UtcDate(2012, 1, 1, 18, 29, 59).toLocalDateString(1));
		// 18:29:59 UTC plus 5:30 is 23:59:59 local, the last second of a day: on 1 January it
		// matches TIME's local day, and on 31 December it falls on the day before.
		assertNotEquals(cDate.toLocalDateString(1), new UtcDate(2011, 12, 31, 18, 29, 59).toLocalDateString(1));
	}
}
