/*
 * Shows one stock output (a sale of a product) as a scrolling list of label and value rows, and
 * lets the user edit it, delete it or refresh it. loadOutputDetails runs on every resume and on
 * refresh: it clears the container, reads the output row, and fills the shared fields productId,
 * customerBuyId, outputCount, productName and lastEditDate. It then adds the fixed rows, the
 * optional deposit and benefit rows, and the rows for user-defined columns through
 * loadColumnValues and addRow. The edit, delete, product and customer-buy actions all read those
 * shared fields, so they only hold correct ids after a load has run.
 */
package old.adinapp.supermarket.product.output;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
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

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.ActivityViewCustomerBuy;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;
import app.main.PremiumStatus;

import permission.PermissionFlags;

import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;

import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.FifoProfitCalculator;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;

import bottomsheet.BottomSheetBuilder;

public class ActivityViewOutput extends BaseSupermarketActivity implements View.OnClickListener {
    /**
     * Parent layout that every detail row is added to; it is emptied at the start of each load.
     */
    LinearLayout container;
    TextView fabText16, menuButton;
    SwipeRefreshLayout swipeRefresh;
    CircleImageView image;
    /**
     * One entry per column of the output table, pairing the label from the template row with this
     * output's value; it is rebuilt on each load.
     */
    ArrayList<ColumnValue> columnValues = new ArrayList<>();

    /**
     * outputId comes from the launching intent. The other ids and lastEditDate are overwritten by
     * loadOutputDetails and are still 0 before the first load.
     */
    long productId = 0, outputId = 0, customerBuyId = 0, lastEditDate = 0;
    double outputCount = 0;
    String productCode = "", productName = "";

    /**
     * Cleared the first time the window gains focus; nothing else in this class reads it.
     */
    boolean firstFocus = true;


    private static void dismissDialog(Dialog Dialog, View view) {
        Dialog.dismiss();
    }

