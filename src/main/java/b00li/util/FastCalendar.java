/*
 * Converts epoch millisecond timestamps to Gregorian date and time fields in a fixed time zone,
 * and back, for local times from 1900 through 2099. A static initializer builds a 200-entry table
 * of year starts, chained outward from 1970 at zero, plus month-offset tables for common and leap
 * years. An instance adds its zone offset before lookup. parse then finds the year, the month in
 * it and the day in that, and parseDateTime splits the leftover milliseconds. toTimestamp walks
 * the same tables in reverse and subtracts the offset.
 */
package b00li.util;

import android.support.annotation.Nullable;

/**
 * 本类主要用来部分替代Java的{@link java.util.Calendar}，功能并不完整。
 * <p>可以使用该类解析普通的公历日期，范围是1900-01-01 00:00:00
 * 到2099-12-31 23:59:59。
 *
 */
@SuppressWarnings("WeakerAccess")
public class FastCalendar {

    /**
     * Index is year minus 1900. Each entry holds the millisecond offset of January 1 from
     * 1970-01-01, so 1970 is 0 and earlier years are negative.
     */
    private static YearInfo[] yearInfos = new YearInfo[200];
    /**
     * Month start offsets from January 1 in milliseconds, with index 0 for January. February has
     * 28 days in the common table and 29 in the leap table.
     */
    private static MonthDayInfo[] commonMonthInfos = new MonthDayInfo[12],
            leapMonthInfos = new MonthDayInfo[12];

    /**
     * The bit test rejects years not divisible by 4. Centuries then count only if divisible by
     * 400, so 2000 is leap and 1900 is not.
     */
    public static boolean isLeapYear(int year) {
        if ((year & 3) != 0) return false;
        if (year % 400 == 0) return true;
        return year % 100 != 0;
    }

    static {

        // Every entry starts at timestamp 0. Only index 70 (1970) keeps that value; the two loops
        // below overwrite the rest.
        for (int i = 0; i < 200; i++)
            yearInfos[i] = new YearInfo(1900 + i, 0, isLeapYear(1900 + i));

        // Chains forward from 1970. Each year starts where the previous one ends, adding
        // 31622400000 ms (366 days) after a leap year and 31536000000 ms otherwise, so 1971 starts
        // at 31536000000.
        for (int year = 1971; year < 2100; year++) {
            int index = year - 1900;
            YearInfo last = yearInfos[index - 1], curr = yearInfos[index];
            if (last.leap) curr.timestamp = last.timestamp + 31622400000L;
            else curr.timestamp = last.timestamp + 31536000000L;
        }

        // Must run from 1969 downward, because each step reads the following year, which is
        // already set. The current year's own length is subtracted, so 1969 starts at
        // -31536000000.
        for (int year = 1969; year >= 1900; year--) {
            int index = year - 1900;
            YearInfo next = yearInfos[index + 1], curr = yearInfos[index];
            if (curr.leap) curr.timestamp = next.timestamp - 31622400000L;
            else curr.timestamp = next.timestamp - 31536000000L;
        }

        // 平年各月
        commonMonthInfos[0] = new MonthDayInfo(0, 31);
        // Each month starts at the previous month's end, so March in a common year starts at 59
        // days, 5097600000 ms.
        commonMonthInfos[1] = new MonthDayInfo(commonMonthInfos[0].getEndTimeStamp(), 28);
        commonMonthInfos[2] = new MonthDayInfo(commonMonthInfos[1].getEndTimeStamp(), 31);
        commonMonthInfos[3] = new MonthDayInfo(commonMonthInfos[2].getEndTimeStamp(), 30);
        commonMonthInfos[4] = new MonthDayInfo(commonMonthInfos[3].getEndTimeStamp(), 31);
        commonMonthInfos[5] = new MonthDayInfo(commonMonthInfos[4].getEndTimeStamp(), 30);
        commonMonthInfos[6] = new MonthDayInfo(commonMonthInfos[5].getEndTimeStamp(), 31);
        commonMonthInfos[7] = new MonthDayInfo(commonMonthInfos[6].getEndTimeStamp(), 31);
        commonMonthInfos[8] = new MonthDayInfo(commonMonthInfos[7].getEndTimeStamp(), 30);
        commonMonthInfos[9] = new MonthDayInfo(commonMonthInfos[8].getEndTimeStamp(), 31);
        commonMonthInfos[10] = new MonthDayInfo(commonMonthInfos[9].getEndTimeStamp(), 30);
        commonMonthInfos[11] = new MonthDayInfo(commonMonthInfos[10].getEndTimeStamp(), 31);

        // 闰年各月
        leapMonthInfos[0] = new MonthDayInfo(0, 31);
        // Same chain with a 29-day February, so every month from March on starts one day later;
        // March starts at 60 days.
        leapMonthInfos[1] = new MonthDayInfo(leapMonthInfos[0].getEndTimeStamp(), 29);
        leapMonthInfos[2] = new MonthDayInfo(leapMonthInfos[1].getEndTimeStamp(), 31);
        leapMonthInfos[3] = new MonthDayInfo(leapMonthInfos[2].getEndTimeStamp(), 30);
        leapMonthInfos[4] = new MonthDayInfo(leapMonthInfos[3].getEndTimeStamp(), 31);
        leapMonthInfos[5] = new MonthDayInfo(leapMonthInfos[4].getEndTimeStamp(), 30);
        leapMonthInfos[6] = new MonthDayInfo(leapMonthInfos[5].getEndTimeStamp(), 31);
        leapMonthInfos[7] = new MonthDayInfo(leapMonthInfos[6].getEndTimeStamp(), 31);
        leapMonthInfos[8] = new MonthDayInfo(leapMonthInfos[7].getEndTimeStamp(), 30);
        leapMonthInfos[9] = new MonthDayInfo(leapMonthInfos[8].getEndTimeStamp(), 31);
        leapMonthInfos[10] = new MonthDayInfo(leapMonthInfos[9].getEndTimeStamp(), 30);
        leapMonthInfos[11] = new MonthDayInfo(leapMonthInfos[10].getEndTimeStamp(), 31);

    }

