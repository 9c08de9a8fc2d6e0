/*
 * Inflates a search box with clear, sort, filter and search buttons, and switches which buttons
 * show as the text changes. When text first appears, a text watcher fades the clear button in and
 * hides the other three. When the text becomes empty, it reverses that, but how many buttons
 * return depends on the hosting activity, tested through the context. The clear button empties the
 * text, which runs the same watcher.
 */
package beltenor.custom_views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.financial.ActivityFinancial;
import old.adinapp.supermarket.seller.seller.ActivitySellerList;

import beltenor.ActivityFAQ;

public class SearchBar extends LinearLayout {
    Context context;
    EditText searchEdit;
    TextView clearButton, sortButton, filterButton, searchButton;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void clearText(View v) {
        this.searchEdit.setText("");
    }

    void initViews() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this as the root, the layout is attached directly, so view is this SearchBar and
        // the lookups search its new children.
        View view = inflater.inflate(R.layout.custom_search_bar,this);

        searchEdit = view.findViewById(R.id.edtSearch);
        clearButton = view.findViewById(R.id.txtSearchBoxClear);
        sortButton = view.findViewById(R.id.txtSort);
        filterButton = view.findViewById(R.id.txtFilter);
        searchButton = view.findViewById(R.id.txtSearch);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String etxt = searchEdit.getText().toString();
                int visibility;

                // Visibility is compared as a raw int: 0 is View.VISIBLE and 8 is View.GONE. An
                // INVISIBLE (4) clear button therefore matches neither branch.
                visibility = clearButton.getVisibility();
                // Runs only on the change to empty while clear is showing, so later edits that
                // keep the text empty do not replay the animations.
                if (etxt.length() == 0 && visibility == 0) {
                    Animation animation;
                    // hide the clear button, if there is no text in the editText
                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    clearButton.setVisibility(GONE);
                    clearButton.startAnimation(animation);

                    // keep the sort button hidden for ActivityLists and ActivityFAQ
                    if (context instanceof ActivityLists)
                        return;
                    if (context instanceof ActivityFAQ)
                        return;
                    // Reached only when the host is neither ActivityLists nor ActivityFAQ. For
                    // those two, every other button stays as it is.
                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    sortButton.setVisibility(VISIBLE);
                    sortButton.startAnimation(animation);

                    // keep the search and filter buttons hidden for these lists
                    if (context instanceof ActivityCustomerList)
                        return;
                    if (context instanceof ActivitySellerList)
                        return;
                    if (context instanceof ActivityFinancial)
                        return;

                    // Search and filter come back only when the host is none of the five
                    // activities tested. For the three lists just checked, only sort reappears.
                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    searchButton.setVisibility(VISIBLE);
                    searchButton.startAnimation(animation);

                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    filterButton.setVisibility(VISIBLE);
                    filterButton.startAnimation(animation);
                }
                // show the clear button, if there is a text within editText
                if (etxt.length() > 0 && visibility == 8) {
                    // Showing clear hides sort, filter and search for every host, unlike the empty
                    // branch, which restores them per activity.
                    Animation animation;

                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    clearButton.setVisibility(VISIBLE);
                    clearButton.startAnimation(animation);

                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    sortButton.setVisibility(GONE);
                    sortButton.startAnimation(animation);

                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    filterButton.setVisibility(GONE);
                    filterButton.startAnimation(animation);

                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                    searchButton.setVisibility(GONE);
                    searchButton.startAnimation(animation);
                }

            }
        });

        // Clearing goes through setText, so the watcher sees the empty text and restores the
        // buttons.
        clearButton.setOnClickListener(view1 -> clearText(view1));
    }

    public void setHint(String hint){
        searchEdit.setHint(hint);
    }
}