    /**
     * Runs from the confirm button of the delete dialog. Marketer accounts need an EDIT_IN_OUT_PRICE
     * state other than DENIED; everyone else may always delete. After a successful delete
     * the activity closes, because the shown output no longer exists.
     */
    private void deleteOutput(Dialog Dialog, View view) {
        if (AccountManager.isMarketer(getActivity()))
            if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_IN_OUT_PRICE) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }

        // Passing true keeps the removal recorded through the remove table as well.
        // OutputData.deleteOutput also lowers the product's output total and removes any linked
        // deposit.
        OutputData.deleteOutput(productId + "", outputId + "", true);
        AppUtils.showToastRes(R.string.output_removed);
        Dialog.dismiss();
        finish();
    }

    /**
     * Callback from ShopDataSync. The reload only happens if storage permission is still granted
     * when the sync finishes.
     */
    private void onPermissionResult(boolean isGranted) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode))
            loadOutputDetails();
        else
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Despite its name, this starts a ShopDataSync with no dialog flag set. It is chained after
     * ServerSync so that local data is pulled before the screen reloads.
     */
    private void showPermissionDialog() {
        new ShopDataSync()
                .setCallback(this::onPermissionResult)
                .startSync(getActivity(), false);
    }

    /**
     * Pull-to-refresh handler. With storage permission it either syncs first and reloads through
     * the callback chain, or reloads from the local database right away. Without permission
     * nothing reloads and the spinner is turned off here.
     */
    private void refresh() {

        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            // A server sync is attempted only when all three hold: a network is available, the
            // account is on a premium server, and the user is logged in.
            if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
                new ServerSync()
                        .setListener(this::showPermissionDialog)
                        .startSync();
            } else {
                loadOutputDetails();
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Bottom-sheet edit action. It opens ActivityAddOrEditOutput in edit mode with the same extras
     * as the edit button handled in onClick, and it closes the sheet even when storage permission
     * is missing.
     */
    private void onEditClicked(BottomSheetBuilder bottomSheet, View view) {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            Intent edit = new Intent(getActivity(), ActivityAddOrEditOutput.class);
            edit.putExtra("editMode", true);
            edit.putExtra("product_id", productId);
            edit.putExtra("output_id_edit", outputId);
            edit.putExtra("product_name", productName);
            startActivity(edit);
        }
        bottomSheet.dismiss();
    }

    private void onDeleteClicked(BottomSheetBuilder bottomSheet, View view) {
        showDeleteDialog();
        bottomSheet.dismiss();
    }

    /**
     * Tapping the product-name row opens that product using the productId from the last load.
     */
    private void openProduct(View v) {
        Intent act = new Intent(getActivity(), ActivityViewProduct.class);
        act.putExtra("product_id", productId);
        startActivity(act);
    }

    private void depositToFund(long depositId, View v) {
        DepositTable.openDepositView(getActivity(), depositId);
    }

    private void openCustomerBuy(View v) {
        Intent intent = new Intent(getActivity(), ActivityViewCustomerBuy.class);
        intent.putExtra("customer_buy_id", customerBuyId);
        startActivity(intent);
    }

    /**
     * Callback for FifoProfitCalculator. A non-negative benefit is shown as plain formatted text
     * with the currency. A negative one is shown as its absolute value followed by " - " inside
     * styled HTML; for example -500 becomes a styled "500 - " plus the currency.
     */
    private void showBenefit(MyCustomTextView mct, double benefit) {
        if (benefit >= 0) {
            mct.setText(G.getNumberFormat().format(benefit) + " " + G.getCurrency());
        } else {
            mct.setText(Html.fromHtml(AppUtils.styleHtml(G.getNumberFormat()
                                                          .format(Math.abs(benefit)) + " - ", false, true) + " " + G.getCurrency()));
        }
        // Stops the loading indicator that loadOutputDetails started on this view.
        mct.fadeOutIcon(this);
    }

    /**
     * Adds one row for a user-defined column. Only column names containing TEXT, PHONE or PRICE
     * are shown, and names listed in the hidden-columns table are skipped. defaultData is the
     * label stored in the template row (id 0), and data is this output's value.
     */
    void addRow(String defaultData, String data, String fieldName) {
        if (!fieldName.contains("TEXT") && !fieldName.contains("PHONE") && !fieldName.contains("PRICE"))
            return;

        if (HiddenColumnsTable.loadHiddenColumns()
                              .contains(fieldName))
            return;

        View child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = child.findViewById(R.id.txtDesc);
        TextView edt = child.findViewById(R.id.edt);
        TextView txtIcon = child.findViewById(R.id.txtIcon);
        // A label of "0" is replaced by the product unique-code label.
        if (defaultData.equals("0"))
            txtDesc.setText(ProductUtils.productUniqueCodeLabel);
        else
            txtDesc.setText(defaultData);
        // An empty value shows "-" for text and phone fields and "0" for price fields. A null
        // value falls through to the type-specific handling below.
        if (data != null && data.length() == 0) {
            if (fieldName.contains("TEXT") || fieldName.contains("PHONE"))
                edt.setText("-");
            else
                edt.setText("0");
            container.addView(child);
            return;
        }
        if (fieldName.contains("PRICE")) {
            // Only pure digit strings are formatted; for example "12500" is shown as the formatted
            // number plus the currency. Any other text, e.g. "12.5", is shown as stored plus the
            // currency.
            if (data != null && TextUtils.isDigitsOnly(data)) {
                long m = Long.parseLong(data);
                edt.setText(G.getNumberFormat()
                             .format(m) + " " + G.getCurrency());
            } else if (data != null) {
                edt.setText(data + " " + G.getCurrency());
            }
        } else if (fieldName.contains("PHONE")) {
            edt.setText(data);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon.setVisibility(View.VISIBLE);
            // Phone rows get a visible phone icon that acts on the stored number when tapped.
            AppUtils.setPhoneClickListener(getActivity(), txtIcon, data);
        } else {
            edt.setText(data);
        }

        container.addView(child);
    }

    /**
     * Builds the confirm-delete popup. Deleting is refused with a toast when the output belongs to
     * a customer purchase that has not been removed. In that case the dialog is built but never
     * shown.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog deletDialog = new Dialog(this);
        deletDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deletDialog.getWindow()
                   .setBackgroundDrawable(new ColorDrawable(0));
        deletDialog.getWindow()
                   .getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View v = inflater.inflate(R.layout.popup, null);
        deletDialog.setContentView(v);
        deletDialog.setCanceledOnTouchOutside(true);


        if (customerBuyId > 0 && !RemovedRows.isRemoved("customer_buy", customerBuyId)) {
            AppUtils.showToastWithDuration(getString(R.string.output_insert_customer_buy_allert), 1);
            return;
        }
        // The isFinishing guard avoids showing a dialog for an activity that is already closing.
        if (!isFinishing())
            deletDialog.show();

        AppUtils.applyFontsRecursive((ViewGroup) v);


        TextView txtTitle = v.findViewById(R.id.txtTitle);
        TextView txtDesc = v.findViewById(R.id.txtDesc);
        TextView txtNo = v.findViewById(R.id.txtNo);
        TextView txtYes = v.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_output_title));
        txtDesc.setText(getString(R.string.delet_output_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener((view) -> deleteOutput(deletDialog, view));
        txtNo.setOnClickListener((view) -> dismissDialog(deletDialog, view));
    }

    /**
     * Reads the column list and labels from the template row (id = '0'), then fills each entry's
     * value from the row with this outputId, and finally renders them through addRow. It runs at
     * the end of loadOutputDetails, which is why it is the step that stops the refresh spinner.
     */
    void loadColumnValues() {
        columnValues.clear();

        Cursor cursor = G.getDatabase()
                         .rawQuery("select * from output where id = '0';", null);

        String[] columnNames = cursor.getColumnNames();
        // The template row supplies both the column order and the labels. If that row is missing,
        // no custom rows are shown.
        while (cursor.moveToNext()) {
            for (String columnName : columnNames) {
                ColumnValue cv = new ColumnValue();
                cv.defaultValue = AppUtils.getStringColumn(cursor, columnName);
                cv.columnName = columnName;
                columnValues.add(cv);
            }
        }
        cursor.close();

        Cursor c = G.getDatabase()
                    .rawQuery("select * from output where output_id = '" + outputId + "' ;", null);
        // When several rows match, the values of the last one are kept. When none match, each
        // value stays null.
        while (c.moveToNext()) {
            for (ColumnValue cv : columnValues) {
                cv.value = AppUtils.getStringColumn(c, cv.columnName);
            }
        }
        c.close();

        for (ColumnValue cv : columnValues)
            addRow(cv.defaultValue, cv.value, cv.columnName);

        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Shows the menu sheet with edit and delete actions. The header image is loaded with the same
     * key and lastEditDate as the main image, so both show the same picture.
     */
    void showBottomSheet() {
        BottomSheetBuilder bottomSheet = new BottomSheetBuilder(this);
        View header = (View) getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);
        CircleImageView circleImageView = header.findViewById(R.id.imgFab);
        TextView txtFab = header.findViewById(R.id.txtFab);
        TextView txtEditLabel = header.findViewById(R.id.txtEditTitle);
        TextView txtDeleteLabel = header.findViewById(R.id.txtDeletTitle);
        txtEditLabel.setText(R.string.edit_output);
        txtDeleteLabel.setText(R.string.remove_output);
        txtFab.setText(getText(R.string.ic_output));
        new ImageLoader().loadImage(getActivity(), "output_" + outputId, circleImageView, lastEditDate);
        header.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditClicked(bottomSheet, view));
        header.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteClicked(bottomSheet, view));

        // Slide in and out use a 200 ms decelerating animation. WRAP_CONTENT sizes the sheet to
        // its header.
        bottomSheet.setStyle(2)
                   .setContentView(header)
                   .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                   .setCancelable(true)
                   .setInInterpolator(new DecelerateInterpolator())
                   .setOutInterpolator(new DecelerateInterpolator())
                   .setInDuration(200)
                   .setOutDuration(200)
                   .show();
        AppUtils.applyFontsRecursive((ViewGroup) header);
    }

    /**
     * Rebuilds the whole screen from the database. Clearing the container first prevents rows from
     * being duplicated, since this runs on every resume and on every refresh. Removed outputs
     * (remove = 1) do not match, so the locals keep their defaults and the shared fields keep
     * their earlier values.
     */
    void loadOutputDetails() {
        container.removeAllViews();
        Cursor cursor = G.getDatabase()
                         .rawQuery("select * from output where output_id = '" + outputId + "' AND  remove = 0 ;", null);

        double sellPrice = 0;
        String info = "", outputDate = "", outputHour = "", insertByUser = "", editByUser = "";
        while (cursor.moveToNext()) {
            productId = AppUtils.getLongColumn(cursor, "product_id");
            customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            outputCount = AppUtils.getDoubleColumn(cursor, "output_count");
            sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
            info = AppUtils.getStringColumn(cursor, "info");
            outputDate = AppUtils.getStringColumn(cursor, "output_date");
            outputHour = AppUtils.getStringColumn(cursor, "output_time");
            lastEditDate = AppUtils.getLongColumn(cursor, "last_edit_date");
            editByUser = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertByUser = AppUtils.getStringColumn(cursor, "insert_by_user");
        }
        cursor.close();

        // Product name and unit are looked up again from productId instead of using the intent
        // extra, so a renamed product shows its current name.
        productName = ProductUtils.getProductName(productId);
        String unit = ProductUtils.getUnit(productId + "");

        View child = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        image = child.findViewById(R.id.img);
        image.setOnClickListener(this);
        TextView txtImg = child.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        container.addView(child);
        // lastEditDate is passed along so the image loader can tell when the stored picture has
        // changed.
        new ImageLoader().loadImage(getActivity(), "output_" + outputId, this.image, lastEditDate);


        // product name
        String desc = OutputData.productNameLabel;
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = child.findViewById(R.id.edt);
        TextView txtDesc = child.findViewById(R.id.txtDesc);
        edt.setText(productName + "");
        txtDesc.setText(desc);

        container.addView(child);

        child.setOnClickListener(this::openProduct);


        // output count
        desc = getString(R.string.output_amount);
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = child.findViewById(R.id.edt);
        txtDesc = child.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat()
                     .format(outputCount) + " " + unit);
        txtDesc.setText(desc);

        container.addView(child);


        // sell price
        desc = OutputData.sellPriceLabel + "(" + getString(R.string.per) + " " + ProductUtils.getUnit(productId + "") + ")";
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = child.findViewById(R.id.edt);
        txtDesc = child.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat()
                     .format(sellPrice) + " " + G.getCurrency());
        txtDesc.setText(desc);

        container.addView(child);

        // pay method
        long depositId = DepositTable.getDepositIdByOutput(outputId);
        // The fund-account row appears only when a deposit is linked to this output. Tapping it
        // opens that deposit.
        if (depositId > 0) {
            long fundAccId = DepositTable.getFundAccIdByDeposit(depositId);

            MyCustomTextView mct = new MyCustomTextView(this);
            mct.setDescText(getString(R.string.deposit_to_fund_account));
            mct.setText(Html.fromHtml(FundAccountHelper.getFundAccName(fundAccId)));
            mct.setOnClickListener(v -> depositToFund(depositId, v));
            container.addView(mct);
        }


        // more info
        desc = OutputData.moreInfoLabel;
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtInfo = child.findViewById(R.id.edt);
        txtDesc = child.findViewById(R.id.txtDesc);
        edtInfo.setText(info + "");
        txtDesc.setText(desc);

        container.addView(child);
        // Info linked to a customer purchase gets a hint suffix and opens that purchase when
        // tapped.
        if (customerBuyId > 0) {
            edtInfo.append(" - " + getString(R.string.click_for_view));
            child.setOnClickListener(this::openCustomerBuy);
        }
        // output date
        desc = OutputData.outputDateLabel;
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = child.findViewById(R.id.edt);
        txtDesc = child.findViewById(R.id.txtDesc);
        edt.setText(outputDate + "");
        txtDesc.setText(desc);

        container.addView(child);

        // output hour
        desc = OutputData.outputHourLabel;
        child = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = child.findViewById(R.id.edt);
        txtDesc = child.findViewById(R.id.txtDesc);
        edt.setText(outputHour + "");
        txtDesc.setText(desc);

        container.addView(child);


        // benefit, calculated asynchronously
        if (!AccountManager.isMarketer(getActivity())) {
            MyCustomTextView benefitView = new MyCustomTextView(this);
            benefitView.setHintAndDescText(R.string.output_benefit);
            container.addView(benefitView);
            benefitView.showLoading();
            new FifoProfitCalculator()
                    .setCallback(benefit -> showBenefit(benefitView, benefit))
                    .calculateOutputProfit(this, outputId);
        }


        // total price
        String title = getString(R.string.sum4) + G.getNumberFormat()
                                                   .format(outputCount * sellPrice) + " " + G.getCurrency();
        TextView txtTitle = findViewById(R.id.txtTitleBottom);
        txtTitle.setText(title);


        loadColumnValues();

        // Employee attribution rows appear only for premium-server accounts that are not
        // marketers. The "edited by" row is added only when an editor is recorded and differs from
        // the inserting user.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView insertBy = new MyCustomTextView(this);
            insertBy.setHintAndDescText(getString(R.string.added_by_employee));
            insertBy.setText(insertByUser);
            container.addView(insertBy);
            AppUtils.applyFontsRecursive(insertBy);
            if (editByUser.length() > 0 && !insertByUser.equals(editByUser)) {
                MyCustomTextView inserEdit = new MyCustomTextView(this);
                inserEdit.setHintAndDescText(getString(R.string.edited_by_employee));
                inserEdit.setText(editByUser);
                container.addView(inserEdit);
                AppUtils.applyFontsRecursive(inserEdit);
            }
        }
    }

    /**
     * Handles the toolbar menu button (opens the bottom sheet) and the floating edit button (opens
     * the editor, given storage permission).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight:
                showBottomSheet();
                break;

            case R.id.txtFab:

                if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {

                    Intent edit = new Intent(getActivity(), ActivityAddOrEditOutput.class);
                    edit.putExtra("editMode", true);
                    edit.putExtra("product_id", productId);
                    edit.putExtra("output_id_edit", outputId);
                    edit.putExtra("product_name", productName);
                    startActivity(edit);
                }
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // Without a valid output_id there is nothing to show, so the activity closes before any
        // view setup.
        outputId = getIntent().getLongExtra("output_id", 0);
        productName = getIntent().getStringExtra("product_name");
        productCode = getIntent().getStringExtra("product_code");
        if (outputId == 0) {
            AppUtils.showToastRes(R.string.output_not_found);
            finish();
            return;
        }


        // title is a field inherited from BaseSupermarketActivity.
        title = getString(R.string.output_info);


        container = findViewById(R.id.lytAll);


        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        menuButton.setRotation(90);

        fabText16 = findViewById(R.id.txtFab);
        fabText16.setText(getString(R.string.ic_edit));
        fabText16.setOnClickListener(this);

        menuButton.setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this::refresh);
    }

    /**
     * Reloading on every resume picks up changes made in the edit screen. The image is loaded
     * again after the load, because that is where image and lastEditDate are set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadOutputDetails();
        new ImageLoader().loadImage(this, "output_" + outputId, image, lastEditDate);
        AppUtils.applyFontsRecursive((ViewGroup) getWindow()
                .getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            firstFocus = false;
        }
    }

    /**
     * Label, value and column name for one column of the output table, as used by loadColumnValues
     * and addRow.
     */
    static class ColumnValue {
        String defaultValue, value, columnName;

    }
}
