/*
 * Shows one product's details screen and hosts actions on it: adding or listing inputs and
 * outputs, opening its chart, editing it and deleting it. onResume calls showProductDetails, which
 * rebuilds every row from the product table. That method then calls loadFieldRows, which adds the
 * custom-column rows and then showProductStats, whose profit row is filled later by a callback.
 * productId comes from the launching intent and is shared by every query and extra. productCode,
 * productName, unit and lastEditDate are only valid after showProductDetails has run, and the
 * action-sheet handlers read them from there. Two background tasks start in onCreate: one
 * recalculates the product's totals and one checks for input records with a zero buy price.
 */
package old.adinapp.supermarket.product.product;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.ActivityChart;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.input.ActivityAddOrEditInput;
import old.adinapp.supermarket.product.input.ActivityListInput;
import old.adinapp.supermarket.product.input.InputTable;
import old.adinapp.supermarket.product.output.ActivityAddOrEditOutput;
import old.adinapp.supermarket.product.output.ActivityListOutput;
import old.adinapp.supermarket.product.output.OutputData;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.FifoProfitCalculator;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomTextView;
import com.google.android.flexbox.FlexboxLayout;
import beltenor.my_selector.SelectorData;

/**
 * The screen's own click handler serves the menu button and the floating edit button. Lambdas
 * serve the bottom-sheet entries and the delete dialog.
 */
public class ActivityViewProduct extends BaseSupermarketActivity implements View.OnClickListener
{

    /**
     * Starts true and is cleared after the first window focus, so the focus request on the image
     * runs only once per screen instance.
     */
    boolean firstFocus = true;
    /**
     * Read from the "product_id" intent extra in onCreate. A value of 0 means no product was
     * passed, and the screen closes.
     */
    long productId = 0;
    /**
     * productCode and productName are overwritten by showProductDetails from the product row. They
     * are forwarded as extras to the input, output and chart screens.
     */
    String productCode = "";
    String productName = "";
    /**
     * Read from the row's last_edit_date column and passed to every ImageLoader call together with
     * the "product_" + productId key.
     */
    long lastEditDate = 0;
    /**
     * Reset to "" at the start of every showProductDetails call, then filled from the row. It
     * labels the inventory totals and is forwarded to the chart screen.
     */
    String unit;
    TextView menuButton;
    LinearLayout rowsLayout;
    TextView fabButton;
    SwipeRefreshLayout swipeRefresh;
    CircleImageView productImage;

    /**
     * One custom product column. defaultValue holds that column's value in the row with id '0',
     * which addInfoRow uses as the row label. value holds the current product's value for the same
     * column.
     */
    static class ProductField {
        String defaultValue;
        String value;
        String columnName;
    }

    /**
     * Cleared and refilled by every loadFieldRows call, so a refresh does not add duplicate field
     * rows.
     */
    ArrayList<ProductField> productFields = new ArrayList<>();

    /**
     * Creates the output table before opening the output editor for this product. The screen opens
     * only when the storage check passes, but the sheet is dismissed either way.
     */
    private void addNewOutput(BottomSheetBuilder sheet, View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            OutputData.createOutputTable();
            Intent intent = new Intent(this, ActivityAddOrEditOutput.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("product_name", productName);
            intent.putExtra("product_code", productCode);
            startActivity(intent);
        }
        sheet.dismiss();
    }

    /**
     * Unlike the other list and add actions, this one opens without a storage permission check.
     */
    private void viewAllOutputs(BottomSheetBuilder sheet, View v) {
        CustomerBuyDao.createTable();
        Intent intent = new Intent(this, ActivityListOutput.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("product_name", productName);
        startActivity(intent);
        sheet.dismiss();
    }

    /**
     * The chart screen receives the id, name and unit as strings, not the long used by the other
     * screens. The "type" extra tells it this is a product chart.
     */
    private void openChart(View v) {
        Intent intent = new Intent(this, ActivityChart.class);
        intent.putExtra("type", "product");
        intent.putExtra("id", productId + "");
        intent.putExtra("name", productName + "");
        intent.putExtra("unit", unit + "");
        startActivity(intent);
    }

    /**
     * Marketers are blocked only when the product-edit flag is explicitly denied; other accounts
     * always pass. This path does not dismiss the bottom sheet.
     */
    private void openEdit(View v) {
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        Intent intent = new Intent(this, ActivityAddOrEditProduct.class);
        intent.putExtra("editMode", true);
        intent.putExtra("product_id", productId);
        startActivity(intent);
    }

    /**
     * The permission check returns before sheet.dismiss(), so a denied marketer sees the toast
     * with the sheet still open.
     */
    private void confirmDelete(BottomSheetBuilder sheet, View v) {
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_PRODUCT) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        showDeleteDialog();
        sheet.dismiss();
    }

