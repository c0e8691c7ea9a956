/*
 * Tests of the model layer's rules: day and month range keys for reading statistics, parsing of
 * count header values, parsing of account types, and the JSON forms of several models through
 * plain Gson. Every test calls static helpers or a fresh Gson directly, with no app state or
 * Android runtime.
 */
package com.garvira.android.models

import com.google.gson.Gson
import java.util.Calendar
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {

    @Test
    fun readingStatisticsKeys() {
        val day = GregorianCalendar(2024, Calendar.MARCH, 5, 18, 30)
        // A range key is the start day and the end day joined by an underscore; the time of day
        // never appears, so a one-day range repeats the same day.
        assertEquals("2024-03-05_2024-03-05", ReadingStatistics.getRangeKey(day, day))
        val today = ReadingStatistics.getTodayRange().first
        val yesterday = ReadingStatistics.getYesterdayRange().first
        // Today's range starts at midnight.
        assertEquals(0, today.get(Calendar.HOUR_OF_DAY))
        // The apply call moves yesterday's start forward in place, and one day later it must equal
        // today's start.
        assertEquals(yesterday.apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis, today.timeInMillis)
    }

    @Test
    fun readingStatisticsRanges() {
        val start = GregorianCalendar(2024, Calendar.FEBRUARY, 1)
        val end = GregorianCalendar(2024, Calendar.FEBRUARY, 29)
        val month = ReadingStatistics.getDailyRanges(start, end)
        // Both ends are inclusive: a leap-year February from the 1st to the 29th gives 29 one-day
        // ranges.
        assertEquals(29, month.size)
        assertEquals("2024-02-29_2024-02-29", ReadingStatistics.getRangeKey(month.last()))
        // The counted form takes a start and a number of days; seven ranges starting on the 29th
        // of December end six days later, across the new year.
        val week = ReadingStatistics.getDailyRanges(GregorianCalendar(2023, Calendar.DECEMBER, 29), 7)
        assertEquals("2024-01-04_2024-01-04", ReadingStatistics.getRangeKey(week.last()))
        // Monthly ranges start at month index 0 and run for 12 months, each covering a whole
        // month; index 1 ends on the 29th in this leap year and index 11 ends on the 31st.
        val year = ReadingStatistics.getMonthlyRanges(2024, 0, 12)
        assertEquals("2024-02-01_2024-02-29", ReadingStatistics.getRangeKey(year[1]))
        assertEquals("2024-12-01_2024-12-31", ReadingStatistics.getRangeKey(year[11]))
    }

    @Test
    fun relativeCount() {
        // A bare number means exactly that count, a trailing plus means at least that count, and
        // any other text gives null.
        assertEquals(RelativeCount(42, RelativeCount.Relation.EQ), RelativeCount.fromXGarviraCount("42"))
        assertEquals(RelativeCount(1000, RelativeCount.Relation.GTE), RelativeCount.fromXGarviraCount("1000+"))
        assertNull(RelativeCount.fromXGarviraCount("many"))
        // hasMoreThan is strict for an exact count, but a count of 30 or more is taken as more
        // than 30.
        assertFalse(RelativeCount.eq(30).hasMoreThan(30))
        assertTrue(RelativeCount.fromXGarviraCount("30+")!!.hasMoreThan(30))
        assertTrue(RelativeCount.eq(0).hasNone)
    }

    @Test
    fun accountType() {
        // Parsing ignores case, and an unknown type gives null.
        assertEquals(AccountType.TEACHER, AccountType.parse("teacher"))
        assertEquals(AccountType.STUDENT, AccountType.parse("STUDENT"))
        assertNull(AccountType.parse("parent"))
        // Gson reads the lower-case value into the enum when it deserializes a user.
        assertEquals(AccountType.STUDENT, Gson().fromJson("{\"accountType\":\"student\"}", User::class.java).accountType)
    }

    @Test
    fun jsonForms() {
        val gson = Gson()
        val ref = QuoteRef("f1", "s1", 12, "a3", 40L)
        // The string form of a reference parses back into an equal reference.
        assertEquals(ref, QuoteRef.JsonAdapter.fromString(ref.toString()))
        assertEquals(ref, gson.fromJson(gson.toJson(ref), QuoteRef::class.java))
        val course: ReadingContext = ReadingContext.Course("c1")
        assertEquals(course, gson.fromJson(gson.toJson(course), ReadingContext::class.java))
        // The "type" field picks the subtype, here the object with no fields.
        assertEquals(ReadingContext.Me, gson.fromJson("{\"type\":\"me\"}", ReadingContext::class.java))
        assertEquals("course:c1", course.headerValue)
        // The "method" value picks the PublisherCredits subtype.
        val price = gson.fromJson("{\"method\":\"publisher-credits\",\"key\":\"k\",\"amount\":5}", Price.Store::class.java)
        assertEquals(Price.Store.PublisherCredits(key = "k", amount = 5), price)
        // A timestamp is read from a bare JSON number.
        assertEquals(EpochTimestamp(1.5e9), gson.fromJson("1.5E9", EpochTimestamp::class.java))
        val acl: Acl = Acl.Course(value = PrivacyValue.COURSE, courseId = "c1")
        assertEquals(acl, gson.fromJson(gson.toJson(acl), Acl::class.java))
        assertEquals(PostingContext.EducationSolo, gson.fromJson(gson.toJson(PostingContext.EducationSolo), PostingContext::class.java))
        assertEquals(FeedType.Group("g1"), gson.fromJson(gson.toJson(FeedType.Group("g1")), FeedType::class.java))
        // An unknown content type is read as Unknown instead of failing.
        assertEquals(UserContent.Unknown, gson.fromJson("{\"type\":\"video\"}", UserContent::class.java))
    }
}