    private static class YearInfo {
        public int year;
        public long timestamp;
        public boolean leap;

        YearInfo(int year, long timestamp, boolean leap) {
            this.year = year;
            this.timestamp = timestamp;
            this.leap = leap;
        }

        /**
         * Exclusive end, equal to the next year's start, which keeps this test consistent with the
         * chained starts built in the static block.
         */
        long getEndTimeStamp() {
            if (leap) return timestamp + 31622400000L;
            else return timestamp + 31536000000L;
        }
    }

    private static class MonthDayInfo {
        public long timestamp;
        public int days;

        MonthDayInfo(long timestamp, int days) {
            this.timestamp = timestamp;
            this.days = days;
        }

        /**
         * Exclusive end: start plus days times 86400000 ms. The long literal keeps the product
         * from overflowing int.
         */
        public long getEndTimeStamp() {
            return timestamp + 24 * 3600000L * days;
        }
    }

    /**
     * month is zero-based (0 = January) and dayOfMonth is one-based. dayOfWeek runs 0 to 6 with 4
     * on 1970-01-01, a Thursday, so 0 is Sunday.
     */
    public static class DateDay {
        public int year;
        public int month;
        public int dayOfMonth;
        public int dayOfWeek;
    }

    public static class DateTimeDay extends DateDay {
        public int hour;
        public int minute;
        public int second;
        public int milliSecond;
    }

    /**
     * Added to UTC timestamps when parsing and subtracted when building one.
     */
    private long tzOffsetMS;

    /**
     * The offset is in seconds. Anything outside -43200 to 50400 (UTC-12:00 to UTC+14:00) throws.
     * For UTC+8, 28800 becomes 28800000 ms.
     */
    public FastCalendar(long tzOffsetS) {
        if (tzOffsetS > 50400 || tzOffsetS < -43200)
            throw new RuntimeException("Time zone offset invalid");
        tzOffsetMS = tzOffsetS * 1000;
    }

    /**
     * Fills currentDay when one is given, so callers can reuse one object; otherwise it allocates.
     * The remainder that parse returns is discarded.
     */
    public DateDay parseDate(long timestamp, @Nullable DateDay currentDay) {
        if (currentDay == null) currentDay = new DateDay();
        parse(timestamp, currentDay);
        return currentDay;
    }

    /**
     * Throws unless the local timestamp falls between 1900-01-01 and the end of 2099.
     */
    private YearInfo getYearInfo(long timestamp) {
        YearInfo first = yearInfos[0], last = yearInfos[yearInfos.length - 1];
        if (timestamp < first.timestamp || timestamp >= last.getEndTimeStamp())
            throw new RuntimeException("Invalid timestamp");

        // Dividing by the leap-year length gives an index never above the true one, so the forward
        // scan ends within a step or two. Local 0 is 25567 days after 1900; divided by 366 that is
        // 69, so 1969 fails and 1970 matches.
        int firstInCheckIndex = (int) ((timestamp - first.timestamp) / 31622400000L);
        for (int i = firstInCheckIndex; i < yearInfos.length; i++) {
            YearInfo info = yearInfos[i];
            if (timestamp >= info.timestamp && timestamp < info.getEndTimeStamp()) return info;
        }
        throw new RuntimeException("Invalid timestamp");
    }

