/*
 * Converts a Gregorian date to the Jalali calendar by way of a Julian Day Number. setDate turns
 * the Gregorian date into that number. computeJalali then turns the number back into a Gregorian
 * year and takes the Jalali year as 621 less. It asks computeLeapInfo which day of March starts
 * that year and counts days from that start. The fields are scratch state overwritten by each
 * call, and the getters only report the last setDate.
 */
package app.main;

public class PersianDate {
    private int leapOffset;      // day of March on which the Jalali year begins
    private int leapRemainder;   // years since the last Jalali leap year
    private int gregorianYear;
    private int gregorianMonth;
    private int gregorianDay;
    private int jalaliYear;
    private int jalaliMonth;
    private int jalaliDay;
    private int year;
    private int month;
    private int day;

    private void computeGregorian(int jdn, int calsys) {
        int x;
        int t;

        x = 4 * jdn + 139361631;
        if (calsys == 0)      // Gregorian calendar: drop the skipped century leap days
            x += (4 * jdn + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        t = x % 1461 / 4 * 5 + 308;
        gregorianDay = t % 153 / 5 + 1;
        gregorianMonth = t / 153 % 12 + 1;
        gregorianYear = x / 1461 - 100100 + (8 - gregorianMonth) / 6;
    }

    private void computeJalali(int jdn) {
        computeGregorian(jdn, 0);
        jalaliYear = gregorianYear - 621;
        computeLeapInfo(jalaliYear);
        // jm is the number of days since the start of the Jalali year. Months 1 to 6 have 31 days,
        // so jm 0 to 185 falls in them: jm 185 gives month 6 day 31, and jm 186 becomes month 7
        // day 1.
        int jm = jdn - toJulianDayNumber(gregorianYear, 3, leapOffset, 0);
        if (jm >= 0) {
            if (jm <= 185) {
                jalaliMonth = 1 + jm / 31;
                jalaliDay = (jm % 31) + 1;
                return;
            } else {
                jm -= 186;
            }
        } else {
            // A negative jm is a date before this year's start, so it belongs to the previous
            // year. Adding 179, or 180 when leapRemainder is 1, counts from that year's month 7.
            // For example, jm -1 becomes 178, which is month 12 day 29, or with the extra day 179,
            // which is month 12 day 30.
            jalaliYear -= 1;
            jm += 179;
            if (leapRemainder == 1)
                jm += 1;
        }
        jalaliMonth = 7 + (jm / 30);
        jalaliDay = (jm % 30) + 1;
    }

    private int toJulianDayNumber(int year, int month, int day, int calsys) {
        int x, z;

        // Java division truncates toward zero, so x is -1 for January and February (-13/12) and 0
        // for March to December (-11/12). January and February are therefore counted with the
        // previous year.
        x = (int) ((month - 14) / 12);
        if (calsys == 0) {
            z = day -32075
                    + 1461 * ((year + 4800) + x) / 4
                    + 367 * (month - 2 - 12 * x) / 12
                    - ((year + 4900) + x) / 100 * 3 / 4;
            z -= ((year + 100100) + (month - 8) / 6) / 100 * 3 / 4 - 752;
        } else {
            z = day -32075
                    + 1461 * ((year + 4800) + x) / 4
                    + 367 * (month - 2 - 12 * x) / 12
                    - ((year + 4900) + x) / 100 * 3 / 4;
        }
        return z;
    }

    private void computeLeapInfo(int qq) {
        int x, qm, qp, rr;

        /*	The three leap year rules of the Gregorian Calendar are:
            1. If the year number is not divisible by 4, then it is a common year.
            2. If the year number is divisible by 4 but not by 100,
               then it is a leap year.
            3. If the year is divisible by 100, then it is a leap year only if it
               is also divisible by 400, otherwise it's a common year.  */

        int century;
        leapOffset = 0;
        leapRemainder = 0;
        // The loop walks kbis in ascending order, adding to x for each span until it reaches the
        // first entry above qq. A qq at or past the last entry leaves both outputs at 0, because
        // the loop never breaks.
        int[] kbis = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};
        gregorianYear = qq + 621;
        x = -14;
        qp = kbis[0];

        for (int i = 1; i<= 19; i++) {
            qm = kbis[i];
            if (qq >= qm) {
                x += (((qm - qp) / 33) * 8);
                x += (((qm - qp) % 33) / 4);
                qp = qm;
            } else {
                century = (gregorianYear / 100) + 1;
                x += (((qq - qp) / 33) * 8);
                x += ((((qq - qp) % 33) + 3) / 4);
                if (((qm - qp) % 33) == 4 && (qm-qq) == 4)
                    x++;
                leapOffset = x + 20
                        - ((gregorianYear / 4) - ((3 * century) / 4) - 150);

                // position of the year inside its 33-year cycle
                int n = qq - qp;
                if ((qm - qq) < 6)
                    n = n - (qm - qp) + (((qm - qp) + 4) / 33) * 33;
                // Maps the position in the 33-year cycle to a value from 0 to 4; a -1 from Java's
                // signed remainder becomes 4.
                rr = ((((n + 1) % 33) - 1) % 4);
                if (rr == -1)
                    rr = 4;
                leapRemainder = rr;
                break;
            }
        }
    }


    public void setDate(int y, int m, int d) {
        int jdn;

        jdn = toJulianDayNumber(y, m, d, 0);
        computeJalali(jdn);
        // The getters read these copies, so they keep the result of the last setDate.
        year = jalaliYear;
        month = jalaliMonth;
        day = jalaliDay;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    @Override
    public String toString() {
        // Zero-pads to a fixed shape: year 1403, month 1, day 5 gives 1403-01-05.
        return String.format("%04d-%02d-%02d",getYear(),getMonth(),getDay());
    }
}
