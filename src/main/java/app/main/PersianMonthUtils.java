package app.main;

/**
 * Lengths of the Jalali months.
 */
public class PersianMonthUtils {

    /**
     * Days in a month of the given Jalali year; month is 0-based (0 = Farvardin). The first six
     * months have 31 days, the next five 30, and Esfand 29, or 30 in a leap year.
     */
    public static int monthLength(int month, int year) {
        if (month < 6)
            return 31;
        if (month < 11)
            return 30;
        return isLeapYear(year) ? 30 : 29;
    }

    // the 33-year cycle: 8 leap years in every 33
    public static boolean isLeapYear(int year) {
        return ((25 * year + 11) % 33 + 33) % 33 < 8;
    }
}
