/*
 * Shows one stock input record read from the local input table and lets the user edit or delete
 * it. onCreate reads the input id from the intent and leaves at once when it is 0. onResume calls
 * refreshDetails, which rebuilds the whole content layout, fills the shared fields productId,
 * inputQuantity and sellerBuyId, and ends by calling loadInputColumns to append the user-defined
 * columns. Swipe-to-refresh either runs a server sync and then a shop data sync before reloading,
 * or reloads straight from the database. The menu button opens a bottom sheet; its delete path
 * passes a permission check, a seller-buy guard and a confirmation dialog before the record is
 * removed and the screen closes.
 */
package old.adinapp.supermarket.product.input;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import app.account.AccountManager;

import app.localdb.HiddenColumnsTable;
import app.localdb.RemovedRows;

import app.main.BaseSupermarketActivity;
import app.main.InputFieldBuilder;
import app.main.PremiumStatus;

import bottomsheet.BottomSheetBuilder;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityViewProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.ActivityViewSellerBuy;

import withdrawal.WithdrawalRepository;

import permission.PermissionFlags;

import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.ServerSync;
import beltenor.ShopDataSync;
import beltenor.custom_views.MyCustomTextView;

public class ActivityViewInput extends BaseSupermarketActivity implements View.OnClickListener {
    TextView menuButton, fabButton;
    LinearLayout contentLayout;
    InputFieldBuilder inputHelper;
    CircleImageView avatarView;

    /**
     * Makes onWindowFocusChanged move focus to the avatar only on the first focus gain. avatarView
     * already exists by then, because refreshDetails creates it in onResume, which runs before the
     * window gains focus.
     */
    boolean firstFocus = true;
    SwipeRefreshLayout swipeLayout;


    /**
     * productName starts as the intent extra and is replaced on every refreshDetails by the name
     * looked up for productId.
     */
    String productName = "", productCode = "";
    /**
     * productId, inputQuantity and sellerBuyId are overwritten by refreshDetails from the stored
     * row. A sellerBuyId above 0 turns the info row into a link and blocks deletion in
     * confirmDelete.
     */
    long productId = 0, inputId = 0, sellerBuyId = 0;
    double inputQuantity = 0;

    /**
     * One entry per column of the input table, rebuilt on each loadInputColumns call.
     */
    ArrayList<InputField> inputRows = new ArrayList<>();
    static class InputField {
        /**
         * value holds the column's label taken from row id 0, displayValue holds this input's
         * value for the column, and column is the column name.
         */
        String value, displayValue, column;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // getLongExtra yields 0 when the extra is absent, and the check below treats that the same
        // as an unknown input.
        inputId = getIntent().getLongExtra("input_id", 0);
        productName = getIntent().getStringExtra("product_name");
        productCode = getIntent().getStringExtra("product_code");


        if (inputId == 0) {
            AppUtils.showToastRes(R.string.product_not_found);
            finish();
            return;
        }
        title = getString(R.string.input_info);
        inputHelper = new InputFieldBuilder();
        contentLayout = findViewById(R.id.lytAll);
        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        menuButton.setRotation(90);
        fabButton = findViewById(R.id.txtFab);
        fabButton.setText(getString(R.string.ic_edit));
        fabButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);


