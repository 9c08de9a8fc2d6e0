package separators;

import android.view.View;

/**
 * Shows or hides the separator of one toggle: the child view tagged "separator" inside it.
 */
public class SeparatorController {
    private final View separator;

    public SeparatorController(View toggle) {
        separator = toggle.findViewWithTag("separator");
    }

    public void show() {
        if (separator != null)
            separator.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (separator != null)
            separator.setVisibility(View.GONE);
    }
}
