/*
 * Shows the store's non-removed product rows as a list that the user can search, filter by
 * category and hashtag, sort, and act on through a per-item menu. Loading runs through
 * reloadProducts, which may first start a server and shop sync, then through showProducts and
 * loadProducts, which read the rows for the saved query into allProducts and copy them into
 * shownProducts. The ProductAdapter binds only shownProducts. Text search and category filters
 * rebuild shownProducts from allProducts, so both lists must hold the same ProductItem instances.
 * Filter choices travel through static fields set in onActivityResult and applied in onResume
 * before the reload, and the chosen sort is stored as the query string itself.
 */
package old.adinapp.supermarket.product.product;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.rey.material.widget.CheckBox;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.category.CategoryDao;
import old.adinapp.supermarket.product.category.ActivityChooseCategory;
import old.adinapp.supermarket.product.input.ActivityAddOrEditInput;
import old.adinapp.supermarket.product.input.ActivityListInput;
import old.adinapp.supermarket.product.input.InputTable;
import old.adinapp.supermarket.product.output.ActivityAddOrEditOutput;
import old.adinapp.supermarket.product.output.ActivityListOutput;
import old.adinapp.supermarket.product.output.OutputData;

import app.account.AccountManager;

import app.main.MainDrawerActivity;
import app.main.OptionStore;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.DatabaseSetup;

import beltenor.ActivityBarCodeScaner;
import beltenor.ActivitySowImageFullScreen;
import beltenor.WrapContentLinearLayoutManager;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.BackgroundTaskRunner;
import beltenor.ShopDataSync;
import beltenor.ServerSync;
import beltenor.my_selector.SelectorData;

/**
 * Works in two modes switched by the filtered flag. While it is false, reloads replace both lists
 * from the database. While it is true, loadProducts leaves the lists alone and reloadProducts
 * refreshes only the last touched row. A category filter therefore survives trips to other screens
 * until clearSearch or an emptied search box resets it.
 */
public class ActivityListProduct extends MainDrawerActivity {
    public static boolean searchReset;
    /**
     * Category name chosen in the picker, matched against '&&1' segments of a product's group
     * string. It is static, so it outlives this activity instance; onCreate and clearSearch reset
     * it to empty.
     */
    public static String primaryGroupFilter;
    /**
     * Second-level category name, matched against '&&2' segments. When set, applyFilters checks it
     * instead of primaryGroupFilter.
     */
    public static String secondaryGroupFilter;
    //--------------------------------------------- Variables
    public static ArrayList<String> hashtagFilters;
    /**
     * Set true in onCreate; reloadProducts does nothing while it is false.
     */
    public static boolean ready;
    RecyclerView recyclerView;
    ProductAdapter adapter;
    EditText searchEdit;
    SwipeRefreshLayout swipeRefresh;
    TextView searchButton, filterButton, sortButton, noItemText;
    ImageView noItemImage;
    LinearLayout noItemLayout;
    TextWatcher searchWatcher;
    /**
     * Set by showSearchHint so that the hint it writes into the search box does not itself run a
     * text search; clearSearch resets it.
     */
    boolean searching;
    boolean filtered;
    /**
     * Display switches re-read through G.getPrefs() in onResume, which onBindViewHolder uses to
     * show or hide row fields. showShareDialog also clears showBuyPrice for marketers without
     * buy-price rights, which hides buy prices in the list too until the next onResume.
     */
    boolean showGroup;
    boolean showInventory;
    boolean showBuyPrice;
    boolean showSellPrice;
    boolean showExpireDate;
    /**
     * True while a ServerSync started by reloadProducts is running. showProducts leaves the
     * refresh spinner on while it is set, and onSyncFinished clears it.
     */
    boolean loading;
    /**
     * Request code for the barcode scanner result handled in onActivityResult; it must differ from
     * categoryRequestCode (21) so the two results are told apart.
     */
    final int barCodeRequestCode = 45;
    /**
     * ProductItem does not override equals, so contains and remove on these lists compare by
     * reference. shownProducts must only hold instances taken from allProducts.
     */
    ArrayList<ProductItem> allProducts = new ArrayList<>();
    ArrayList<ProductItem> shownProducts = new ArrayList<>();
    /**
     * Trimmed contents of the search box, updated on every text change. When it is non-empty,
     * onBindViewHolder highlights it in product names.
     */
    String searchText = "";
    /**
     * True from launching the barcode scanner until the next onResume. While it is set,
     * loadProducts returns early and keeps the current lists.
     */
    boolean scanning = false;
    int categoryRequestCode = 21;
    /**
     * Position in shownProducts and product_id of the last row opened, edited or menu-opened.
     * refreshSelectedItem uses them to reload that one row while a filter is active, and a product
     * id of 0 means nothing is selected.
     */
    int selectedPosition = 0;
    int selectedProductId = 0;
    /**
     * Built up with += by shareProductInfo. showShareDialog empties it before each dialog, so
     * every share has to go through that dialog.
     */
    String shareText = "";
    /**
     * Image to attach when sharing. downloadImage sets it on a background thread, and
     * shareDownloadedImage reads it in the task callback; null means a text-only share.
     */
    File shareImage = null;

    /**
     * Sorts by days until expiry, ascending. A product 3 days past (-3) comes before one due in 10
     * days, and rows with expiryDays 0 fall between them.
     */
    private static int compareByDays(ProductItem a, ProductItem b) {
        return Long.compare(a.expiryDays, b.expiryDays);
    }

    /**
     * Boolean.compare(b, a) returns -1 when only a has a date, so a sorts first. When both or
     * neither have a date it returns 0, which lets a stable sort keep the earlier order.
     */
    private static int compareByExpiry(ProductItem a, ProductItem b) {
        // Products that have an expiry date come first
        boolean aHasExpiry = a.expiryDate != null && a.expiryDate.length() > 0;
        boolean bHasExpiry = b.expiryDate != null && b.expiryDate.length() > 0;
        return Boolean.compare(bHasExpiry, aHasExpiry);
    }

    /**
     * Posted from loadProducts through runOnUiThread after the lists are rebuilt, so the adapter
     * and the status bar totals update together.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        updateStatusBar();
    }

    /**
     * Points the user at the add button. Writing false to the product_list_spotlight flag stops
     * showProducts from scheduling it again.
     */
    private void showSpotlight() {
        ArrayList<AppUtils.SpotItem> spotItems = new ArrayList<>();
        spotItems.add(new AppUtils.SpotItem(findViewById(R.id.fab), getText(R.string.no_product_title).toString(), getText(R.string.no_product_desc).toString()));
        AppUtils.showSpots(getActivity(), spotItems);
        G.getPrefs().edit().putBoolean("product_list_spotlight", false).apply();
    }

    private void setSearchText(String text) {
        searchEdit.setText(text);
    }