    /**
     * Same pattern as addNewOutput, but it prepares the CustomerBuyDao table and opens the input
     * editor.
     */
    private void addNewInput(BottomSheetBuilder sheet, View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent intent = new Intent(this, ActivityAddOrEditInput.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("product_name", productName);
            intent.putExtra("product_code", productCode);
            startActivity(intent);
        }
        sheet.dismiss();
    }

    private void viewAllInputs(BottomSheetBuilder sheet, View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            CustomerBuyDao.createTable();
            Intent intent = new Intent(this, ActivityListInput.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("product_name", productName);
            startActivity(intent);
        }
        sheet.dismiss();
    }

    /**
     * Target of the zero-price warning's first button. It lets the user go straight to the inputs
     * and correct their prices.
     */
    private void openInputList() {
        Intent intent = new Intent(getActivity(), ActivityListInput.class);
        intent.putExtra("product_id", productId);
        intent.putExtra("product_name", productName);
        startActivity(intent);
    }

    /**
     * Stores false under a key built from the product id, so "don't show again" applies only to
     * this product. For example, product 42 uses "checkInputPriceZiroForProduct42".
     */
    private void dismissZeroPriceWarning() {
        G.getPrefs().edit().putBoolean("checkInputPriceZiroForProduct" + productId, false).apply();
    }

