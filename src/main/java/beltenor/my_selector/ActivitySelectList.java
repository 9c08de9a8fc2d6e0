/*
 * Shows a searchable list of records and lets the user pick one or several, with the kind of
 * record chosen by the "TABLE_NAME" intent extra. onCreate wires the views and runs loadItems on a
 * BackgroundTaskRunner behind a wait dialog. loadItems fills allItems and filteredItems and sets
 * the image key prefix and label. Its callback, setupSearchWatcher, shows the rows and then
 * rebuilds filteredItems from allItems on every edit. Picks collect in the static selectedIds
 * list, and the selectMode and multiSelect flags decide whether a tap toggles a checkbox or
 * returns at once. Results go out through SelectLauncher's single or multi listener before finish.
 */
package beltenor.my_selector;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.CheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;

import app.main.BaseSupermarketActivity;
import app.main.OptionStore;

import org.json.JSONArray;
import org.json.JSONException;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.ImageLoader;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.custom_views.MyRecyclerView;

public class ActivitySelectList extends BaseSupermarketActivity {

    SelectAdapter adapter;
    MyRecyclerView recyclerView;
    EditText searchEdit;
    TextView clearSearchView;
    TextView sortView;

    /**
     * When true, rows show checkboxes and a tap toggles the checkbox instead of returning. Nothing
     * in this class sets it back to false.
     */
    boolean selectMode;
    CheckBox selectAllBox;
    /**
     * Starts from the "multiSelect" extra. It is forced true by a pre-filled selection or by the
     * select-all box. It enables long-press and makes a plain tap report through multiListener.
     */
    boolean multiSelect;

    /**
     * allItems holds everything loaded for the current table, and filteredItems is the subset the
     * adapter shows. Adapter positions index filteredItems.
     */
    ArrayList<SelectItem> allItems = new ArrayList<>();
    ArrayList<SelectItem> filteredItems = new ArrayList<>();

    /**
     * Static, so the caller can fill it before launching and see it during the listener call. It
     * is cleared after OK and in onDestroy, so the list handed to onItemsSelected is this same
     * object and empties right after the callback returns.
     */
    public static ArrayList<Long> selectedIds;
    String imagePathPrefix = "";
    /**
     * The adapter joins imageKeyPrefix with the item id to build the image key, e.g. "customer_"
     * and id 42 give "customer_42". itemLabel fills each row's initials text.
     */
    String imageKeyPrefix = "";
    String itemLabel = "";
    String tableName = "";
    /**
     * From the "hide_item" extra. A value of 0 or below hides nothing, and only the "account" and
     * "fund_acc" cases honour it.
     */
    long hideItemId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        clearSearchView = findViewById(R.id.txtSearchBoxClear);
        sortView = findViewById(R.id.txtSort);
        selectAllBox = findViewById(R.id.select_all);

        findViewById(R.id.txtSort).setVisibility(View.GONE);
        findViewById(R.id.txtSearch).setVisibility(View.GONE);
        findViewById(R.id.txtFilter).setVisibility(View.GONE);
        clearSearchView.setOnClickListener(v -> clearSearch(v));
        sortView.setVisibility(View.VISIBLE);
        sortView.setOnClickListener(v -> onSortViewClick(v));

        // loadItems and showSortDialog switch on this string, so the extra must be present: a
        // switch on a null String throws NullPointerException.
        tableName = getIntent().getStringExtra("TABLE_NAME");
        hideItemId = getIntent().getLongExtra("hide_item", 0 );
        multiSelect = getIntent().getBooleanExtra("multiSelect", false);

        // The sort control stays hidden here. Only the product case of loadItems makes it visible
        // again, through showSortView.
        sortView.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new SelectAdapter();

        // The select-all box depends only on the extra as passed in, not on the later forcing of
        // multiSelect.
        selectAllBox.setVisibility( multiSelect? View.VISIBLE : View.GONE );

        selectAllBox.setOnCheckedChangeListener((v, c) -> onSelectAllChanged(v, c));
        findViewById(R.id.txtOk).setOnClickListener(v -> onOkClick(v));

        if (selectedIds == null)
            selectedIds = new ArrayList<>();

