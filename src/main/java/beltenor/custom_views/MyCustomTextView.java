/*
 * Wraps a text field, a description label and two icon labels in one inflated layout, with colors,
 * hint, description and line mode taken from styled attributes or resource defaults. The
 * constructors fill the fields first, and initViews copies them onto the views once; later setters
 * mostly change the field and the view together. A double tap on the view copies the field's text
 * to the clipboard and shows a toast. showLoading turns the first icon into a spinning progress
 * glyph, and fadeOutIcon hides it.
 */
package beltenor.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.attrs.AttrIds;

import app.main.DoubleClickListener;

import ir.adinapp.supermarket.old.R;

import beltenor.AppUtils;

public class MyCustomTextView extends LinearLayout {

    TextView iconView, icon2View;
    TextView editView, descView;
    Drawable borderDrawable;
    String text, descText, hintText;
    int borderColor;
    int descColor, clearBtn1Color, clearBtn2Color;
    int textColor;
    int bgColor;
    int hintColor;
    boolean singleLine, splitMode;
    Context context;

    public MyCustomTextView(Context context) {
        super(context);
        this.context = context;
        initDefaults();
        initViews();

    }

    /**
     * The animation is loaded from the given activity, and the icon is set to GONE right after the
     * fade starts.
     */
    public void fadeOutIcon(Activity activity) {
        Animation fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        iconView.startAnimation(fadeOut);
        iconView.setVisibility(GONE);
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.custom_text_view, null);

        editView = rootView.findViewById(R.id.edt);
        descView = rootView.findViewById(R.id.txtDesc);
        iconView = rootView.findViewById(R.id.txtIcon);
        icon2View = rootView.findViewById(R.id.txtIcon2);

        iconView.setTextColor(clearBtn1Color);
        icon2View.setTextColor(clearBtn2Color);

        descView.setTextColor(descColor);

        setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
        editView.setHintTextColor(hintColor);
        editView.setTextColor(textColor);
        // The hint fills in for a missing description; without a hint, the description serves as
        // the hint.
        if (hintText != null) {
            if (descText == null) descText = hintText;
            editView.setHint(hintText);
        } else editView.setHint(descText);

        descView.setText(descText);

        // The border is applied here if it was set before initViews. setBorder called later applies
        // the drawable directly.
        if (this.borderDrawable != null)
            editView.setBackground(borderDrawable);

        editView.setSingleLine(singleLine);

        this.descView.setVisibility(VISIBLE);

        // Only the double tap acts, with timing decided by DoubleClickListener. It copies whatever
        // the field holds, an empty string included.
        setOnClickListener(new DoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
                AppUtils.copyToClipboard(context, editView.getText().toString());
                AppUtils.showToastRes(R.string.copied);
            }

