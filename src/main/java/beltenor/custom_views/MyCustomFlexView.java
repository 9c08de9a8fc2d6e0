/*
 * Shows a flexbox of item views under a description label, with a placeholder hint text filling
 * the box when no items are present and a second button that clears them. initViews settles hint
 * and desc so that each falls back to the other, then puts the placeholder in the flexbox.
 * addItemView swaps the placeholder for the first real item and reveals the label, and
 * removeItemView adds a hint text again once the last item is gone. Items live only as the
 * flexbox's children, and several setters rebuild the placeholder, which removes every item
 * already added.
 */
package beltenor.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.G;

import app.attrs.AttrIds;

import com.google.android.flexbox.FlexboxLayout;
import beltenor.AppUtils;

public class MyCustomFlexView extends LinearLayout {
    Context context;
    String hint,desc,tag;
    int borderColor,descColor,textColor,clear1Color,clear2Color,bgColor,accentColor;
    Drawable border;

    TextView descText,btn2;
    FlexboxLayout flexLayout;
    /**
     * clearBtnVisible starts false, so btn2 stays hidden unless setClearBtnVisibility(true) is
     * called before the first item arrives.
     */
    boolean visible,clearBtnVisible,splitMode;
    LinearLayout addLayout;
    /**
     * Code-only path; hint and desc stay null, so the placeholder starts with no text.
     */
    void initDefaults(){
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        visible=true;
        borderColor=ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha);
        descColor=ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha) ;
        clear1Color=ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha) ;
        clear2Color=ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha) ;
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        accentColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
        splitMode=false;


    }
    void initViews() {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_flexlayout, null);

        flexLayout=view.findViewById(R.id.flex);
        descText=view.findViewById(R.id.txtDesc);
        btn2=view.findViewById(R.id.txtBtn2);
        addLayout=view.findViewById(R.id.lytAdd);
        descText.setTextColor(descColor);


        // The label starts hidden and is revealed by addItemView when the first item arrives.
        descText.setVisibility(GONE);
        view.setBackgroundColor(bgColor);
        descText.setBackgroundColor(bgColor);
        // Example: hint "Colours" with no desc gives desc "Colours"; desc alone fills hint the
        // same way; when both are set neither changes.
        if (hint!=null) {
            if (desc==null)
                desc=hint;
        }
        else if (desc!=null){
            hint=desc;
        }

        descText.setText(desc);
        // Clearing leaves the flexbox empty with no placeholder; resetView is what puts it back.
        btn2.setOnClickListener(this::clearItems);
        addPlaceholderView();

        addView(view);
    }


    /**
     * Removes all items without restoring the placeholder and hides the label; resetView
     * restores the placeholder.
     */
    private void clearItems(View view) {
        flexLayout.removeAllViews();
        descText.setVisibility(GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out_by_alpha);
        btn2.startAnimation(animation);
        btn2.setVisibility(GONE);
    }

    void readAttributes(AttributeSet attrs, int defStyle) {
        // Indices follow the AttrIds.customFlexView array order; the TypedArray is recycled once
        // every value is copied into a field.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.customFlexView, defStyle, 0);
        tag = a.getString(16);
        hint = a.getString(11);
        desc = a.getString(9);
        visible = a.getBoolean(14, true);
        borderColor = a.getColor(1, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = a.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clear1Color = a.getColor(3, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clear2Color = a.getColor(5, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        bgColor = a.getColor(0, ContextCompat.getColor(context, R.color.bgLight));
        accentColor = a.getColor(10, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = a.getColor(17, ContextCompat.getColor(context, R.color.textDark));
        splitMode=a.getBoolean(15,false);

        a.recycle();
    }
    public MyCustomFlexView(Context context) {
        super(context);
        this.context=context;
        initDefaults();
        initViews();


    }
    /**
     * XML constructor: readAttributes provides every fallback, so initDefaults is skipped here.
     */
    public MyCustomFlexView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        readAttributes(attrs, 0);
        initViews();
    }

    /**
     * Also wipes all existing children, so calling it on a populated view discards every item.
     * Text size and minimum height come from dimension resources through the application context,
     * applied in pixels.
     */
    public void addPlaceholderView(){
        flexLayout.removeAllViews();
        TextView txt=new TextView(context);
        txt.setText(hint);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,G.getAppContext().getResources().getDimension(R.dimen._12sdp));
        txt.setTypeface(G.fontLight);
        txt.setTextColor(ContextCompat.getColor(context,R.color.colorPrimaryHalfAlpha));
        txt.setMinimumHeight((int)G.getAppContext().getResources().getDimension(R.dimen._30sdp));
        txt.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        flexLayout.addView(txt);

    }

    public void addItemView(View view) {
        // Drop the placeholder text before the first real item is added
        if (flexLayout.getChildCount() == 1 && flexLayout.getChildAt(0) instanceof TextView) {
         flexLayout.removeAllViews();
        }
        flexLayout.addView(view);
        // Runs only on the empty-to-non-empty transition: a hidden label means no item was
        // showing, so later adds skip the fade and the clear-button check.
        if (descText.getVisibility() == GONE) {
            descText.setText(desc);
            descText.setVisibility(VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_by_alpha);
            // The fade-in plays only on btn2; the label appears without animation.
            if (clearBtnVisible) {
                btn2.setVisibility(VISIBLE);
                btn2.startAnimation(animation);
            }


        }


    }
    /**
     * When the last item goes, the label fades out and an HTML text view built from desc is added
     * as the empty-state hint; the cast requires an Activity context.
     */
    public void removeItemView(View view){
        flexLayout.removeView(view);
        if (flexLayout.getChildCount() == 0) {
            Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out_by_alpha);
            descText.setVisibility(GONE);
            descText.startAnimation(animation);
            btn2.setVisibility(GONE);
            // An empty desc is replaced by one space before building the text view; a null desc is
            // passed on as is.
            if (desc!=null && desc.length()==0)desc=" ";
            TextView hintText= AppUtils.createHtmlTextView((Activity)context,desc);
            flexLayout.addView(hintText);
        }
    }


    /**
     * The null check covers layouts without the lytAdd view.
     */
    public void hideAddLayout() {
        if (addLayout!=null)
            addLayout.setVisibility(GONE);
    }

    /**
     * Returns to the empty state with the placeholder, unlike the clear button, which leaves the
     * flexbox empty.
     */
    public void resetView() {
        flexLayout.removeAllViews();
        addPlaceholderView();
    }
    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;

    }

    public void setBoarder_color(int boarder_color) {
        this.borderColor =boarder_color;
    }

    public void setBorder(Drawable border) {
        this.border = border;
    }



    public void setClear_btn1_color(int clear_btn_color) {
        this.clear1Color = clear_btn_color;

    }

    /**
     * Read only by addItemView when the label goes from hidden to visible, so it must be set
     * before the first item is added to affect btn2.
     */
    public void setClearBtnVisibility(boolean visibleCondition){
        this.clearBtnVisible=visibleCondition;
    }
    public void setClear_btn2_color(int clear_btn_color) {
       this.clear2Color = clear_btn_color;
    }



    /**
     * Also fills an empty hint from desc and, when the hint is non-empty, rebuilds the
     * placeholder, which removes items already added. Example: hint null, desc "Sizes": hint
     * becomes "Sizes" and the flexbox is reset to that placeholder.
     */
    public void setDesc(String desc) {
        this.desc=desc;
        descText.setText(desc);

        if (hint==null || hint.length()<1)
            hint=desc;
        if (hint!=null && hint.length()>0)
        addPlaceholderView();
         }
    /**
     * Same as the String overload, taking a string resource id; an unknown id makes getString
     * throw.
     */
    public void setDesc(int desc) {
        String text=context.getString(desc);
        this.desc=text;
        descText.setText(text);
        if (hint==null || hint.length()<1)
            hint=text;
        if (hint!=null && hint.length()>0)
            addPlaceholderView();
    }
    /**
     * Updates only the field and the label; the placeholder keeps its old text, the items stay,
     * and any failure is swallowed.
     */
    public void setDescText(String desc){
        try {
            this.desc=desc;
            TextView txt=findViewById(R.id.txtDesc);
            txt.setText(desc);
        }catch (Exception ex){
        }
    }
    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
    }

    /**
     * Always rebuilds the placeholder, so existing items are removed; any exception on the way is
     * swallowed.
     */
    public void setHintAndDescText(String hint) {
        try {
            this.desc=hint;
            this.hint=hint;
            TextView txt=findViewById(R.id.txtDesc);
            txt.setText(hint);
            addPlaceholderView();
        }catch (Exception ex){
        }
    }



    public void setSplitMode(boolean b) {
        this.splitMode=b;
    }
}
