/*
 * Backs an auto-complete drop-down of plain strings, with one text row per entry. The constructor
 * copies the given strings into tempItems, which the filter searches on every pass. publishResults
 * empties the displayed list and refills it with the matches. Picking an entry puts that string
 * into the input.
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
import java.util.List;

import beltenor.AppUtils;

public class StringAutoCompleteAdapter extends ArrayAdapter<String> {

    Context context;
    int resource, textViewResourceId;
    /**
     * items is the list passed to the superclass, so clear() and add() change it. tempItems is the
     * fixed snapshot that gets searched, and suggestions holds the latest matches.
     */
    List<String> items, tempItems, suggestions;

    public StringAutoCompleteAdapter(Context context, int resource, int textViewResourceId, List<String> items) {
        super(context, resource, textViewResourceId, items);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        // This copy is needed because publishResults clears items. Searching items directly would
        // find nothing after the first filter.
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.drop_down_text_view, parent, false);
        }

        // position indexes the current list, which may already be filtered.
        String customer = items.get(position);
        if (customer != null) {
            TextView textAutoComplete = (TextView) view.findViewById(R.id.textAutoComplete);
            // The text is set only if the inflated row contains the textAutoComplete view.
            if (textAutoComplete != null) {
                textAutoComplete.setText(customer);
            }
        }

        return view;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {


        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The chosen string itself goes into the input.
            return (resultValue).toString();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // The match is a case-insensitive substring test. A new suggestions list is
                // built on each pass.
                suggestions = new ArrayList<>();
                for (String items : tempItems) {
                    // For example, typing "MIL" matches "milk", because both are lower-cased. A
                    // null string in tempItems would throw here.
                    if (items.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(items);
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives count 0, so publishResults leaves the list alone.
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            try {
                List<String> holder = (ArrayList<String>) results.values;
                // When there are no matches, the last shown suggestions stay in place instead of
                // the list being emptied.
                if (results.count > 0) {
                    clear();
                    for (String item : holder) {
                        add(item);
                        notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                // Any exception here is reported through AppUtils.sendCrashReport instead of being
                // thrown on.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    };

}