            @Override
            public void onSingleClick(View view) {
            }
        });

        addView(rootView);
    }

    /**
     * i is the default style attribute, and the constructor passes 0. Index 14 falls back to
     * single-line when absent.
     */
    void readAttributes(AttributeSet attributeSet, int i) {
        // indexes refer to positions in AttrIds.customTextView
        TypedArray arr = context.obtainStyledAttributes(attributeSet, AttrIds.customTextView, i, 0);

        text = arr.getString(16);
        hintText = arr.getString(11);
        descText = arr.getString(9);

        singleLine = arr.getBoolean(14, true);

        borderColor = arr.getColor(1, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = arr.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clearBtn1Color = arr.getColor(3, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clearBtn2Color = arr.getColor(5, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        bgColor = arr.getColor(0, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = arr.getColor(10, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = arr.getColor(17, ContextCompat.getColor(context, R.color.textDark));

        splitMode = arr.getBoolean(15, false);

        arr.recycle();
    }

    /**
     * Only the one-argument constructor calls this; readAttributes supplies the same values as
     * fallbacks.
     */
    void initDefaults() {
        borderColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        clearBtn1Color = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        clearBtn2Color = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        singleLine = true;
        splitMode = false;
    }

    /**
     * Replaces the icon text with the progress glyph and spins it once every 500 ms without end.
     * The linear interpolator keeps the speed even. The icon is disabled while loading.
     */
    public void showLoading() {
        iconView.setText(context.getString(R.string.ic_circular_progress));
        iconView.setVisibility(VISIBLE);
        final RotateAnimation rotate = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        iconView.setEnabled(false);
        iconView.startAnimation(rotate);
    }

    public MyCustomTextView(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        readAttributes(attributeSet, 0);
        initViews();
    }

    public TextView getBtn2() {
        return icon2View;
    }

    /**
     * Any exception from AppUtils.getDoubleFromView gives 0, so a failed read looks the same as an
     * entered zero.
     */
    public double getDouble() {
        try {
            return AppUtils.getDoubleFromView(editView);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getText() {
        if (editView != null) {
            return editView.getText().toString();
        }
        return "";
    }

    public TextView getTextView() {
        return editView;
    }

    public void setBg_color(int bgColor) {
        this.bgColor = bgColor;
        setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
    }

    public void setBoarder_color(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * Applied at once and also kept in the field that initViews reads.
     */
    public void setBorder(Drawable drawable) {
        this.borderDrawable = drawable;
        editView.setBackground(drawable);
    }

    public void setClear_btn1_color(int clear_btn1_color) {
        this.clearBtn1Color = clear_btn1_color;
        iconView.setTextColor(clear_btn1_color);
    }

    public void setClear_btn2_color(int clear_btn2_color) {
        this.clearBtn2Color = clear_btn2_color;
        icon2View.setTextColor(clear_btn2_color);
    }

    /**
     * Any exception is logged under a fixed tag and otherwise ignored. The descText field is not
     * updated.
     */
    public void setDescText(String descText) {
        try {
            this.descView.setText(descText);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
        this.descView.setTextColor(desc_color);
    }

    /**
     * Resolves the string resource, uses it as both description and hint, and hides the
     * description view. A bad id throws inside the try and is only logged.
     */
    public void setHintAndDescText(int textResId) {
        try {
            String text = context.getString(textResId);
            this.descView.setText(text);
            this.editView.setHint(text);
            this.descView.setVisibility(GONE);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    /**
     * Looks the field up by id and casts it to EditText. A failed lookup or cast is swallowed, so
     * nothing changes; the hintText field is never updated.
     */
    public void setHintText(String hintText) {
        try {
            EditText editText = findViewById(R.id.edt);
            editText.setHint(hintText);
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the field and the view in step; the field is what initViews would read.
     */
    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        editView.setSingleLine(singleLine);
    }

    public void setSplitMode(boolean splitMode) {
        this.splitMode = splitMode;
    }

    /**
     * Null becomes "". Non-empty text shows the description, but empty text leaves its visibility
     * as it was, so it stays hidden after setHintAndDescText.
     */
    public void setText(String text) {
        if (text == null) text = "";
        this.text = text;

        if (this.editView != null) {
            this.editView.setText(text);
            if (this.text.length() > 0)
                this.descView.setVisibility(VISIBLE);
        } else {
            this.descView.setVisibility(VISIBLE);
        }
    }

    public void setDescText(int redId) {
        try {
            String text = context.getString(redId);
            this.descView.setText(text);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    /**
     * Same as the resource variant but takes the text directly. It hides the description view
     * before setting the hint.
     */
    public void setHintAndDescText(String text) {
        try {
            this.descView.setText(text);
            this.descView.setVisibility(GONE);
            this.editView.setHint(text);
        } catch (Exception e) {
            Log.i("fsdfsdfsd", "e =" + e.getMessage());
        }
    }

    /**
     * Null is ignored here, unlike setText(String). The view keeps the spans, while the text field
     * stores only the plain string.
     */
    public void setText(Spanned spanned) {
        if (spanned == null) return;

        this.text = spanned.toString();

        if (this.editView != null) {
            this.editView.setText(spanned);
            if (spanned.toString().length() > 0)
                this.descView.setVisibility(VISIBLE);
        } else {
            this.descView.setVisibility(VISIBLE);
        }
    }
}