    /**
     * The first callback opens the input list. The second turns off the warning for this product
     * permanently by way of the preference.
     */
    private void showZeroPriceWarning() {
        PopupDialogs.showTwoButtonDialog(getActivity(), getString(R.string.attention), getString(R.string.input_price_ziro_desc), getString(R.string.goto_input_list), getString(R.string.ok_dont_show_again), () -> {
            openInputList();
        }, () -> {
            dismissZeroPriceWarning();
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Any other view registered with this listener, such as the
        // product image, falls through and does nothing.
        int id = v.getId();
        if (id == R.id.txtRight) {
            showActionSheet();
        } else if (id == R.id.txtFab) {
            Intent intent = new Intent(this, ActivityAddOrEditProduct.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("editMode", true);
            startActivity(intent);
        }
    }

    /**
     * Builds the product action sheet. It shows the product image again from the same cache key
     * and lastEditDate, and wires each row to the handler methods above. Fonts are applied after
     * show() so that they reach the inflated sheet view.
     */
    void showActionSheet() {
        final BottomSheetBuilder sheet = new BottomSheetBuilder(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_view_product, null);
        CircleImageView imgFab = view.findViewById(R.id.imgFab);
        TextView txtFab = view.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.box));
        imgFab.setImageBitmap(null);
        // The image is cleared first so that no earlier bitmap shows while the loader works.
        new ImageLoader().loadImage(getActivity(), "product_" + productId, imgFab, lastEditDate);
        view.findViewById(R.id.lyt_add_new_input).setOnClickListener(v -> addNewInput(sheet, v));
        view.findViewById(R.id.lyt_view_all_input).setOnClickListener(v -> viewAllInputs(sheet, v));
        view.findViewById(R.id.lyt_add_new_output).setOnClickListener(v -> addNewOutput(sheet, v));
        view.findViewById(R.id.lyt_view_all_output).setOnClickListener(v -> viewAllOutputs(sheet, v));
        view.findViewById(R.id.lyt_chart).setOnClickListener(v -> openChart(v));
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> openEdit(v));
        view.findViewById(R.id.lyt_delet).setOnClickListener(v -> confirmDelete(sheet, v));
        sheet.setStyle(2).setContentView(view).setHeight(-2).setCancelable(true).setInInterpolator(new DecelerateInterpolator()).setOutInterpolator(new DecelerateInterpolator()).setInDuration(200).setOutDuration(200).show();
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * Runs through BackgroundTaskRunner from onCreate, so the dialog is posted with runOnUiThread
     * rather than shown directly. It returns at once if the user has already chosen "don't show
     * again" for this product; the default is true, so the check runs the first time.
     */
    void checkZeroPriceInputs() {
        if (!(G.getPrefs().getBoolean("checkInputPriceZiroForProduct" + productId, true))) {
            return;
        }
        // Selects only inputs of this product that are not marked removed. The loop stops at the
        // first one whose buy_price is 0, so the warning is shown at most once per call.
        Cursor cur = G.getDatabase().rawQuery("select * from input where remove = 0 AND product_id = '" + productId + "' ;", null);
        while (cur.moveToNext()) {
            double buyPrice = AppUtils.getDoubleColumn(cur, "buy_price");
            if (buyPrice == 0) {
                runOnUiThread(() -> showZeroPriceWarning());
                cur.close();
                break;
            }
        }
        cur.close();
    }


    /**
     * Adds one custom-column row. Only column names containing TEXT, PHONE, PRICE or BARCODE are
     * shown, and those listed by HiddenColumnsTable are skipped. All other columns return without
     * adding anything.
     */
    void addInfoRow(String desc, String value, String col) {
        if (col.contains("TEXT") || col.contains("PHONE") || col.contains("PRICE") || col.contains("BARCODE")) {
            if (HiddenColumnsTable.loadHiddenColumns().contains(col)) {
                return;
            }
        } else
            return;
        // A null value happens when the product row has no matching data. Treating it as empty
        // routes it to the placeholder branch below.
        if (value == null) value = "";
        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView desText = (TextView) view.findViewById(R.id.txtDesc);
        TextView valueText = (TextView) view.findViewById(R.id.edt);
        TextView txtPick = (TextView) view.findViewById(R.id.txtIcon);
        // A label of "0" in the template row is replaced by CustomerData.customerCodeLabel.
        if (desc.equals ("0"))
            desText.setText (CustomerData.customerCodeLabel);
        else
            desText.setText(desc);
        // Empty values get a placeholder: "-" for TEXT and PHONE columns and "0" for PRICE and
        // BARCODE columns. The row is then added without the formatting below.
        if (value.length() == 0) {
            if (col.contains("TEXT") || col.contains("PHONE"))
                valueText.setText("-");
            else
                valueText.setText("0");
            rowsLayout.addView(view);
            return;
        }
        // Only all-digit prices are parsed and formatted with the currency. For example, "15000"
        // becomes the formatted number followed by G.getCurrency(). A price with a decimal point
        // or sign is shown as stored followed by G.getCurrency().
        if (col.contains("PRICE")) {
            if (TextUtils.isDigitsOnly(value)) {
                long price = Long.parseLong(value);
                valueText.setText(G.getNumberFormat().format(price) + " " + G.getCurrency());
            } else {
                valueText.setText(value + " " + G.getCurrency());
            }
        } else if (col.contains("PHONE")) {
            valueText.setText(value);
            txtPick.setText(getText(R.string.ic_phone));
            txtPick.setVisibility(View.VISIBLE);
            AppUtils.setPhoneClickListener(this, txtPick, value);
        } else {
            valueText.setText(value);
        }
        rowsLayout.addView(view);
    }

    /**
     * Builds a title-less confirmation popup with a transparent background. It is shown only while
     * the activity is not finishing. The texts and listeners are set after show(), which works
     * because they act on the same inflated view.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dlg.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dlg.setContentView(view);
        dlg.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dlg.show();
        }

        AppUtils.applyFontsRecursive((ViewGroup) view);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);
        txtTitle.setText(getString(R.string.delet_product_title));
        txtDesc.setText(getString(R.string.delet_product_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));
        txtYes.setOnClickListener(v -> deleteProduct(dlg, v));
        txtNo.setOnClickListener(v -> dismissDialog(dlg, v));
    }

    /**
     * Passes true to ProductUtils.deleteProduct, clears the product cache in SelectorData and
     * closes this screen, because the product it displays no longer exists.
     */
    private void deleteProduct(Dialog dlg, View v) {
        ProductUtils.deleteProduct(productId, true);
        AppUtils.showToastRes(R.string.product_removed);
        dlg.dismiss();
        SelectorData.clearProducts();
        ActivityListProduct.ready = true;
        finish();
    }

    private static void dismissDialog(Dialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     * Adds the money summary block; marketers never see it. Totals and averages are read at once.
     * The profit field shows "..." until FifoProfitCalculator calls back with the result, at which
     * point setBalanceText fills it. The block is added after the custom field rows because
     * loadFieldRows calls this method last.
     */
    void showProductStats() {
        if (AccountManager.isMarketer(getActivity())) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.product_view_info, null);
        TextView txtAverageBuyOneProduct = view.findViewById(R.id.averageBuyOneProduct);
        TextView txtAverageSellOneProduct = view.findViewById(R.id.averageSellOneProduct);
        TextView txtAllPay = view.findViewById(R.id.allPay);
        TextView txtAllIncome = view.findViewById(R.id.allIncome);
        TextView txtAllBenefit = view.findViewById(R.id.allBenefit);
        double allPay = InputTable.calcProductValue(productId);
        double allIncome = OutputData.totalSellPrice(productId);
        double averageBuyOneProduct = ProductUtils.getAverageBuyPrice(productId + "");
        double averageSellOneProduct = ProductUtils.getAverageSellPrice(productId + "");
        txtAverageBuyOneProduct.setText(G.getNumberFormat().format(averageBuyOneProduct) + " " + G.getCurrency());
        txtAverageSellOneProduct.setText(G.getNumberFormat().format(averageSellOneProduct) + " " + G.getCurrency());
        txtAllPay.setText(G.getNumberFormat().format(allPay) + " " + G.getCurrency());
        txtAllIncome.setText(G.getNumberFormat().format(allIncome) + " " + G.getCurrency());
        txtAllBenefit.setText("...");
        FifoProfitCalculator fifoProfitCalculator = new FifoProfitCalculator();
        fifoProfitCalculator.setCallback (result -> setBalanceText (txtAllBenefit, result));
        fifoProfitCalculator.calculateProductOutputsProfit(this, productId);
        rowsLayout.addView(view);
        AppUtils.applyFontsRecursive((ViewGroup) view);
    }

    /**
     * A non-negative result is shown as a plain amount with the currency. A negative result shows
     * its absolute value followed by " - " in HTML styling, then the currency. For example, -2500
     * is shown as the styled "2,500 - " plus the currency, with the number formatted by
     * G.getNumberFormat().
     */
    private static void setBalanceText (TextView txt, double result) {
        if (result >= 0)
            txt.setText(G.getNumberFormat().format(result) + " " + G.getCurrency());
        else {
            txt.setText(Html.fromHtml(AppUtils.styleHtml(G.getNumberFormat().format(Math.abs(result)) + " - ", false, true) + " " + G.getCurrency()));
        }
    }

    /**
     * Builds the custom-field rows in two passes. The row with id '0' gives every column name
     * together with that row's stored value, which becomes the label. The current product's row
     * then gives the values. Each pair goes through addInfoRow, which keeps only the shown column
     * types. The method then stops the refresh spinner, adds the stats block and reapplies fonts
     * to the whole window.
     */
    void loadFieldRows() {
        productFields.clear();
        Cursor cur = G.getDatabase().rawQuery("select * from product where id = '0';", null);
        String col [] = cur.getColumnNames();
        while (cur.moveToNext()) {
            for (String s : col) {
                ProductField productField = new ProductField();
                productField.defaultValue = AppUtils.getStringColumn(cur, s);
                productField.columnName = s;
                productFields.add(productField);
            }
        }
        cur.close();

        // If the product row is missing, each value stays null, and addInfoRow shows its
        // placeholder.
        cur = G.getDatabase().rawQuery("select * from product where remove = 0 AND product_id = '" + productId + "' ;", null);
        while (cur.moveToNext()) {
            for (ProductField productField : productFields) {
                productField.value = AppUtils.getStringColumn(cur, productField.columnName);
            }
        }
        cur.close();
        for (ProductField productField: productFields) {
            addInfoRow(productField.defaultValue, productField.value, productField.columnName);
        }
        // A refresh that reaches showProductDetails has its spinner stopped here; one refused for
        // lack of storage permission stops it where it is refused.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        showProductStats();
        // Fonts are applied to the whole decor view because rows were added by several methods.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds the entire detail list from scratch. rowsLayout is emptied first, so calling this
     * again from onResume or a refresh replaces the rows instead of appending to them. If the
     * product row is missing or marked removed, the screen shows a toast and closes.
     */
    void showProductDetails() {
        rowsLayout.removeAllViews();
        String groupId = "";
        long inventoryAlert = 0;
        long expiryAlertDateCount = 0;
        String info = "";
        String barcode = "";
        String expireDate = "";
        String insertByEmployee = "";
        String editByEmployee = "";

        double buyPrice = 0;
        double sellPrice = 0;
        double inputValue = 0;

        double outputValue = 0;
        int ExpireDayType = 0;
        unit = "";
        View view;
        Cursor cur = G.getDatabase().rawQuery("select * from product where remove = 0 AND product_id = '" + productId + "' ;", null);
        if (cur.getCount() == 0) {
            AppUtils.showToastRes(R.string.product_not_found);
            finish();
            return;
        }
        // Only one row is expected; if there are several, the last row's values win.
        while (cur.moveToNext()) {
            productCode = AppUtils.getStringColumn(cur, "product_code");
            productName = AppUtils.getStringColumn(cur, "name");
            groupId = AppUtils.getStringColumn(cur, "gruop");
            inputValue = AppUtils.getDoubleColumn(cur, "input");
            outputValue = AppUtils.getDoubleColumn(cur, "output");
            unit = AppUtils.getStringColumn(cur, "unit");
            buyPrice = AppUtils.getDoubleColumn(cur, "buy_price");
            sellPrice = AppUtils.getDoubleColumn(cur, "sell_price");
            info = AppUtils.getStringColumn(cur, "info");
            barcode = AppUtils.getStringColumn(cur, "bar_code");
            expireDate = AppUtils.getStringColumn(cur, "expiry_date");
            ExpireDayType = AppUtils.getIntColumn(cur, "expiry_date_type");
            inventoryAlert = AppUtils.getLongColumn(cur, "inventory_alert");
            expiryAlertDateCount = AppUtils.getLongColumn(cur, "expiry_date_alert_count");
            editByEmployee = AppUtils.getStringColumn(cur, "modify_by_user");
            insertByEmployee = AppUtils.getStringColumn(cur, "insert_by_user");
            lastEditDate = AppUtils.getLongColumn (cur, "last_edit_date");
        }
        cur.close();
        // A marketer sees the inventory line only if inventory is visible. Everyone else always sees
        // it.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.GRANTED) {
                TextView txtTitleBottom = findViewById(R.id.txtTitleBottom);
                // Remaining stock is input minus output, computed through AppUtils.addDecimals.
                // For example, input 10 and output 12 give -2. The line then uses the "fractional"
                // label and shows 2 in bold.
                double remain = AppUtils.addDecimals (inputValue, -outputValue);
                if (remain >= 0)
                    txtTitleBottom.setText(
                            Html.fromHtml(getString(R.string.inventory) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(remain)) + " " + unit)
                    );
                else
                    txtTitleBottom.setText(
                            Html.fromHtml(getString(R.string.fractional) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(Math.abs (remain))) + " " + unit)
                    );
            }
        } else {
            TextView txtTitleBottom = findViewById(R.id.txtTitleBottom);
            double remain = AppUtils.addDecimals (inputValue, -outputValue);
            if (remain >= 0)
                txtTitleBottom.setText(
                        Html.fromHtml(getString(R.string.inventory) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(remain)) + " " + unit)
                );
            else
                txtTitleBottom.setText(
                        Html.fromHtml(getString(R.string.fractional) + " : " + AppUtils.boldHtml(G.getNumberFormat().format(Math.abs (remain))) + " " + unit)
                );
        }
        // The image row is created here, so productImage stays null until the first
        // showProductDetails call. onResume and onWindowFocusChanged rely on that call having run.
        view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        productImage = view.findViewById(R.id.img);
        productImage.setOnClickListener(this);
        TextView txtImg = view.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        rowsLayout.addView(view);
        new ImageLoader().loadImage(this, "product_" + productId, productImage, lastEditDate);

        String key = ProductUtils.productCodeLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = (TextView) view.findViewById(R.id.edt);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(productCode + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.productNameLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(productName + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.productGroupLabel;
        view = getLayoutInflater().inflate(R.layout.custom_flexlayout, null);
        FlexboxLayout flexGroup = view.findViewById(R.id.flex);
        TextView txtDesctxtGroup = (TextView) view.findViewById(R.id.txtDesc);
        // A group value containing "&&" means several groups, and their tag views come from
        // ProductUtils.createGroupTagViews. If none are produced, the "no group selected"
        // text is shown instead. A plain non-empty value is shown as one tag, and an empty or null
        // value shows "no group selected".
        if (groupId != null && groupId.contains("&&")) {
            ArrayList<View> tvGroups = ProductUtils.createGroupTagViews(this, productId, true);
            for (View tvGroup : tvGroups) {
                flexGroup.addView(tvGroup);
            }
            if (flexGroup.getChildCount() == 0)
                flexGroup.addView(AppUtils.createHtmlTextView(this, getString(R.string.no_group_selected)));
        } else {
            if (groupId != null && groupId.length() > 0) {
                TextView txtGroup = AppUtils.createHtmlTextView(this, groupId);
                flexGroup.addView(txtGroup);
            } else {
                TextView txtGroup = AppUtils.createHtmlTextView(this, getString(R.string.no_group_selected));
                flexGroup.addView(txtGroup);
            }
        }
        // The add button of the shared flex layout is hidden because this screen is read-only.
        View add = view.findViewById(R.id.lytAdd);
        add.setVisibility(View.GONE);
        txtDesctxtGroup.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.allInputLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat().format(inputValue) + " " + unit + "");
        txtDesc.setText(key);
        // The input and output total rows follow the same marketer rule as the inventory line. The
        // buy price row checks VIEW_PRODUCTS_BUY_PRICE instead, and the sell price row is always
        // shown.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.GRANTED)
                rowsLayout.addView(view);
        } else {
            rowsLayout.addView(view);
        }

        key = ProductUtils.allOutputLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat().format(outputValue) + " " +unit + "");
        txtDesc.setText(key);
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == PermissionFlags.GRANTED)
                rowsLayout.addView(view);
        } else {
            rowsLayout.addView(view);
        }

        key = ProductUtils.buyPriceLabel + getString(R.string.each_one)+ "";
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat().format(buyPrice) + " " + G.getCurrency());
        txtDesc.setText(key);
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.GRANTED)
                rowsLayout.addView(view);
        } else {
            rowsLayout.addView(view);
        }

        key = ProductUtils.sellPriceLabel + getString(R.string.each_one)+ "";
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat().format(sellPrice) + " " + G.getCurrency());
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.countUnitLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(unit + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.moreInfoLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        // The description row allows up to 1000 characters across 30 lines, unlike the
        // single-value rows.
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(1000);
        edt.setFilters(fArray);
        edt.setMaxLines(30);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(info + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.barcodeLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(barcode + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        // The label notes the calendar in use: the solar suffix for type 0 and the AD suffix
        // otherwise.
        key = ProductUtils.expireDateLabel;
        if (ExpireDayType == 0)
            key += "(" + getString(R.string.solar) + ")";
        else
            key += "(" + getString(R.string.ad_date) + ")";
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        // Values of four characters or fewer are shown as stored, with no day count. A longer
        // value is compared with today's date, and the type chooses whether today comes from
        // getPersianDateString or getGregorianDate. For example, 5 days ahead shows expireDate and a
        // bold 5 with the day_estimate text. A date 3 days ago shows a styled 3 with the day_past
        // text.
        if (expireDate != null && expireDate.length() > 4) {
            long differ;
            if (ExpireDayType == ProductUtils.expiryTypeDay) {
                differ = AppUtils.persianDateDiffDays(AppUtils.getPersianDateString(), expireDate);
            } else {
                differ = AppUtils.persianDateDiffDays(AppUtils.getGregorianDate(), expireDate);
            }
            if (differ >= 0)
                edt.setText(Html.fromHtml(expireDate + " (" + AppUtils.boldHtml(differ + "") + getString(R.string.day_estimate) + " )"));
            else
                edt.setText(Html.fromHtml(expireDate + " (" + AppUtils.styleHtml(Math.abs(differ) + "", true, true) + getString(R.string.day_past) + " )"));
        } else
            edt.setText(expireDate + "");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.expireAlertLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        edt.setText(expiryAlertDateCount + " " + getString(R.string.day) + " ");
        txtDesc.setText(key);
        rowsLayout.addView(view);

        key = ProductUtils.inventoryAlertLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) view.findViewById(R.id.edt);
        txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        // The unit here comes from ProductUtils.getUnit rather than from the local unit
        // field.
        edt.setText(inventoryAlert + " " + ProductUtils.getUnit(productId + ""));
        txtDesc.setText(key);
        rowsLayout.addView(view);

        // The custom fields and stats are added after the fixed rows so that they appear below
        // them.
        loadFieldRows();

        // The employee audit rows appear only for premium server accounts that are not marketers.
        // The editor row is added only when an editor is recorded and differs from the person who
        // inserted the product.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView addedByView = new MyCustomTextView(this);
            addedByView.setHintAndDescText(getString(R.string.added_by_employee));
            addedByView.setText(insertByEmployee);
            rowsLayout.addView(addedByView);
            AppUtils.applyFontsRecursive(addedByView);

            if (editByEmployee.length() > 0 && !insertByEmployee.equals(editByEmployee)) {
                MyCustomTextView editedByView = new MyCustomTextView(this);
                editedByView.setHintAndDescText(getString(R.string.edited_by_employee));
                editedByView.setText(editByEmployee);
                rowsLayout.addView(editedByView);
                AppUtils.applyFontsRecursive(editedByView);
            }
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // A missing extra returns 0, which is treated as "not found"; the screen closes before any
        // view setup.
        productId = getIntent().getLongExtra("product_id", 0);
        if (productId == 0) {
            AppUtils.showToastRes(R.string.product_not_found);
            finish();
            return;
        }
        // Both tasks run off the UI thread with productId already set. The zero-price check shows
        // its dialog through runOnUiThread. Views are found below, and their content is filled
        // later by onResume.
        new BackgroundTaskRunner(this::prepareProductData, this);
        new BackgroundTaskRunner(this::checkZeroPriceInputs, this);

        title = getString(R.string.product_info);
        rowsLayout = findViewById(R.id.lytAll);
        swipeRefresh = findViewById(R.id.swipe);
        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);
        fabButton = findViewById(R.id.txtFab);
        fabButton.setText(getString(R.string.ic_edit));
        fabButton.setOnClickListener(this);

        // A marketer denied product view is sent back with a toast. ActivityListProduct.ready is
        // cleared on both this path and the normal one.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                ActivityListProduct.ready = false;
                finish();
                return;
            }
        }
        ActivityListProduct.ready = false;
        swipeRefresh.setOnRefreshListener(this::onRefreshRequested);
    }

    /**
     * Asks ProductUtils to recalculate this product's totals. This is the background task
     * started in onCreate.
     */
    private void prepareProductData() {
        ProductUtils.recalculateProductTotals(productId);
    }

    /**
     * Details are rebuilt on every resume, so edits made in the editor screens show up on return.
     * The image is then loaded again with the lastEditDate just read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showProductDetails();
        new ImageLoader().loadImage(this, "product_" + productId, productImage, lastEditDate);
    }

    /**
     * On the first window focus, focus goes to the product image, which is why firstFocus is
     * cleared afterwards. This relies on onResume having created productImage.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            productImage.requestFocus();
            firstFocus = false;
        }
    }

    /**
     * Pull-to-refresh requires the storage permission. A premium account that is online and logged
     * in runs ServerSync, then ShopDataSync, then reloads. Any other account reloads from the
     * local database straight away.
     */
    private void onRefreshRequested() {
        if (!AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
            new ServerSync().setListener(() -> requestMediaAccess()).startSync();
        } else {
            showProductDetails();
        }
    }

    /**
     * Runs when ServerSync finishes. It starts ShopDataSync with false as its second argument, and
     * its callback leads to onPermissionResult.
     */
    private void requestMediaAccess() {
        new ShopDataSync().setCallback(granted -> onPermissionResult(granted)).startSync(getActivity(), false);
    }

    /**
     * The granted value from ShopDataSync is not used. The reload depends only on the storage
     * permission check being true again.
     */
    private void onPermissionResult(boolean granted) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            showProductDetails();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }
}
