/*
 * Shows one entry from a list of id/text items in a header and opens a dialog listing all items
 * when the header is tapped. A header tap starts the arrow rotation and builds a fresh dialog.
 * Tapping a row puts that item's text in the header, stores its id in selectedId, notifies
 * itemSelectedListener and dismisses; the dismiss handler then rotates the arrow back and clears
 * expanded. The items list is shared by the add and set methods, the popup builder and the
 * show-by-id lookups. Colors and texts must be set before initViews, which copies them onto the
 * inflated views.
 */
package beltenor.custom_views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.attrs.AttrIds;

import app.main.BaseActivity;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import beltenor.AppUtils;

public class MyCustomSpinner extends LinearLayout {

    /**
     * Theme code compared in setTheme: defaultTheme (0) picks the light colors, this value picks
     * the dark ones, and any other value changes nothing.
     */
    public static int themeDark = 1;
    public int defaultTheme = 0;
    public OnItemSelectedListener itemSelectedListener;
    View rootView;
    TextView valueView, descView;
    TextView arrowView;
    Dialog popup;
    Drawable borderDrawable;
    String descText, popupTitle, popupDesc, hintText;
    int borderColor, descColor, textColor;
    int bgColor;
    int hintColor;
    boolean disabled = false;
    /**
     * selectedId starts at 0 and keeps its last value when setArray gets a null or empty list.
     */
    int attentionColor, selectedId = 0, themeId;
    /**
     * expanded is true from showPopup until the dialog is dismissed; rotateArrow reads it to
     * choose the turn direction.
     */
    boolean expanded, splitMode;
    Context context;
    ArrayList<Item> items;

    public MyCustomSpinner(Context context) {
        super(context);
        this.context = context;
        initDefaults();
        initViews();

    }

    /**
     * Ignored after disable(). rotateArrow runs before showPopup sets expanded, so the arrow turns
     * from 0 to 180 degrees.
     */
    private void onHeaderClick(View view) {
        if (disabled) return;

        rotateArrow();
        showPopup();
    }

    /**
     * The listener runs before the dialog closes. The dismiss call also fires onPopupDismiss,
     * which turns the arrow back.
     */
    private void onPopupItemClick(Item item, View view) {
        valueView.setText(item.text);
        selectedId = item.id;
        if (itemSelectedListener != null) itemSelectedListener.onItemSelected(item.id);
        popup.dismiss();
    }

    /**
     * rotateArrow must run before expanded is cleared: while expanded is still true it picks the
     * 180-to-0 turn that undoes the opening one.
     */
    private void onPopupDismiss(DialogInterface dialogInterface) {
        rotateArrow();
        expanded = false;
    }

    /**
     * Shows the first item. A null or empty list leaves the header unchanged.
     */
    private void selectFirstItem() {
        if (items == null || items.isEmpty()) return;
        valueView.setText(items.get(0).text);
        selectedId = items.get(0).id;
    }

    private void rotateArrow() {
        RotateAnimation anim;

        if (expanded) anim = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        else
            anim = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(400);
        anim.setInterpolator(new OvershootInterpolator());
        // Fill-after keeps the final angle, so the arrow stays flipped while the dialog is open
        // instead of snapping back.
        anim.setFillAfter(true);

        arrowView.startAnimation(anim);
    }

    /**
     * Ids are not checked for duplicates, and later lookups by id take the first match. Each add
     * re-shows the first item, so an earlier choice in the header is replaced. Returns the new
     * item count.
     */
    public int addItemWithId(int id, String item) {
        items.add(new Item(id, item));
        selectFirstItem();
        return items.size();
    }

    public int addItem(String item) {
        // Ids are 1-based by list size at the time of adding: on an empty list the first call gets
        // id 1 and returns 1, and the second gets 2. readAttributes numbers from 0, so mixing both
        // paths can give two items the same id.
        items.add(new Item(items.size() + 1, item));
        selectFirstItem();
        return items.size();
    }

