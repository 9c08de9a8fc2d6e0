package beltenor.custom_views.toggle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A horizontal row of toggles (its children); a tap on a toggle is passed to onToggleClicked
 * and the checked toggle is shown selected.
 */
public abstract class ToggleGroupView extends LinearLayout {

    public ToggleGroupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupToggles();
    }

    protected ViewGroup getToggleSwitchesContainer() {
        return this;
    }

    protected void setupToggles() {
        ViewGroup container = getToggleSwitchesContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            final int position = i;
            container.getChildAt(i).setOnClickListener(v -> onToggleClicked(position));
        }
    }

    protected void clearCheckedToggles() {
        ViewGroup container = getToggleSwitchesContainer();
        for (int i = 0; i < container.getChildCount(); i++)
            container.getChildAt(i).setSelected(false);
    }

    protected void checkToggle(int position) {
        ViewGroup container = getToggleSwitchesContainer();
        if (position >= 0 && position < container.getChildCount())
            container.getChildAt(position).setSelected(true);
    }

    /**
     * Called after a toggle was checked with animation; subclasses may react to it.
     */
    protected void onToggleChecked(int position) {
    }

    protected abstract boolean isToggleChecked(int index);

    protected abstract void onToggleClicked(int position);
}
