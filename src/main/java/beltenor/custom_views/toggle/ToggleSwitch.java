/*
 * Single-choice toggle group: one position is checked at a time and is stored in checkedPosition,
 * which isToggleChecked compares against. Every selection path ends in selectToggle, which clears
 * and checks toggles, hides the separators beside the checked one, records the position, and fires
 * onToggleChecked when animate is true.
 */
package beltenor.custom_views.toggle;

import android.content.Context;
import android.util.AttributeSet;

import separators.SeparatorController;

/**
 * A toggle switch that keeps track of its checked toggle position.
 */
public class ToggleSwitch extends ToggleGroupView {

    private int checkedPosition;

    public ToggleSwitch(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Hides the separators next to the checked toggle and shows the others
    private void setSeparatorVisibility(final int checkedPosition) {
        // Stops before the last child; with 4 children and position 2, child 0 is shown and
        // children 1 and 2 are hidden.
        for (int i = 0; i < getToggleSwitchesContainer().getChildCount() - 1; i++) {
            SeparatorController separator = new SeparatorController(getToggleSwitchesContainer().getChildAt(i));
            if (i == checkedPosition || i == checkedPosition - 1) {
                separator.hide();
            } else {
                separator.show();
            }
        }
    }

    @Override
    protected void setupToggles() {
        super.setupToggles();
        // Setup starts with position 0 checked, and because this goes through the animated path it
        // also fires onToggleChecked.
        setCheckedTogglePosition(0);
    }


    public int getCheckedTogglePosition() {
        return checkedPosition;
    }

    @Override
    protected boolean isToggleChecked(final int index) {
        return checkedPosition == index;
    }

    @Override
    protected void onToggleClicked(final int position) {
        setCheckedTogglePosition(position);
    }

    public void selectToggle(int position, boolean animate) {
        clearCheckedToggles();
        checkToggle(position);
        setSeparatorVisibility(position);
        checkedPosition = position;
        if (animate)
            onToggleChecked(position);
    }

    public void setCheckedTogglePosition(final int position) {
        selectToggle(position, true);
    }
}
