/*
 * Records goods returned to a seller from an earlier purchase, and shows or deletes such a return.
 * onCreate reads the intent extras to pick a mode: view (an existing id, read-only), edit, or new
 * (a seller or a seller buy is given). buildViews then creates the form, and loadForView or
 * loadForEdit fills it. In new mode the user picks a product and one of that seller's buys, and
 * updateTotal reads the buy's JSON shopping list to set buyCount and the unit price. save checks
 * the count against buyCount, writes the return, then adjusts the buy, seller, stock, payment,
 * withdrawal and fund account records; a picked image goes through a square UCrop crop and is
 * saved as a JPEG named after the new record id.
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

import old.adinapp.supermarket.ActivityLists;
import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ActivityListProduct;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;

import withdrawal.WithdrawalRepository;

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

/**
 * All handlers share the form state in these fields: buildViews creates the view fields, and save
 * validates and writes the ids sellerId, productId and sellerBuyId, so every picker must update
 * those ids together with the visible text.
 */
public class ActivityBackFromBuy extends BaseSupermarketActivity {

    MyCustomSpinner statusSpinner;
    MyCustomDateView dateView;
    MyCustomTextView sellerView, productView;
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
     * backFromSaleId selects the record in view or edit mode; inside save it is replaced by the
     * newly inserted id, which then names the photo file.
     */
    long sellerId, productId, backFromSaleId, sellerBuyId;
    /**
     * Set once save passes validation, so a second tap cannot insert the return twice; it is
     * cleared again only on the not-enough-paid path, because a successful save finishes the
     * activity.
     */
    boolean saving = false;
    /**
     * onCreate sets these mode flags: editMode comes from the intent, readOnly means an existing
     * id is shown without edit mode, fromSeller means a new return, and fromSellerBuy means a
     * seller buy id arrived in the intent, which fixes the buy and changes which picker the
     * product field opens.
     */
    boolean editMode = false;
    boolean readOnly = false;
    boolean fromSeller = false, fromSellerBuy = false;
    /**
     * count holds the stored returned count in edit mode; buyCount is the quantity of the product
     * on the chosen buy's shopping list and is the upper limit save puts on the returned count.
     */
    double count = 0, buyCount;
    /**
     * Filled from the back_pay_status column in edit mode.
     */
    double payStatus = 0;
    /**
     * The record's last_edit_date, passed to ImageLoader along with the image key.
     */
    long lastEditDate = 0;
    /**
     * Cropped image from onActivityResult; while it is null, save writes no photo file.
     */
    Bitmap photoBitmap;


    /**
     * Opens the import-image popup only when AppUtils reports the storage permissions as granted;
     * otherwise nothing is shown from here.
     */
    private void pickImage(View v) {
        if (AppUtils.checkStoragePermission(this, AppUtils.storageRequestCode)) {
            PopupDialogs.showImportImagePopup(ActivityBackFromBuy.this);
        }
    }

    /**
     * Used as the seller row's click listener in view mode, with the id captured in loadForView.
     */
    private void openSeller(long id, View v) {
        SellerDb.openSellerView(getActivity(), id);
    }

    private void openProduct(long id, View v) {
        ProductUtils.openProductDetail(getActivity(), id);
    }

    private void openSellerBuy(long id, View v) {
        SellerBuyStore.openBuyView(getActivity(), id);
    }

    /**
     * Picks a product from the general list for a new return without a preset buy, then updates
     * the unit label and the hints to match it.
     */
    private void pickProduct(View v) {
        new SelectLauncher().openSelectList(ActivityBackFromBuy.this, "product")
                .setSingleListener((id) -> {
                    productId = id;
                    productView.setText(ProductUtils.getProductName(productId));
                    unitName = ProductUtils.getUnit("" + productId);
                    // An empty unit string falls back to the generic number label, so the hints
                    // never end with an empty unit.
                    unitName = unitName.length() > 0 ? unitName : getString(R.string.number);
                    if (buyView != null) {
                        buyView.setText("");
                    }
                    // A new product makes the chosen buy invalid: sellerBuyId and buyCount go back
                    // to 0, so save refuses with buy_list_not_selected until pickBuy runs again.
                    sellerBuyId = 0;
                    buyCount = 0;

                    countEdit.setText("");
                    priceView.setText("");
                    priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
                    countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");

                });
    }