    /**
     * Shifts to local time, then subtracts the year start and the month start. It returns
     * milliseconds since the start of the month, not the day, so callers must reduce the value
     * with modulo. For negative times the weekday rounds the day count down: -1 ms gives (10 - 0)
     * % 7 = 3, Wednesday 1969-12-31.
     */
    private long parse(long timestamp, DateDay currentDay) {
        timestamp += tzOffsetMS;
        long localTimestamp = timestamp;

        YearInfo yearInfo = getYearInfo(timestamp);
        currentDay.year = yearInfo.year;
        timestamp -= yearInfo.timestamp;

        // 最长的月份为2678400000ms
        MonthDayInfo[] monthInfos = commonMonthInfos;
        if (yearInfo.leap) monthInfos = leapMonthInfos;
        MonthDayInfo monthInfo = null;
        // Same estimate with the 31-day month length. 59 days into a common year gives 1; February
        // fails and March (2) matches.
        int firstInCheckMonth = (int) (timestamp / 2678400000L);
        int i = firstInCheckMonth;
        for (; i < 12; i++) {
            monthInfo = monthInfos[i];
            if (timestamp >= monthInfo.timestamp && timestamp < monthInfo.getEndTimeStamp())
                break;
        }
        currentDay.month = i;
        timestamp -= monthInfo.timestamp;
        // Whole days since the month start, plus one, so the first millisecond of a month is day
        // 1.
        currentDay.dayOfMonth = (int) (timestamp / 86400000L) + 1;

        //1970.1.1是星期四，负数时间戳按向下取整的天数计算
        if (localTimestamp >= 0) currentDay.dayOfWeek = (int) ((localTimestamp / 86400000L + 4) % 7);
        else currentDay.dayOfWeek = (int) ((10 - ((-localTimestamp - 1) / 86400000L) % 7) % 7);

        return timestamp;
    }

    public DateTimeDay parseDateTime(long timestamp, DateTimeDay currentDay) {
        if (currentDay == null) currentDay = new DateTimeDay();
        long msLeave = parse(timestamp, currentDay);

        // The modulo strips whole days from the month remainder. A remainder of 2 days 3 h 5 min
        // gives hour 3 and minute 5.
        currentDay.hour = (int) ((msLeave / 3600000L) % 24);
        currentDay.minute = (int) ((msLeave / 60000) % 60);
        currentDay.second = (int) ((msLeave / 1000) % 60);
        currentDay.milliSecond = (int) (msLeave % 1000);

        return currentDay;
    }

    /**
     * Returns null rather than throwing when any field is out of range, and ignores dayOfWeek. The
     * day is checked against that year's month length, so February 29 is rejected in a common
     * year.
     */
    public Long toTimestamp(DateDay currentDay) {
        if (currentDay.year < 1900 || currentDay.year > 2099) return null;
        if (currentDay.month < 0 || currentDay.month > 11) return null;

        YearInfo yearInfo = yearInfos[currentDay.year - 1900];
        MonthDayInfo[] monthInfos = commonMonthInfos;
        if (yearInfo.leap) monthInfos = leapMonthInfos;
        MonthDayInfo monthInfo = monthInfos[currentDay.month];

        long time = 0;
        time += yearInfo.timestamp;
        time += monthInfo.timestamp;
        if (currentDay.dayOfMonth < 1 || currentDay.dayOfMonth > monthInfo.days) return null;
        time += (currentDay.dayOfMonth - 1) * 24 * 3600000L;

        // Time fields are added only for a DateTimeDay; a plain DateDay maps to local midnight.
        // The largest hour product, 82800000, fits in int.
        if (currentDay instanceof DateTimeDay) {
            if (((DateTimeDay) currentDay).hour < 0 ||
                    ((DateTimeDay) currentDay).hour > 23) return null;
            time += ((DateTimeDay) currentDay).hour * 3600000;
            if (((DateTimeDay) currentDay).minute < 0 ||
                    ((DateTimeDay) currentDay).minute > 59) return null;
            time += ((DateTimeDay) currentDay).minute * 60000;
            if (((DateTimeDay) currentDay).second < 0 ||
                    ((DateTimeDay) currentDay).second > 59) return null;
            time += ((DateTimeDay) currentDay).second * 1000;
            if (((DateTimeDay) currentDay).milliSecond < 0 ||
                    ((DateTimeDay) currentDay).milliSecond > 999) return null;
            time += ((DateTimeDay) currentDay).milliSecond;
        }
        // Converts local time back to UTC: with UTC+8, local 1970-01-01 00:00 returns -28800000.
        return time - tzOffsetMS;
    }
}
