package beltenor.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ir.adinapp.supermarket.old.R;

/**
 * printing a message if there is no item within the recyclerView.
 **/
public class MyRecyclerView extends LinearLayout {
    Context context;
    RecyclerView recyclerView;
    LinearLayout emptyView;
    public TextView emptyTextView;
    String emptyTextValue = "";

    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MyRecyclerView(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root layout's own layout params are dropped; addView
        // below then gives it this LinearLayout's default params.
        View view = inflater.inflate(R.layout.custom_recycleview, null);

        recyclerView = view.findViewById(R.id.recycler_v);
        emptyTextView = view.findViewById(R.id.txt);
        emptyView = view.findViewById(R.id.notFound);

        addView(view);
    }

    private RecyclerView.Adapter observedAdapter;

    public void setAdapter(RecyclerView.Adapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterAdapterDataObserver(dataObserver);
            observedAdapter = null;
        }
        if (adapter != null) {
            // The observer is registered only here, so empty-state updates follow adapters set
            // through this method. An adapter that was set before is unregistered first.
            adapter.registerAdapterDataObserver(dataObserver);
            observedAdapter = adapter;
        }

        this.recyclerView.setAdapter(adapter);
        // Run once right away so the empty view matches the new adapter before any data change is
        // notified.
        dataObserver.onChanged();
    }


    /**
     * Reacts to onChanged and to item-range insert and remove notifications, so the empty view
     * updates on those notifications or a new adapter.
     */
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onChanged() {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // if there is no item in adapter, we can show up a message.
            if (adapter != null) {
                // With a null adapter nothing changes, and the empty view keeps its last
                // visibility.
                if (adapter.getItemCount() == 0) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    };


    /**
     * it'll let us set a text, if there has been no items within the recyclerView.
     **/
    public void setEmptyText(String text) {
        this.emptyTextValue = text;
        // Throws if the layout has no R.id.txt view, since emptyTextView is used without a null
        // check.
        this.emptyTextView.setText(text);
    }

    /**
     * when the size of a recyclerView won't change dynamically, setting this
     * property to true would improve the performance.
     **/
    public void setHasFixedSize(boolean fixedSize) {
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(fixedSize);
        }
    }

    /** setting a LayoutManager **/
    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (recyclerView != null) {
            this.recyclerView.setLayoutManager(layoutManager);
        }
    }
}
