// Stand-in for PersianMaterialDateTimePicker's PersianCalendar (not served by any registry): a GregorianCalendar that also gives its date in the Persian (Jalali) calendar.
package com.mohamadamin.persianmaterialdatetimepicker.utils;

import java.util.GregorianCalendar;

public class PersianCalendar extends GregorianCalendar {

    public PersianCalendar() {
        super();
    }

    public int getPersianYear() {
        return toJalali()[0];
    }

    /** 0-based, as Calendar.MONTH: 0 is Farvardin. */
    public int getPersianMonth() {
        return toJalali()[1] - 1;
    }

    public int getPersianDay() {
        return toJalali()[2];
    }

    /** {year, month (1-based), day} of this calendar's date, by the 33-year arithmetic rule. */
    private int[] toJalali() {
        int gy = get(YEAR), gm = get(MONTH) + 1, gd = get(DAY_OF_MONTH);
        int[] gDaysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        int days = 355666 + (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400)
                + gd + gDaysBeforeMonth[gm - 1];
        int jy = -1595 + (33 * (days / 12053));
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        if (days < 186)
            return new int[]{jy, 1 + days / 31, 1 + days % 31};
        return new int[]{jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30};
    }
}
