// Stand-in for PersianMaterialDateTimePicker's RadialPickerLayout (not served by any registry): the view of the time picker, here holding a platform TimePicker.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

public class RadialPickerLayout extends FrameLayout {
    private final TimePicker timePicker;

    RadialPickerLayout(Context context, int hourOfDay, int minute, boolean is24HourMode) {
        super(context);
        timePicker = new TimePicker(context);
        timePicker.setIs24HourView(is24HourMode);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
        addView(timePicker);
    }

    int getHours() {
        return timePicker.getCurrentHour();
    }

    int getMinutes() {
        return timePicker.getCurrentMinute();
    }
}
