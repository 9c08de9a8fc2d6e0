/*
 * Shows a row of text items and one indicator view that moves under whichever item is chosen.
 * addItem wires each item's click back into onItemClick, which tells the listener the index, calls
 * selectView to animate the indicator and runs the item's action while enabled. Items can also be
 * chosen from code: setSelection acts at once, and four other selection methods wait for a
 * one-shot pre-draw listener so that measured widths and x positions exist first. items and the
 * container's children share one order, so a position means the same item in both.
 */
package beltenor.custom_views.my_selector;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

public class MyCustomSelector extends RelativeLayout {

    /**
     * May stay null; onItemClick checks it before calling.
     */
    public OnItemSelectedListener onItemSelectedListener;

    LinearLayout itemContainer;
    RelativeLayout backgroundLayout;

    View selectedView;
    /**
     * Position of the selected child in itemContainer. It is 0 until a selection is made, and
     * becomes -1 when a select-last call runs on an empty container.
     */
    int selectedIndex;
    Context context;
    ArrayList<SelectorItem> items;
    boolean enabled;

    public MyCustomSelector(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MyCustomSelector(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * The listener gets the index of the clicked item, found by reference, so duplicate labels
     * still report the clicked item's own index.
     */
    private void onItemClick(String label,SelectorItem item) {

        for (SelectorItem selectorItem : items) {

            if (selectorItem == item){

                if (onItemSelectedListener!=null)
                    onItemSelectedListener.onItemSelected(items.indexOf(selectorItem));

            }

        }
        // The listener already has the new index before the indicator moves. The action runs last
        // and only while enabled, though disabled items normally never get here because setEnaible
        // swaps their listener.
        selectView(item.getItemView(), true);
        if (item.getAction() != null && enabled)
            item.getAction().run();
    }

    public SelectorItem addItem(final String label) {
        SelectorItem item = new SelectorItem(context, label);
        // The click handler looks items up by reference.
        item.setSelectListener(() -> onItemClick(label,item));
        itemContainer.addView(item.getItemView());
        if (items != null)
            items.add(item);
        return item;
    }

    void selectView(View view, boolean animate) {
        selectedView = view;
        // The width step takes 100 ms either way; only the slide after it uses animatorTime, 300
        // ms when animate is true and 200 ms otherwise.
        int animatorTime;
        if (animate)
            animatorTime = 300;
        else
            animatorTime = 200;
        TextView circle = findViewById(R.id.txtCircle);
        circle.setVisibility(VISIBLE);
        // The indicator is made visible even when view is null, so choosing a missing child still
        // shows it at its last place and size.
        if (view == null) {
            return;
        }
        // Resize the indicator to the selected view, then slide it over
        ValueAnimator anim = ValueAnimator.ofInt(circle.getMeasuredWidth(), view.getMeasuredWidth());
        anim.setInterpolator(new AccelerateInterpolator());
        anim.addUpdateListener(valueAnimator -> setAnimatedWidth(circle, valueAnimator));
        int finalAnimatorTime = animatorTime;
        // For an item at x = 240 with width 120, the indicator first resizes to 120 px over 100
        // ms, and only when that ends slides to translationX 240, so the two moves never overlap.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                circle.animate().translationX(view.getX()).setInterpolator(new AccelerateInterpolator()).setDuration(finalAnimatorTime).start();
            }
        });
        anim.setDuration(100);
        anim.start();