        swipeLayout = findViewById(R.id.swipe);
        // Pulling the list down runs refreshInputs, which either syncs with the server or reloads
        // locally.
        swipeLayout.setOnRefreshListener(this::refreshInputs);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume makes changes saved in the edit screen show up when the user
        // comes back.
        refreshDetails();
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            avatarView.requestFocus();
            firstFocus = false;
        }
    }

    /**
     * Adds one label/value row, but only for columns whose name contains the uppercase markers
     * TEXT, PHONE or PRICE and that are not in the hidden-columns list. The built-in columns are
     * all lowercase, so none of them pass, and refreshDetails shows those itself.
     */
    void addRow(String key, String value, String id) {
        if (id.contains("TEXT") ||
            id.contains("PHONE")||
                id.contains("PRICE")) {
            ;
        } else return;
        if (HiddenColumnsTable.loadHiddenColumns().contains(id)) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);
        // A label of "0" is replaced by the product unique-code label instead of being shown
        // literally.
        if (key.equals("0")) {
            txtDesc.setText(ProductUtils.productUniqueCodeLabel);
        } else {
            txtDesc.setText(key);
        }
        // An empty value still gets a row: "-" for text and phone columns and "0" for price
        // columns, so every visible column is listed.
        if (value != null && value.length() == 0) {
            if (id.contains("TEXT") || id.contains("PHONE")) {
                edt.setText("-");
            } else {
                edt.setText("0");
            }
            contentLayout.addView(view);
            return;
        }
        // A price is formatted only when every character is a digit. For example, "1500" is shown
        // as the formatted 1500 followed by the currency. Values such as "12.5" or "-3" fail the
        // digit test and are shown as stored followed by the currency.
        if (id.contains("PRICE")) {
            if (value != null && TextUtils.isDigitsOnly(value)) {
                long number = Long.parseLong(value);
                edt.setText(G.getNumberFormat().format(number) + " " + G.getCurrency());
            } else if (value != null) {
                edt.setText(value + " " + G.getCurrency());
            }
        } else if (id.contains("PHONE")) {
            edt.setText(value);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon.setVisibility(View.VISIBLE);
            // For phones the icon is made visible and becomes the tap target that acts on the
            // number.
            AppUtils.setPhoneClickListener(getActivity(), txtIcon, value);
        } else {
            edt.setText(value);
        }
        contentLayout.addView(view);
    }


    /**
     * Without storage permission only the refresh spinner is stopped. A remote sync runs only when the device is
     * online, the premium-server check passes and a user is logged in; otherwise the screen
     * reloads from the local database.
     */
    private void refreshInputs() {
        if (AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            if (AppUtils.isNetworkAvailable() && PremiumStatus.isPremiumServer(getActivity()) && AccountManager.isLoggedIn()) {
                new ServerSync()
                        .setListener(this::syncInputs)
                        .startSync();

            } else {
                refreshDetails();
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Works in two passes. The first pass turns every column of row 0 into a field labelled by
     * that row's cell. The second pass fills each field with this input's value, and addRow then
     * filters and renders the fields in the table's column order.
     */
    void loadInputColumns() {
        inputRows.clear();
        // the row with id 0 holds the label of every column
        String where_query = "select * from input where id = '0';";
        Cursor cursor = G.getDatabase().rawQuery(where_query, null);
        String[] cols = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String str : cols) {
                InputField field = new InputField();
                field.value = AppUtils.getStringColumn(cursor, str);
                field.column = str;
                inputRows.add(field);
            }
        }
        cursor.close();

        // Only rows not flagged as removed are read. If several rows match, the last one wins; if
        // none match, every displayValue stays null.
        String raw_query = "select * from input " +
                "where remove = 0 " +
                "AND input_id = '" + inputId + "' ;";
        cursor = G.getDatabase().rawQuery(raw_query, null);
        while (cursor.moveToNext()) {
            for (InputField field : inputRows) {
                field.displayValue = AppUtils.getStringColumn(cursor, field.column);
            }
        }
        cursor.close();


        for (InputField field : inputRows) {
            addRow(field.value, field.displayValue, field.column);
        }

        // Every reload ends here, so this is where the swipe spinner is stopped after a reload.
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Builds the actions sheet with edit and delete entries. Its image is read from the file
     * "input_<inputId>.jpg" in the image directory and cleared when that file is missing, so an
     * earlier bitmap is never shown.
     */
    void showActionsSheet() {
        BottomSheetBuilder myPopupMenu = new BottomSheetBuilder(this);
        View viewSheet = getLayoutInflater()
                .inflate(R.layout.bottom_sheet_view_customer_buy, null);
        CircleImageView circleFab = viewSheet.findViewById(R.id.imgFab);
        TextView txtFab = viewSheet.findViewById(R.id.txtFab);
        TextView txtTitleEdit = viewSheet.findViewById(R.id.txtEditTitle);
        TextView txtTitleDelet = viewSheet.findViewById(R.id.txtDeletTitle);
        txtTitleEdit.setText(R.string.edit_input);
        txtTitleDelet.setText(R.string.remove_input);

        txtFab.setText(getText(R.string.ic_input));
        String path = G.getInventoryDir();
        File img = new File(path + "input_" + inputId + ".jpg");
        if (img.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
            circleFab.setImageBitmap(myBitmap);
        } else {
            circleFab.setImageBitmap(null);
        }

        viewSheet.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditClicked(myPopupMenu, view));
        viewSheet.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteClicked(myPopupMenu, view));

        myPopupMenu
                .setStyle(2)
                .setContentView(viewSheet)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();

        AppUtils.applyFontsRecursive((ViewGroup) viewSheet);

    }

    /**
     * Without storage permission the sheet just closes. Otherwise the edit screen opens in edit
     * mode, carrying the input id, product id and name.
     */
    private void onEditClicked(BottomSheetBuilder popup, View view) {
        if (!AppUtils.checkStoragePermission(getActivity(), AppUtils.storageRequestCode)) {
            popup.dismiss();
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityAddOrEditInput.class);
        intent.putExtra("editMode", true);
        intent.putExtra("input_id", inputId);
        intent.putExtra("product_id", productId);
        intent.putExtra("product_name", productName);
        startActivity(intent);
        popup.dismiss();
    }

    /**
     * For marketer accounts whose EDIT_IN_OUT_PRICE flag is DENIED, a toast is shown and the
     * sheet stays open. Everyone else reaches confirmDelete, and the sheet is dismissed right
     * after, since the dialog is a separate window.
     */
    private void onDeleteClicked(BottomSheetBuilder popup, View view) {

        if (AccountManager.isMarketer(getActivity())) {
            int state = PermissionFlags.getPermissionState(PermissionFlags.EDIT_IN_OUT_PRICE);
            if (state == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                return;
            }
        }
        confirmDelete();

        popup.dismiss();
    }


    private void openProduct(View view) {
        Intent intent = new Intent(getActivity(), ActivityViewProduct.class);
        intent.putExtra("product_id", productId);
        startActivity(intent);
    }

    /**
     * Opens the details of the withdrawal found for this input in refreshDetails.
     */
    private void openDepositFund(long withdrawId, View v) {
        WithdrawalRepository.openWithdrawalView(this, withdrawId);
    }

    private void openSellerBuy(View view) {
        Intent intent = new Intent(getActivity(), ActivityViewSellerBuy.class);
        intent.putExtra("seller_buy_id", sellerBuyId);
        startActivity(intent);
    }

    /**
     * An input created from a seller purchase cannot be deleted here while that purchase still
     * exists; only a long toast is shown. Once the purchase is recorded as removed, deletion may
     * go ahead.
     */
    void confirmDelete() {
        if (sellerBuyId > 0 && !RemovedRows.isRemoved("seller_buy", sellerBuyId)) {
            AppUtils.showToastWithDuration(getString(R.string.input_insert_by_seller_buy_alert), Toast.LENGTH_LONG);
            return;
        }
        final Dialog dialog;
        LayoutInflater inflater = getLayoutInflater();
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogview = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogview);
        dialog.setCanceledOnTouchOutside(true);
        // Showing a dialog for an activity that is already finishing fails on Android, so the
        // dialog is shown only while the activity is alive. Its views and listeners are still set
        // up either way.
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFontsRecursive((ViewGroup) dialogview);
        TextView txtTitle = dialogview.findViewById(R.id.txtTitle);
        TextView txtDesc = dialogview.findViewById(R.id.txtDesc);
        TextView txtCancel = dialogview.findViewById(R.id.txtNo);
        TextView txtOK = dialogview.findViewById(R.id.txtYes);
        txtTitle.setText(getString(R.string.delet_input_title));
        txtDesc.setText(getString(R.string.delet_input_desc));
        txtOK.setText(getString(R.string.yes));
        txtCancel.setText(getString(R.string.no));

        txtOK.setOnClickListener(view -> deleteInput(dialog, view));

        txtCancel.setOnClickListener(view -> dismissDialog(dialog, view));
    }

    /**
     * Clears the layout and rebuilds the fixed rows in order: image, product, quantity, buy price,
     * fund account, info, date and time. It then adds the custom columns, the bottom total and the
     * employee rows.
     */
    void refreshDetails() {
        contentLayout.removeAllViews();
        // Unlike loadInputColumns, this query does not filter on the remove column.
        String raw_query = "select * from input where input_id = '" + inputId + "' ;";
        Cursor cursor = G.getDatabase().rawQuery(raw_query, null);
        double buy = 0;
        long lastEdit = 0;
        String inputDate = "", inputTime = "";
        String modifyBy = "", insertBy = "";
        String info = "";

        // Each matching row overwrites the fields, so the last row wins. With no match, productId
        // stays 0 and the strings stay empty.
        while (cursor.moveToNext()) {
            productId = AppUtils.getIntColumn(cursor, "product_id");
            inputQuantity = AppUtils.getDoubleColumn(cursor, "input");
            buy = AppUtils.getDoubleColumn(cursor, "buy_price");
            info = AppUtils.getStringColumn(cursor, "info");
            sellerBuyId = AppUtils.getLongColumn(cursor, "seller_buy_id");

            inputDate = AppUtils.getStringColumn(cursor, "input_date");
            inputTime = AppUtils.getStringColumn(cursor, "input_time");

            lastEdit = AppUtils.getLongColumn(cursor, "last_edit_date");
            modifyBy = AppUtils.getStringColumn(cursor, "modify_by_user");
            insertBy = AppUtils.getStringColumn(cursor, "insert_by_user");

        }
        cursor.close();
        productName = ProductUtils.getProductName(productId);
        String unitType = ProductUtils.getUnit(productId + "");
        View viewCircle;
        viewCircle = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        avatarView = viewCircle.findViewById(R.id.img);
        avatarView.setOnClickListener(this);
        TextView txtImg = viewCircle.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        contentLayout.addView(viewCircle);
        new ImageLoader().loadImage(getActivity(), "input_" + inputId, avatarView, lastEdit);

        String desc = InputTable.productNameLabel;
        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        edt.setText("" + productName);
        txtDesc.setText(desc);
        contentLayout.addView(view);
        // Tapping the product name opens that product's screen.
        view.setOnClickListener(this::openProduct);

        desc = getString(R.string.input_amount);
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        // The quantity is formatted and followed by the product's unit, for example 3 and the unit
        // text.
        edt.setText(G.getNumberFormat().format(inputQuantity) + " " + unitType);
        txtDesc.setText(desc);
        contentLayout.addView(view);

        // The label gets a per-unit suffix, because the stored price is for a single unit.
        desc = InputTable.buyPriceLabel +
                "(" + getString(R.string.per) + " " + ProductUtils.getUnit(productId + "") + ")";
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        edt.setText(G.getNumberFormat().format(buy) + " " + G.getCurrency());
        txtDesc.setText(desc);
        // The buy price row is shown to non-marketers, and to marketers only when the VIEW_PRODUCTS_BUY_PRICE
        // permission flag is GRANTED.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == PermissionFlags.GRANTED)
                contentLayout.addView(view);
        } else contentLayout.addView(view);


        // The fund account row appears only when a withdrawal is linked to this input (id above
        // 0). The account name is rendered as HTML and tapping it opens the withdrawal.
        long withdrawId = WithdrawalRepository.getWithdrawalIdByInput(inputId);
        if (withdrawId > 0) {
            long fundId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawId);
            MyCustomTextView textView = new MyCustomTextView(this);
            textView.setDescText(getString(R.string.deposit_from_fund_acc));
            textView.setText(Html.fromHtml(FundAccountHelper.getFundAccName(fundId)));
            textView.setOnClickListener(v -> openDepositFund(withdrawId, v));
            contentLayout.addView(textView);

        }

        desc = InputTable.moreInfoLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        edt.setText("" + info);
        txtDesc.setText(desc);
        contentLayout.addView(view);
        // A linked seller purchase adds a "click to view" suffix and makes the info row open that
        // purchase.
        if (sellerBuyId > 0) {
            edt.append(" - " + getString(R.string.click_for_view));
            view.setOnClickListener(this::openSellerBuy);
        }

        desc = InputTable.inputDateLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        edt.setText("" + inputDate);

        txtDesc.setText(desc);
        contentLayout.addView(view);


        desc = InputTable.inputHourLabel;
        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        edt.setText("" + inputTime);
        txtDesc.setText(desc);
        contentLayout.addView(view);


        // The custom columns are loaded after the fixed rows, so they appear below date and time
        // and above the employee rows.
        loadInputColumns();
        // The total is quantity times unit buy price, for example 4 × 2500 = 10000, shown with the
        // sum label and currency. It is shown even when the buy price row is hidden.
        double totalValue = inputQuantity * buy;
        TextView txtTitleBottom = findViewById(R.id.txtTitleBottom);
        txtTitleBottom.setText(getString(R.string.sum4) + G.getNumberFormat().format(totalValue) + " " + G.getCurrency());

        // Who added and edited the record is shown only for the premium server and non-marketer
        // accounts.
        if (PremiumStatus.isPremiumServer(getActivity()) && !AccountManager.isMarketer(getActivity())) {
            MyCustomTextView txt_add = new MyCustomTextView(this);
            txt_add.setHintAndDescText(getString(R.string.added_by_employee));
            txt_add.setText(insertBy);
            contentLayout.addView(txt_add);
            AppUtils.applyFontsRecursive(txt_add);

            // The editor row is added only when a modifier is recorded and is someone other than
            // the inserter.
            if (modifyBy.length() > 0 && !insertBy.equals(modifyBy)) {
                MyCustomTextView txt_modify = new MyCustomTextView(this);
                txt_modify.setHintAndDescText(getString(R.string.edited_by_employee));
                txt_modify.setText(modifyBy);
                contentLayout.addView(txt_modify);
                AppUtils.applyFontsRecursive(txt_modify);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The edit button opens the same edit screen as the sheet's edit entry, but without the
        // storage permission check. The menu button opens the actions sheet.
        switch (v.getId()) {
            case R.id.txtFab:
                Intent intent = new Intent(getActivity(), ActivityAddOrEditInput.class);
                intent.putExtra("input_id", inputId);
                intent.putExtra("product_name", productName);
                intent.putExtra("product_id", productId);
                intent.putExtra("editMode", true);
                startActivity(intent);
                break;


            case R.id.txtRight:
                showActionsSheet();

                break;
        }
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Soft-deletes the input and asks for the change to be sent to the server. Then it closes the
     * dialog and finishes, so a removed record is never left on screen.
     */
    private void deleteInput(Dialog dialog, View view) {
        InputTable.removeInput(productId + "", inputId + "", true);
        AppUtils.showToastRes(R.string.input_removed);
        dialog.dismiss();
        finish();

    }

    /**
     * Runs after ServerSync finishes. It starts ShopDataSync, and the screen is reloaded through
     * that sync's callback.
     */
    private void syncInputs() {
        new ShopDataSync()
                .setCallback(this::reloadIfPermitted)
                .startSync(getActivity(), false);
    }

    /**
     * Reloads only if storage permission is still granted when the sync completes.
     */
    private void reloadIfPermitted(boolean fromCache) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            refreshDetails();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

}
