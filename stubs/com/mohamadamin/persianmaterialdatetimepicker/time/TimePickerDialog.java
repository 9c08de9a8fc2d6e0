// Stand-in for PersianMaterialDateTimePicker's TimePickerDialog, as the app's fork has it (not served by any registry): a dialog to pick a time, handed back as "HH:mm".
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Locale;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, String time);
    }

    private OnTimeSetListener callback;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the library's radial clock face, this stub's layout wraps the platform
        // TimePicker, so the hours and minutes come from that widget.
        RadialPickerLayout layout = new RadialPickerLayout(getActivity(), hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("تایید", (dialog, which) -> {
                    if (callback != null)
                        callback.onTimeSet(layout, String.format(Locale.US, "%02d:%02d", layout.getHours(), layout.getMinutes()));
                })
                .setNegativeButton("انصراف", null)
                .create();
    }
}
