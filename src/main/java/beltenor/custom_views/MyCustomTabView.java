/*
 * Lays out a row of equal-width text tabs with a dot indicator under the selected one. A tap goes
 * to onTabClick, which plays zoom animations and calls moveIndicatorTo to slide the dot and
 * cross-fade the old and new tab colors. It then records selectedView and selectedId and notifies
 * the listener. setSelecte selects by id without the listener, waiting for a pre-draw pass so tab
 * positions are known. addTab needs initViews to have run and an Activity context.
 */
package beltenor.custom_views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.attrs.AttrIds;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import beltenor.AppUtils;

public class MyCustomTabView extends LinearLayout {

    LinearLayout container;
    int bgColor, textColor, selectedColor;
    Context context;

    ArrayList<TabEntry> tabs;
    TextView selectedView;
    int selectedId = 0;

    OnTabSelectedListener listener;

    CardView dot;


    public MyCustomTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs, 0);
        initViews();
    }

    private void onTabClick(TextView view, int id, View view1) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_fast);
        Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        Animation anim3 = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        anim3.setInterpolator(new AccelerateInterpolator());
        anim2.setInterpolator(new AccelerateInterpolator());
        // When a different tab is tapped, every tab starts the quick zoom-out. startAnimation then
        // replaces that on the new tab with zoom_in and on the old one with zoom_out.
        if (selectedView == null || view != selectedView) {
            for (TabEntry tabEntry : tabs) {
                tabEntry.view.startAnimation(anim);
                if (tabEntry.view == view) tabEntry.view.startAnimation(anim3);
                if (tabEntry.view == selectedView) selectedView.startAnimation(anim2);
            }
        }

        // Re-tapping the selected tab skips the indicator move but still notifies the listener
        // below.
        if (view != selectedView) moveIndicatorTo(view, selectedView);

        selectedView = view;
        selectedId = id;
        if (listener != null) listener.onTabSelected(view, id);
    }

    /**
     * The animated value is the Integer produced by ArgbEvaluator, unboxed to a color int.
     */
    private static void applyAnimatedTextColor(TextView partView, ValueAnimator anim) {
        partView.setTextColor((int) anim.getAnimatedValue());
    }

    private static void applyAnimatedTextColorAlt(TextView partView, ValueAnimator anim) {
        partView.setTextColor((int) anim.getAnimatedValue());
    }

    public MyCustomTabView addTab(int id, String tabName) {
        // The cast requires an Activity context; any other context throws ClassCastException.
        TextView tabView = AppUtils.createHtmlTextView((Activity) context, tabName);
        tabView.setTextColor(textColor);
        tabs.add(new TabEntry(id, tabName, tabView));
        tabView.setOnClickListener(view -> onTabClick(tabView, id, view));
        tabView.setGravity(Gravity.CENTER);
        // Width 0, height -1 (MATCH_PARENT) and weight 1 split the row evenly among the tabs.
        tabView.setLayoutParams(new LayoutParams(0, -1, 1f));
        // Index 0 puts each new tab before the earlier ones, so tabs appear in the reverse of the
        // order they were added.
        container.addView(tabView, 0);
        resetTabAnimations();

        return this;
    }

    /**
     * A null newTab does nothing; a null oldTab only skips the fade-out.
     */
    void moveIndicatorTo(TextView newTab, TextView oldTab) {
        if (newTab == null) return;

        // The target is the tab's left edge plus half its width, using integer division: a tab at
        // x 200 with width 101 puts the dot at 250. This needs laid-out tabs.
        dot.animate().translationX(newTab.getX() + newTab.getWidth() / 2).setInterpolator(new AccelerateInterpolator()).setDuration(400).start();

        Integer newTabColorFrom = textColor;
        Integer newTabColorTo = selectedColor;
        // ArgbEvaluator blends each color channel from textColor to selectedColor; the old tab
        // below runs the same blend in reverse.
        ValueAnimator newTabAnim = ValueAnimator.ofObject(new ArgbEvaluator(), newTabColorFrom, newTabColorTo);
        newTabAnim.addUpdateListener(animator -> applyAnimatedTextColor(newTab, animator));
        newTabAnim.start();

        if (oldTab != null) {
            Integer oldTabColorFrom = selectedColor;
            Integer oldTabColorTo = textColor;
            ValueAnimator oldTabAnim = ValueAnimator.ofObject(new ArgbEvaluator(), oldTabColorFrom, oldTabColorTo);
            oldTabAnim.addUpdateListener(animator -> applyAnimatedTextColorAlt(oldTab, animator));
            oldTabAnim.start();
        }
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.custom_tab, null);

        container = rootView.findViewById(R.id.lytAll);
        dot = rootView.findViewById(R.id.dot);
        tabs = new ArrayList<>();

        resetTabAnimations();

        addView(rootView);
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Puts every tab back into the zoomed-out look of an unselected tab.
     */
    void resetTabAnimations() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_out_fast);

        for (TabEntry tabEntry : tabs) {
            tabEntry.view.startAnimation(anim);
        }
    }

    /**
     * Only indexes 0, 3 and 6 are read; a missing attribute takes the resource color.
     */
    void readAttributes(AttributeSet attributeSet, int i) {
        // indexes refer to positions in AttrIds.customTabView
        TypedArray arr = context.obtainStyledAttributes(attributeSet, AttrIds.customTabView, i, 0);
        bgColor = arr.getColor(0, ContextCompat.getColor(context, R.color.bgLight));
        textColor = arr.getColor(3, ContextCompat.getColor(context, R.color.textDark));
        selectedColor = arr.getColor(6, ContextCompat.getColor(context, R.color.colorAttention));
        arr.recycle();
    }

    public MyCustomTabView setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Selects without calling the listener. Every tab is first reset to textColor. An unknown id
     * leaves all tabs in the unselected color, while selectedView and selectedId keep their old
     * values.
     */
    public void setSelecte(int id) {
        resetTabAnimations();

        Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        // A 1 ms zoom_in makes the selected tab jump straight to its zoomed state.
        anim.setDuration(1);

        for (TabEntry tabEntry : tabs) {
            tabEntry.view.setTextColor(textColor);

            if (id == tabEntry.id) {
                selectedView = tabEntry.view;
                selectedId = tabEntry.id;

                // Tab positions are unknown until layout, so the dot move waits for the next
                // pre-draw pass. The listener removes itself so it fires once, and returning true
                // lets that frame draw.
                dot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (dot.getViewTreeObserver().isAlive())
                            dot.getViewTreeObserver().removeOnPreDrawListener(this);
                        dot.animate().translationX(tabEntry.view.getX() + +tabEntry.view.getWidth() / 2).setInterpolator(new AccelerateInterpolator()).setDuration(1).start();
                        return true;
                    }
                });

                tabEntry.view.setTextColor(selectedColor);
                tabEntry.view.startAnimation(anim);
            }
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(View view, int id);
    }

    static class TabEntry {
        int id;
        String text;
        TextView view;

        TabEntry(int id1, String text1, TextView view1) {
            id = id1;
            text = text1;
            view = view1;
        }
    }
}
