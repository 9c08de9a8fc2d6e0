// Stand-in for FancyShowCaseQueue (me.toptas.fancyshowcase, not served by any registry): shows its showcase views one after the other.
package me.toptas.fancyshowcase;

import java.util.LinkedList;

public class FancyShowCaseQueue {
    private final LinkedList<FancyShowCaseView> queue = new LinkedList<>();

    public FancyShowCaseQueue add(FancyShowCaseView showCaseView) {
        queue.add(showCaseView);
        return this;
    }

    public void show() {
        FancyShowCaseView next = queue.poll();
        if (next != null) {
            next.onDismissed = this::show;
            next.show();
        }
    }
}
