/*
 * Wraps an EditText in a LinearLayout together with a description label, a clear button and a
 * second button, all inflated from one layout and styled from XML attributes or built-in defaults.
 * Each constructor fills the style fields first (readAttributes from XML or initDefaults in code)
 * and only then calls initViews, which applies them to the inflated children, so the fields must
 * be set before inflation. An InputFieldBuilder bound to the inflated view switches digit
 * formatting on for the price input type and for split mode. Typed getters parse the current text
 * and fall back to 0 on any error, while setEnabled saves and restores the input type and the
 * clear button's visibility.
 */
package beltenor.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import java.lang.reflect.Field;

import app.attrs.AttrIds;
import app.main.InputConstants;
import app.main.InputFieldBuilder;

import beltenor.AppUtils;

public class MyCustomEditText extends LinearLayout {
    /**
     * Mutable static, not final; setTheme compares against it, and any other value selects the
     * light styling.
     */
    public static int THEME_DARK;
    public static int MODE_DEFAULT=1;
    String hint,desc;
    /**
     * Colour fields hold resolved ARGB ints; inputType and gravity are small codes switched on in
     * initViews, not InputType or Gravity constants.
     */
    int textColor,clearBtnColor,bgColor,descColor,hintColor,inputType,maxLength,theme,gravity,borderColor;
    boolean splitMode;
    Drawable border;
    Drawable cursor;
    Context context;
    EditText editText;
    TextView descText,clearBtn,btn2;
    boolean singleLine;
    InputFieldBuilder helper;

    /**
     * The listener runs before the text is cleared, so it can still read the old text through
     * getText.
     */
    private void onClearClick(View view) {
        if (clearListener!=null)clearListener.onClear();
        editText.setText("");
    }
    /**
     * Logical state used by setEnabled; starting at true makes the first disable save the current
     * input type.
     */
    boolean enabled=true;
    /**
     * Saved only on an enabled-to-disabled transition and written back on the next
     * disabled-to-enabled one.
     */
    private int disabledInputType;
    private int disabledClearVisibility;
    /**
     * Disabling sets input type TYPE_NULL, drops focus and hides the clear button; enabling
     * restores focusability, the previous input type and the clear button.
     */
    @Override
    public void setEnabled(boolean enabled){
        boolean wasEnabled=this.enabled;
        this.enabled=enabled;
        if (!enabled) {
            // The guard matters for repeated calls: disabling a phone field twice would otherwise
            // save TYPE_NULL on the second call, and re-enabling would then leave the field with
            // no keyboard.
            if (wasEnabled) {
                disabledInputType=editText.getInputType();
                disabledClearVisibility=clearBtn.getVisibility();
            }
            editText.setInputType(InputType.TYPE_NULL);
            editText.setFocusable(false);
            clearBtn.setVisibility(GONE);
        }
        if (enabled) {
            if (!wasEnabled) {
                editText.setInputType(disabledInputType);
                clearBtn.setVisibility(disabledClearVisibility);
            }
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setEnabled(true);
        }
    }