    /**
     * Used for the product field when the screen was opened with a preset buy; the selection list
     * is opened with sellerBuyId passed along.
     */
    private void pickSellerBuy(View v) {
        new SelectLauncher().openSelectListWithId(ActivityBackFromBuy.this, "seller_buy", sellerBuyId)
                .setSingleListener((id) -> {
                    // An id of 0 shows product_not_initialised and leaves every field unchanged.
                    if (id == 0) {
                        AppUtils.showToastRes(R.string.product_not_initialised);
                        return;
                    }
                    //calculate buy count
                    String shopList = SellerBuyStore.getShoppingList("" + sellerBuyId);
                    JSONArray jar;
                    try {
                        jar = new JSONArray(shopList);
                        // Each shopping-list entry is itself an array: index 0 is the product id,
                        // 2 the bought count and 3 the unit price. Example: an entry with id 7,
                        // count 5 and price 2000, when productId is 7, sets buyCount to 5 and
                        // shows 2000 through G's number format.
                        for (int j = 0; j < jar.length(); j++) { // get each product
                            //jar product
                            JSONArray jProduct = AppUtils.getJsonArrayAt(jar, j);
                            if (AppUtils.getLongFromArray(jProduct, 0) == productId) {

                                buyCount = AppUtils.getDoubleFromArray(jProduct, 2);

                                double tmp = AppUtils.getDoubleFromArray(jProduct, 3);
                                priceView.setText("" + G.getNumberFormat().format(tmp));
                            }

                        }
                    } catch (JSONException e) {
                        // A malformed list is only printed, so buyCount and the price keep their
                        // previous values.
                        e.printStackTrace();
                    }


                    // The chosen id is stored as productId only after the list scan, so the scan
                    // above matched against the productId held before this pick.
                    productId = id;
                    productView.setText(ProductUtils.getProductName(productId));
                    unitName = ProductUtils.getUnit("" + productId);
                    unitName = unitName.length() > 0 ? unitName : getString(R.string.number);

                    countEdit.setText("");
                    priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
                    countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
                    // Recomputes the total from the buy held in sellerBuyId and the product just
                    // stored.
                    updateTotal();
                });
    }

    /**
     * Picks which purchase from this seller the return belongs to.
     */
    private void pickBuy(View v) {
        // The check reads the product field's text, not productId, so any text shown there counts
        // as a selected product.
        if (productView.getText().length() > 0) {
            // BuyListLauncher is filtered by the current seller and product, and the chosen buy id
            // goes to setSellerBuy.
            new BuyListLauncher(ActivityBackFromBuy.this)
                    .setSellerId(sellerId)
                    .setProductId(productId)
                    .setListener(id -> setSellerBuy(id)).launch();
        } else {
            AppUtils.showToastRes(R.string.select_product_first);
        }

    }

    /**
     * Stores the chosen buy and shows its date and time; updateTotal then takes buyCount and, in
     * new mode, the full bought count and unit price from that buy's list.
     */
    private void setSellerBuy(long id) {
        sellerBuyId = id;
        buyView.setText(getString(R.string.buy_date_time) + " : " + SellerBuyStore.getBuyDateTime(sellerBuyId));
        updateTotal();
    }

