// Stand-in for PersianMaterialDateTimePicker's DatePickerDialog, as the app's fork has it (not served by any registry): a dialog to pick a Persian date, handed back as "yyyy/MM/dd".
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, String date);
    }

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private OnDateSetListener callBack;
    private int year, monthOfYear, dayOfMonth;

    /** monthOfYear is 0-based, as PersianCalendar.getPersianMonth() gives it. */
    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callBack = callBack;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the library's calendar view, this stub shows three spinners for year, month and
        // day, and limits the year to 1300–1499.
        NumberPicker yearPicker = newPicker(1300, 1499, year);
        NumberPicker monthPicker = newPicker(0, 11, monthOfYear);
        monthPicker.setDisplayedValues(MONTH_NAMES);
        NumberPicker dayPicker = newPicker(1, 31, dayOfMonth);
        NumberPicker.OnValueChangeListener fitDays = (picker, oldVal, newVal) ->
                dayPicker.setMaxValue(daysInMonth(yearPicker.getValue(), monthPicker.getValue()));
        yearPicker.setOnValueChangedListener(fitDays);
        monthPicker.setOnValueChangedListener(fitDays);
        fitDays.onValueChange(yearPicker, year, year);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setGravity(Gravity.CENTER);
        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker})
            layout.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("تایید", (dialog, which) -> {
                    if (callBack != null)
                        callBack.onDateSet(this, String.format(Locale.US, "%04d/%02d/%02d",
                                yearPicker.getValue(), monthPicker.getValue() + 1, dayPicker.getValue()));
                })
                .setNegativeButton("انصراف", null)
                .create();
    }

    private NumberPicker newPicker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    /** month is 0-based; Esfand has 30 days in a leap year of the 33-year rule. */
    private static int daysInMonth(int year, int month) {
        if (month < 6)
            return 31;
        if (month < 11)
            return 30;
        return ((25 * year + 11) % 33) < 8 ? 30 : 29;
    }
}