    /**
     * Reads the color and text fields once, so they must be set first. It does not call
     * selectFirstItem, so items loaded from attributes leave the header on its hint until an add,
     * set or pick.
     */
    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.custom_spinner, null);

        valueView = rootView.findViewById(R.id.edt);
        descView = rootView.findViewById(R.id.txtDesc);
        arrowView = rootView.findViewById(R.id.txtArrow);

        descView.setTextColor(descColor);

        // The plain constructor skips readAttributes, so the list is created here; on the
        // attribute path it already exists.
        if (items == null) items = new ArrayList<>();

        descView.setBackgroundColor(bgColor);
        valueView.setHintTextColor(hintColor);
        valueView.setTextColor(textColor);
        // The hint fills in for a missing description, and a missing hint falls back to the
        // description, so one attribute labels both views.
        if (hintText != null) {
            if (descText == null) descText = hintText;
            valueView.setHint(hintText);
        } else valueView.setHint(descText);

        descView.setText(descText);
        valueView.setSingleLine(true);
        this.descView.setVisibility(VISIBLE);

        rootView.setOnClickListener(this::onHeaderClick);

        rootView.setBackgroundColor(bgColor);

        addView(rootView);
    }

    /**
     * Returns the live list, not a copy; changes to it show in the next popup but do not update
     * the header.
     */
    public ArrayList<Item> getArray() {
        return items;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getText() {
        if (valueView != null) {
            return valueView.getText().toString();
        }
        return "";
    }

    public TextView getTextView() {
        return valueView;
    }

    void readAttributes(AttributeSet attributeSet, int i) {
        // indexes refer to positions in AttrIds.customSpinner
        TypedArray arr = context.obtainStyledAttributes(attributeSet, AttrIds.customSpinner, i, 0);
        hintText = arr.getString(9);
        descText = arr.getString(7);

        borderColor = arr.getColor(3, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = arr.getColor(6, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        attentionColor = arr.getColor(1, ContextCompat.getColor(context, R.color.colorAttention));
        bgColor = arr.getColor(2, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = arr.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = arr.getColor(12, ContextCompat.getColor(context, R.color.textDark));

        // getResourceId returns 0 when the attribute is absent, and then no items are loaded.
        int itemsId = arr.getResourceId(0, 0);

        themeId = arr.getResourceId(13, 0);
        // Replaces any earlier list. Items from the string array get their index as id, so a
        // three-entry array gives ids 0, 1 and 2.
        items = new ArrayList<>();
        if (itemsId > 0) {
            String[] itemArr = context.getResources().getStringArray(itemsId);

            for (int i2 = 0; i2 < itemArr.length; i2++) items.add(new Item(i2, itemArr[i2]));
        }

        arr.recycle();
    }

    /**
     * Only the one-argument constructor calls this; on the attribute path, readAttributes supplies
     * the same fallbacks.
     */
    void initDefaults() {
        borderColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        attentionColor = ContextCompat.getColor(context, R.color.colorAttention);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        themeId = defaultTheme;
        splitMode = false;
    }

    /**
     * Only the arrow color and the flag change. onHeaderClick then returns early, but
     * setItemToShow and the add methods still work.
     */
    public void disable() {
        arrowView.setTextColor(Color.GRAY);
        disabled = true;
    }

    /**
     * Uses BaseActivity.currentActivity rather than this view's context, so the dialog attaches to
     * whatever activity that field holds. If it is null this throws.
     */
    public void showPopup() {
        final Activity activity = BaseActivity.currentActivity;
        LayoutInflater inflater = activity.getLayoutInflater();

        popup = new Dialog(activity);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View layout = inflater.inflate(R.layout.popup, null);
        popup.setContentView(layout);
        popup.setCanceledOnTouchOutside(true);

        // If the activity is finishing, the dialog is not shown, but the rest of the method still
        // runs: expanded becomes true and rows are built.
        if (!activity.isFinishing())
            popup.show();

        layout.findViewById(R.id.lytSellect).setVisibility(GONE);

        expanded = true;

        LinearLayout main = layout.findViewById(R.id.lytAll);

        TextView txtTitle = layout.findViewById(R.id.txtTitle);
        TextView txtDesc = layout.findViewById(R.id.txtDesc);

        // A null title and an empty title both hide the title view; the description below follows
        // the same rule.
        if (popupTitle == null || popupTitle.length() < 1) txtTitle.setVisibility(GONE);
        else {
            txtTitle.setText(popupTitle);
            txtTitle.setVisibility(VISIBLE);
        }

        if (popupDesc == null || popupDesc.length() < 1) txtDesc.setVisibility(GONE);
        else {
            txtDesc.setText(popupDesc);
            txtDesc.setVisibility(VISIBLE);
        }

        // One row per item, in list order, with the item id also stored as the row's tag. Rows are
        // inflated through G.getLayoutInflater() rather than the activity's inflater.
        for (Item item : items) {
            View singleItem = G.getLayoutInflater().inflate(R.layout.spinner_single, null);

            TextView singleText = singleItem.findViewById(R.id.txt);
            TextView singleIcon = singleItem.findViewById(R.id.txtIcon);

            singleIcon.setVisibility(GONE);
            singleText.setText(item.text);

            singleItem.setTag(item.id);
            main.addView(singleItem, main.getChildCount());

            // Each lambda captures its own item, so a click reports that row's id.
            singleItem.setOnClickListener(view -> onPopupItemClick(item, view));
        }

        // An outside touch, a back press and a row click all end in onPopupDismiss.
        popup.setOnDismissListener(this::onPopupDismiss);

        // Fonts are applied after the rows are added, so the rows get them too.
        AppUtils.applyFontsRecursive((ViewGroup) layout);
    }

    /**
     * Stores the caller's list reference: later changes the caller makes to that list show up on
     * the next popup. A null list is kept as an empty one and leaves the header unchanged.
     */
    public void setArray(ArrayList<Item> list) {
        items = list == null ? new ArrayList<>() : list;
        selectFirstItem();
    }

    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;
        rootView.setBackgroundColor(bg_color);
        descView.setBackgroundColor(bg_color);
    }

    public void setBoarder_color(int boarder_color) {
        this.borderColor = boarder_color;
    }

    public void setBorder(Drawable drawable) {
        this.borderDrawable = drawable;
    }

    /**
     * Null becomes an empty string, which clears the description view.
     */
    public void setDescText(String descText) {
        if (descText == null) descText = "";
        this.descText = descText;
        this.descView.setText(descText);
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
        this.descView.setTextColor(desc_color);
    }

    /**
     * Sets both fields and both views together. Unlike setDescText, a null is passed through
     * unchanged.
     */
    public void setHintAndDescText(String text) {
        this.descText = text;
        this.hintText = text;
        this.descView.setText(text);
        this.valueView.setHint(text);
    }

    /**
     * Despite the name, this changes textColor and the value text color; the hint color stays as
     * it was.
     */
    public void setHintColor(int hint_color) {
        this.textColor = hint_color;
        this.valueView.setTextColor(hint_color);
    }

    public void setHintText(String hintText) {
        if (hintText == null) hintText = "";
        this.hintText = hintText;

        if (valueView == null) return;

        valueView.setHint(hintText);
    }

    /**
     * Updates the header and selectedId without calling the listener. An unknown id changes
     * nothing; with duplicate ids the first match wins.
     */
    public void setItemToShow(int id) {
        for (Item item : items) {
            if (item.id == id) {
                valueView.setText(item.text);
                selectedId = item.id;
                break;
            }
        }
    }

    /**
     * Same lookup as setItemToShow, but it notifies itemSelectedListener as a user pick would, and
     * only when a match is found.
     */
    public void setItemToShowByAction(int id) {
        for (Item item : items) {
            if (item.id == id) {
                valueView.setText(item.text);
                selectedId = item.id;

                if (itemSelectedListener != null)
                    itemSelectedListener.onItemSelected(id);
                break;
            }
        }
    }

    public void setOnItemClick(OnItemSelectedListener onItemSelectedListener) {
        itemSelectedListener = onItemSelectedListener;
    }

    public void setPopupDesc(String desc) {
        this.popupDesc = desc;
    }

    public void setPopupTitle(String title) {
        this.popupTitle = title;
    }

    public void setSplitMode(boolean splitMode) {
        this.splitMode = splitMode;
    }

    /**
     * Uses fixed resource colors rather than the attribute colors and leaves the color fields
     * unchanged. Both themes set the same value-view background drawable.
     */
    public void setTheme(int theme) {
        if (theme == this.defaultTheme) {
            rootView.setBackgroundColor(getResources().getColor(R.color.bgLight));
            descView.setBackgroundColor(getResources().getColor(R.color.bgLight));
            valueView.setTextColor(getResources().getColor(R.color.textDark));
            valueView.setHintTextColor(getResources().getColor(R.color.colorPrimaryHalfAlpha));
            valueView.setBackground(getResources().getDrawable(R.drawable.search_box_rectengle));
            descView.setTextColor(getResources().getColor(R.color.textDark));
        } else if (theme == themeDark) {
            rootView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            descView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            valueView.setBackground(getResources().getDrawable(R.drawable.search_box_rectengle));
            valueView.setTextColor(getResources().getColor(R.color.bgLight));
            valueView.setHintTextColor(getResources().getColor(R.color.bgLight));
            descView.setTextColor(getResources().getColor(R.color.bgLight));
        }
    }

    /**
     * One entry: the id reported to the listener and the text shown in the rows and the header.
     */
    static class Item {
        int id;
        String text;

        Item(int i, String text1) {
            id = i;
            text = text1;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int id);
    }

    /**
     * readAttributes runs first and supplies both the defaults and the item list that initViews
     * relies on.
     */
    public MyCustomSpinner(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        readAttributes(attributeSet, 0);
        initViews();
    }
}