    /**
     * Blocks until Glide has fetched the server copy of the product image at original size, since
     * Integer.MIN_VALUE is Glide's original-size value. Because it blocks, it must run off the UI
     * thread, as shareProductInfo arranges through BackgroundTaskRunner. On any failure shareImage
     * stays null and a crash report is sent.
     */
    private void downloadImage(long productId) {
        try {
            shareImage = (File) Glide.with(this).download(G.backendUrl("http://www.shop.example/app/supermarket/img/" + AccountManager.getStoreCode(getActivity()) + "/product_" + productId + ".jpg"))
                    .submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    /**
     * Runs as the BackgroundTaskRunner callback after downloadImage. The downloaded file is copied
     * to to.jpeg under G.tempDir and exposed through the FileProvider authority (package name plus
     * '.provider') so the receiving app can read it. When there is no image, shareText is shared
     * alone.
     */
    private void shareDownloadedImage() {
        File tempFile = new File(G.tempDir, "to.jpeg");
        if (shareImage != null) {
            try {
                AppUtils.copyFile(shareImage, tempFile);
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                Uri uri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", tempFile);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                if (shareImage != null)
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string.share_image)));
            } catch (Exception e) {
                // A failed copy or URI lookup ends in a toast, and nothing is shared.
                AppUtils.showToast(getString(R.string.error));
            }
        } else {
            AppUtils.shareText(getActivity(), shareText);
        }
    }

    /**
     * Appends one 'label : value' line to shareText for each checked box, reading each value fresh
     * from the product row by column name. Prices are parsed to doubles, formatted and followed by
     * the currency. The buy-price line also needs showBuyPrice, which showShareDialog clears for
     * restricted marketers. The image then comes from the file under G.getInventoryDir(), or from
     * a background download when no such file exists.
     */
    private void shareProductInfo(CheckBox chkProductCode, long productId, CheckBox chkProductTitle, CheckBox chkProductBuyPrice, CheckBox chkProductSellPrice, CheckBox chkProductMoreInfo, CheckBox chkProductBarcode, Dialog dialog, View view) {
        if (chkProductCode.isChecked())
            shareText += "\n" + getString(R.string.product_code) + " : " + ProductUtils.getColumnValue(productId, "product_code");
        if (chkProductTitle.isChecked())
            shareText += "\n" + getString(R.string.product_title) + " : " + ProductUtils.getColumnValue(productId, "name");
        if (showBuyPrice && chkProductBuyPrice.isChecked())
            shareText += "\n" + getString(R.string.product_buy_price) + " : " + G.getNumberFormat().format(AppUtils.parseDoubleNormalized(ProductUtils.getColumnValue(productId, "buy_price"))) + " " + G.getCurrency();
        if (chkProductSellPrice.isChecked())
            shareText += "\n" + getString(R.string.product_sell_price) + " : " + G.getNumberFormat().format(AppUtils.parseDoubleNormalized(ProductUtils.getColumnValue(productId, "sell_price"))) + " " + G.getCurrency();
        if (chkProductMoreInfo.isChecked())
            shareText += "\n" + getString(R.string.product_more_info) + " : " + ProductUtils.getColumnValue(productId, "info");
        if (chkProductBarcode.isChecked())
            shareText += "\n" + getString(R.string.product_barcode) + " : " + ProductUtils.getColumnValue(productId, "bar_code");
        // Reset before picking the image source so that a file left from an earlier share is not
        // attached.
        shareImage = null;
        String imgAddress = G.getInventoryDir() + "product_" + productId + ".jpg";
        if (!new File(imgAddress).exists()) {
            // The download and the share happen later in the task, while this method dismisses the
            // dialog right away.
            Runnable runnable = () -> downloadImage(productId);
            BackgroundTaskRunner backgroundTaskRunner = new BackgroundTaskRunner(runnable, getActivity());
            backgroundTaskRunner.setCallback(this::shareDownloadedImage);
        } else {
            // A local file exists, so it is shared directly through the FileProvider without the
            // temp copy.
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            Uri uri = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", new File(imgAddress));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, getString(R.string.share_image)));
        }
        dialog.dismiss();
    }

    /**
     * A marketer whose ADD_IN_OUT_PRICE flag is DENIED gets a toast, and the sheet stays open.
     * Otherwise, when storage permission is granted, the product table is ensured before the input
     * editor opens with the product's id, name and code. The sheet closes even when the storage
     * check fails.
     */
    private void onAddInputClick(ProductItem productItem, BottomSheetBuilder bottomSheet, View view) {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.ADD_IN_OUT_PRICE) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            ProductUtils.createProductTable();
            Intent intent = new Intent(getActivity(), ActivityAddOrEditInput.class);
            intent.putExtra("product_id", productItem.productId);
            intent.putExtra("product_name", productItem.name);
            intent.putExtra("product_code", productItem.code);
            startActivity(intent);
        }
        bottomSheet.dismiss();
    }

    /**
     * Same checks as onAddInputClick, but the output table is created and the output editor is
     * opened.
     */
    private void onAddOutputClick(ProductItem productItem, BottomSheetBuilder bottomSheet, View view) {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.ADD_IN_OUT_PRICE) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            OutputData.createOutputTable();
            Intent intent = new Intent(getActivity(), ActivityAddOrEditOutput.class);
            intent.putExtra("product_id", productItem.productId);
            intent.putExtra("product_name", productItem.name);
            intent.putExtra("product_code", productItem.code);
            startActivity(intent);
        }
        bottomSheet.dismiss();
    }

    /**
     * Opens the product editor with copyMode set, seeded from this product's id.
     */
    private void onCopyClick(ProductItem productItem, View view) {
        Intent intent = new Intent(getActivity(), ActivityAddOrEditProduct.class);
        intent.putExtra("copyMode", true);
        intent.putExtra("product_id", productItem.productId);
        startActivity(intent);
    }

    /**
     * For marketers, editing needs the EDIT_PRODUCT flag; other users go straight to the editor in
     * edit mode.
     */
    private void onEditClick(ProductItem productItem, View view) {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
        } else {
            Intent intent = new Intent(getActivity(), ActivityAddOrEditProduct.class);
            intent.putExtra("editMode", true);
            intent.putExtra("product_id", productItem.productId);
            startActivity(intent);
        }
    }

    /**
     * Opens the input list screen for this product's id and passes its name along.
     */
    private void onAllInputClick(ProductItem productItem, View view) {
        Intent intent = new Intent(getActivity(), ActivityListInput.class);
        intent.putExtra("product_id", productItem.productId);
        intent.putExtra("product_name", productItem.name);
        startActivity(intent);
    }

    /**
     * Opens the output list screen for this product's id and passes its name along.
     */
    private void onAllOutputClick(ProductItem productItem, View view) {
        Intent intent = new Intent(getActivity(), ActivityListOutput.class);
        intent.putExtra("product_id", productItem.productId);
        intent.putExtra("product_name", productItem.name);
        startActivity(intent);
    }

    /**
     * Opens the column-choice dialog for sharing, then closes the item menu.
     */
    private void onShareClick(ProductItem productItem, BottomSheetBuilder bottomSheet, View view) {
        showShareDialog(productItem.productId);
        bottomSheet.dismiss();
    }

    /**
     * Deleting is gated by EDIT_PRODUCT for marketers. The removal itself waits for the
     * confirmation dialog.
     */
    private void onDeleteClick(ProductItem productItem, BottomSheetBuilder bottomSheet, View view) {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }
        showDeleteDialog(productItem);
        bottomSheet.dismiss();
    }

    /**
     * Each sort option saves its query before showing it, so later reloads, sync callbacks and
     * clearSearch reuse the chosen order through getSavedQuery.
     */
    private void sortNewToOld(Dialog dialog, View view) {
        String query = "SELECT * FROM product where remove = 0  ORDER BY id desc;";
        saveQuery(query);
        showProducts(query);
        dialog.dismiss();
    }

    private void sortOldToNew(Dialog dialog, View view) {
        String query = "SELECT * FROM product where remove = 0  ORDER BY id asc;";
        saveQuery(query);
        showProducts(query);
        dialog.dismiss();
    }

    private void sortAlphabet(Dialog dialog, View view) {
        String query = "SELECT * FROM product where remove = 0  ORDER BY name asc;";
        saveQuery(query);
        showProducts(query);
        dialog.dismiss();
    }

    /**
     * Orders by stock on hand, highest first. The query computes input minus output as difference
     * and sorts on it, so input 10 with output 4 gives 6 and lists ahead of a product with 2. Only
     * the named columns are selected.
     */
    private void sortDebit(Dialog dialog, View view) {
        String query = "SELECT  product_id , product_code , name , unit , input , gruop , buy_price , sell_price , expiry_date , bar_code , last_edit_date , output , (input - output) as difference  FROM product where remove = 0  ORDER BY difference DESC";
        saveQuery(query);
        showProducts(query);
        dialog.dismiss();
    }

    /**
     * Saves the marker 'expire_date' instead of SQL. loadProducts recognizes it, loads rows newest
     * first and then sorts by expiry in memory.
     */
    private void sortExpireDate(Dialog dialop, View view) {
        String query = "expire_date";
        saveQuery(query);
        showProducts(query);
        dialop.dismiss();
    }

    /**
     * After ProductUtils deletes the row, the same ProductItem is removed from both lists by
     * reference, so the screen updates before reloadProducts reads the database again.
     * SelectorData.clearProducts runs first.
     */
    private void deleteProduct(ProductItem productItem, Dialog dialog, View view) {
        SelectorData.clearProducts();
        ProductUtils.deleteProduct(productItem.productId, true);
        AppUtils.showToastRes(R.string.product_removed);
        allProducts.remove(productItem);
        shownProducts.remove(productItem);
        adapter.notifyDataSetChanged();
        updateStatusBar();
        updateEmptyView();
        dialog.dismiss();
        reloadProducts();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Callback of the ShopDataSync started by startSync. It clears loading and the spinner, and
     * reloads the saved query only on success. It then re-applies any search text: setting the box
     * to empty and back makes the watcher run twice, first resetting filters and reloading, then
     * searching the fresh list.
     */
    private void onSyncFinished(boolean isSuccessful) {
        loading = false;
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        if (isSuccessful) showProducts(getSavedQuery());
        String query = searchEdit.getText().toString();
        if (query != null && query.length() > 0) {
            searchEdit.setText("");
            searchEdit.setText(query + "");
        }
    }

    /**
     * Runs as the ServerSync listener, so the shop data sync starts only after the server sync
     * reports back. Its result arrives in onSyncFinished.
     */
    private void startSync() {
        ShopDataSync shopDataSync = new ShopDataSync();
        shopDataSync.setCallback(this::onSyncFinished);
        shopDataSync.startSync(getActivity(), false);
    }

    /**
     * Subscribed through ShopDataSync's static listener when a sync is already running, so this
     * screen still refreshes from the saved query when that sync succeeds.
     */
    private void onSyncResult(boolean isSuccessful) {
        if (isSuccessful) {
            showProducts(getSavedQuery());
        }
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * Posted by loadProducts right after both lists are cleared, so the RecyclerView does not bind
     * positions that no longer exist.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Called from onResume, swipe-to-refresh and deleteProduct. In filtered mode it only reloads
     * the selected row. Otherwise the VIEW_PRODUCTS flag and storage permission are checked, and a
     * failure stops the spinner and returns. When the device is online, premium on the server and
     * logged in, it starts ServerSync followed by ShopDataSync, or subscribes to a sync already
     * under way. Either way, local data is shown at once.
     */
    void reloadProducts() {
        if (!ready) return;
        //--------------------------------------------- Refresh Selected Product
        if (filtered) {
            refreshSelectedItem();
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        //--------------------------------------------- Check Premium
        PremiumStatus.checkPremium(false, this);
        // onPermissionDenied is registered as PremiumStatus's callback right after the premium
        // check starts.
        PremiumStatus.setCallback(this::onPermissionDenied);
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
            updateEmptyView();
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        //--------------------------------------------- Download Products From Server
        if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
            // loading stays true until onSyncFinished, which keeps showProducts from turning the
            // spinner off in the meantime.
            if (!ServerSync.syncing) {
                loading = true;
                ServerSync serverSync = new ServerSync();
                serverSync.setListener(this::startSync);
                serverSync.startSync();
            } else {
                // A sync is already under way, so instead of starting another this screen
                // subscribes to its result.
                ShopDataSync.listener = this::onSyncResult;
                loading = false;
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
            // Local rows are shown immediately, and the sync callbacks show them again once fresh
            // data has arrived.
            showProducts(getSavedQuery());
        } else {
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            showProducts(getSavedQuery());
        }
        // Clearing and restoring the typed text re-runs the watcher, so the search applies to the
        // reloaded list.
        String query = searchEdit.getText().toString();
        if (query != null && query.length() > 0) {
            searchEdit.setText("");
            searchEdit.setText(query + "");
        }
    }

    /**
     * Rebuilds allProducts and shownProducts from the database for the given query or for the
     * 'expire_date' marker. It returns early, leaving both lists unchanged, while the barcode
     * scanner is open or a filter is active. Rows whose product_id reads as 0 are skipped.
     * shownProducts ends as a full copy of allProducts, and search and filters narrow it later.
     */
    void loadProducts(String query) {
        if (scanning) return;
        if (filtered) return;
        allProducts.clear();
        shownProducts.clear();
        // Both lists were just cleared, so the adapter is told before it can bind stale positions.
        // runOnUiThread runs the call at once when already on the UI thread.
        runOnUiThread(this::refreshAdapter);
        Cursor cursorProduct;
        // The marker is not SQL, so a plain id-descending query fetches the rows and the expiry
        // order is applied after the loop.
        if (query.equals("expire_date")) {
            cursorProduct = G.getDatabase().rawQuery("SELECT * FROM product where remove = 0  ORDER BY id desc;", null);
        } else {
            cursorProduct = G.getDatabase().rawQuery(query, null);
        }
        ArrayList<String> barCodeColumns = ProductUtils.getBarcodeColumns();
        while (cursorProduct.moveToNext()) {
            ProductItem productItem = new ProductItem();
            productItem.productId = AppUtils.getLongColumn(cursorProduct, "product_id");
            if (productItem.productId == 0) continue;
            productItem.code = AppUtils.toEnglishDigits(AppUtils.getStringColumn(cursorProduct, "product_code"));
            productItem.id = AppUtils.getIntColumn(cursorProduct, "product_id");
            productItem.name = AppUtils.getStringColumn(cursorProduct, "name");
            productItem.unit = AppUtils.getStringColumn(cursorProduct, "unit");
            productItem.barCode = AppUtils.toEnglishDigits(AppUtils.getStringColumn(cursorProduct, "bar_code"));
            // Stock on hand is input plus the negated output, combined through addDecimals; input
            // 12.5 and output 3 gives 9.5.
            productItem.inventory = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursorProduct, "input"), -AppUtils.getDoubleColumn(cursorProduct, "output"));
            String group = AppUtils.getStringColumn(cursorProduct, "gruop");
            productItem.group = group;
            productItem.buyPrice = AppUtils.getDoubleColumn(cursorProduct, "buy_price");
            productItem.sellPrice = AppUtils.getDoubleColumn(cursorProduct, "sell_price");
            productItem.expiryDate = AppUtils.getStringColumn(cursorProduct, "expiry_date");
            productItem.lastEditDate = AppUtils.getLongColumn(cursorProduct, "last_edit_date");
            // expiryDays is computed only in expire-date mode and only for rows that have a date.
            // In every other case it is 0.
            if (query.equals("expire_date") && productItem.expiryDate != null && productItem.expiryDate.length() >= 1) {
                // Day-type expiry dates are measured from the Persian date string; every other
                // type is measured from getGregorianDate.
                if (AppUtils.getIntColumn(cursorProduct, "expiry_date_type") == ProductUtils.expiryTypeDay) {
                    productItem.expiryDays = AppUtils.persianDateDiffDays(AppUtils.getPersianDateString(), productItem.expiryDate);
                } else {
                    productItem.expiryDays = AppUtils.persianDateDiffDays(AppUtils.getGregorianDate(), productItem.expiryDate);
                }
            } else
                productItem.expiryDays = 0;
            // In expire-date mode the shown date gets a small suffix. A positive count such as 12
            // appears as '(12 ' plus the estimate label. A count of 0 or below, such as -3,
            // appears in red as '(3 ' plus the past label.
            if (query.equals("expire_date") && productItem.expiryDate.length() > 0) {
                if (productItem.expiryDays > 0)
                    productItem.expiryDate = AppUtils.getStringColumn(cursorProduct, "expiry_date") + AppUtils.smallHtml(" (" + productItem.expiryDays + " " + getString(R.string.day_estimate) + ")");
                else
                    productItem.expiryDate = AppUtils.getStringColumn(cursorProduct, "expiry_date") + AppUtils.smallHtml(AppUtils.redHtml(" (" + Math.abs(productItem.expiryDays) + " " + getString(R.string.day_past) + ")"));
            }
            //--------------------------------------------- Extract Group
            if (group != null && group.contains("&&")) {
                // A group with '&&' segments becomes 'first name > second name'. When the second
                // name is empty the label ends in ' > ', which is stripped, so 'Dairy > ' becomes
                // 'Dairy'.
                productItem.groupLabel = CategoryDao.extractType1Name(group) + " > " + CategoryDao.extractType2Name(group);
                if (productItem.groupLabel.endsWith(" > "))
                    productItem.groupLabel = productItem.groupLabel.replace(" > ", "");
            } else {
                // Without '&&', the raw group text is the label; a null group leaves groupLabel
                // unset.
                if (group != null)
                    productItem.groupLabel = group;
            }
            // Every barcode column listed by ProductUtils is appended, space-separated, into
            // searchTags so that the text search can match any of them.
            for (String columnName : barCodeColumns) {
                productItem.searchTags += " " + AppUtils.getStringColumn(cursorProduct, columnName);
            }
            allProducts.add(productItem);
        }
        cursorProduct.close();
        // Collections.sort is stable. Sorting by days and then by whether a date exists puts dated
        // products first, each group still in ascending day order. Rows with days 10 and -3 plus
        // an undated row end as -3, 10, then the undated one.
        if (query.equals("expire_date")) {
            Collections.sort(allProducts, (a, b) -> compareByDays((ProductItem) a, (ProductItem) b));
            Collections.sort(allProducts, (a, b) -> compareByExpiry((ProductItem) a, (ProductItem) b));
        }
        // shownProducts receives the very same instances, which search, filters and deleteProduct
        // rely on.
        shownProducts.addAll(allProducts);
        runOnUiThread(this::refreshList);
    }

    /**
     * Shows the add button again, since scrolling may have hidden it. For a marketer without
     * VIEW_PRODUCTS it only sets the no-permission text. Otherwise it loads synchronously between
     * turning the spinner on and off, and leaves the spinner on while a sync marks loading.
     */
    void showProducts(String query) {
        findViewById(R.id.fab).clearAnimation();
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
            noItemText.setText(R.string.no_permission);
            return;
        }
        swipeRefresh.setRefreshing(true);
        loadProducts(query);
        // An empty list on first use hides the keyboard and schedules the add-button spotlight
        // half a second later. showSpotlight then clears the flag, so this happens once.
        if (shownProducts.size() == 0 && G.getPrefs().getBoolean("product_list_spotlight", true)) {
            AppUtils.hideKeyboard(this);
            new Handler().postDelayed(this::showSpotlight, 500);
        }
        updateEmptyView();
        if (!loading) swipeRefresh.setRefreshing(false);
    }

    /**
     * Used in filtered mode instead of a full reload. It re-reads the selected product's row,
     * updates the ProductItem at selectedPosition in place and redraws only that row. If the row
     * is gone, moveToFirst fails and the item keeps its old values. Any exception, such as a
     * position past the end of the list, is ignored. expiryDays and searchTags are not recomputed.
     */
    void refreshSelectedItem() {
        try {
            if (selectedProductId == 0)
                return;
            ProductItem item = shownProducts.get(selectedPosition);
            Cursor cursorProduct = G.getDatabase().rawQuery("SELECT * FROM product where remove = 0  and product_id = " + selectedProductId, null);
            if (cursorProduct.moveToFirst()) {
                item.code = AppUtils.toEnglishDigits(AppUtils.getStringColumn(cursorProduct, "product_code"));
                item.id = AppUtils.getIntColumn(cursorProduct, "product_id");
                item.name = AppUtils.getStringColumn(cursorProduct, "name");
                item.unit = AppUtils.getStringColumn(cursorProduct, "unit");
                item.barCode = AppUtils.toEnglishDigits(AppUtils.getStringColumn(cursorProduct, "bar_code"));
                item.inventory = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursorProduct, "input"), -AppUtils.getDoubleColumn(cursorProduct, "output"));
                item.group = AppUtils.getStringColumn(cursorProduct, "gruop");
                item.groupLabel = CategoryDao.extractType1Name(item.group) + " > " + CategoryDao.extractType2Name(item.group);
                item.buyPrice = AppUtils.getDoubleColumn(cursorProduct, "buy_price");
                item.sellPrice = AppUtils.getDoubleColumn(cursorProduct, "sell_price");
                item.expiryDate = AppUtils.getStringColumn(cursorProduct, "expiry_date");
                item.lastEditDate = AppUtils.getLongColumn(cursorProduct, "last_edit_date");
            }
            cursorProduct.close();
            adapter.notifyItemChanged(selectedPosition);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the active filters into the search box as a readable hint. With primary 'A', no
     * secondary and hashtag 'h', the text grows to 'A , ' and then 'A ,  , h'. The ' ,  , ' pair
     * collapses to ' , ', giving the search_for label followed by 'A , h'. searching is set first
     * so that the watcher ignores this text. The hint is only posted while filtered is still
     * false.
     */
    void showSearchHint() {
        searching = true;
        String hit = getString(R.string.search_for);
        if (primaryGroupFilter != null && primaryGroupFilter.length() > 0)
            hit += primaryGroupFilter + " , ";
        if (secondaryGroupFilter != null && secondaryGroupFilter.length() > 0)
            hit += " , " + secondaryGroupFilter;
        for (String hashtag : hashtagFilters) hit += " , " + hashtag;
        if (hit.startsWith(getString(R.string.search_for) + ", "))
            hit = hit.replaceFirst(getString(R.string.search_for) + ", ", getString(R.string.search_for));
        if (hit.endsWith(" , "))
            hit = hit.replaceFirst(" , ", "");
        hit = hit.replace(" ,  , ", " , ");
        String finalHit = hit;
        if (!filtered)
            new Handler().postDelayed(() -> setSearchText(finalHit), 100);
    }

    /**
     * Persists the SQL or the 'expire_date' marker under PRODUCT_LIST_QUERY, and getSavedQuery
     * reads it back.
     */
    void saveQuery(String query) {
        OptionStore.writeString("PRODUCT_LIST_QUERY", query);
    }

    /**
     * Installs the TextWatcher that drives text search; all of its work happens in
     * afterTextChanged.
     */
    void setupSearch() {
        searchWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // searchText is trimmed, but the reset test below looks at the raw box. A box
                // holding only spaces therefore skips the reset and reaches the show-all branch.
                searchText = searchEdit.getText().toString().trim();
                //---------------------- Show All Products
                if (searchEdit.getText().length() == 0) {
                    // An empty box drops every filter and reloads the saved query from the
                    // database. filtered is cleared first, because loadProducts returns early
                    // while it is true.
                    filtered = false;
                    if (hashtagFilters != null) hashtagFilters.clear();
                    primaryGroupFilter = "";
                    secondaryGroupFilter = "";
                    showProducts(getSavedQuery());
                    return;
                }
                // The box holds the filter hint written by showSearchHint, not typed text, so no
                // search runs.
                if (searching)
                    return;
                //---------------------- Show All Products
                if (searchText.length() == 0) {
                    // Whitespace-only text restores the full list from allProducts without reading
                    // the database.
                    if (shownProducts != null)
                        shownProducts.clear();
                    shownProducts.addAll(allProducts);
                    adapter.notifyDataSetChanged();
                    updateStatusBar();
                    if (shownProducts.size() > 0)
                        noItemLayout.setVisibility(View.GONE);
                    else
                        noItemLayout.setVisibility(View.VISIBLE);
                    return;
                }
                //---------------------- Show Searched Products
                if (shownProducts != null)
                    shownProducts.clear();
                // The list is emptied and the adapter told before refilling, so no row is bound to
                // a removed position during the loop.
                adapter.notifyDataSetChanged();
                updateStatusBar();
                // Each space-separated word is tested against the name (digit-normalized and
                // case-insensitive), barcode, group, code and searchTags. A matching word adds 10
                // when the whole search text appears in the name ignoring case, and otherwise adds
                // the count of search words in the name. For 'red apple', 'Red Apple Juice' scores
                // 10 + 10 = 20. 'Apple red' scores 1 + 1 = 2, because countOccurrences is
                // case-sensitive and finds only 'red'.
                for (ProductItem productItem : allProducts) {
                    productItem.matchScore = 0;
                    for (String search : searchText.split(" ")) {
                        if (AppUtils.toEnglishDigits(productItem.name).contains(AppUtils.toEnglishDigits(search)) ||
                                productItem.name.replace("آ", "ا").contains(search.replace("آ", "ا")) ||
                                productItem.name.replace("آ", "ا").contains(search.replace("آ", "ا")) ||
                                AppUtils.toEnglishDigits(productItem.barCode).contains(AppUtils.toEnglishDigits(search)) ||
                                productItem.group.contains(search) ||
                                productItem.code.contains(search) ||
                                productItem.name.toLowerCase().contains(search.toLowerCase()) ||
                                AppUtils.toEnglishDigits(productItem.searchTags).contains(AppUtils.toEnglishDigits(search))) {
                            if (productItem.name.toLowerCase().contains(searchText.toLowerCase()))
                                productItem.matchScore += 10;
                            else
                                productItem.matchScore = productItem.matchScore + countOccurrences(productItem.name, searchText);
                            // A product that matches several words is added once, while its score
                            // keeps growing.
                            if (!shownProducts.contains(productItem))
                                shownProducts.add(productItem);
                        }
                    }
                }
                // Highest score first. Collections.sort is stable, so equal scores keep the
                // allProducts order.
                Collections.sort(shownProducts, (a, b) -> compareByMatchScoreDesc((ProductItem) a, (ProductItem) b));
                if (shownProducts.size() > 0)
                    noItemLayout.setVisibility(View.GONE);
                else
                    noItemLayout.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                updateStatusBar();
            }

            // Subtracting a's score from b's gives descending order: scores 20 for a and 2 for b
            // give -18, so a sorts first.
            private int compareByMatchScoreDesc(ProductItem a, ProductItem b) {
                return b.matchScore - a.matchScore;
            }

        };
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * Builds a Yes-only dialog from the shared popup layout with one pre-checked box per shareable
     * field, with the No card hidden. shareText is emptied here because shareProductInfo appends
     * to it. For a marketer whose buy-price flag is not GRANTED, showBuyPrice is set false, which
     * also hides buy prices in the list until onResume re-reads the flag.
     */
    void showShareDialog(long productId) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogLayout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogLayout);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogLayout);
        LinearLayout lytAll = (LinearLayout) dialogLayout.findViewById(R.id.lytAll);
        TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogLayout.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) dialogLayout.findViewById(R.id.txtYes);
        dialogLayout.findViewById(R.id.cardNo).setVisibility(View.GONE);
        //--------------------------------------------- Set Texts
        txtTitle.setText(R.string.select_share_columes_title);
        txtDesc.setText(R.string.select_share_columes_desc);
        txtYes.setText(R.string.share_string);
        CheckBox chkProductCode = addCheckBox(lytAll, getString(R.string.product_code));
        CheckBox chkProductTitle = addCheckBox(lytAll, getString(R.string.product_title));
        CheckBox chkProductBuyPrice = addCheckBox(lytAll, getString(R.string.product_buy_price));
        CheckBox chkProductSellPrice = addCheckBox(lytAll, getString(R.string.product_sell_price));
        CheckBox chkProductMoreInfo = addCheckBox(lytAll, getString(R.string.product_more_info));
        CheckBox chkProductBarcode = addCheckBox(lytAll, getString(R.string.product_barcode));
        shareText = "";
        //--------------------------------------------- Buy Price Visibility
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) != PermissionFlags.GRANTED) {
            showBuyPrice = false;
        }
        //--------------------------------------------- OnClick
        txtYes.setOnClickListener(view -> shareProductInfo(chkProductCode, productId, chkProductTitle, chkProductBuyPrice, chkProductSellPrice, chkProductMoreInfo, chkProductBarcode, dialog, view));
        AppUtils.applyFontsRecursive((ViewGroup) dialogLayout);
    }

    /**
     * Builds the item bottom sheet for one product. It loads the image named 'product_<productId>'
     * with lastEditDate and wires each action to its handler with this product. Add input, add
     * output, share and delete dismiss the sheet themselves. Copy, edit and the two list actions
     * leave it open.
     */
    void showItemMenu(ProductItem productItem) {
        BottomSheetBuilder bottomSheetBuilder = new BottomSheetBuilder(this);
        View bottomSheetLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_list_inventory, null);
        CircleImageView imgFab = (CircleImageView) bottomSheetLayout.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) bottomSheetLayout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.box));
        imgFab.setImageBitmap(null);
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.loadImage(this.getActivity(), "product_" + productItem.productId, imgFab, productItem.lastEditDate);
        bottomSheetLayout.findViewById(R.id.lyt_add_new_input).setOnClickListener(view -> onAddInputClick(productItem, bottomSheetBuilder, view));
        bottomSheetLayout.findViewById(R.id.lyt_new_output).setOnClickListener(view -> onAddOutputClick(productItem, bottomSheetBuilder, view));
        bottomSheetLayout.findViewById(R.id.lyt_copy).setOnClickListener(view -> onCopyClick(productItem, view));
        bottomSheetLayout.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditClick(productItem, view));
        bottomSheetLayout.findViewById(R.id.lyt_all_input).setOnClickListener(view -> onAllInputClick(productItem, view));
        bottomSheetLayout.findViewById(R.id.lyt_all_output).setOnClickListener(view -> onAllOutputClick(productItem, view));
        bottomSheetLayout.findViewById(R.id.lyt_share).setOnClickListener(view -> onShareClick(productItem, bottomSheetBuilder, view));
        bottomSheetLayout.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteClick(productItem, bottomSheetBuilder, view));
        // setHeight(-2) passes the value of ViewGroup.LayoutParams.WRAP_CONTENT, so the sheet
        // sizes itself to its content.
        bottomSheetBuilder
                .setStyle(2)
                .setContentView(bottomSheetLayout)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) bottomSheetLayout);
    }

    /**
     * Requires storage permission. Offers five orders, each wired to a handler that saves its
     * query, reloads and closes the dialog; the expire-date row is made visible here.
     */
    void showSortDialog() {
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode))
            return;
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogLayout = inflater.inflate(R.layout.popup_sort, null);
        dialog.setContentView(dialogLayout);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        TextView txtFab = (TextView) dialogLayout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.sort));
        TextView txtNewToOld = (TextView) dialogLayout.findViewById(R.id.txtNewToOld);
        TextView txtOldToNew = (TextView) dialogLayout.findViewById(R.id.txtOldToNew);
        TextView txtAlphabet = (TextView) dialogLayout.findViewById(R.id.txtAlphabet);
        TextView txtDebit = (TextView) dialogLayout.findViewById(R.id.txtDebit);
        txtNewToOld.setText(R.string.new_old_product);
        txtOldToNew.setText(R.string.old_new_product);
        txtAlphabet.setText(R.string.alphabet);
        txtDebit.setText(R.string.most_inventory);
        dialogLayout.findViewById(R.id.lytNewToOld).setOnClickListener(view -> sortNewToOld(dialog, view));
        dialogLayout.findViewById(R.id.lytOldToNew).setOnClickListener(view -> sortOldToNew(dialog, view));
        dialogLayout.findViewById(R.id.lytAlphabet).setOnClickListener(view -> sortAlphabet(dialog, view));
        dialogLayout.findViewById(R.id.lytDebit).setOnClickListener(view -> sortDebit(dialog, view));
        dialogLayout.findViewById(R.id.lytExpireDate).setVisibility(View.VISIBLE);
        dialogLayout.findViewById(R.id.lytExpireDate).setOnClickListener(view -> sortExpireDate(dialog, view));
        AppUtils.applyFontsRecursive((ViewGroup) dialogLayout);
    }

    /**
     * Summarizes shownProducts, not allProducts, so the totals follow search and filters.
     * Inventories 3, -1 and 2.5 show a total of 4.5 over 3 products. The bar is hidden when the
     * showStatusBar flag from G.getPrefs() is false or when no product is shown.
     */
    void updateStatusBar() {
        if (!G.getPrefs().getBoolean("showStatusBar", true)) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
            return;
        }
        TextView txtAllProductInventory = (TextView) findViewById(R.id.txtInfo);
        TextView txtProductCount = (TextView) findViewById(R.id.txtInfo2);
        double sumOfInventory = 0;
        for (ProductItem productItem : shownProducts) {
            sumOfInventory += productItem.inventory;
        }
        long count = shownProducts.size();
        //--------------------------------------------- Show or Hide Status
        if (count == 0)
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
        else
            findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
        //--------------------------------------------- Info
        txtAllProductInventory.setText(Html.fromHtml(getString(R.string.all_product_inventory) + " " + AppUtils.formatMoneyHtml(sumOfInventory) + " " + getString(R.string.unit)));
        txtProductCount.setText(Html.fromHtml(getString(R.string.product_count) + " " + AppUtils.boldHtml("" + count) + " " + getString(R.string.unit3)));
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.apear);
        txtProductCount.startAnimation(animation);
        txtAllProductInventory.startAnimation(animation);
    }

    /**
     * Called from onResume before reloadProducts. When any filter is set, it rebuilds
     * shownProducts from allProducts, writes the hint and sets filtered, which makes the following
     * reload refresh only the selected row. Group segments are tagged 2, 1 or 0 for secondary,
     * primary and hashtag. A secondary filter is checked in place of the primary one, and hashtags
     * narrow the result to items carrying at least one listed hashtag.
     */
    void applyFilters() {
        if (hashtagFilters == null) hashtagFilters = new ArrayList<>();
        if (primaryGroupFilter == null) primaryGroupFilter = "";
        if (secondaryGroupFilter == null) secondaryGroupFilter = "";
        if (hashtagFilters.size() > 0 || primaryGroupFilter.length() > 0 || secondaryGroupFilter.length() > 0) {
            if (shownProducts != null)
                shownProducts.clear();
            for (ProductItem itemProduct : allProducts) {
                String group = itemProduct.group;
                //---------------------- Search For Secondary Group
                if (secondaryGroupFilter != null && secondaryGroupFilter.length() > 0) {
                    // A match needs the segment to end the string or to be followed by '&'. 'Milk'
                    // matches '&&2Milk&&0x' and a group ending in '&&2Milk', but not
                    // '&&2Milkshake'.
                    if (group.endsWith("&&2" + secondaryGroupFilter) || group.contains("&&2" + secondaryGroupFilter + "&")) {
                        if (shownProducts.contains(itemProduct))
                            continue;
                        if (hashtagFilters.size() > 0) {
                            for (String hashtag : hashtagFilters) {
                                if (group.endsWith("&&0" + hashtag) || group.contains("&&0" + hashtag + "&")) {
                                    if (shownProducts.contains(itemProduct))
                                        continue;
                                    shownProducts.add(itemProduct);
                                }
                            }
                        } else {
                            shownProducts.add(itemProduct);
                        }
                    }
                }
                //---------------------- Search For Primary Group
                else if (primaryGroupFilter != null && primaryGroupFilter.length() > 0) {
                    if (group.endsWith("&&1" + primaryGroupFilter) || group.contains("&&1" + primaryGroupFilter + "&")) {
                        if (shownProducts.contains(itemProduct))
                            continue;
                        if (hashtagFilters.size() > 0) {
                            for (String hashtag : hashtagFilters) {
                                if (group.endsWith("&&0" + hashtag) || group.contains("&&0" + hashtag + "&")) {
                                    if (shownProducts.contains(itemProduct))
                                        continue;
                                    shownProducts.add(itemProduct);
                                }
                            }
                        } else {
                            shownProducts.add(itemProduct);
                        }
                    }
                }
                //---------------------- Search For Hashtags
                else {
                    for (String hashtag : hashtagFilters) {
                        if (group.endsWith("&&0" + hashtag) || group.contains("&&0" + hashtag + "&")) {
                            if (shownProducts.contains(itemProduct))
                                continue;
                            if (shownProducts.contains(itemProduct))
                                continue;
                            shownProducts.add(itemProduct);
                        }
                    }
                }
            }
            // showSearchHint runs before filtered is set, because it skips writing the hint once
            // filtered is true.
            showSearchHint();
            filtered = true;
            adapter.notifyDataSetChanged();
            updateStatusBar();
        }
    }

    /**
     * When shownProducts is empty, it shows the empty-list picture and text and overwrites any
     * earlier message in noItemText.
     */
    void updateEmptyView() {
        if (shownProducts.size() > 0) {
            noItemLayout.setVisibility(View.GONE);
        } else {
            noItemLayout.setVisibility(View.VISIBLE);
            noItemImage.setImageResource(R.drawable.circle_inventory);
            noItemText.setText(R.string.product_list_empty);
        }
    }

    /**
     * Runs from onCreate and as PremiumStatus's callback. For a marketer whose VIEW_PRODUCTS flag
     * is DENIED it empties both lists and shows the no-permission text; in every other case it
     * does nothing.
     */
    void onPermissionDenied() {
        if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
            allProducts.clear();
            shownProducts.clear();
            noItemText.setText(R.string.no_permission);
            adapter.notifyDataSetChanged();
            updateStatusBar();
        }
    }

    /**
     * Drops all search and filter state and shows the filter and search buttons again. filtered is
     * cleared before the optional showProducts, because loadProducts returns early while it is
     * true. Clearing a non-empty box also fires the watcher, which reloads the saved query again.
     */
    void clearSearch(boolean refresh) {
        filtered = false;
        if (refresh) showProducts(getSavedQuery());
        if (searchEdit.getText().length() > 0)
            searchEdit.setText("");
        searching = false;
        searchReset = false;
        primaryGroupFilter = "";
        secondaryGroupFilter = "";
        hashtagFilters = new ArrayList<>();
        filterButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
    }

    /**
     * The category picker returns ids that are turned into names and stored in the static filter
     * fields. Nothing is filtered here: the following onResume calls applyFilters. A scanned
     * barcode is written into the search box, which runs the text search through the watcher.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == categoryRequestCode && resultCode == RESULT_OK) {
            int primaryId = data.getIntExtra("primaryGroupID", 0);
            int secondaryID = data.getIntExtra("secondaryGroupID", 0);
            int[] hashtagIds = data.getIntArrayExtra("hashtags");
            primaryGroupFilter = CategoryDao.getCategoryName(primaryId);
            secondaryGroupFilter = CategoryDao.getCategoryName(secondaryID);
            hashtagFilters = new ArrayList<>();
            for (int hashtagId : hashtagIds) {
                String hashtag = CategoryDao.getCategoryName(hashtagId);
                hashtagFilters.add(hashtag);
            }
        } else if (requestCode == barCodeRequestCode && resultCode == RESULT_OK) {
            try {
                searchEdit.setText(data.getExtras().getString("barCode"));
            } catch (Exception e) {
                AppUtils.showToast(getString(R.string.error));
            }
        }
    }

    /**
     * Handles the add, filter and barcode buttons. The add button shows the buy popup for a
     * non-premium user who already has 4 or more products; 3 products still allow adding.
     * Otherwise the search is cleared and the empty product editor opens. Filter opens the
     * category picker in select mode, and the barcode button opens the scanner.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.fab) {
            if (allProducts.size() >= 4 && !PremiumStatus.isPremiumLocal(getActivity()) && !PremiumStatus.isPremiumServer(getActivity()))
                PopupDialogs.showBuyPopup(this);
            else {
                if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
                    clearSearch(false);
                    startActivity(new Intent(getActivity(), ActivityAddOrEditProduct.class));
                }
            }
        } else if (id == R.id.txtFilter) {
            if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
            } else {
                Intent intent = new Intent(getActivity(), ActivityChooseCategory.class);
                intent.putExtra("selectMode", true);
                startActivityForResult(intent, categoryRequestCode);
            }
        } else if (id == R.id.txtSearch) {
            if (AccountManager.isMarketer(getActivity()) && PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
            } else {
                if (AppUtils.checkCameraPermission(getActivity())) {
                    startActivityForResult(new Intent(getActivity(), ActivityBarCodeScaner.class), barCodeRequestCode);
                    // Set after launching the scanner; onResume clears it once the scanner
                    // returns.
                    scanning = true;
                }
            }
        }
    }

    /**
     * Finds the views, sets up the adapter and the search watcher, and resets the static filters
     * left by an earlier instance. It then marks the screen ready; the load itself waits for
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = findViewById(R.id.recycler_view);
        filtered = false;
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        sortButton = (TextView) findViewById(R.id.txtSort);
        filterButton = (TextView) findViewById(R.id.txtFilter);
        searchButton = (TextView) findViewById(R.id.txtSearch);
        noItemText = (TextView) findViewById(R.id.txtNoItem);
        noItemImage = (ImageView) findViewById(R.id.imgNoItem);
        noItemLayout = (LinearLayout) findViewById(R.id.lytNoItem);
        recyclerView.setHasFixedSize(true);
        searchButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ProductAdapter();
        recyclerView.setAdapter(adapter);
        Glide.get(getActivity()).clearMemory();
        primaryGroupFilter = "";
        secondaryGroupFilter = "";
        hashtagFilters = new ArrayList<>();
        TextView textFab = (TextView) findViewById(R.id.txtFab);
        textFab.setText(getString(R.string.ic_add_product));
        searchButton.setText(getString(R.string.ic_barcode));
        findViewById(R.id.fab).setOnClickListener(this);
        searchEdit.setHint(R.string.search_in_product);
        setupSearch();
        ready = true;
        sortButton.setOnClickListener(v -> onSortClick(v));
        swipeRefresh.setOnRefreshListener(this::reloadProducts);
        CardView fab = (CardView) findViewById(R.id.fab);
        // Fades the add button out while the list scrolls down and back in on scroll up. The
        // visibility checks keep the fade from replaying on every scroll event.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // Scrolling down: hide the add button
                    if (fab.getVisibility() != View.GONE) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                        fab.startAnimation(animation);
                        fab.setVisibility(View.GONE);
                    }
                } else if (dy < 0) {
                    // Scrolling up: show the add button
                    if (fab.getVisibility() != View.VISIBLE) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                        fab.startAnimation(animation);
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
        // Applies the no-permission state at once, before the first load.
        onPermissionDenied();
    }

    /**
     * For request code 0 with the first permission granted, the local database is set up and the
     * list loaded; other results are left to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            DatabaseSetup.setupDatabase(this);
            showProducts(getSavedQuery());
        }
    }

    /**
     * Order matters here. applyFilters works on the list loaded before leaving and sets filtered,
     * so the following reloadProducts keeps the filtered list and only refreshes the selected row.
     * The display flags are re-read each time, which undoes the share dialog's buy-price override.
     * The low-inventory check runs when its option is on, which is the default.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyFilters();
        showGroup = G.getPrefs().getBoolean("chkShowGroup", true);
        showInventory = G.getPrefs().getBoolean("chkShowInventory", true);
        showBuyPrice = G.getPrefs().getBoolean("chkShowBuyPrice", false);
        showSellPrice = G.getPrefs().getBoolean("chkShowSellPrice", false);
        showExpireDate = G.getPrefs().getBoolean("chkShowExpireDate", false);
        scanning = false;
        reloadProducts();
        ready = true;
        if (OptionStore.readBoolean(OptionStore.showProductInventoryExpireAlarmKey, true)) {
            ProductUtils.checkLowInventory(this);
        }
        findViewById(R.id.fab).setOnClickListener(this);
    }

    /**
     * When focus returns with an empty search box and the search button hidden, the sort, filter
     * and search buttons are shown again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && searchButton.getVisibility() != View.VISIBLE && searchEdit.getText().toString().length() == 0) {
            searchButton.setVisibility(View.VISIBLE);
            filterButton.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one checkbox, checks it by default, labels it and appends it to the dialog list.
     * The caller keeps the returned box to read its state when sharing.
     */
    CheckBox addCheckBox(LinearLayout lytAll, String s) {
        View viewCheckBox = getLayoutInflater().inflate(R.layout.check_box_single, null);
        CheckBox chkProductCode = (CheckBox) viewCheckBox.findViewById(R.id.chk);
        chkProductCode.setChecked(true);
        chkProductCode.setText(s);
        lytAll.addView(chkProductCode);
        return chkProductCode;
    }

    /**
     * Confirmation dialog: the title shows the red delete label and the product name. Yes runs
     * deleteProduct, and No only closes the dialog.
     */
    void showDeleteDialog(ProductItem productItem) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogLayout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogLayout);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFontsRecursive((ViewGroup) dialogLayout);
        TextView txtTitle = (TextView) dialogLayout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogLayout.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dialogLayout.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dialogLayout.findViewById(R.id.txtYes);
        txtTitle.setText(Html.fromHtml(AppUtils.redHtml(getString(R.string.delet_product_title)) + " : " + productItem.name));
        txtDesc.setText(getString(R.string.delet_product_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));
        txtYes.setOnClickListener(view -> deleteProduct(productItem, dialog, view));
        txtNo.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Returns the last chosen sort query, or newest-first by id when none was saved. It may also
     * return the 'expire_date' marker, which loadProducts handles.
     */
    String getSavedQuery() {
        String query = OptionStore.readString("PRODUCT_LIST_QUERY", "select * from product WHERE remove = 0  order by id desc;");
        return query;
    }

    /**
     * Counts how often each space-separated word of pattern occurs in source. Scanning starts at
     * index 0, so source "abab" with pattern "ab" gives
     * 2.
     */
    int countOccurrences(String source, String pattern) {
        String[] pats = pattern.split(" ");
        int count = 0;
        for (String pat : pats) {
            for (int i = 0; i < source.length(); i++) {
                // The length check keeps substring within bounds, so a word longer than the
                // remaining text is not compared. Matches may overlap: 'aa' in 'aaa' counts 2.
                if (source.length() >= i + pat.length() && source.substring(i, pat.length() + i).equals(pat))
                    count++;
            }
        }
        return count;
    }

    //------------------------------------------- For Write Data Needed When Show Product List

    public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
        /**
         * Each row inflates inventory_list_single into a ProductViewHolder; all data and listeners
         * are set in onBindViewHolder. The adapter reads shownProducts directly, so every change
         * to that list must be followed by a notify call.
         */
        @Override
        public ProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   int viewType) {
            View view = LayoutInflater.from(ActivityListProduct.this).inflate(R.layout.inventory_list_single, parent, false);
            ProductViewHolder vh = new ProductViewHolder(view);
            return vh;
        }

        /**
         * Marks the row as selected, so that a filtered-mode reload can refresh it through
         * refreshSelectedItem on return. It then ensures the input table exists and opens the
         * input editor.
         */
        private void onInputClick(int position, ProductItem productItem, View v) {
            if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
                selectedPosition = position;
                selectedProductId = productItem.id;
                InputTable.createTable();
                Intent intent = new Intent(getActivity(), ActivityAddOrEditInput.class);
                intent.putExtra("product_id", productItem.productId);
                intent.putExtra("product_name", productItem.name);
                intent.putExtra("product_code", productItem.code);
                startActivity(intent);
            }
        }

        /**
         * Same as onInputClick, but ensures the output table and opens the output editor.
         */
        private void onOutputClick(int position, ProductItem productItem, View v) {
            if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
                selectedPosition = position;
                selectedProductId = productItem.id;
                OutputData.createOutputTable();
                Intent intent = new Intent(getActivity(), ActivityAddOrEditOutput.class);
                intent.putExtra("product_id", productItem.productId);
                intent.putExtra("product_name", productItem.name);
                intent.putExtra("product_code", productItem.code);
                startActivity(intent);
            }
        }

        /**
         * Opens the item menu and marks the row selected for a later refresh.
         */
        private void onItemMenuClick(ProductItem productItem, int position, View v) {
            showItemMenu(productItem);
            selectedPosition = position;
            selectedProductId = productItem.id;
        }

        /**
         * Premium users, local or server, open any product's detail page. Free users can open only
         * positions 0 to 4, so the sixth row (position 5) shows the buy popup instead. The
         * position refers to shownProducts, so a search changes which products are reachable.
         */
        private void onItemClick(int position, ProductItem productItem, View v) {
            selectedPosition = position;
            selectedProductId = productItem.id;
            if (PremiumStatus.isPremiumLocal(getActivity()) || PremiumStatus.isPremiumServer(getActivity())) { //****** Premiume
                Intent intent = new Intent(getActivity(), ActivityViewProduct.class);
                intent.putExtra("product_id", productItem.productId);
                startActivity(intent);
            } else { //****** Free
                if (position < 5) {
                    Intent intent = new Intent(getActivity(), ActivityViewProduct.class);
                    intent.putExtra("product_id", productItem.productId);
                    startActivity(intent);
                } else {
                    PopupDialogs.showBuyPopup(ActivityListProduct.this);
                }
            }
        }

        /**
         * With a loaded image, the tap opens it full screen from its path under
         * G.getInventoryDir() and passes lastEditDate along; id and productId both come from the
         * product_id column. Without an image the tap is forwarded to the row and acts as a normal
         * item click.
         */
        private void onImageClick(ProductViewHolder holder, int position, ProductItem productItem, View v) {
            if (holder.image.getDrawable() != null) {
                selectedPosition = position;
                selectedProductId = productItem.id;
                Intent intent = new Intent(getActivity(), ActivitySowImageFullScreen.class);
                String address = G.getInventoryDir() + "product_" + productItem.id + ".jpg";
                intent.putExtra("address", address);
                intent.putExtra("imgName", "product_" + productItem.id);
                intent.putExtra("timeMilli", productItem.lastEditDate);
                startActivity(intent);
            } else
                holder.root.callOnClick();
        }

        /**
         * Returning true consumes the long press, so the row's normal click does not also fire.
         */
        private boolean onItemLongClick(int position, ProductItem productItem, View view) {
            selectedPosition = position;
            selectedProductId = productItem.id;
            showItemMenu(productItem);
            return true;
        }

        /**
         * Spotlights the first row's input and output buttons, then clears its flag so that it is
         * shown once.
         */
        private void showInputOutputSpotlight(ProductViewHolder holder) {
            ArrayList<AppUtils.SpotItem> spotItems = new ArrayList<>();
            spotItems.add(new AppUtils.SpotItem(holder.inputLayout, getText(R.string.spot_light_product_input_title).toString(), getText(R.string.spot_light_product_input_desc).toString()));
            spotItems.add(new AppUtils.SpotItem(holder.outputLayout, getText(R.string.spot_light_product_output_title).toString(), getText(R.string.spot_light_product_output_desc).toString()));
            AppUtils.showSpots(getActivity(), spotItems);
            G.getPrefs().edit().putBoolean("product_buy_pay_spotlight", false).apply();
        }

        @Override
        public int getItemCount() {
            return shownProducts.size();
        }

        /**
         * Fills one row from shownProducts at this position, with each optional field shown or
         * hidden by the show flags. It then reloads the image and rewires every listener, since
         * holders are reused for other products. Marketer restrictions on buy price and inventory
         * are applied last so that they override the show flags.
         */
        @Override
        public void onBindViewHolder(final ProductViewHolder holder, final int position) {
            ProductItem productItem = shownProducts.get(position);
            //--------------------------------------------- Show Group
            if (showGroup) {
                holder.groupText.setVisibility(View.VISIBLE);
                // Group labels of 3 characters or fewer stay hidden.
                if (productItem.groupLabel.length() > 3) {
                    holder.groupText.setVisibility(View.VISIBLE);
                    holder.groupText.setText(productItem.groupLabel);
                } else {
                    holder.groupText.setVisibility(View.GONE);
                }
            } else {
                holder.groupText.setVisibility(View.GONE);
            }
            //--------------------------------------------- Show Name
            if (searchText.length() == 0) {
                holder.nameText.setText(Html.fromHtml(getString(R.string.product_name) + " : <b>" + productItem.name + "</b>"));
            } else {
                String name = productItem.name;
                // The search text is wrapped in highlight markup. Pattern.quote and
                // Matcher.quoteReplacement keep regex characters in the search and any '$' or
                // backslash in the markup literal.
                if (name.toLowerCase().contains(searchText.toLowerCase()))
                    name = name.replaceFirst(Pattern.quote(searchText), Matcher.quoteReplacement(AppUtils.styleHtml(searchText, false, true)));
                else if (productItem.name.contains(searchText))
                    name = name.replaceFirst(Pattern.quote(searchText), Matcher.quoteReplacement(AppUtils.styleHtml(searchText, false, true)));
                holder.nameText.setText(Html.fromHtml(getString(R.string.product_name) + " : <b>" + name + "</b>"));
            }
            //--------------------------------------------- Show Inventory
            if (showInventory) {
                holder.inventoryText.setVisibility(View.VISIBLE);
                // Negative stock is shown as a deficit of the absolute amount: -2.5 appears as 2.5
                // with the deficit label and styling.
                if (productItem.inventory < 0) {
                    String inventoryNumber = G.getNumberFormat().format(-productItem.inventory);
                    holder.inventoryText.setText(Html.fromHtml(getString(R.string.inventory_deficit) + " : " + AppUtils.styleHtml(inventoryNumber, true, true) + " " + productItem.unit));
                } else {
                    String inventoryNumber = G.getNumberFormat().format(productItem.inventory);
                    holder.inventoryText.setText(Html.fromHtml(getString(R.string.inventory_balance) + " : <b>" + inventoryNumber + "</b> " + productItem.unit));
                }
            } else {
                holder.inventoryText.setVisibility(View.GONE);
            }
            //--------------------------------------------- Show Buy Price
            if (showBuyPrice) {
                holder.buyPriceText.setText(Html.fromHtml(getString(R.string.buy_price) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(productItem.buyPrice)) + " " + G.getCurrency()));
                holder.buyPriceText.setVisibility(View.VISIBLE);
            } else {
                holder.buyPriceText.setVisibility(View.GONE);
            }
            //--------------------------------------------- Show Sell Price
            if (showSellPrice) {
                holder.sellPriceText.setText(Html.fromHtml(getString(R.string.sell_price) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(productItem.sellPrice)) + " " + G.getCurrency()));
                holder.sellPriceText.setVisibility(View.VISIBLE);
            } else {
                holder.sellPriceText.setVisibility(View.GONE);
            }
            //--------------------------------------------- Show Expire Date
            if (showExpireDate) {
                // In expire-date sort the date may already carry the HTML day-count suffix from
                // loadProducts, which Html.fromHtml renders.
                holder.expireDateText.setText(Html.fromHtml(getString(R.string.expire_date) + " : " + AppUtils.boldHtml(productItem.expiryDate)));
                holder.expireDateText.setVisibility(View.VISIBLE);
            } else {
                holder.expireDateText.setVisibility(View.GONE);
            }
            //--------------------------------------------- Product Images
            holder.image.setImageBitmap(null);
            // The image is cleared before loading, so a recycled holder does not briefly show
            // another product's picture.
            holder.image.setImageDrawable(null);
            holder.imageText.setText(getText(R.string.box));
            ImageLoader imageLoader = new ImageLoader();
            imageLoader.loadImage(ActivityListProduct.this.getActivity(), "product_" + productItem.productId, holder.image, productItem.lastEditDate);
            // These listeners capture this position and item; rebinding replaces them when the
            // holder is reused.
            holder.inputLayout.setOnClickListener(v -> onInputClick(position, productItem, v));
            holder.outputLayout.setOnClickListener(v -> onOutputClick(position, productItem, v));
            holder.menuText.setOnClickListener(v -> onItemMenuClick(productItem, position, v));
            holder.root.setOnClickListener(v -> onItemClick(position, productItem, v));
            holder.image.setOnClickListener(v -> onImageClick(holder, position, productItem, v));
            holder.root.setOnLongClickListener(view -> onItemLongClick(position, productItem, view));
            //--------------------------------------------- Show Help
            if (position == 0 && G.getPrefs().getBoolean("product_buy_pay_spotlight", true)) {
                // The first-row spotlight needs the drawer closed and the keyboard hidden, and it
                // runs half a second later.
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) drawerLayout.closeDrawer(Gravity.RIGHT);
                AppUtils.hideKeyboard(ActivityListProduct.this);
                new Handler().postDelayed(() -> showInputOutputSpotlight(holder), 500);
            }
            //--------------------------------------------- Check Privileges
            if (AccountManager.isMarketer(getActivity())) {
                if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.DENIED) {
                    holder.buyPriceText.setVisibility(View.GONE);
                }
                if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.DENIED) {
                    holder.inventoryText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Holds references to one row's views, found once when the holder is created, and applies
         * the app font to the row.
         */
        class ProductViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView buyPriceText;
            TextView sellPriceText;
            TextView inventoryText;
            LinearLayout inputLayout;
            LinearLayout outputLayout;
            CircleImageView image;
            LinearLayout root;
            TextView imageText;
            TextView menuText;
            TextView groupText;
            TextView expireDateText;

            ProductViewHolder(View listItem) {
                super(listItem);

                root = (LinearLayout) listItem.findViewById(R.id.lytRoot);
                nameText = (TextView) listItem.findViewById(R.id.txtName);
                buyPriceText = (TextView) listItem.findViewById(R.id.txtBuyPrice);
                sellPriceText = (TextView) listItem.findViewById(R.id.txtSellPrice);
                inputLayout = (LinearLayout) listItem.findViewById(R.id.txtInput);
                outputLayout = (LinearLayout) listItem.findViewById(R.id.txtOutput);
                menuText = (TextView) listItem.findViewById(R.id.txtMenu2);
                inventoryText = (TextView) listItem.findViewById(R.id.txtInventoryCount);
                image = (CircleImageView) listItem.findViewById(R.id.img);
                imageText = (TextView) listItem.findViewById(R.id.txtImg);
                groupText = (TextView) listItem.findViewById(R.id.txtGroup);
                expireDateText = (TextView) listItem.findViewById(R.id.txtExpireDate);
                AppUtils.applyFontsRecursive((LinearLayout) root);
            }
        }
    }

    /**
     * One list row, built by loadProducts. It has no equals, so the lists compare instances. In
     * expire-date mode expiryDate may carry an HTML suffix and expiryDays is set; otherwise
     * expiryDays stays 0. inventory is input minus output, matchScore is rewritten by each search,
     * and id and productId both hold product_id.
     */
    static class ProductItem {
        public String expiryDate;
        String name, unit, group, barCode, groupLabel, code, searchTags;
        int id, matchScore;
        long lastEditDate, expiryDays, productId;
        double inventory, buyPrice, sellPrice;
    }
}
