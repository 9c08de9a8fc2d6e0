/*
 * Records goods a customer brings back from an earlier sale, and shows or deletes such a return;
 * the customer-side twin of ActivityBackFromBuy. onCreate reads the intent extras to pick a mode:
 * view (an existing back_from_sell_id, read-only) or new (a customer_id or a customer_buy_id is
 * given). buildViews creates the form, and loadForView fills it. In new mode the user picks a
 * product and one of that customer's buys, and updateTotal reads the buy's JSON shopping list to
 * set buyCount and the unit price. save checks the count against buyCount, writes the return,
 * then adjusts the buy, customer pay, customer, stock, product, deposit and fund account records.
 * Deleting a return goes through BackFromSaleDb.revertCustomerBackFromSale, which undoes all of
 * that.
 */
package old.adinapp.supermarket.back_from_sale;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bottomsheet.BottomSheetBuilder;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import app.data.backfromsale.BackFromSaleDb;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.account.AccountManager;

import app.main.NameValueItem;
import app.main.InputConstants;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;

import permission.PermissionFlags;

import app.localdb.RecordWriter;

import beltenor.custom_views.MyCustomDateView;
import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;
import beltenor.custom_views.MyCustomTextView;
import beltenor.AppUtils;
import beltenor.ImageLoader;
import beltenor.my_selector.SelectLauncher;
import beltenor.my_selector.SelectorData;

public class ActivityBackFromSale extends BaseSupermarketActivity {

    MyCustomSpinner statusSpinner;
    MyCustomDateView dateView;
    MyCustomTextView customerView, productView;
    MyCustomTextView buyView;
    MyCustomTextView priceView;
    MyCustomEditText infoEdit, countEdit;
    TextView totalText;
    LinearLayout container;
    CircleImageView photoView;
    /**
     * Unit label of the current product; it falls back to R.string.number when the product has
     * none and is appended to the count and price hints.
     */
    String unitName = "";
    /**
     * backFromSaleId selects the record in view mode; inside save it is replaced by the newly
     * inserted id, which then names the photo file.
     */
    long customerId, productId, backFromSaleId, customerBuyId;
    /**
     * Set once save passes validation, so a second tap cannot insert the return twice.
     */
    boolean saving = false;
    /**
     * readOnly means an existing id is shown, fromCustomer means a new return, and
     * fromCustomerBuy means a customer buy id arrived in the intent, which fixes the buy.
     */
    boolean readOnly = false;
    boolean fromCustomer = false, fromCustomerBuy = false;
    /**
     * The quantity of the product on the chosen buy's shopping list, the upper limit save puts on
     * the returned count.
     */
    double buyCount;
    long lastEditDate = 0;
    /**
     * Cropped image from onActivityResult; while it is null, save writes no photo file.
     */
    Bitmap photoBitmap;