    /**
     * Code-only constructor: defaults come from initDefaults, so hint and desc stay null until a
     * setter is called.
     */
    public MyCustomEditText(Context context) {
        super(context);
        this.context=context;
        initDefaults();
        initViews();
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and attached with addView at the end of this method.
        View view = inflater.inflate(R.layout.custom_edit_text, null);
        editText = view.findViewById(R.id.edt);
        descText = view.findViewById(R.id.txtDesc);
        clearBtn = view.findViewById(R.id.txtClear);
        btn2 = view.findViewById(R.id.txtBtn2);
        descText.setText(desc);
        helper = new InputFieldBuilder();

        clearBtn.setTextColor(clearBtnColor);
        btn2.setTextColor(clearBtnColor);
        descText.setTextColor(descColor);

        setBackgroundColor(bgColor);
        descText.setBackgroundColor(bgColor);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
        clearBtn.setTextColor(clearBtnColor);
        editText.setBackgroundResource(R.drawable.search_box_rectengle);

        // Codes: 0 centre, 1 right (the default), 2 left, the last two vertically centred; any
        // other value keeps the layout's own gravity.
        switch (gravity){
            case 0:
                editText.setGravity(Gravity.CENTER);
                break;
            case 1:
                editText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                break;
            case 2:
                editText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                break;

        }
        // A missing or empty hint falls back to desc, so one attribute can serve as both label and
        // hint.
        if (hint!=null && hint.length()>0)editText.setHint(hint);
        else editText.setHint(desc);
        // Codes: 0 text, 1 price with formatting on, 2 phone, 3 email; unknown codes behave like
        // 0. Every branch casts the context to Activity, so this view must be created with an
        // Activity context or a ClassCastException is thrown here.
        switch (inputType) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                helper.setFormatEnabled(false).bindView((Activity) context, view);

                break;
            case 1:
                editText.setInputType(InputConstants.priceInputType);
                helper.setFormatEnabled(true).bindView((Activity) context, view);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                helper.setFormatEnabled(false).bindView((Activity) context, view);
                break;
            case 3:
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                helper.setFormatEnabled(false).bindView((Activity) context, view);

                break;
            default:
               editText.setInputType(InputType.TYPE_CLASS_TEXT);
                helper.setFormatEnabled(false).bindView((Activity) context, view);

        }
        // A border drawable replaces the background set above; it only takes effect if assigned
        // before initViews runs.
        if (border != null) editText.setBackground(border);
        editText.setSingleLine(singleLine);
        clearBtn.setOnClickListener(this::onClearClick);
        // Replaces any filters from the layout with a single length cap, 100 unless configured.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        addView(view);
    }

    /**
     * Uses the same fallback values as readAttributes, so both constructors start from the same
     * styling.
     */
    void initDefaults() {
        inputType = 0;
        maxLength = 100;
        theme = THEME_DARK;
        gravity = 1;
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        clearBtnColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textVeryDark);
        splitMode=false;
    }


    void readAttributes(AttributeSet attrs, int defStyle) {
        // Values are read by index into the AttrIds.customEditText array, so the indices must
        // follow that array's order; after recycle the TypedArray must not be read again.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.customEditText, defStyle, 0);
        hint = a.getString(10);
        desc = a.getString(7);
        inputType = a.getInt(11, 0);
        maxLength = a.getInt(12, 100);
        theme = a.getInt(0, THEME_DARK);
        gravity = a.getInt(8, 1);
        borderColor = a.getColor(2, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = a.getColor(6, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clearBtnColor = a.getColor(4, ContextCompat.getColor(context, R.color.textDark));
        bgColor = a.getColor(1, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = a.getColor(9, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = a.getColor(15, ContextCompat.getColor(context, R.color.textVeryDark));
        splitMode=a.getBoolean(14,false);
        cursor=a.getDrawable(5);

        a.recycle();
    }


    public TextView getBtn2() {
        return btn2;
    }

    public TextView getClearBtn() {
        return clearBtn;
    }


    /**
     * Any exception while parsing is swallowed and reported as 0, so callers cannot tell
     * unparsable input from a real zero.
     */
    public double getDouble(){
        try {
            return AppUtils.getDoubleFromView(editText);
        }catch (Exception ex){
            return 0;
        }
    }
    public EditText getEditText() {
        return editText;
    }
    /**
     * Same fallback to 0 as getDouble, for float values.
     */
    public float getFloat(){
        try {
            return AppUtils.getFloatFromEdit(editText);
        }catch (Exception ex){
            return 0;
        }
    }
    /**
     * Same fallback to 0 as getDouble, for int values.
     */
    public int getInt(){
        try {
            return AppUtils.getIntFromEdit(editText);
        }catch (Exception ex){
            return 0;
        }
    }
    /**
     * Same fallback to 0 as getDouble, for long values.
     */
    public long getLong(){
        try {
           return AppUtils.getLongFromView(editText);
        }catch (Exception ex){
            return 0;
        }
    }

    /**
     * Returns an empty string before inflation instead of throwing.
     */
    public String getText() {
       if (editText!=null)
       return editText.getText().toString();
       else return "";
    }


    /**
     * Applies at once to the container and label, unlike setClear_btn_color and setDesc_color,
     * which only store the value.
     */
    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;
        this.setBackgroundColor(bg_color);
        descText.setBackgroundColor(bg_color);

    }

    public void setBoarder_color(int boarder_color) {
      this.borderColor =boarder_color;
    }

    public void setBorder(Drawable border) {
        this.border = border;
    }

    public void setClear_btn_color(int clear_btn_color) {
        this.clearBtnColor = clear_btn_color;

    }

    public void setCursor(Drawable cursor) {
        this.cursor = cursor;
    }

    /**
     * Looks the label up by id and ignores any failure; the desc field is left unchanged.
     */
    public void setDescText(String desc){
        try {
            TextView txt=findViewById(R.id.txtDesc);
            txt.setText(desc);
        }catch (Exception ex){
        }
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
    }

    /**
     * The same string becomes plain label text and an HTML-parsed hint, so markup shows raw in the
     * label but rendered in the hint.
     */
    public void setHintAndDescText(String hint) {
        descText.setText(hint);
        editText.setHint(Html.fromHtml(hint));
        this.desc=hint;
        this.hint=hint;
    }

    public void setHintText(String hint){
        try {
            EditText edt=findViewById(R.id.edt);
            edt.setHint(hint);
        }catch (Exception ex){

        }
    }

    /**
     * Goes straight to the EditText without updating the inputType field or the helper's
     * formatting, and without touching the type saved by setEnabled.
     */
    public void setInputType( int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Replaces the whole filter array, so any other filters on the EditText are dropped.
     */
    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Only toggles the helper's formatting; the input type is left as it is.
     */
    public void setSplitMode(boolean splitMode) {
       this.splitMode=splitMode;
       helper.setFormatEnabled(splitMode);
    }

    /**
     * Null becomes empty text; calls made before inflation are ignored.
     */
    public void setText(String s) {
        if (editText !=null){
            if (s==null) s="";
            editText.setText(s);
        }
    }

    /**
     * Overrides the attribute colours; the light branch also recolours the container and label
     * backgrounds, which the dark branch leaves as they are.
     */
    public void setTheme(int theme){
        this.theme=theme;
        if (theme==THEME_DARK) {

            editText.setBackgroundResource(R.drawable.search_box_rectengle);
            editText.setTextColor(ContextCompat.getColor(context,R.color.bgVeryDark));
            editText.setHintTextColor(ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha));
            descText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha));
            clearBtn.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha));

            // The cursor drawable has no public setter here, so it is swapped via reflection
            try
            {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(editText, R.drawable.dark_cursor);
            } catch (Exception ignored){
                Log.i("safsafdsfds","e = "+ignored.getMessage());
            }
        }
        else {
            setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
            editText.setBackgroundResource(R.drawable.search_box_rectengle);
            editText.setTextColor(ContextCompat.getColor(context,R.color.textLight));
            editText.setHintTextColor(ContextCompat.getColor(context,R.color.lytBgLight));
            descText.setBackgroundColor(ContextCompat.getColor(context,R.color.colorPrimaryDark));
            descText.setTextColor(ContextCompat.getColor(context,R.color.lytBgLight));
            clearBtn.setTextColor(ContextCompat.getColor(context,R.color.lytBgLight));
            try
            {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(editText, R.drawable.white_cursor);
            } catch (Exception ignored){
                Log.i("safsafdsfds","e = "+ignored.getMessage());
            }
        }
    }

    public interface ClearListener {
        void onClear();
    }
    /**
     * Unlike the String overload, a null Spanned leaves the current text in place.
     */
    public void setText(Spanned s) {
        if (editText !=null && s!=null){
            editText.setText(s);
        }
    }
    /**
     * Optional; onClearClick checks it for null before calling it.
     */
    ClearListener clearListener;
    public void setClearListner(ClearListener listener){
        this.clearListener=listener;
    }
    /**
     * XML constructor: readAttributes supplies every fallback itself, so initDefaults is not
     * called here.
     */
    public MyCustomEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        readAttributes(attrs, 0);
        initViews();
    }
}