    /**
     * The date listener may report a null date, and then the field keeps its text; otherwise date
     * and time are joined with " - " and later stored as date_time by save.
     */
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
        if (fromSeller) {
            save();
        } else if (readOnly) {

            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.uneditable), getString(R.string.back_from_sale_seller_cant_edit));
        }
    }

    private void onMenuClick(View v) {
        showOptionsSheet();
    }

    /**
     * Wired to the options-sheet row labelled R.string.remove: it opens the delete confirmation
     * and closes the sheet.
     */
    private void onEditClick(BottomSheetBuilder builder, View v) {
        showDeleteDialog();
        builder.dismiss();
    }

    /**
     * Wired to the row labelled R.string.edit; it only shows the uneditable message and closes the
     * sheet.
     */
    private void onLockedEditClick(BottomSheetBuilder builder, View v) {

        PopupDialogs.showMessageDialog(getActivity(), getString(R.string.uneditable), getString(R.string.back_from_sale_seller_cant_edit));
        builder.dismiss();
    }

    /**
     * Reverts the return through BackFromSaleDb with true passed, sets the static
     * ActivityLists.refreshOnResume flag, then closes the dialog and the screen.
     */
    private void onDeleteConfirmed(Dialog dialog, View v) {
        BackFromSaleDb.revertSellerBackFromSale(backFromSaleId, true);
        AppUtils.showToastRes(R.string.back_from_buy_removed);
        ActivityLists.refreshOnResume = true;
        dialog.dismiss();
        ActivityBackFromBuy.this.finish();
    }

    private static void onDismissClick(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Finds the product's entry in the current buy's shopping list and derives buyCount and the
     * displayed total from it; if the list has no entry for the product, nothing changes.
     */
    void updateTotal() {
        //calculate buy count
        String shopList = SellerBuyStore.getShoppingList(sellerBuyId + "");
        JSONArray jar;
        try {
            jar = new JSONArray(shopList);
            for (int j = 0; j < jar.length(); j++) { // get each product
                //jar product

                JSONArray jProduct = jar.getJSONArray(j);
                // Matching uses the long at index 0, so only the entry for the selected product is
                // read.
                if (AppUtils.getLongFromArray(jProduct, 0) == productId) {
                    double count = AppUtils.getDoubleFromArray(jProduct, 2);
                    double price = AppUtils.getDoubleFromArray(jProduct, 3);
                    // Only a new return prefills the count with the whole bought quantity and the
                    // unit price; view and edit mode keep the values that loadForView or
                    // loadForEdit put there.
                    if (fromSeller) {
                        countEdit.setText("" + G.getNumberFormat().format(count));
                        priceView.setText("" + G.getNumberFormat().format(price));
                    }

                    // The total is the count field times the price field; for example, 3 and 2000
                    // give 6000 followed by the currency.
                    totalText.setText(getString(R.string.all_back_amount) + " : "
                            + G.getNumberFormat().format(countEdit.getDouble() * priceView.getDouble())
                            + " " + G.getCurrency());
                    // buyCount takes the list's current quantity, so in edit mode it reflects the
                    // buy after earlier returns were already taken off it.
                    buyCount = count;
                }

            }
        } catch (JSONException e) {
            // A parse error is printed and leaves the total and buyCount as they were.
            e.printStackTrace();
        }


    }

    /**
     * Fills the form from the stored return for editing and locks the product, buy, price and
     * status, so the count, info and date are what stays editable.
     */
    void loadForEdit() {
        // The record is looked up by backFromSaleId and only the first row is read.
        Cursor cur = G.getDatabase().rawQuery("select * from back_from_sale where back_from_sale_id = '" + backFromSaleId + "' ;", null);
        double price = 0;
        String dateTime = "", info = "";
        long productId = 0, sellerId = 0, buyId = 0;
        // In edit mode the photo can be replaced through the image picker.
        photoView.setOnClickListener(v -> {
            pickImage(v);
        });
        // With no matching row the locals keep 0 and empty strings, and the form shows those.
        if (cur.moveToFirst()) {
            //select item variables
            sellerId = AppUtils.getLongColumn(cur, "seller_id");
            buyId = AppUtils.getLongColumn(cur, "seller_buy_id");
            productId = AppUtils.getLongColumn(cur, "product_id");
            count = AppUtils.getDoubleColumn(cur, "count");
            price = AppUtils.getDoubleColumn(cur, "price");
            dateTime = AppUtils.getStringColumn(cur, "date_time");
            info = AppUtils.getStringColumn(cur, "info");
            payStatus = AppUtils.getIntColumn(cur, "back_pay_status");

        }

        cur.close();
        unitName = ProductUtils.getUnit(productId + "");
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);

        countEdit.setSplitMode(false);


        priceView.setSplitMode(false);
        sellerView.setText(SellerDb.getSellerName(sellerId) + "");
        productView.setText(ProductUtils.getProductName(productId) + "");
        buyView.setText(SellerBuyStore.getBuyDateTime(buyId) + "");
        countEdit.setText(G.getNumberFormat().format(count) + "");
        priceView.setText(G.getNumberFormat().format(price) + "");
        infoEdit.setText(info + "");
        dateView.setText(dateTime + "");
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        // Removing the click listeners stops the product and buy from being re-picked while
        // editing.
        buyView.setOnClickListener(null);
        productView.setOnClickListener(null);
        sellerView.setDescText(getString(R.string.seller_name));

        buyView.setDescText(getString(R.string.buy_date_time));
        productView.setDescText(getString(R.string.product_name));

        priceView.setEnabled(false);
        // The fields are assigned only here; until now the locals with the same names shadow them.
        this.productId = productId;
        this.sellerBuyId = buyId;
        this.sellerId = sellerId;
        statusSpinner.disable();

        // updateTotal needs productId and sellerBuyId already set to find the buy's entry.
        updateTotal();

    }

    /**
     * Shows a stored return with every input disabled; the seller, product and buy rows become
     * links to their own screens.
     */
    void loadForView() {
        Cursor cur = G.getDatabase().rawQuery("select * from back_from_sale where back_from_sale_id = '" + backFromSaleId + "' ;", null);

        // An id with no row shows not_found and finishes the activity; the return leaves only this
        // method, so onCreate still sets the icon and menu afterwards.
        if (cur.getCount() == 0) {
            cur.close();
            AppUtils.showToastRes(R.string.not_found);
            finish();
            return;
        }
        // This buyCount is a local holding the record's returned count, not the field that save
        // checks.
        double buyCount = 0, price = 0;
        String dateTime = "", info = "";
        long productId = 0, sellerId = 0, buyId = 0;
        int status = 0;
        if (cur.moveToFirst()) {
            //select item variables
            sellerId = AppUtils.getLongColumn(cur, "seller_id");
            buyId = AppUtils.getLongColumn(cur, "seller_buy_id");
            productId = AppUtils.getLongColumn(cur, "product_id");
            buyCount = AppUtils.getDoubleColumn(cur, "count");
            price = AppUtils.getDoubleColumn(cur, "price");
            dateTime = AppUtils.getStringColumn(cur, "date_time");
            info = AppUtils.getStringColumn(cur, "info");
            status = AppUtils.getIntColumn(cur, "back_pay_status");
            lastEditDate = AppUtils.getLongColumn(cur, "last_edit_date");
        }

        cur.close();
        // The photo is loaded under the key back_from_sale_<id>, the same base name save gives the
        // JPEG, with lastEditDate passed along.
        ImageLoader imgLd = new ImageLoader();
        imgLd.loadImage(getActivity(), "back_from_sale_" + backFromSaleId, photoView, lastEditDate);

        unitName = ProductUtils.getUnit(productId + "");
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);

        countEdit.setSplitMode(false);


        priceView.setSplitMode(false);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ") (" + G.getCurrency() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        sellerView.setText(SellerDb.getSellerName(sellerId) + "");
        productView.setText(ProductUtils.getProductName(productId) + "");
        buyView.setText(SellerBuyStore.getBuyDateTime(buyId) + "");
        // Count and price are shown with the unit and currency appended; every field is disabled
        // below and nothing is saved in this mode, so the text is never read back as a number.
        countEdit.setText(G.getNumberFormat().format(buyCount) + " " + unitName);
        priceView.setText(G.getNumberFormat().format(price) + " " + G.getCurrency());
        infoEdit.setText(info + "");
        dateView.setText(dateTime + "");
        // The total comes from the stored values; for example, count 2 and price 1500 show 3000.
        totalText.setText(getString(R.string.all_back_amount) + " : " + G.getNumberFormat().format(buyCount * price) + " " + G.getCurrency());
        statusSpinner.setItemToShow(status);

        sellerView.setDescText(getString(R.string.click_for_view_seller));
        productView.setDescText(getString(R.string.click_for_view_product));
        buyView.setDescText(getString(R.string.click_for_view_seller_buy));

        // Each id is copied into an effectively final local because the lambdas cannot capture
        // locals that are reassigned inside the if above.
        long tmpSellerId = sellerId;
        sellerView.setOnClickListener(v -> openSeller(tmpSellerId, v));
        long tmpProductId = productId;
        productView.setOnClickListener(v -> openProduct(tmpProductId, v));
        long tmpBuyId = buyId;
        buyView.setOnClickListener(v -> openSellerBuy(tmpBuyId, v));
        dateView.enableClickOpen();
        infoEdit.setEnabled(false);
        priceView.setEnabled(false);
        countEdit.setEnabled(false);
        statusSpinner.disable();

    }

    /**
     * Creates every form field in display order inside container; view, edit and new mode all
     * start from this layout.
     */
    void buildViews() {
        // The circular image header becomes child 0 of container and the seller row child 1, and
        // the insert at index 2 below depends on that order.
        View imgView = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        photoView = imgView.findViewById(R.id.img);
        TextView txtView = imgView.findViewById(R.id.txtImg);
        txtView.setText(getString(R.string.ic_back_from_sell));
        container.addView(imgView);
        photoView.requestFocus();

        sellerView = new MyCustomTextView(this);
        // The seller comes only from sellerId read in onCreate, and this row has no click listener
        // in new or edit mode.
        sellerView.setText(SellerDb.getSellerName(sellerId));
        sellerView.setDescText(SellerDb.sellerNameLabel);
        container.addView(sellerView);


        //product
        productView = new MyCustomTextView(this);
        productView.setHintAndDescText(getString(R.string.select_product));

        // With a preset buy the product field opens pickSellerBuy instead of the general product
        // list.
        if (!fromSellerBuy) {
            productView.setOnClickListener(this::pickProduct);
        } else {
            productView.setOnClickListener(this::pickSellerBuy);
        }
        container.addView(productView);

        //buy
        buyView = new MyCustomTextView(this);
        buyView.setHintAndDescText(getString(R.string.select_buy));
        buyView.setSingleLine(false);
        if (!fromSellerBuy) {
            buyView.setOnClickListener(this::pickBuy);
            container.addView(buyView);
        } else {
            // With a preset buy its date is shown at once and the row is not clickable; inserting
            // at index 2 puts it above productView, after the image and seller rows.
            buyView.setText(getString(R.string.buy_date_time) + " : " + SellerBuyStore.getBuyDateTime(sellerBuyId));
            buyView.setOnClickListener(null);
            container.addView(buyView, 2);
        }

        //  count edit
        countEdit = new MyCustomEditText(this);
        // The count accepts decimal input, since returns can be fractional quantities of a unit.
        countEdit.setInputType(InputConstants.countInputType);
        countEdit.setMaxLength(10);
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        countEdit.setMaxLength(21);

        container.addView(countEdit);

        priceView = new MyCustomTextView(this);
        // Split mode is set only outside read-only mode; both load methods turn it off again
        // before filling values.
        if (!readOnly) {
            priceView.setSplitMode(true);
        }

        // The price is never typed here: the field stays disabled and is filled from the buy's
        // shopping list.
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
        // A new return defaults to the current date and time from AppUtils.
        dateView.setText(AppUtils.getPersianDateTime());

        dateView.hideClearIcon();
        container.addView(dateView);

        // The total is shown in the activity's bottom title view, not in container.
        totalText = findViewById(R.id.txtTitleBottom);
        countEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Recomputes the total after every count edit from the two fields' numeric values,
            // without rereading the shopping list.
            @Override
            public void afterTextChanged(Editable editable) {
                totalText.setText(getString(R.string.all_back_amount) + " : "
                        + G.getNumberFormat().format(countEdit.getDouble() * priceView.getDouble())
                        + " " + G.getCurrency());
            }
        });

        // The status has two ids, 1 labelled amount_apply_to_debit and 2 amount_recived; save
        // treats 2 as a money refund, which triggers the extra payment updates.
        statusSpinner = new MyCustomSpinner(this);
        statusSpinner.setDescText(getString(R.string.money_back_status));
        statusSpinner.setPopupTitle(getString(R.string.money_back_status));
        statusSpinner.addItemWithId(1, getString(R.string.amount_apply_to_debit));
        statusSpinner.addItemWithId(2, getString(R.string.amount_recived));
        container.addView(statusSpinner);

    }

    /**
     * Validates the form, inserts the return and then updates every record it affects, in this
     * order: buy, seller pay, seller, input, product, withdrawal and fund account, and finally the
     * photo.
     */
    void save() {

        if (saving)
            return;

        // Checks run in the order seller, product, buy, nonzero count, then count not above
        // buyCount; each failure shows a message and returns before saving is set.
        if (sellerId < 1) {
            AppUtils.showToastRes(R.string.customer_not_selected);
            return;
        }
        if (productId < 1) {
            AppUtils.showToastRes(R.string.product_not_selected);
            return;
        }
        if (sellerBuyId < 1) {
            AppUtils.showToastRes(R.string.buy_list_not_selected);
            return;
        }


        if (countEdit.getDouble() == 0) {
            AppUtils.showToastRes(R.string.number_of_prodyct_not_selected);
            return;
        }

        // Example: with buyCount 5, a count of 6 is refused and 5 passes.
        if (countEdit.getDouble() > buyCount) {
            PopupDialogs.showMessageDialog(getActivity(), getString(R.string.error), getString(R.string.back_amount_more_them_buy_amount));
            return;
        }

        saving = true;

        double amount = 0;
        boolean willPay = false;
        // Status id 2 needs the buy's paid amount to cover count times price; for example, paid
        // 3000 against 2 × 2000 = 4000 is refused. Otherwise amount becomes the refund, and
        // willPay drives the pay, withdrawal and fund updates below.
        if (statusSpinner.getSelectedId() == 2) {
            if (SellerBuyStore.getPayAmount("" + sellerBuyId) < priceView.getDouble() * countEdit.getDouble()) {
                PopupDialogs.showMessageDialog(getActivity(), getString(R.string.attention), getString(R.string.back_from_sale_pay_not_enough_seller));
                saving = false;
                return;
            }
            amount = countEdit.getDouble() * priceView.getDouble();
            willPay = true;
        }
        //insert record
        ArrayList<NameValueItem> backFromSaleList = new ArrayList<>();
        // Numbers are stored as Java double strings, such as 2.0, not as the formatted display
        // text.
        backFromSaleList.add(new NameValueItem("seller_id", sellerId + ""));
        backFromSaleList.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
        backFromSaleList.add(new NameValueItem("product_id", productId + ""));
        backFromSaleList.add(new NameValueItem("count", countEdit.getDouble() + ""));
        backFromSaleList.add(new NameValueItem("price", priceView.getDouble() + ""));
        backFromSaleList.add(new NameValueItem("info", infoEdit.getText() + ""));
        backFromSaleList.add(new NameValueItem("date_time", dateView.getText()));
        backFromSaleList.add(new NameValueItem("back_pay_status", statusSpinner.getSelectedId() + ""));

        // The new id is read through BackFromSaleDb.findLastId right after the insert and later
        // names the photo file.
        RecordWriter.insertRecord("back_from_sale", backFromSaleList, true);
        backFromSaleId = BackFromSaleDb.findLastId();

        //remove buy product
        double amountToRemove = 0;
        // The buy's shopping list is rebuilt into jarShopList without the returned quantity.
        String shopList = SellerBuyStore.getShoppingList(sellerBuyId + "");
        JSONArray jar;
        JSONArray jarShopList = new JSONArray();
        try {
            // When the stored list is null or shorter than two characters, no entry is copied, so
            // jarShopList stays empty when it is written below.
            if (shopList != null && shopList.length() > 1) {
                jar = new JSONArray(shopList);
                for (int j = 0; j < jar.length(); j++) { // get each product
                    //jar product
                    JSONArray jProduct = jar.getJSONArray(j);
                    // Example: the matching entry with count 5 and price 2000, returning 2,
                    // becomes count 3 and sets amountToRemove to 4000; returning all 5 leaves 0,
                    // so the entry is dropped. Other entries are copied unchanged.
                    if (AppUtils.getLongFromArray(jProduct, 0) == productId) {

                        double newCount = AppUtils.getDoubleFromArray(jProduct, 2);
                        amountToRemove = AppUtils.getDoubleFromArray(jProduct, 3) * countEdit.getDouble();

                        JSONArray jProductNew = new JSONArray();
                        // The rewritten entry keeps the same four positions but stores every value
                        // as a string.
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

        //update seller_buy
        ArrayList<NameValueItem> sellerBuyEditList = new ArrayList<>();
        sellerBuyEditList.add(new NameValueItem("seller_shoping_list", jarShopList != null ? jarShopList.toString() : shopList));
        // The buy's total drops by amountToRemove, which uses the list's unit price rather than
        // the price field.
        sellerBuyEditList.add(new NameValueItem("buy", AppUtils.addDecimals(SellerBuyStore.getBuyAmount(sellerBuyId + ""), -amountToRemove) + ""));
        if (willPay) {
            sellerBuyEditList.add(new NameValueItem("pay", AppUtils.addDecimals(SellerBuyStore.getPayAmount(sellerBuyId + ""), -amount) + ""));
        }
        RecordWriter.updateRecordById("seller_buy", sellerBuyEditList, new NameValueItem("seller_buy_id", sellerBuyId + ""), false);

        if (willPay) {
            ArrayList<NameValueItem> sellerPayEditList = new ArrayList<>();
            // For a refund, the pay row linked to this buy is lowered by the refunded amount.
            sellerPayEditList.add(new NameValueItem("pay", AppUtils.addDecimals(SellerPayDao.getPayTotalByBuyId(sellerBuyId + ""), -amount) + ""));
            RecordWriter.updateRecordById("seller_pay", sellerPayEditList, new NameValueItem("seller_buy_id", sellerBuyId + ""), false);

        }

        //update seller

        double[] prices = SellerDb.getSellerTotals(sellerId);
        ArrayList<NameValueItem> sellerEditList = new ArrayList<>();
        // getSellerTotals gives buy at index 0 and pay at index 1; the seller's buy total drops by
        // amountToRemove and, for a refund, the pay total drops by amount.
        sellerEditList.add(new NameValueItem("buy", AppUtils.addDecimals(prices[0], -amountToRemove) + ""));
        if (willPay) {
            sellerEditList.add(new NameValueItem("pay", AppUtils.addDecimals(prices[1], -amount) + ""));
        }
        RecordWriter.updateRecordById("seller", sellerEditList, new NameValueItem("seller_id", sellerId + ""), false);


        //update input
        double buyRem = AppUtils.addDecimals(buyCount, -countEdit.getDouble());
        // buyRem is the bought quantity left after the return: 5 − 2 = 3 rewrites the input row
        // for this buy and product to 3, while 5 − 5 = 0 marks that row removed.
        if (buyRem > 0) {
            ArrayList<NameValueItem> inputEditList = new ArrayList<>();
            inputEditList.add(new NameValueItem("input", buyRem + ""));

            ArrayList<NameValueItem> inputEditWhere = new ArrayList<>();
            inputEditWhere.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
            inputEditWhere.add(new NameValueItem("product_id", productId + ""));

            RecordWriter.updateRecord("input", inputEditList, inputEditWhere, false);
        } else {
            ArrayList<NameValueItem> inputEditWhere = new ArrayList<>();
            inputEditWhere.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
            inputEditWhere.add(new NameValueItem("product_id", productId + ""));
            RecordWriter.markRemovedWhere("input", inputEditWhere, false);

        }

        //update product
        double inputTotal = ProductUtils.getInputTotal(productId + "");
        ArrayList<NameValueItem> productEditList = new ArrayList<>();
        // The product's input total is lowered by the returned count; for example, 40 − 2 gives
        // 38.
        productEditList.add(new NameValueItem("input", AppUtils.addDecimals(inputTotal, -countEdit.getDouble()) + ""));

        ArrayList<NameValueItem> productEditWhere = new ArrayList<>();
        productEditWhere.add(new NameValueItem("product_id", productId + ""));
        RecordWriter.updateRecord("product", productEditList, productEditWhere, false);


        //update withdrawal
        if (willPay) {
            // The withdrawal tied to this buy is looked up first so its fund account id can be
            // read before its price is lowered by the refund.
            long withdrawalId = WithdrawalRepository.getWithdrawalIdBySellerBuy(sellerBuyId);
            long fundId = WithdrawalRepository.getFundAccIdByWithdrawal(withdrawalId);

            ArrayList<NameValueItem> withdrawalEditList = new ArrayList<>();
            withdrawalEditList.add(new NameValueItem("price", AppUtils.addDecimals(WithdrawalRepository.getWithdrawalPrice(withdrawalId), -amount) + ""));

            ArrayList<NameValueItem> withdrawalEditWhere = new ArrayList<>();
            withdrawalEditWhere.add(new NameValueItem("withdrawal_id", withdrawalId + ""));

            RecordWriter.updateRecord("withdrawal", withdrawalEditList, withdrawalEditWhere, true);

            //update fund acc
            ArrayList<NameValueItem> fundEditList = new ArrayList<>();
            // The fund account's withdrawal total drops by the same refunded amount.
            double falWithdrawal = FundAccountHelper.getTotalWithdrawal(fundId);

            fundEditList.add(new NameValueItem("withdrawal", AppUtils.addDecimals(falWithdrawal, -amount) + ""));
            RecordWriter.updateRecordById("fund_acc", fundEditList, new NameValueItem("fund_acc_id", fundId + ""), false);
        }


        // A failed image save is reported and shown, but the records written above stay as they
        // are and the success toast still follows.
        try {
            //save image
            if (photoBitmap != null) {
                AppUtils.saveBitmapJpeg(photoBitmap, G.getDefDir(), "back_from_sale_" + backFromSaleId + ".jpg");
            }
        } catch (Exception exz) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), exz);
            AppUtils.showToastRes(R.string.error_in_save_image);
        }

        AppUtils.showToastRes(R.string.info_saved);
        ActivityBackFromBuy.this.finish();
    }

    /**
     * Builds the bottom sheet offered in view mode: the header shows the saved JPEG when it exists
     * in G's default directory, otherwise ImageLoader's copy, and two rows lead to the delete
     * dialog or to the uneditable message.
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
            ImageLoader imgLd = new ImageLoader();
            imgLd.loadImage(getActivity(), "back_from_sale_" + backFromSaleId, fabIcon, lastEditDate);
        }

        TextView deleteTxt = fabView.findViewById(R.id.title1);
        deleteTxt.setText(getString(R.string.remove));

        TextView deleteIconTxt = fabView.findViewById(R.id.icon1);
        deleteIconTxt.setText(getString(R.string.recycle_bin));

        View deleteLyt = fabView.findViewById(R.id.lyt_edit);
        deleteLyt.setOnClickListener(v -> onEditClick(builder, v));

        TextView editTxt = fabView.findViewById(R.id.txt1);
        editTxt.setText(getString(R.string.edit));

        TextView editIcontxt = fabView.findViewById(R.id.txtIcon1);
        editIcontxt.setText(getString(R.string.ic_edit));

        View editLyt = fabView.findViewById(R.id.lyt_add_field);
        editLyt.setOnClickListener(v -> onLockedEditClick(builder, v));
        builder.setStyle(2)
                .setContentView(fabView)
                .setHeight(-2)
                .setCancelable(true)
                .setInInterpolator(new DecelerateInterpolator())
                .setOutInterpolator(new DecelerateInterpolator())
                .setInDuration(200) // for customize the show animation duration
                .setOutDuration(200) // for customize the dismiss animation duration

                .show();
        // Fonts are applied to the sheet's views after it is shown.
        AppUtils.applyFontsRecursive((ViewGroup) fabView);
    }

    /**
     * Asks for confirmation before deleting; the dialog is shown only while the activity is not
     * finishing, and its texts and listeners are set either way.
     */
    void showDeleteDialog() {
        LayoutInflater inflate = getLayoutInflater();

        final Dialog dialog = new Dialog(ActivityBackFromBuy.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflate.inflate(R.layout.popup, null);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            dialog.show();
        }


        TextView taleText = dialogView.findViewById(R.id.txtTitle);
        TextView descText = dialogView.findViewById(R.id.txtDesc);
        TextView no = dialogView.findViewById(R.id.txtNo);
        TextView yes = dialogView.findViewById(R.id.txtYes);

        taleText.setText(getString(R.string.delet_back_from_buy_title));
        descText.setText(getString(R.string.delet_back_from_buy_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));
        // Yes deletes and closes the screen; no only closes the dialog.
        yes.setOnClickListener(v -> onDeleteConfirmed(dialog, v));
        no.setOnClickListener(v -> onDismissClick(dialog, v));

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
            // Request 1 crops the file POST_IMAGE.jpg in G.tempDir, passed through a FileProvider
            // uri built from the package name plus ".provider".
            File mFileTemp = new File(G.tempDir, "POST_IMAGE.jpg");
            Uri intentUri;


            String authority = G.getAppContext().getApplicationContext().getPackageName() + ".provider";
            Uri cameraUri = FileProvider.getUriForFile(G.getAppContext(),
                    authority, mFileTemp);

            intentUri = Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(cameraUri, intentUri);
            // Both sources crop to a 1:1 ratio at most 400 by 400 pixels into CROP_IMAGE.jpg in
            // the cache directory, replacing any earlier crop.
            uCrop = uCrop.withAspectRatio(1, 1);
            uCrop = uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);


        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            // Request 2 takes the source file path from the picturePath extra.
            String mPath = data.getStringExtra("picturePath");
            final Uri selectedImage = Uri.fromFile(new File(mPath));
            Uri intentUri;
            intentUri = Uri.fromFile(new File(this.getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(selectedImage, intentUri);
            uCrop = uCrop.withAspectRatio(1, 1);
            uCrop = uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);


        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // UCrop.getOutput gives the cropped file, which is loaded into photoBitmap for save
            // and shown in photoView; a failed read is reported and leaves the earlier bitmap.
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
        // Marketer accounts without the ADD_EDIT_SELLER permission are turned away before any view
        // is built.
        if (AccountManager.isMarketer(getActivity())) {
            if (PermissionFlags.getPermissionState(PermissionFlags.ADD_EDIT_SELLER) == PermissionFlags.DENIED) {
                AppUtils.showToastRes(R.string.no_permission);
                finish();
                return;
            }
        }
        ActivityListProduct.ready = true;
        sellerId = getIntent().getLongExtra("seller_id", 0);
        backFromSaleId = getIntent().getLongExtra("back_from_buy_id", 0);
        editMode = getIntent().getBooleanExtra("edit_mode", false);
        sellerBuyId = getIntent().getLongExtra("seller_buy_id", 0);
        // A seller buy id in the intent fixes the buy, and through that buy's seller it also sets
        // sellerId.
        fromSellerBuy = sellerBuyId > 0;
        if (fromSellerBuy) sellerId = SellerBuyStore.getBuySellerId(sellerBuyId);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setEnabled(false);

        container = findViewById(R.id.lytAll);

        // Edit mode wins over view mode; a return with neither an id nor a seller sets none of the
        // flags, so the button saves nothing.
        if (editMode) {
            readOnly = false;
            fromSeller = false;
        } else if (backFromSaleId > 0) {
            readOnly = true;
        } else if (sellerId > 0) {
            fromSeller = true;
        }


        findViewById(R.id.fab).setOnClickListener((v) -> onFabClick(v));

        // buildViews must run before loadForView or loadForEdit, because those methods fill the
        // views it creates.
        buildViews();
        TextView fabIcon = findViewById(R.id.txtFab);
        // Only view mode shows the menu button that opens the options sheet.
        if (readOnly) {
            this.title = getString(R.string.back_from_buy);
            loadForView();
            fabIcon.setText(getString(R.string.ic_edit));
            findViewById(R.id.txtRight).setVisibility(View.VISIBLE);
            findViewById(R.id.txtRight).setOnClickListener((v -> {
                onMenuClick(v);
            }));
        } else if (editMode) {
            this.title = getString(R.string.back_from_buy_edit);
            fabIcon.setText(getString(R.string.ic_save));
            loadForEdit();
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        } else {
            this.title = getString(R.string.new_back_from_buy);
            fabIcon.setText(getString(R.string.ic_save));
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Clears the selector's product data each time the activity pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
        SelectorData.clearProducts();
    }

    /**
     * Every window focus change moves focus to priceView, which buildViews has created by then.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        priceView.requestFocus();
    }
}
