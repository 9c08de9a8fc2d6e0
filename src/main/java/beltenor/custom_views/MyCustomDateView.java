/*
 * Shows a date/time string in an inflated text row and, when tapped, opens a dialog where year,
 * month, day, hour and minute are edited by typing or with up/down buttons. Styling comes from XML
 * attributes or defaults and is applied to the inflated views once, in initViews, during
 * construction. The setters for visibility and date type only store flags, which showDatePicker
 * reads each time it builds the dialog. On OK the dialog fields are formatted into date and time
 * strings and handed to the DateSelectListener. The row's own text is changed only through
 * setText.
 */
package beltenor.custom_views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.attrs.AttrIds;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.product.product.ProductUtils;

import beltenor.custom_views.my_selector.MyCustomSelector;
import beltenor.AppUtils;

public class MyCustomDateView extends LinearLayout {
    /**
     * Setting values. text, hint and desc feed the inflated views in initViews; extraHint and
     * extraText are only stored by their setters.
     */
    String text, hint, desc, extraHint, extraText;
    boolean singleLine, clearHidden;
    /**
     * Colors are ARGB ints; dateType is the selector index preselected in the dialog and is
     * overwritten by applyDateType.
     */
    int borderColor, descColor, clearBtn1Color, clearBtn2Color, hintColor, bgColor, textColor, dateType;
    Drawable border;
    Context context;
    TextView editText;
    TextView descView;
    TextView clearIcon;
    /**
     * Read only when showDatePicker builds the dialog, so changing them affects the next opening
     * only.
     */
    boolean dateVisible = true, timeVisible = true, dateTypeSelectorVisible;
    /**
     * May be null; confirmSelection then does nothing and the dialog stays open.
     */
    DateSelectListener dateListener;

    /**
     * Receives the selector's current index, the date as year/MM/dd and the time as HH:mm.
     */
    public interface DateSelectListener {
        void onDateSelected(int dateTypeIndex, String date, String time);
    }

    /**
     * Code-only constructor: initDefaults must run before initViews because initViews reads the
     * colors and singleLine.
     */
    public MyCustomDateView(Context context) {
        super(context);
        this.context = context;
        initDefaults();
        initViews();
    }