    private void pickImage(View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            PopupDialogs.showImportImagePopup(ActivityBackFromSale.this);
        }
    }

    private void openCustomer(long id, View v) {
        CustomerData.openCustomerView(getActivity(), id);
    }

    private void openProduct(long id, View v) {
        ProductUtils.openProductDetail(getActivity(), id);
    }

    private void openCustomerBuy(long id, View v) {
        CustomerBuyDao.startViewActivity(getActivity(), id);
    }

    /**
     * Picks a product from the general list for a new return without a preset buy; the chosen
     * buy is cleared, so save refuses until pickBuy runs again.
     */
    private void pickProduct(View v) {
        new SelectLauncher().openSelectList(ActivityBackFromSale.this, "product")
                .setSingleListener((id) -> {
                    productId = id;
                    productView.setText(ProductUtils.getProductName(productId));
                    setUnitHints();
                    if (buyView != null) {
                        buyView.setText("");
                    }
                    customerBuyId = 0;
                    buyCount = 0;

                    countEdit.setText("");
                    priceView.setText("");
                });
    }

    /**
     * Used for the product field when the screen was opened with a preset buy; the list shows the
     * products of that buy.
     */
    private void pickBuyProduct(View v) {
        new SelectLauncher().openSelectListWithId(ActivityBackFromSale.this, "customer_buy", customerBuyId)
                .setSingleListener((id) -> {
                    if (id == 0) {
                        AppUtils.showToastRes(R.string.product_not_initialised);
                        return;
                    }
                    productId = id;
                    productView.setText(ProductUtils.getProductName(productId));
                    setUnitHints();
                    countEdit.setText("");
                    updateTotal();
                });
    }

    /**
     * Picks which sale to this customer the return belongs to.
     */
    private void pickBuy(View v) {
        if (productView.getText().length() > 0) {
            new BuyListLauncher(ActivityBackFromSale.this)
                    .setCustomerId(customerId)
                    .setProductId(productId)
                    .setListener(id -> setCustomerBuy(id)).launch();
        } else {
            AppUtils.showToastRes(R.string.select_product_first);
        }
    }

    private void setCustomerBuy(long id) {
        customerBuyId = id;
        buyView.setText(getString(R.string.buy_date_time) + " : " + CustomerBuyDao.getBuyDateTime(customerBuyId));
        updateTotal();
    }

    private void setUnitHints() {
        unitName = ProductUtils.getUnit("" + productId);
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
    }

    private void onDateSelected(int x, String date, String time) {
        if (date != null) {
            dateView.setText(date + " - " + time);
        }
    }

    /**
     * Only a new return is saved from the floating button; in view mode the tap explains that a
     * saved return cannot be edited.
     */
    private void onFabClick(View v) {
        if (fromCustomer) {
            save();
        } else if (readOnly) {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.uneditable), getString(R.string.back_from_sale_customer_cant_edit));
        }
    }

    private void onDeleteClick(BottomSheetBuilder builder, View v) {
        showDeleteDialog();
        builder.dismiss();
    }

    private void onLockedEditClick(BottomSheetBuilder builder, View v) {
        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.uneditable), getString(R.string.back_from_sale_customer_cant_edit));
        builder.dismiss();
    }

    /**
     * Undoes the return through BackFromSaleDb, which gives the goods and the money back to the
     * sale, then closes the dialog and the screen.
     */
    private void onDeleteConfirmed(Dialog dialog, View v) {
        BackFromSaleDb.revertCustomerBackFromSale(backFromSaleId, true);
        AppUtils.showToastRes(R.string.back_from_sell_removed);
        ActivityLists.refreshOnResume = true;
        dialog.dismiss();
        ActivityBackFromSale.this.finish();
    }

    /**
     * Finds the product's entry in the current buy's shopping list and derives buyCount and the
     * displayed total from it; if the list has no entry for the product, nothing changes.
     */
    void updateTotal() {
        String shopList = CustomerBuyDao.getShoppingList(customerBuyId + "");
        JSONArray jar;
        try {
            jar = new JSONArray(shopList);
            for (int j = 0; j < jar.length(); j++) {
                JSONArray jProduct = jar.getJSONArray(j);
                if (AppUtils.getLongFromArray(jProduct, 0) == productId) {
                    double count = AppUtils.getDoubleFromArray(jProduct, 2);
                    double price = AppUtils.getDoubleFromArray(jProduct, 3);
                    // A new return starts with the whole sold quantity and the unit price.
                    if (fromCustomer) {
                        countEdit.setText("" + G.getNumberFormat().format(count));
                        priceView.setText("" + G.getNumberFormat().format(price));
                    }
                    totalText.setText(getString(R.string.all_back_amount) + " : "
                            + G.getNumberFormat().format(countEdit.getDouble() * priceView.getDouble())
                            + " " + G.getCurrency());
                    buyCount = count;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a stored return with every input disabled; the customer, product and buy rows become
     * links to their own screens.
     */
    void loadForView() {
        Cursor cur = G.getDatabase().rawQuery("select * from back_from_sale where back_from_sale_id = ? ;",
                new String[]{"" + backFromSaleId});

        if (cur.getCount() == 0) {
            cur.close();
            AppUtils.showToastRes(R.string.not_found);
            finish();
            return;
        }
        double count = 0, price = 0;
        String dateTime = "", info = "";
        long productId = 0, customerId = 0, buyId = 0;
        int status = 0;
        if (cur.moveToFirst()) {
            customerId = AppUtils.getLongColumn(cur, "customer_id");
            buyId = AppUtils.getLongColumn(cur, "customer_buy_id");
            productId = AppUtils.getLongColumn(cur, "product_id");
            count = AppUtils.getDoubleColumn(cur, "count");
            price = AppUtils.getDoubleColumn(cur, "price");
            dateTime = AppUtils.getStringColumn(cur, "date_time");
            info = AppUtils.getStringColumn(cur, "info");
            status = AppUtils.getIntColumn(cur, "back_pay_status");
            lastEditDate = AppUtils.getLongColumn(cur, "last_edit_date");
        }
        cur.close();

        new ImageLoader().loadImage(getActivity(), "back_from_sale_" + backFromSaleId, photoView, lastEditDate);

        unitName = ProductUtils.getUnit(productId + "");
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);

        countEdit.setSplitMode(false);
        priceView.setSplitMode(false);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        customerView.setText(CustomerData.getCustomerName(customerId) + "");
        productView.setText(ProductUtils.getProductName(productId) + "");
        buyView.setText(CustomerBuyDao.getBuyDateTime(buyId) + "");
        countEdit.setText(G.getNumberFormat().format(count) + " " + unitName);
        priceView.setText(G.getNumberFormat().format(price) + " " + G.getCurrency());
        infoEdit.setText(info + "");
        dateView.setText(dateTime + "");
        totalText.setText(getString(R.string.all_back_amount) + " : " + G.getNumberFormat().format(count * price) + " " + G.getCurrency());
        statusSpinner.setItemToShow(status);

        customerView.setDescText(getString(R.string.click_for_view_customer));
        productView.setDescText(getString(R.string.click_for_view_product));
        buyView.setDescText(getString(R.string.click_for_view_customer_buy));

        long tmpCustomerId = customerId;
        customerView.setOnClickListener(v -> openCustomer(tmpCustomerId, v));
        long tmpProductId = productId;
        productView.setOnClickListener(v -> openProduct(tmpProductId, v));
        long tmpBuyId = buyId;
        buyView.setOnClickListener(v -> openCustomerBuy(tmpBuyId, v));
        dateView.enableClickOpen();
        infoEdit.setEnabled(false);
        priceView.setEnabled(false);
        countEdit.setEnabled(false);
        statusSpinner.disable();
    }

    /**
     * Creates every form field in display order inside container; view and new mode both start
     * from this layout.
     */
    void buildViews() {
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        photoView = imgView.findViewById(R.id.img);
        TextView txtView = imgView.findViewById(R.id.txtImg);
        txtView.setText(getString(R.string.ic_back_from_sell));
        container.addView(imgView);
        photoView.requestFocus();
        if (!readOnly) {
            photoView.setOnClickListener(this::pickImage);
        }

        customerView = new MyCustomTextView(this);
        customerView.setText(CustomerData.getCustomerName(customerId));
        customerView.setDescText(CustomerData.customerNameLabel);
        container.addView(customerView);

        //product
        productView = new MyCustomTextView(this);
        productView.setHintAndDescText(getString(R.string.select_product));
        if (!fromCustomerBuy) {
            productView.setOnClickListener(this::pickProduct);
        } else {
            productView.setOnClickListener(this::pickBuyProduct);
        }
        container.addView(productView);

        //buy
        buyView = new MyCustomTextView(this);
        buyView.setHintAndDescText(getString(R.string.select_buy));
        buyView.setSingleLine(false);
        if (!fromCustomerBuy) {
            buyView.setOnClickListener(this::pickBuy);
            container.addView(buyView);
        } else {
            // With a preset buy its date is shown at once and the row is not clickable; it goes
            // above productView, after the image and customer rows.
            buyView.setText(getString(R.string.buy_date_time) + " : " + CustomerBuyDao.getBuyDateTime(customerBuyId));
            buyView.setOnClickListener(null);
            container.addView(buyView, 2);
        }

        //count
        countEdit = new MyCustomEditText(this);
        countEdit.setInputType(InputConstants.countInputType);
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        countEdit.setMaxLength(21);
        container.addView(countEdit);

        priceView = new MyCustomTextView(this);
        if (!readOnly) {
            priceView.setSplitMode(true);
        }
        // The price is never typed here: it is filled from the buy's shopping list.
        priceView.setEnabled(false);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
        container.addView(priceView);

        //info
        infoEdit = new MyCustomEditText(this);
        infoEdit.setHintAndDescText(getString(R.string.more_info));
        infoEdit.setMaxLength(500);
        infoEdit.clearFocus();
        container.addView(infoEdit);

        //date
        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.date_time_back_from_sale));
        dateView.setTimeVisible(true);
        dateView.setExtraText(AppUtils.getPersianDateTime());
        dateView.setDateListener((x, date, time) -> onDateSelected(x, date, time));
        dateView.setText_color(ContextCompat.getColor(this, R.color.textVeryDark));
        dateView.setText(AppUtils.getPersianDateTime());
        dateView.hideClearIcon();
        container.addView(dateView);

        totalText = findViewById(R.id.txtTitleBottom);
        countEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                totalText.setText(getString(R.string.all_back_amount) + " : "
                        + G.getNumberFormat().format(countEdit.getDouble() * priceView.getDouble())
                        + " " + G.getCurrency());
            }
        });

        // Status 1 takes the amount off the customer's debt; 2 means the money was paid back,
        // which save turns into the extra pay, deposit and fund updates.
        statusSpinner = new MyCustomSpinner(this);
        statusSpinner.setDescText(getString(R.string.money_back_status));
        statusSpinner.setPopupTitle(getString(R.string.money_back_status));
        statusSpinner.addItemWithId(1, getString(R.string.amount_apply_to_debit));
        statusSpinner.addItemWithId(2, getString(R.string.payed));
        container.addView(statusSpinner);
    }

    /**
     * Validates the form, inserts the return and then updates every record it affects, in this
     * order: buy, customer pay, customer, output, product, deposit and fund account, and finally
     * the photo.
     */
    void save() {
        if (saving)
            return;

        if (customerId < 1) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }
        if (productId < 1) {
            AppUtils.showToastRes(R.string.product_not_selected);
            return;
        }
        if (customerBuyId < 1) {
            AppUtils.showToastRes(R.string.buy_list_not_selected);
            return;
        }
        if (countEdit.getDouble() == 0) {
            AppUtils.showToastRes(R.string.number_of_prodyct_not_selected);
            return;
        }
        if (countEdit.getDouble() > buyCount) {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.error), getString(R.string.back_amount_more_them_buy_amount));
            return;
        }

        saving = true;

        double amount = 0;
        boolean willPay = false;
        // Paying the money back needs the sale's paid amount to cover count times price.
        if (statusSpinner.getSelectedId() == 2) {
            if (CustomerBuyDao.getPayAmount("" + customerBuyId) < priceView.getDouble() * countEdit.getDouble()) {
                PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention), getString(R.string.back_from_sale_pay_not_enough_customer));
                saving = false;
                return;
            }
            amount = countEdit.getDouble() * priceView.getDouble();
            willPay = true;
        }
        //insert record
        ArrayList<NameValueItem> backFromSaleList = new ArrayList<>();
        backFromSaleList.add(new NameValueItem("customer_id", customerId + ""));
        backFromSaleList.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
        backFromSaleList.add(new NameValueItem("product_id", productId + ""));
        backFromSaleList.add(new NameValueItem("count", countEdit.getDouble() + ""));
        backFromSaleList.add(new NameValueItem("price", priceView.getDouble() + ""));
        backFromSaleList.add(new NameValueItem("info", infoEdit.getText() + ""));
        backFromSaleList.add(new NameValueItem("date_time", dateView.getText()));
        backFromSaleList.add(new NameValueItem("back_pay_status", statusSpinner.getSelectedId() + ""));

        RecordWriter.insertRecord("back_from_sale", backFromSaleList, true);
        backFromSaleId = BackFromSaleDb.findLastId();

        //remove the returned count from the sale's list
        double amountToRemove = 0;
        String shopList = CustomerBuyDao.getShoppingList(customerBuyId + "");
        JSONArray jar;
        JSONArray jarShopList = new JSONArray();
        try {
            if (shopList != null && shopList.length() > 1) {
                jar = new JSONArray(shopList);
                for (int j = 0; j < jar.length(); j++) {
                    JSONArray jProduct = jar.getJSONArray(j);
                    if (AppUtils.getLongFromArray(jProduct, 0) == productId) {
                        double newCount = AppUtils.getDoubleFromArray(jProduct, 2);
                        amountToRemove = AppUtils.getDoubleFromArray(jProduct, 3) * countEdit.getDouble();

                        JSONArray jProductNew = new JSONArray();
                        jProductNew.put(AppUtils.getLongFromArray(jProduct, 0) + "");
                        jProductNew.put(AppUtils.getTrimmedString(jProduct, 1) + "");
                        jProductNew.put(AppUtils.addDecimals(newCount, -countEdit.getDouble()) + "");
                        jProductNew.put(AppUtils.getDoubleFromArray(jProduct, 3) + "");
                        if (AppUtils.addDecimals(newCount, -countEdit.getDouble()) > 0) {
                            jarShopList.put(jProductNew);
                        }
                    } else {
                        jarShopList.put(jProduct);
                    }
                }
            }
        } catch (JSONException e) {
            // the stored list is written back unchanged
            jarShopList = null;
        }

        //update customer_buy
        ArrayList<NameValueItem> customerBuyEditList = new ArrayList<>();
        customerBuyEditList.add(new NameValueItem("customer_shoping_list", jarShopList != null ? jarShopList.toString() : shopList));
        customerBuyEditList.add(new NameValueItem("buy", AppUtils.addDecimals(CustomerBuyDao.getBuyAmount(customerBuyId + ""), -amountToRemove) + ""));
        if (willPay) {
            customerBuyEditList.add(new NameValueItem("pay", AppUtils.addDecimals(CustomerBuyDao.getPayAmount(customerBuyId + ""), -amount) + ""));
        }
        RecordWriter.updateRecordById("customer_buy", customerBuyEditList, new NameValueItem("customer_buy_id", customerBuyId + ""), false);

        if (willPay) {
            ArrayList<NameValueItem> customerPayEditList = new ArrayList<>();
            // The pay row linked to this sale is lowered by the amount paid back.
            customerPayEditList.add(new NameValueItem("pay", AppUtils.addDecimals(CustomerPay.getPayAmountByBuyId(customerBuyId + ""), -amount) + ""));
            RecordWriter.updateRecordById("customer_pay", customerPayEditList, new NameValueItem("customer_buy_id", customerBuyId + ""), false);
        }

        //update customer
        double[] totals = CustomerData.getBuyPayOffs(customerId);
        ArrayList<NameValueItem> customerEditList = new ArrayList<>();
        customerEditList.add(new NameValueItem("buy", AppUtils.addDecimals(totals[0], -amountToRemove) + ""));
        if (willPay) {
            customerEditList.add(new NameValueItem("pay", AppUtils.addDecimals(totals[1], -amount) + ""));
        }
        RecordWriter.updateRecordById("customer", customerEditList, new NameValueItem("customer_id", customerId + ""), false);

        //update output
        double buyRem = AppUtils.addDecimals(buyCount, -countEdit.getDouble());
        ArrayList<NameValueItem> outputEditWhere = new ArrayList<>();
        outputEditWhere.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
        outputEditWhere.add(new NameValueItem("product_id", productId + ""));
        if (buyRem > 0) {
            ArrayList<NameValueItem> outputEditList = new ArrayList<>();
            outputEditList.add(new NameValueItem("output_count", buyRem + ""));
            RecordWriter.updateRecord("output", outputEditList, outputEditWhere, false);
        } else {
            RecordWriter.markRemovedWhere("output", outputEditWhere, false);
        }

        //update product
        double outputTotal = ProductUtils.getOutputTotal(productId + "");
        ProductUtils.updateOutputTotal(productId, AppUtils.addDecimals(outputTotal, -countEdit.getDouble()));

        //update deposit
        if (willPay) {
            long depositId = DepositTable.getDepositIdByCustomerBuy(customerBuyId);
            long fundId = DepositTable.getFundAccIdByDeposit(depositId);

            ArrayList<NameValueItem> depositEditList = new ArrayList<>();
            depositEditList.add(new NameValueItem("price", AppUtils.addDecimals(DepositTable.getDepositPrice(depositId), -amount) + ""));
            RecordWriter.updateRecordById("deposit", depositEditList, new NameValueItem("deposit_id", depositId + ""), true);

            //update fund acc
            ArrayList<NameValueItem> fundEditList = new ArrayList<>();
            fundEditList.add(new NameValueItem("deposit", AppUtils.addDecimals(FundAccountHelper.getTotalDeposit(fundId), -amount) + ""));
            RecordWriter.updateRecordById("fund_acc", fundEditList, new NameValueItem("fund_acc_id", fundId + ""), false);
        }

        CustomerData.updateTotalsAsync(customerId);
        ProductUtils.refreshProductTotalsAsync(productId);

        try {
            if (photoBitmap != null) {
                AppUtils.saveBitmapJpeg(photoBitmap, G.getDefDir(), "back_from_sale_" + backFromSaleId + ".jpg");
            }
        } catch (Exception exz) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), exz);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.info_saved);
        ActivityBackFromSale.this.finish();
    }

    /**
     * The sheet offered in view mode: one row leads to the delete dialog, the other to the
     * uneditable message.
     */
    void showOptionsSheet() {
        final BottomSheetBuilder builder = new BottomSheetBuilder(this);
        View fabView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView fabIcon = fabView.findViewById(R.id.imgFab);
        TextView fabTxt = fabView.findViewById(R.id.txtFab);
        fabTxt.setText(getText(R.string.ic_back_from_sell));
        File file = new File(G.getDefDir() + "back_from_sale_" + backFromSaleId + ".jpg");

        if (file.exists()) {
            fabIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            new ImageLoader().loadImage(getActivity(), "back_from_sale_" + backFromSaleId, fabIcon, lastEditDate);
        }

        TextView deleteTxt = fabView.findViewById(R.id.title1);
        deleteTxt.setText(getString(R.string.remove));
        TextView deleteIconTxt = fabView.findViewById(R.id.icon1);
        deleteIconTxt.setText(getString(R.string.recycle_bin));
        fabView.findViewById(R.id.lyt_edit).setOnClickListener(v -> onDeleteClick(builder, v));

        TextView editTxt = fabView.findViewById(R.id.txt1);
        editTxt.setText(getString(R.string.edit));
        TextView editIconTxt = fabView.findViewById(R.id.txtIcon1);
        editIconTxt.setText(getString(R.string.ic_edit));
        fabView.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onLockedEditClick(builder, v));

        builder.setStyle(2)
                .setContentView(fabView)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200)
                .setOutDuration(200)
                .show();
        AppUtils.applyFontsRecursive((ViewGroup) fabView);
    }

    void showDeleteDialog() {
        LayoutInflater inflate = getLayoutInflater();

        final Dialog dialog = new Dialog(ActivityBackFromSale.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflate.inflate(R.layout.popup, null);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            dialog.show();
        }

        TextView titleText = dialogView.findViewById(R.id.txtTitle);
        TextView descText = dialogView.findViewById(R.id.txtDesc);
        TextView no = dialogView.findViewById(R.id.txtNo);
        TextView yes = dialogView.findViewById(R.id.txtYes);

        titleText.setText(getString(R.string.remove_back_from_sell));
        descText.setText(getString(R.string.delet_back_from_sell_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));
        yes.setOnClickListener(v -> onDeleteConfirmed(dialog, v));
        no.setOnClickListener(v -> dialog.dismiss());

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    /**
     * Handles the image flow: a source image from request 1 or 2 is sent to UCrop, and the crop
     * result arrives back here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            File mFileTemp = new File(G.tempDir, "POST_IMAGE.jpg");
            String authority = G.getAppContext().getApplicationContext().getPackageName() + ".provider";
            Uri cameraUri = FileProvider.getUriForFile(G.getAppContext(), authority, mFileTemp);
            Uri intentUri = Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop.of(cameraUri, intentUri).withAspectRatio(1, 1).withMaxResultSize(400, 400).start(this);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String mPath = data.getStringExtra("picturePath");
            final Uri selectedImage = Uri.fromFile(new File(mPath));
            Uri intentUri = Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop.of(selectedImage, intentUri).withAspectRatio(1, 1).withMaxResultSize(400, 400).start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Uri selectedImage = UCrop.getOutput(data);
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                photoBitmap = bitmap;
                photoView.setImageBitmap(bitmap);
            } catch (IOException e) {
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_no_transparent);
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.EDIT_BUY_PAY_CUSTOMER) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }
        ActivityListProduct.ready = true;
        customerId = getIntent().getLongExtra("customer_id", 0);
        backFromSaleId = getIntent().getLongExtra("back_from_sell_id", 0);
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);
        // A customer buy id in the intent fixes the buy, and through that buy also the customer.
        fromCustomerBuy = customerBuyId > 0;
        if (fromCustomerBuy) customerId = CustomerBuyDao.getCustomerId(customerBuyId);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setEnabled(false);

        container = findViewById(R.id.lytAll);

        if (backFromSaleId > 0) {
            readOnly = true;
        } else if (customerId > 0) {
            fromCustomer = true;
        }

        findViewById(R.id.fab).setOnClickListener((v) -> onFabClick(v));

        buildViews();
        TextView fabIcon = findViewById(R.id.txtFab);
        // Only view mode shows the menu button that opens the options sheet.
        if (readOnly) {
            this.title = getString(R.string.back_from_sell);
            loadForView();
            fabIcon.setText(getString(R.string.ic_edit));
            findViewById(R.id.txtRight).setVisibility(View.VISIBLE);
            findViewById(R.id.txtRight).setOnClickListener(v -> showOptionsSheet());
        } else {
            this.title = getString(R.string.new_back_from_sell);
            fabIcon.setText(getString(R.string.ic_save));
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SelectorData.clearProducts();
    }
}
