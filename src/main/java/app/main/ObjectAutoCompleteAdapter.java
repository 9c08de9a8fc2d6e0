/*
 * Backs an auto-complete drop-down of id and text pairs, where each row shows an item's text and
 * its id. The constructor copies the given items into allItems, which the filter searches on every
 * pass. publishResults clears the displayed list and refills it with the matches. Picking an entry
 * puts the item's text into the input.
 */
package app.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import beltenor.AppUtils;

public class ObjectAutoCompleteAdapter extends ArrayAdapter<ObjectAutoCompleteAdapter.IdTextItem> {
    Context context;
    int resource, textViewResourceId;
    /**
     * items is the list handed to the superclass, so clear() and add() change it. allItems is the
     * starting snapshot, and filteredItems holds the latest matches.
     */
    ArrayList<IdTextItem> items, allItems, filteredItems;

    public ObjectAutoCompleteAdapter(Context context, int resource, int textViewResourceId, ArrayList<IdTextItem> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        allItems = new ArrayList<>();
        // This copy is needed because publishResults clears the shared items list. Without the
        // copy, each search after the first would have nothing to search.
        allItems.addAll(items);
        filteredItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused, and a new one is inflated only when none is passed in.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drop_down_text_view, parent, false);
        }
        // position indexes the current list, which may already be filtered.
        IdTextItem objectItem = items.get(position);
        if (objectItem != null) {
            TextView textView = (TextView) view.findViewById(R.id.textAutoComplete);
            TextView txtId = (TextView) view.findViewById(R.id.txtId);
            textView.setText(objectItem.text);
            // The id is shown as decimal text, and it is 0 for an item whose id was never set.
            txtId.setText("" + objectItem.itemId);
        }

        return view;
    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object object) {
            // A picked entry puts its text, not its id, into the input.
            return ((IdTextItem) object).text;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // check whether character sequence is not null
            if (charSequence != null) {
                // The match is a case-insensitive substring test on text. filteredItems is a new
                // list for every call, so earlier results are not changed while being published.
                filteredItems = new ArrayList<>();
                for (IdTextItem items : allItems) {
                    // For example, the constraint "Ab" matches the text "cabin", because both are
                    // lower-cased before the substring test. Every item's text must be non-null.
                    if (items.text.toLowerCase().contains(charSequence.toString().toLowerCase())) {
                        filteredItems.add(items);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredItems;
                filterResults.count = filteredItems.size();
                return filterResults;
            } else {
                // A null constraint gives results with count 0, which publishResults ignores.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            try {
                ArrayList<IdTextItem> holder = (ArrayList<IdTextItem>) filterResults.values;
                // When nothing matches, the shown list stays as it was instead of being emptied.
                if (filterResults.count > 0) {
                    clear();
                    for (IdTextItem item : holder) {
                        add(item);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Any exception here is passed to AppUtils.sendCrashReport with the caller's
                // method name instead of being thrown on.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * This is a plain holder whose defaults are id 0 and empty text.
     */
    public static class IdTextItem {
        public long itemId = 0;
        public String text = "";
    }
}
