// Stand-in for samanzamani's PersianDate (not served by any registry): the Persian (Jalali) to Gregorian conversion.
package saman.zamani.persiandate;

public class PersianDate {

    /** Returns {year, month (1-based), day} in the Gregorian calendar, by the 33-year arithmetic rule. */
    public int[] toGregorian(int year, int month, int day) {
        int jy = year + 1595;
        int days = -355668 + (365 * jy) + ((jy / 33) * 8) + (((jy % 33) + 3) / 4) + day
                + ((month < 7) ? (month - 1) * 31 : ((month - 7) * 30) + 186);
        int gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            gy += 100 * (--days / 36524);
            days %= 36524;
            if (days >= 365)
                days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        while (gm < 12 && gd > monthDays[gm]) {
            gd -= monthDays[gm];
            gm++;
        }
        return new int[]{gy, gm + 1, gd};
    }
}