    /**
     * Here readAttributes supplies the same fallbacks as initDefaults, so initDefaults is not
     * needed.
     */
    public MyCustomDateView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        readAttributes(attrs, 0);
        initViews();


    }


    /**
     * Each numeric index addresses an entry of AttrIds.dateViewAttrs, so the indices must follow
     * that array's order. The TypedArray is recycled once all values are read.
     */
    void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.dateViewAttrs, defStyle, 0);

        // Missing string attributes stay null, which initViews treats as absent.
        text = a.getString(16);
        hint = a.getString(11);
        desc = a.getString(9);
        singleLine = a.getBoolean(14, true);
        borderColor = a.getColor(1, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = a.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clearBtn1Color = a.getColor(3, ContextCompat.getColor(context, R.color.textDark));
        clearBtn2Color = a.getColor(5, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        bgColor = a.getColor(0, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = a.getColor(10, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = a.getColor(17, ContextCompat.getColor(context, R.color.textDark));
        a.recycle();

    }
    /**
     * Mirrors the fallback colors used in readAttributes, so both constructors start from the same
     * look.
     */
    void initDefaults(){
        singleLine = true;
        borderColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        clearBtn1Color = ContextCompat.getColor(context, R.color.textDark);
        clearBtn2Color = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        textColor = ContextCompat.getColor(context, R.color.textDark);

    }


    /**
     * clearHidden also changes which view the text watcher in initViews tracks, so the icon stays
     * hidden while text changes.
     */
    public void hideClearIcon() {
        clearHidden=true;
        clearIcon.setVisibility(GONE);

    }

    public MyCustomDateView setExtraText(String extraText) {
        this.extraText = extraText;
        return this;
    }

    public MyCustomDateView setDateListener(DateSelectListener dateListener) {
        this.dateListener = dateListener;
        return this;
    }

    /**
     * A view holds a single OnClickListener, so this replaces the one set in initViews; taps then
     * call onContainerClick instead of showDatePicker.
     */
    public void enableClickOpen() {
        setOnClickListener(v -> onContainerClick(v));
    }

    public MyCustomDateView setTimeVisible(boolean timeVisible) {
        this.timeVisible = timeVisible;
        return this;
    }

    public MyCustomDateView setExtraHint(String extraHint) {
        this.extraHint = extraHint;
        return this;
    }

    public MyCustomDateView setDateVisible(boolean dateVisible) {
        this.dateVisible = dateVisible;
        return this;
    }

    /**
     * Returns an empty string rather than null when the field is missing.
     */
    public String getText() {
        if (editText != null) {
            return editText.getText().toString();
        }
        return "";
    }

    /**
     * Inflates the row layout and adds it as this layout's child, wires the clear icon and the
     * fade watcher, then applies colors, hint, description and initial text.
     */
    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent the inflated root gets no layout params of its own; addView at the
        // end gives it this LinearLayout's defaults.
        final View xView = inflater.inflate(R.layout.custom_text_view, null);
        editText = xView.findViewById(R.id.edt);
        descView = xView.findViewById(R.id.txtDesc);
        clearIcon = xView.findViewById(R.id.txtIcon);
        TextView clearIcon2 = xView.findViewById(R.id.txtIcon2);
        clearIcon.setText(context.getString(R.string.cross));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // When the clear icon is hidden for good, descView's visibility stands in as the
                // shown/hidden state; otherwise the clear icon's visibility does.
                final int visibility = clearHidden ? descView.getVisibility() : clearIcon.getVisibility();
                // Text became empty: fade out and hide the icon and description, but only if they
                // are currently shown, so repeated empty edits do not replay the animation.
                if (editText.getText().toString().length() == 0) {
                    if (visibility == View.VISIBLE) {
                        final Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_out_by_alpha);
                        clearIcon.startAnimation(fade);

                        clearIcon.setVisibility(GONE);


                        final Animation desc_fade_in = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                        descView.startAnimation(desc_fade_in);
                        descView.setVisibility(GONE);
                    }

                } else {
                    // Text became non-empty while hidden: fade in the description and, unless
                    // clearHidden, the clear icon.
                    if (visibility == View.GONE) {
                        if (!clearHidden) {
                            final Animation fade = AnimationUtils.loadAnimation(context, R.anim.fade_in_by_alpha);
                            clearIcon.startAnimation(fade);

                            clearIcon.setVisibility(VISIBLE);
                        }

                        final Animation desc_fade_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                        descView.startAnimation(desc_fade_in);
                        descView.setVisibility(VISIBLE);
                    }
                }
            }
        });
        clearIcon.setOnClickListener(v -> onClearClicked(v));
        clearIcon.setTextColor(clearBtn1Color);
        clearIcon2.setTextColor(clearBtn2Color);
        descView.setTextColor(descColor);
        clearIcon2.setVisibility(GONE);

        // Any tap on the row opens the picker dialog.
        setOnClickListener(v -> onViewClicked(v));
        xView.setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
        // A hint without a description also becomes the description; without a hint, the
        // description is used as the hint.
        if (hint != null) {
            if (desc == null)
                desc = hint;
            editText.setHint(hint);
        } else {
            editText.setHint(desc);
        }
        descView.setText(desc);

        if (border != null) {
            editText.setBackground(border);
        }
        editText.setSingleLine(singleLine);
        // The description label is shown only when the initial text is non-empty.
        if (text != null) {
            editText.setText(text);
            if (this.text.length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        } else {
            descView.setVisibility(GONE);
        }

        addView(xView);
    }

    private static void onContainerClick(View v) {

    }

    private void onClearClicked(View v) {
        editText.setText("");
    }

    private void onViewClicked(View mView) {
        showDatePicker();
    }

    /**
     * Only stores the value; the inflated views took their colors in initViews during
     * construction. The other color and border setters below work the same way, except
     * setText_color.
     */
    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;
    }

    public void setBoarder_color(int boarder_color) {
        this.borderColor = boarder_color;
    }

    public void setBorder(Drawable border) {
        this.border = border;
    }

    public void setClear_btn1_color(int clear_btn1_color) {
        this.clearBtn1Color = clear_btn1_color;
    }

    public void setClear_btn2_color(int clear_btn2_color) {
        this.clearBtn2Color = clear_btn2_color;
    }

    /**
     * Looks the label up by id and ignores any exception, for example when it is not found.
     */
    public void setDescText(String text) {
        try {
            ((TextView) findViewById(R.id.txtDesc)).setText(text);
        } catch (Exception ignore) {
        }
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
    }

    /**
     * Keeps the fields and the views in step, so hint and description stay equal.
     */
    public void setHintAndDescText(String hint) {
        this.descView.setText(hint);
        this.editText.setHint(hint);
        this.hint = hint;
        this.desc = hint;
    }

    public void setHintText(String text) {
        try {
            ((EditText) findViewById(R.id.edt)).setHint(text);
        } catch (Exception ignore) {
        }
    }

    /**
     * Null is ignored and leaves the current text. setText also fires the watcher from initViews,
     * which fades the icon in or out.
     */
    public void setText(String text) {
        if (text == null)
            return;

        this.text = text;
        if (editText != null) {
            editText.setText(text);
            if (this.text.length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        }
    }

    /**
     * Stores the plain-string form in text but shows the spans in the field.
     */
    public void setText(Spanned spanned) {
        if (spanned == null)
            return;

        this.text = spanned.toString();
        if (editText != null) {
            editText.setText(spanned);
            if (spanned.toString().length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        }
    }

    public TextView getTextView() {
        return editText;
    }

    /**
     * Applied to the field at once, unlike the other color setters.
     */
    public void setText_color(int text_color) {
        this.textColor = text_color;
        editText.setTextColor(text_color);
    }

    /**
     * Builds a fresh dialog on each tap, so listeners and field values never carry over between
     * openings.
     */
    private void showDatePicker() {
        // Requires the view to have been created with an Activity context; any other context makes
        // this cast throw.
        Activity act = (Activity) context;
        LayoutInflater inflater = act.getLayoutInflater();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable
                (new ColorDrawable(Color.TRANSPARENT));
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.popup_date_picker, null);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        // Showing is skipped if the activity is finishing, but the dialog views are still wired
        // below.
        if (!act.isFinishing()) {

            dialog.show();
        }

        ((TextView) v.findViewById(R.id.txtFab)).setText(act.getString(R.string.calender));
        MyCustomEditText year = v.findViewById(R.id.year);
        MyCustomEditText month = v.findViewById(R.id.mounth);
        MyCustomEditText day = v.findViewById(R.id.day);
        MyCustomEditText hour = v.findViewById(R.id.edtHour);
        MyCustomEditText minutes = v.findViewById(R.id.edtMinutes);
        TextView yearUp = v.findViewById(R.id.txtYearUp);
        TextView yearDn = v.findViewById(R.id.txtYearDn);
        TextView mnU = v.findViewById(R.id.txtMounthUp);
        TextView mnD = v.findViewById(R.id.txtMounthDn);
        TextView dU = v.findViewById(R.id.txtDayUp);
        TextView dD = v.findViewById(R.id.txtDayDn);
        TextView minutesUp = v.findViewById(R.id.txtMinutesUp);
        TextView minutesDn = v.findViewById(R.id.txtMinutesDn);
        TextView hU = v.findViewById(R.id.txtHourUp);
        TextView hD = v.findViewById(R.id.txtHourDn);
        MyCustomSelector dateTypeSelector = v.findViewById(R.id.dateTypeSelector);
        // The selector's two items are added in this order; applyDateType compares the chosen
        // index with ProductUtils constants, so the order must match them.
        if (dateTypeSelectorVisible) {
            dateTypeSelector.addItem(act.getString(R.string.solar));
            dateTypeSelector.addItem(act.getString(R.string.ad_date));
            dateTypeSelector.setSelectionByListnerNoRunnable(dateType);
            // Choosing a calendar resets year, month and day to today in that calendar and
            // remembers the choice in dateType.
            dateTypeSelector.setOnItemSelected(selectedIndex -> {
                applyDateType(year, month, day, selectedIndex);

            });
        } else {
            v.findViewById(R.id.dateTypeSelector).setVisibility(GONE);
        }



        if (timeVisible) {
            v.findViewById(R.id.lytTime).setVisibility(VISIBLE);
        } else {
            v.findViewById(R.id.lytTime).setVisibility(GONE);
        }
        if (dateVisible)
            v.findViewById(R.id.lytDate).setVisibility(VISIBLE);
        else
            v.findViewById(R.id.lytDate).setVisibility(GONE);
        // OK reads whatever the five fields hold at the moment of the click.
        v.findViewById(R.id.cardOk).setOnClickListener(
                mView -> confirmFromDialog(this,year, month, day, hour, minutes, dateTypeSelector, dialog, mView)
        );
        yearUp.setOnClickListener(v12 -> incrementYear(year, v12));       //up down buttons
        yearDn.setOnClickListener(v1 -> decrementYear(year, v1));
        mnU.setOnClickListener(v13 -> incrementMonth(month, v13));
        mnD.setOnClickListener(v14 -> decrementMonth(month, v14));
        dU.setOnClickListener(v15 -> incrementDay(day, v15));
        dD.setOnClickListener(v16 -> decrementDay(day, v16));
        hU.setOnClickListener(v15 -> incrementHour(hour, v15));
        hD.setOnClickListener(v16 -> decrementHour(hour, v16));
        minutesUp.setOnClickListener(v15 -> incrementMinute(minutes, v15));
        minutesDn.setOnClickListener(v16 -> decrementMinute(minutes, v16));
        // Text shorter than two characters is replaced by AppUtils.getPersianDateTime() to prefill
        // the fields.
        String editTextVal = editText.getText().toString();
        if (editTextVal.length() < 2)
            editTextVal = AppUtils.getPersianDateTime();
        // Expected form is a date of three '/'-separated parts, optionally followed by '-' and an
        // hour:minute part. For "a/b/c - h:m" the '-' split gives "a/b/c " and " h:m", and
        // trimming removes the spaces.
        if (dateVisible && timeVisible) {
            if (editTextVal.length() <= 0 || !editTextVal.contains("/"))
                editTextVal = AppUtils.getPersianDateTime();
            // The date part must yield three '/' fields, or the indexing below throws.
            String[] split = editTextVal.split("-");
            String[] split2 = split[0].split("/");


            year.setText(split2[0].trim());
            month.setText(split2[1].trim());
            day.setText(split2[2].trim());


            if (split.length > 1) {
                split2 = split[1].split(":");
                hour.setText(split2[0].trim());
                minutes.setText(split2[1].trim());

            }
        } else if (dateVisible && editTextVal.contains("/")) {
            // Date-only: everything from the first '-' on is dropped.
            String[] split2 = editTextVal.split("-")[0].split("/");

            year.setText(split2[0].trim());
            month.setText(split2[1].trim());
            day.setText(split2[2].trim());

        } else if (timeVisible && editTextVal.contains(":")) {
            // Time-only: takes the text after the last '-', or the whole text when there is none,
            // and expects an hour:minute pair.
            String[] split2 = editTextVal.substring(editTextVal.lastIndexOf('-') + 1).split(":");

            hour.setText(split2[0].trim());
            minutes.setText(split2[1].trim());
        }
        hour.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hour 24 forces minutes to 00, then the hour is clamped to 23. Each setText
                // re-enters a watcher, but the new values are in range, so the recursion ends
                // there.
                if (hour.getLong() == 24 && minutes.getLong() != 0) {
                    minutes.setText("00");
                }
                if (hour.getLong() > 23)
                    hour.setText("23");
            }
        });

        minutes.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (hour.getLong() == 24 && minutes.getLong() != 0) {
                    minutes.setText("00");
                }
                if (minutes.getLong() > 59)
                    minutes.setText("59");
            }
        });

        month.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only upper bounds are enforced on typed values; zero is left for
                // confirmSelection to turn into 1.
                if (month.getLong() > 12)
                    month.setText("12");
            }
        });

        day.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // 31 is the cap for every month, so e.g. day 31 in a 30-day month passes through.
                if (day.getLong() > 31)
                    day.setText("31");
            }
        });
        AppUtils.applyFontsRecursive((ViewGroup) v);


    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public void setDateTypeSelectorVisible(boolean dateTypeSelectorVisible) {
        this.dateTypeSelectorVisible = dateTypeSelectorVisible;
    }
    /**
     * No upper bound; the View parameter is unused here and in the other step helpers.
     */
    private static void incrementYear(MyCustomEditText year, View v) {
        year.setText("" + (year.getLong() + 1));
    }

    /**
     * Stops at 1: from 1 the result 0 fails the check and the value stays.
     */
    private static void decrementYear(MyCustomEditText year, View v) {
        long i = year.getLong();
        i--;
        if (i > 0) {
            year.setText("" + i);
        }

    }

    /**
     * Steps 1..12 and wraps 12 to 1. An out-of-range value such as 15 matches neither branch and
     * stays as it is.
     */
    private static void incrementMonth(MyCustomEditText month, View v) {
        long i = month.getLong();
        i++;
        if (i <= 12)
            month.setText("" + i);
        else if (month.getLong() == 12)
            month.setText("1");

    }

    /**
     * Wraps 1 to 12; from 0, i is -1 and the current value is not 1, so nothing changes.
     */
    private static void decrementMonth(MyCustomEditText month, View v) {
        long i = month.getLong();
        i--;
        if (i > 0)
            month.setText("" + i);
        else if (month.getLong() == 1)
            month.setText("12");

    }

    /**
     * Same scheme as incrementMonth over 1..31: 31 wraps to 1, larger values stay.
     */
    private static void incrementDay(MyCustomEditText day, View v) {
        long i = day.getLong();
        i++;
        if (i <= 31)
            day.setText("" + i);
        else if (day.getLong() == 31) {
            day.setText("1");
        }

    }

    private static void decrementDay(MyCustomEditText day, View v) {
        long i = day.getLong();
        i--;
        if (i > 0)
            day.setText("" + i);
        else if (day.getLong() == 1) {
            day.setText("31");
        }

    }

    /**
     * Steps up to 23 and wraps 23 to "00"; values above 23 stay unchanged.
     */
    private static void incrementHour(MyCustomEditText hour, View v) {
        long i = hour.getLong();
        i++;
        if (i <= 23) {
            hour.setText("" + i);

        } else if (hour.getLong() == 23) {
            hour.setText("00");
        }

    }

    /**
     * 1 becomes "00" through the i == 0 branch, and only 0 wraps to "23"; negative results from
     * other values are ignored.
     */
    private static void decrementHour(MyCustomEditText hour, View v) {
        long i = hour.getLong();
        i--;
        if (i > 0)
            hour.setText("" + i);
        else if (i == 0) {
            hour.setText("00");
        } else if (hour.getLong() == 0) {
            hour.setText("23");
        }

    }

    /**
     * Steps up to 59 and wraps 59 to "00".
     */
    private static void incrementMinute(MyCustomEditText minutes, View v) {
        long i = minutes.getLong();
        i++;
        if (i <= 59)
            minutes.setText("" + i);
        else if (minutes.getLong() == 59) {
            minutes.setText("00");
        }

    }

    /**
     * Same scheme as decrementHour over 0..59: 1 becomes "00" and 0 wraps to "59".
     */
    private static void decrementMinute(MyCustomEditText minutes, View v) {
        long i = minutes.getLong();
        i--;
        if (i > 0)
            minutes.setText("" + i);
        else if (i == 0) {
            minutes.setText("00");
        } else if (minutes.getLong() == 0) {
            minutes.setText("59");
        }

    }
    /**
     * Fills today's date in the chosen calendar. Indices matching neither constant leave the
     * fields and dateType unchanged.
     */
    private void applyDateType(MyCustomEditText year, MyCustomEditText month, MyCustomEditText day, int selectedDateType) {
        if (selectedDateType == ProductUtils.expiryTypeDay) {
            String[] todayPers = AppUtils.getPersianDateParts();
            year.setText("" + todayPers[0]);
            month.setText("" + todayPers[1]);
            day.setText("" + todayPers[2]);
            dateType = ProductUtils.expiryTypeDay;

        } else if (selectedDateType == ProductUtils.defaultFlag) {
            String[] today = AppUtils.getGregorianDateParts();
            year.setText("" + today[0]);
            month.setText("" + today[1]);
            day.setText("" + today[2]);
            dateType = ProductUtils.defaultFlag;
        }
    }


    /**
     * Static entry point used by the OK listener; it passes straight through to confirmSelection.
     */
    public static void confirmFromDialog(MyCustomDateView myCustomDateView, MyCustomEditText year, MyCustomEditText month, MyCustomEditText day, MyCustomEditText hour, MyCustomEditText minutes, MyCustomSelector dateTimeSelector, Dialog dialog, View view) {
       myCustomDateView. confirmSelection(year, month, day, hour, minutes, dateTimeSelector, dialog, view);
    }

    /**
     * Builds the strings and calls the listener, then dismisses. The row's own text is not changed
     * here; the listener must call setText if it should show the result.
     */
    private void confirmSelection(MyCustomEditText year, MyCustomEditText month, MyCustomEditText day, MyCustomEditText hour, MyCustomEditText minutes, MyCustomSelector dateTimeSelector, Dialog dialog, View view) {
        if (this.dateListener != null) {
            long lDay = day.getLong();
            long lMonth = month.getLong();
            long lYear = year.getLong();
            // Zero year, month or day, as from empty fields, becomes 1 so the date stays
            // well-formed.
            if (lYear == 0)
                lYear = 1;
            if (lMonth == 0)
                lMonth = 1;
            if (lDay == 0)
                lDay = 1;
            long lHour = hour.getLong();
            long lMinutes = minutes.getLong();
            // Only the year is left unpadded; month and day get a leading zero below 10, e.g. year
            // 5, month 3, day 0 gives "5/03/01".
            String date = "" + lYear + "";



                date += "/" + (lMonth < 10 ? "0" + lMonth : "" + lMonth) +
                        "/" + (lDay < 10 ? "0" + lDay : "" + lDay);
             // Hour 7 and minute 5 give "07:05". Time is built even when the time row was hidden.
             String time = "" + (lHour < 10 ? "0" + lHour : "" + lHour) +
                    ":" + (lMinutes < 10 ? "0" + lMinutes : "" + lMinutes);
            // Reports the selector's current index even when the selector was hidden; dismissal
            // happens only after the listener returns.
            this.dateListener.onDateSelected(dateTimeSelector.getCurrentSelectedItem(), date, time);
            dialog.dismiss();
        }
    }

}
