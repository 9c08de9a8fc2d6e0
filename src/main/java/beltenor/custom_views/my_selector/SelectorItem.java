/*
 * One selector entry: it inflates a labelled view, passes its clicks first to a select listener
 * and then to an action listener, and holds a Runnable action that the owning selector runs.
 */
package beltenor.custom_views.my_selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

public class SelectorItem {

    public interface SelectListener {
        void onSelected();
    }

    public interface ActionListener {
        void onClicked();
    }

    /**
     * The selector replaces this listener each time it is enabled or disabled, so the item keeps
     * no selection state of its own.
     */
    SelectListener selectListener;
    ActionListener actionListener;

    Runnable action;
    String label;

    View itemView;
    Context context;

    public View getItemView() {
        return itemView;
    }


    public Runnable getAction() {
        return action;
    }


    public SelectorItem(Context context, String label) {
        this.context = context;
        this.label = label;
        createView();
    }

    /**
     * Inflated without a parent, so the container that adds itemView supplies its layout params;
     * the constructor calls this once.
     */
    View createView() {
        LayoutInflater lif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = lif.inflate(R.layout.my_custom_selector_single, null);
        TextView txt = itemView.findViewById(R.id.txt);
        txt.setText(label);
        itemView.setOnClickListener(this::notifyClick);
        return itemView;
    }

    public SelectorItem setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
        // Returns this, so the call can be chained.
        return this;
    }


    /**
     * The select listener runs first, so the selector has updated before any action listener hears
     * of the click.
     */
    void notifyClick(View v) {
        if (selectListener != null)
            selectListener.onSelected();
        if (actionListener != null)
            actionListener.onClicked();
    }

    public void setAction(Runnable action) {
        this.action = action;
    }
}
