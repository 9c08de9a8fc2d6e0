// Stand-in for FancyShowCaseView's OnViewInflateListener (me.toptas.fancyshowcase, not served by any registry): lets the caller fill the inflated custom view.
package me.toptas.fancyshowcase;

import android.view.View;

public interface OnViewInflateListener {
    void onViewInflated(View view);
}