        // A caller that pre-fills selectedIds opens the screen straight in select mode with OK
        // visible, even if the "multiSelect" extra was false.
        if (selectedIds != null && selectedIds.size() > 0) {
            selectMode = true;
            multiSelect = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
        }

        // loadItems runs off the UI thread here, which is why it posts hint and sort-view changes
        // through runOnUiThread. The adapter is only notified later, in the callback that also
        // dismisses this dialog.
        Dialog d = AppUtils.showWaitDialog(this);

        (new BackgroundTaskRunner(
            () -> loadItems(), getActivity()))
            .setCallback(() -> setupSearchWatcher(d));
    }

    private void clearSearch(View v) {
        searchEdit.setText("");
    }

    private void onSortViewClick(View v) {
        showSortDialog();
    }

    /**
     * Builds a title-less transparent dialog from popup_sort and hides its date-based options.
     * Only the "product" table gets click handlers on the two remaining rows.
     */
    private void showSortDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog bottomSheetDialog = new Dialog(this);
        bottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bottomSheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bottomSheetDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View v = inflater.inflate(R.layout.popup_sort, null);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        // Showing a dialog on a finishing activity can fail with a window token error, so the show
        // is skipped in that case.
        if (!isFinishing())
            bottomSheetDialog.show();

        ((TextView)v.findViewById(R.id.txtFab)).setText( getText(R.string.sort) );

        v.findViewById(R.id.lytOldToNew).setVisibility(View.GONE);
        v.findViewById(R.id.lytNewToOld).setVisibility(View.GONE);

        TextView txtAlphabet = v.findViewById(R.id.txtAlphabet);
        TextView txtDebit = v.findViewById(R.id.txtDebit);
        TextView icon1 = v.findViewById(R.id.txtIcon1);
        TextView icon2 = v.findViewById(R.id.txtIcon2);

        icon1.setText(getString(R.string.icon_least_to_most));
        icon2.setText(getString(R.string.icon_most_to_least));

        switch (tableName){
            case "product":
                txtAlphabet.setText(R.string.alphabet);
                txtDebit.setText(R.string.most_inventory);
                ((View)txtAlphabet.getParent()).setOnClickListener( clickView -> sortByAlphabet(bottomSheetDialog, clickView) );
                ((View)txtDebit.getParent()).setOnClickListener( clickView -> sortByInventory(bottomSheetDialog, clickView) );
                break;
        }

        AppUtils.applyFontsRecursive((ViewGroup) v);
    }

    /**
     * Stores the chosen order under the product option key, then calls SelectorData.clearProducts
     * and reloads. This reload runs on the UI thread and resets filteredItems to every product, so
     * search text still in the box is not re-applied until the next edit.
     */
    private void sortByAlphabet(Dialog dialog, View v) {
        OptionStore.writeString( OptionStore.activitySelectListProductKey, "alphabet");
        SelectorData.clearProducts();
        loadItems();
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Same flow as sortByAlphabet, storing "inventory" as the order.
     */
    private void sortByInventory(Dialog dialog, View v) {
        OptionStore.writeString( OptionStore.activitySelectListProductKey,  "inventory");
        SelectorData.clearProducts();
        loadItems();
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Both states enter select mode and show OK. Checking replaces selectedIds with the ids of the
     * rows currently shown, so with a search active only the matching rows are selected.
     * Unchecking empties the selection, and the rebind redraws each row's checkbox from
     * selectedIds.
     */
    private void onSelectAllChanged(CompoundButton v, boolean c) {
        if (c){
            selectMode = true;
            multiSelect = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
            selectedIds.clear();
            for ( SelectItem item : filteredItems){
                selectedIds.add(item.itemId);
            }
            adapter.notifyDataSetChanged();

        }else {
            selectMode = true;
            multiSelect = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
            selectedIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the accumulated ids to the multi listener, if one is set, before clearing them and
     * closing.
     */
    private void onOkClick(View v) {
        if (SelectLauncher.multiListener != null)
            SelectLauncher.multiListener.onItemsSelected(selectedIds);
        if (selectedIds != null)
            selectedIds.clear();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing here means a later launch starts with no selection unless the caller fills the
        // list again.
        super.onDestroy();
        if (selectedIds != null)
            selectedIds.clear();
    }

    /**
     * Each case reloads allItems, sets the image key prefix and row label, and posts the matching
     * search hint to the UI thread. It runs in the background at startup and on the UI thread
     * after a sort choice.
     */
    void loadItems(){
        switch (tableName) {
            case "product":
                runOnUiThread(() -> showSortView());
                allItems.clear();
                filteredItems.clear();
                allItems.addAll(new SelectorData().loadProducts());
                filteredItems.addAll(allItems);
                imagePathPrefix = G.getInventoryDir() + "product_";
                imageKeyPrefix = "product_";
                itemLabel = getString(R.string.box);
                runOnUiThread(() -> setProductHint());
                break;
            case "account":
                allItems.clear();
                imageKeyPrefix = "fund_acc_";
                itemLabel = getString(R.string.ic_account);
                allItems.addAll(new SelectorData().loadCashAccounts());

                // drop the item the caller asked to hide
                if (hideItemId > 0 ){
                    // The loop breaks right after the removal, which keeps the for-each iterator
                    // from throwing ConcurrentModificationException. Only the first item with that
                    // id is dropped.
                    for ( SelectItem item : allItems){
                        if ( item.itemId == hideItemId){
                            allItems.remove(item);
                            break;
                        }
                    }
                }

                this.filteredItems.addAll(allItems);
                runOnUiThread(() -> setAccountHint());
                break;
            case "fund_acc":
                allItems.clear();
                imageKeyPrefix = "fund_acc_";
                itemLabel = getString(R.string.ic_fund);
                // Bank accounts and cash accounts are merged into one list. The hide filter runs
                // after each load, so a hidden id 7 found among the bank accounts is removed in
                // the first pass, and a cash account with id 7 is removed in the second.
                allItems.addAll(new SelectorData().loadBankAccounts());
                if (hideItemId > 0 ){
                    for ( SelectItem item : allItems){
                        if ( item.itemId == hideItemId){
                            allItems.remove(item);
                            break;
                        }
                    }
                }
                allItems.addAll(new SelectorData().loadCashAccounts());
                if (hideItemId > 0 ){
                    for ( SelectItem item : allItems){
                        if ( item.itemId == hideItemId){
                            allItems.remove(item);
                            break;
                        }
                    }
                }
                this.filteredItems.addAll(allItems);
                runOnUiThread(() -> setFundAccountHint());
                break;
            case "customer":
                allItems.clear();
                filteredItems.clear();
                allItems.addAll(new SelectorData().loadCustomers());
                filteredItems.addAll(allItems);
                imagePathPrefix = G.getCustomerDir() + "customer_";
                imageKeyPrefix = "customer_";
                itemLabel = getString(R.string.user);
                runOnUiThread(() -> setCustomerHint());
                break;
            case "customer_buy":
                allItems.clear();
                imageKeyPrefix = "product_";
                itemLabel = getString(R.string.box);
                imagePathPrefix = G.getInventoryDir() + "product_";

                // The "id" extra picks the purchase whose shopping list is read. Each entry is a
                // JSON array with the product id at index 0 and a fallback name at index 1. For
                // example, [[12,"Milk"]] gives itemId 12, titled with the stored product name, or
                // "Milk" when that name is null or empty.
                long id = getIntent().getLongExtra("id", 0);
                try {
                    String s = CustomerBuyDao.getShoppingList(id + "");
                    JSONArray array = new JSONArray(s);

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONArray a = array.getJSONArray(i);
                            SelectItem si = new SelectItem();
                            si.itemId = AppUtils.getLongFromArray(a, 0 );
                            si.title = ProductUtils.getProductName( si.itemId );
                            if (si.title == null || si.title.length() < 1){
                                si.title = AppUtils.getTrimmedString(a, 1);
                            }
                            allItems.add(si);
                        } catch (JSONException e) {
                            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.filteredItems.addAll(allItems);
                runOnUiThread(() -> setCustomerBuyHint());
                break;

            case "seller":
                allItems.clear();
                filteredItems.clear();
                allItems.addAll(new SelectorData().loadSellers());
                filteredItems.addAll(allItems);
                imagePathPrefix = G.getSellerDir() + "seller_";
                imageKeyPrefix = "seller_";
                itemLabel = getString(R.string.user);
                runOnUiThread(() -> setSellerHint());
                break;
            case "seller_buy":
                allItems.clear();
                imageKeyPrefix = "product_";
                itemLabel = getString(R.string.box);
                imagePathPrefix = G.getInventoryDir() + "product_";

                // Same parsing as the customer_buy case, reading the list from SellerBuyStore for
                // the purchase given by the "id" extra.
                long sellId = getIntent().getLongExtra("id", 0);
                try {
                    String s = SellerBuyStore.getShoppingList(sellId + "");
                    JSONArray array = new JSONArray(s);

                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONArray a = array.getJSONArray(i);
                            SelectItem si = new SelectItem();
                            si.itemId = AppUtils.getLongFromArray(a, 0 );
                            si.title = ProductUtils.getProductName( si.itemId );
                            if (si.title == null || si.title.length() < 1){
                                si.title = AppUtils.getTrimmedString(a, 1);
                            }
                            allItems.add(si);
                        } catch (JSONException e) {
                            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                this.filteredItems.addAll(allItems);
                runOnUiThread(() -> setSellerBuyHint());
                break;
        }
    }

    private void setAccountHint() {
        searchEdit.setHint(getString(R.string.search_in_account));
    }

    private void setProductHint() {
        searchEdit.setHint(getString(R.string.search_in_products));
    }

    private void showSortView() {
        sortView.setVisibility(View.VISIBLE);
    }

    private void setSellerHint() {
        searchEdit.setHint(getString(R.string.search_in_sellers));
    }

    private void setCustomerHint() {
        searchEdit.setHint(getString(R.string.search_in_customers));
    }

    private void setSellerBuyHint() {
        searchEdit.setHint(getString(R.string.search_product_in_list));
    }

    private void setCustomerBuyHint() {
        searchEdit.setHint(getString(R.string.search_product_in_list));
    }

    private void setFundAccountHint() {
        searchEdit.setHint(getString(R.string.search_in_fund_account));
    }

    /**
     * Runs on the UI thread once loading ends. The watcher is attached only after allItems is
     * fully built, so filtering never reads a half-filled list.
     */
    private void setupSearchWatcher(Dialog d){
        AppUtils.dismissDialog(d);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String serachedCode = searchEdit.getText().toString();
                int currentVisibility = clearSearchView.getVisibility();

                Animation fadeOut = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_out_by_alpha );
                Animation fadeIn = AnimationUtils.loadAnimation( getActivity(), R.anim.fade_in_by_alpha );

                // The clear button is shown while there is text and the sort view while the box is
                // empty. The current visibility is checked first so the fade animations run only
                // on a change of state.
                if (serachedCode.length() == 0){
                    if (currentVisibility == View.VISIBLE){
                        clearSearchView.startAnimation(fadeOut);
                        sortView.startAnimation(fadeIn);
                        clearSearchView.setVisibility(View.GONE);
                        sortView.setVisibility("product".equals(tableName) ? View.VISIBLE : View.GONE);
                    }
                }else {
                    if (currentVisibility == View.GONE){
                        clearSearchView.startAnimation(fadeIn);
                        sortView.startAnimation(fadeOut);
                        clearSearchView.setVisibility(View.VISIBLE);
                        sortView.setVisibility(View.GONE);
                    }
                }

                // Matching is a case-sensitive substring test on the title, then on the subtitle
                // when one exists. For example, "Mi" matches "Milk" but not "milk". Title must be
                // non-null, since it is used without a check.
                if (serachedCode.length() == 0) {
                    filteredItems.clear();
                    filteredItems.addAll(allItems);
                    adapter.notifyDataSetChanged();

                } else {
                    filteredItems.clear();
                    adapter.notifyDataSetChanged();

                    for (SelectItem item : allItems){
                        if (item.title.contains(serachedCode)){
                            filteredItems.add(item);
                        }else if (item.subtitle != null && item.subtitle.contains(serachedCode)){
                            filteredItems.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.ItemViewHolder> {

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivitySelectList.this).inflate(R.layout.list_select_single, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
            // Positions index filteredItems, so every change to that list must be followed by a
            // notify call, or a bind can read a stale position.
            SelectItem item = filteredItems.get(position);

            holder.titleText.setText( Html.fromHtml(item.title) );
            // Recycled rows are cleared before the image loader runs, so a row never keeps showing
            // the previous item's picture. The loader gets the image key and the item's
            // imageTimestamp.
            holder.imageView.setImageBitmap(null);
            holder.initialsText.setText( itemLabel );
            new ImageLoader().loadImage( getActivity(),
                    imageKeyPrefix + item.itemId,
                    holder.imageView,
                    item.imageTimestamp );

            // Listeners are set again on every bind because holders are recycled and must refer to
            // the item now shown.
            holder.checkBox.setOnCheckedChangeListener((v,c) -> onItemCheckChanged(holder, item, v,c));
            holder.rootLayout.setOnClickListener(v -> onItemClick(holder, item, v));

            if (selectMode)
                holder.checkBox.setVisibility(View.VISIBLE);
            else holder.checkBox.setVisibility(View.GONE);

            if (selectMode)
                holder.checkBox.setCheckedImmediately(selectedIds.contains( item.itemId ));

            if (multiSelect)
                holder.rootLayout.setOnLongClickListener( v -> onItemLongClick(holder, item, v));
        }

        /**
         * The first long press, while not in select mode, enters select mode with the pressed item
         * already selected and shows OK. That first long press is reported as consumed; otherwise it
         * returns false.
         */
        private boolean onItemLongClick(ItemViewHolder holder, SelectItem item, View v) {
            if (!selectMode && holder.checkBox.getVisibility() != View.VISIBLE){
                if (!selectedIds.contains(item.itemId))
                    selectedIds.add(item.itemId);

                selectMode = true;
                holder.checkBox.setCheckedImmediately(true);
                adapter.notifyDataSetChanged();
                findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
                return true;
            }
            return false;
        }

        /**
         * In select mode a tap only toggles the checkbox. Otherwise it returns at once:
         * multi-select adds this id and passes the whole selectedIds list, while single-select
         * passes just this id.
         */
        private void onItemClick(ItemViewHolder holder, SelectItem item, View v) {
            if (selectMode)
                holder.checkBox.setCheckedImmediately( !holder.checkBox.isChecked());
            else {
                if (multiSelect){
                    selectedIds.add(item.itemId);
                    if (SelectLauncher.multiListener != null)
                        SelectLauncher.multiListener.onItemsSelected(selectedIds);
                }else {

                    if (SelectLauncher.singleListener != null)
                        SelectLauncher.singleListener.onItemSelected(item.itemId);
                }
                finish();
            }
        }

        /**
         * Adding only when absent keeps selectedIds free of duplicates. The removal boxes the id
         * so List.remove(Object) is chosen rather than remove(int index). With a plain id of 3,
         * the row at index 3 would be removed instead.
         */
        private static void onItemCheckChanged(ItemViewHolder holder,
                                               SelectItem item, CompoundButton views, boolean isChecked) {
            if (holder.checkBox.isChecked() ){
                if (!selectedIds.contains(item.itemId))
                    selectedIds.add(item.itemId);
            }else
                selectedIds.remove(Long.valueOf(item.itemId));
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        /**
         * Looks up the row views once per holder and applies text colour, initials size and fonts
         * at creation, so binding does not repeat that styling.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            LinearLayout rootLayout;
            TextView titleText;
            CircleImageView imageView;
            CheckBox checkBox;
            TextView initialsText;

            ItemViewHolder(View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.lytRoot);
                titleText =  (TextView) itemView.findViewById(R.id.txt);
                imageView = (CircleImageView) itemView.findViewById(R.id.img);
                checkBox =  (CheckBox) itemView.findViewById(R.id.chk);
                initialsText =  (TextView) itemView.findViewById(R.id.txtImg);

                titleText.setTextColor( ContextCompat.getColor(ActivitySelectList.this, R.color.textVeryDark) );
                initialsText.setTextSize(AppUtils.dimenToDp(R.dimen._12sdp));
                AppUtils.applyFontsRecursive(rootLayout);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * One row of the list. itemId is used for selection, the image key and the listener results;
     * title and subtitle feed the search; imageTimestamp goes to the image loader.
     */
    static class SelectItem{
        long itemId;
        String title;
        String subtitle;
        double amount;
        long imageTimestamp;
    }
}