        // selectedIndex comes from finding this exact view among the container's children; a view
        // not in the container leaves the old index.
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            if (view == itemContainer.getChildAt(i))
                selectedIndex = i;
        }
    }

    void initViews() {
        items = new ArrayList<>();
        LayoutInflater lif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added as this layout's only child, so lytBg and lytAll
        // are found inside it before addView.
        View rootView = lif.inflate(R.layout.my_custom_selector, null);
        backgroundLayout = rootView.findViewById(R.id.lytBg);
        itemContainer = rootView.findViewById(R.id.lytAll);
        addView(rootView);
        enabled = true;
    }

    public int getCurrentSelectedItem() {
        return selectedIndex;
    }

    /**
     * Writes the animator's current integer into the indicator's layout width and sets the params
     * again, so the view is laid out anew on each frame.
     */
    private static void setAnimatedWidth(final TextView tt, final ValueAnimator animator) {
        int val = (int) animator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = tt.getLayoutParams();
        layoutParams.width = val;
        tt.setLayoutParams(layoutParams);
    }

    public int getItemCount() {
        if (items == null)
            return 0;
        return items.size();
    }


    /**
     * Waits for the next pre-draw, when children are measured and placed, then moves the indicator
     * to the last item without running its action or calling the listener.
     */
    public void selectLastOnPreDraw() {
        TextView circle = findViewById(R.id.txtCircle);
        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing itself makes the callback run once; the isAlive check avoids an
                        // IllegalStateException from a replaced observer, and returning true lets
                        // the frame draw.
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);


                        if (items == null)
                            return true;
                        ViewGroup g = itemContainer;
                        // With an empty container this asks for child -1, which gives null, so
                        // selectView only shows the indicator and selectedIndex ends at -1.
                        View view = g.getChildAt(g.getChildCount() - 1);
                        selectView(view, true);
                        selectedIndex = itemContainer.getChildCount() - 1;
                        return true;
                    }
                });

    }

    /**
     * Enabling rebuilds each item's select listener from its stored label, as addItem set it;
     * disabling puts in a no-op, so clicks neither move the indicator nor reach the listener.
     */
    public void setEnaible(boolean isAtive) {
        enabled = isAtive;
        if (isAtive) {
            backgroundLayout.setBackgroundResource(R.drawable.my_selector_bg_all);
            for (SelectorItem i : items) {
                i.setSelectListener(() -> onItemClick(i.label, i));
            }
        } else {
            // Enabling again restores the background and reinstates the select listeners
            // replaced here.
            if (backgroundLayout != null) {
                backgroundLayout.setBackgroundResource(R.drawable.my_selector_bg_all_disable);

                for (SelectorItem i : items) {
                    i.setSelectListener(() -> doNothing());
                }
            }
        }

    }

    private static void doNothing() {
    }

    public void setOnItemSelected(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Runs at once, so it needs layout to be done already. position may equal the child count, but
     * getChildAt then returns null and nothing moves. The action has its own range check and runs
     * whether or not enabled is set, while the listener is not called.
     */
    public void setSelection(int position) {

        if (position <= itemContainer.getChildCount()) {
            View view = itemContainer.getChildAt(position);
            if (view != null) {

                selectedIndex = position;
                selectView(view, true);

            }
        }

        if (items!=null && items.size() > position && position >= 0) {
            Runnable ac = ((SelectorItem) items.get(position)).getAction();
            if (ac != null)
                ac.run();

        }

    }

    /**
     * Same steps as setSelection but run at the next pre-draw, so it also works right after items
     * are added and before layout.
     */
    public void setSelectionByListner(int position) {

        TextView circle = findViewById(R.id.txtCircle);


        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);

                        if (position <= itemContainer.getChildCount()) {
                            View view = itemContainer.getChildAt(position);
                            if (view != null) {

                                selectedIndex = position;
                                selectView(view, true);

                            }
                        }

                        if (items != null && items.size() > position && position >= 0) {
                            Runnable ac = ((SelectorItem) items.get(position)).getAction();
                            if (ac != null)
                                ac.run();

                        }


                        return true;
                    }
                });

    }

    /**
     * Like setSelectionByListner but only moves the indicator and sets selectedIndex; no action
     * runs.
     */
    public void setSelectionByListnerNoRunnable(int position) {

        TextView circle = findViewById(R.id.txtCircle);


        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);

                        if (position <= itemContainer.getChildCount()) {
                            View view = itemContainer.getChildAt(position);
                            if (view != null) {

                                selectedIndex = position;
                                selectView(view, true);

                            }
                        }


                        return true;
                    }
                });

    }

    /**
     * anim only picks the slide time passed to selectView; the width step still animates. After
     * moving to the last item it runs that item's action, if there is one.
     */
    public void setSelectionLast(boolean anim) {

        TextView circle = findViewById(R.id.txtCircle);


        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);


                        if (items == null)
                            return true;

                        selectedIndex = itemContainer.getChildCount() - 1;

                        ViewGroup g = itemContainer;
                        View view = g.getChildAt(g.getChildCount() - 1);
                        selectView(view, anim);
                        // Guards the items.size() - 1 lookup below, which would be -1 for an empty
                        // list.
                        if (items.size() == 0)
                            return true;
                        if (items.get(items.size() - 1).getAction() != null)
                            items.get(items.size() - 1).getAction().run();

                        return true;
                    }
                });

    }
}
