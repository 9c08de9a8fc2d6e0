/*
 * Reads and maintains the product table and builds the Android views and dialogs that present
 * product data. Small lookup methods run single-row queries, and moveToLast takes the last
 * matching row. Totals, averages and stock are summed from the input and output tables. Stored
 * totals can be rebuilt from those ledgers in the foreground or in the background. Inventory and
 * expiry alerts run as a chain: a background load fills a static id list, the notify step compares
 * its size with a count kept from the previous run, and it shows a dialog only when that count
 * changed. Dismissing the dialog starts the expiry check. The table keeps a row with id 0 that
 * holds each column's label, which is why most list queries filter on id > 0.
 */
package old.adinapp.supermarket.product.product;

import static beltenor.AppUtils.addDecimals;
import static beltenor.AppUtils.getDoubleColumn;
import static beltenor.AppUtils.getIntColumn;
import static beltenor.AppUtils.getLongColumn;
import static beltenor.AppUtils.getStringColumn;
import static beltenor.AppUtils.parseDigitsLong;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;
import app.main.NameValueItem;
import app.main.ObjectAutoCompleteAdapter;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.category.CategoryDao;

import withdrawal.WithdrawalRepository;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;

public class ProductUtils {
    /**
     * These labels are resolved once, when the class is first loaded, so G.getAppContext() must
     * already answer by then. A later change of language is not picked up until the process
     * restarts.
     */
    public static final String productCodeLabel = G.getAppContext().getString(R.string.product_code);
    public static final String productNameLabel = G.getAppContext().getString(R.string.product_name);
    public static final String productGroupLabel = G.getAppContext().getString(R.string.product_group);
    public static final String allInputLabel = G.getAppContext().getString(R.string.all_input_amount);
    public static final String allOutputLabel = G.getAppContext().getString(R.string.all_output_amount);
    public static final String countUnitLabel = G.getAppContext().getString(R.string.count_unit);
    public static final String buyPriceLabel = G.getAppContext().getString(R.string.buy_price);
    public static final String sellPriceLabel = G.getAppContext().getString(R.string.sell_price);
    public static final String barcodeLabel = G.getAppContext().getString(R.string.barcode);
    public static final String moreInfoLabel = G.getAppContext().getString(R.string.more_info);
    public static final String expireDateLabel = G.getAppContext().getString(R.string.expire_date);
    public static final String expireDateTypeLabel = G.getAppContext().getString(R.string.expire_date_type);
    public static final String expireAlertLabel = G.getAppContext().getString(R.string.if_expire_date_less_alert_me);
    public static final String inventoryAlertLabel = G.getAppContext().getString(R.string.if_inventory_less_alert_me);
    public static final String productUniqueCodeLabel = G.getAppContext().getString(R.string.procust_uniq_code);
    public static int defaultFlag = 1;
    /**
     * This list is filled by loadLowInventoryIds on the background runnable and read by
     * notifyLowInventory in the callback, so the notify step depends on the load having finished.
     */
    static ArrayList<Long> lowInventoryIds;
    /**
     * This value is overwritten for every product row that getExpiringProductIds examines, and
     * holds only the threshold of the last row it checked.
     */
    static int expireThreshold;
    static ArrayList<Long> expiringIds;
    /**
     * It is compared with each row's expiry_date_type to choose between the day-based date helper
     * and the Gregorian Calendar branch. If it is never assigned it stays 0, the same as the
     * column's default.
     */
    public static int expiryTypeDay;

    /**
     * Stock is the stored input total minus the stored output total, combined by addDecimals. For
     * example, input 12 and output 9 give 3. An unknown id leaves both at 0 and returns 0.
     */
    public static double getStock(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        double input = 0, output = 0;
        if (cursor.moveToLast()) {
            input = getDoubleColumn(cursor, "input");
            output = getDoubleColumn(cursor, "output");
        }
        cursor.close();
        return addDecimals(input, -output);
    }

    public static double getOutputTotal(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        double output = 0;
        if (cursor.moveToLast()) {
            output = getDoubleColumn(cursor, "output");
        }
        cursor.close();
        return output;
    }

    public static String getExpiryDate(long productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "expiry_date" + " FROM product WHERE " + "product_id" + " = '" + productId + "' LIMIT 1 ;", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "expiry_date");
        }
        cursor.close();
        return txt;
    }

    /**
     * If the table holds no rows at all, the result is "1". Ordering by id takes the most recently
     * inserted row, not the largest product_id.
     */
    public static String getLastProductId() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product ORDER BY id DESC LIMIT 1;", null);
        String id = "1";
        if (cursor.moveToLast()) {
            id = getStringColumn(cursor, "product_id");
        }
        cursor.close();
        return id;
    }

    public static long getLastProductIdLong() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product ORDER BY id DESC LIMIT 1;", null);
        long id = 1;
        if (cursor.moveToLast()) {
            id = getLongColumn(cursor, "product_id");
        }
        cursor.close();
        return id;
    }

    /**
     * "bar_code" always comes first. Other columns are added only when their name holds "BARCODE"
     * in upper case, because String.contains is case-sensitive. A column created by
     * addProductColumn("BARCODE", ...) is named like BARCODE123456, so it is picked up here.
     */
    public static ArrayList<String> getBarcodeColumns() {
        ArrayList<String> list = new ArrayList<>();
        list.add("bar_code");
        // The query is used only for its column names, and the cursor is closed before the loop.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product", null);
        String[] cols = cursor.getColumnNames();
        cursor.close();
        for (String colName : cols) {
            if (colName.contains("BARCODE")) {
                list.add(colName);
            }
        }
        return list;
    }

    /**
     * Returns the buy price weighted by quantity over non-removed input rows. Rows (price 10, qty
     * 2) and (price 16, qty 1) give sumPrice 36 and sumInput 3, so the result is 12. A product
     * with no rows, or with quantities that sum to 0, returns 0 rather than dividing by zero.
     */
    public static double getAverageBuyPrice(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "buy_price" + " , " + "input" + " FROM input WHERE " + "product_id" + " = ? AND remove = " + "0", new String[]{productId});
        double price;
        double input;
        double sumPrice = 0, sumInput = 0;
        while (cursor.moveToNext()) {
            price = getDoubleColumn(cursor, "buy_price");
            input = getDoubleColumn(cursor, "input");
            sumInput = sumInput + input;
            sumPrice = sumPrice + (price * input);
        }
        cursor.close();
        return (sumInput != 0) ? sumPrice / sumInput : 0;
    }

    /**
     * Uses the same weighted average as getAverageBuyPrice, over output rows with output_count as
     * the weight. The variable named input here holds the output quantity.
     */
    public static double getAverageSellPrice(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "sell_price" + " , " + "output_count" + " FROM output WHERE " + "product_id" + " = ? AND remove = " + "0", new String[]{productId});
        double price;
        double input;
        double sumPrice = 0, sumInput = 0;
        while (cursor.moveToNext()) {
            price = getDoubleColumn(cursor, "sell_price");
            input = getDoubleColumn(cursor, "output_count");
            sumInput = sumInput + input;
            sumPrice = sumPrice + (price * input);
        }
        cursor.close();
        return (sumInput != 0) ? sumPrice / sumInput : 0;
    }

    public static double getBuyPrice(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        double buyPrice = 0;
        if (cursor.moveToLast()) {
            buyPrice = getDoubleColumn(cursor, "buy_price");
        }
        cursor.close();
        return buyPrice;
    }

    public static String getProductCode(long productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_code" + " FROM product WHERE " + "product_id" + " = '" + productId + "' LIMIT 1;", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "product_code");
        }
        cursor.close();
        return txt;
    }

    /**
     * Returns 0 for a null name or when no non-removed product has this exact name. Single quotes
     * are doubled so a name such as O'Neil stays inside the SQL literal.
     */
    public static long findProductIdByName(String name) {
        if (name == null) {
            return 0;
        }
        long id = 0;
        name = name.replace("'", "''");
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_id" + " FROM product WHERE " + "name" + " = '" + name + "' AND remove = " + "0" + "  LIMIT 1;", null);

        if (cursor.moveToLast()) {
            // The column is read as an int and widened to long.
            id = getIntColumn(cursor, "product_id");
        }
        cursor.close();
        return id;
    }

    public static String getProductInfo(long productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "info" + " FROM product WHERE " + "product_id" + " = '" + productId + "' LIMIT 1 ;", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "info");
        }
        cursor.close();
        return txt;
    }

    /**
     * Returns {input sum, output sum} from the ledger rows, not from the stored totals in the
     * product table. When both bounds are 0 every row counts. Otherwise a row counts when
     * startDate <= date <= endDate, with both ends inclusive. With startDate 0 and endDate
     * nonzero, every row up to endDate counts.
     */
    public static double[] getInputOutputTotalsInRange(String productId, long startDate, long endDate) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "input_date" + " , " + "input" + " FROM input WHERE " + "product_id" + " = ? AND remove = " + "0", new String[]{productId});
        double input;
        double output = 0;
        long date;
        double sumInput = 0, sumOutput = 0;
        while (cursor.moveToNext()) {
            // The stored date string is turned into a number by parseDigitsLong, so the bounds
            // must be given in that same numeric form for the comparison to mean anything.
            date = AppUtils.parseDigitsLong(getStringColumn(cursor, "input_date"));
            input = getDoubleColumn(cursor, "input");
            if (startDate == 0 && endDate == 0) {
                sumInput = sumInput + input;
            } else if (endDate >= date && startDate <= date) {
                sumInput = sumInput + input;
            }
        }
        cursor.close();
        cursor = G.getDatabase().rawQuery("SELECT " + "output_date" + " , " + "output_count" + " FROM output WHERE " + "product_id" + " = ? AND remove = " + "0", new String[]{productId});
        while (cursor.moveToNext()) {
            date = parseDigitsLong(getStringColumn(cursor, "output_date"));
            output = getDoubleColumn(cursor, "output_count");
            if (startDate == 0 && endDate == 0) {
                sumOutput = sumOutput + output;
            } else if (endDate >= date && startDate <= date) {
                sumOutput = sumOutput + output;
            }
        }
        cursor.close();
        return new double[]{sumInput, sumOutput};
    }

    public static String getProductName(long productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "name" + " FROM product WHERE " + "product_id" + " = '" + productId + "' LIMIT 1 ;", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "name");
        }
        cursor.close();
        return txt;
    }

    public static String getProductNameById(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "name" + " FROM product WHERE " + "product_id" + " = ? LIMIT 1 ;", new String[]{productId});
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "name");
        }
        cursor.close();
        return txt;
    }

    public static double getSellPrice(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        double price = 0;
        if (cursor.moveToLast()) {
            price = getDoubleColumn(cursor, "sell_price");
        }
        cursor.close();
        return price;
    }

    public static String getUnit(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "unit");
        }

        cursor.close();
        return txt;
    }

    /**
     * Both a null and an empty stored unit fall back to defaultUnit, and so does an unknown
     * product.
     */
    public static String getUnitOrDefault(String productId, String defaultUnit) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "unit" + " FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "unit");
        }

        cursor.close();
        if (txt != null && txt.length() > 0) {
            return txt;
        } else {
            return defaultUnit;
        }
    }

    /**
     * Unlike findProductIdByName, this query does not exclude removed rows or row 0.
     */
    public static String getUnitByName(String name) {
        if (name != null) {
            name = name.replace("'", "''");
        }

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "name" + " = '" + name + "' LIMIT 1 ;", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = getStringColumn(cursor, "unit");
        }
        cursor.close();
        return txt;
    }

    /**
     * columnName is placed into the SQL as written, so it must be an existing column of product.
     * Otherwise rawQuery fails.
     */
    public static String getColumnValue(long productId, String columnName) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + columnName + " FROM product WHERE " + "product_id" + " = '" + productId + "';", null);
        String txt = "";
        if (cursor.moveToLast()) {
            txt = AppUtils.getStringColumn(cursor, columnName);
        }
        cursor.close();
        return txt;
    }

    /**
     * Excludes row 0 and removed products, and returns names in cursor order, duplicates included.
     */
    public static ArrayList<String> getProductNames() {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "id" + " > " + "0" + " and remove = " + "0", null);
        while (cursor.moveToNext()) {
            list.add(getStringColumn(cursor, "name"));
        }
        cursor.close();
        return list;
    }

    /**
     * A product qualifies only when all of these hold: stock above 0, expiry_date_alert_count
     * above 0, and a non-empty expiry_date that contains "/". It is then listed when its date,
     * with the slashes removed and read as an int, is strictly below today plus alertCount days in
     * the same numeric form.
     */
    public static ArrayList<Long> getExpiringProductIds() {
        ArrayList<Long> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_id" + "," + "input" + "," + "output" + "," + "expiry_date_alert_count" + "," + "expiry_date" + "," + "name" + "," + "expiry_date_type" + " FROM product WHERE " + "remove" + " = " + "0" + " AND " + "id" + " > " + "0" + ";", null);
        while (cursor.moveToNext()) {
            double input = getDoubleColumn(cursor, "input");
            double output = getDoubleColumn(cursor, "output");
            if (addDecimals(input, -output) > 0) {
                String expDate = getStringColumn(cursor, "expiry_date");
                int expDateType = getIntColumn(cursor, "expiry_date_type");

                long alertCount = getLongColumn(cursor, "expiry_date_alert_count");
                if (alertCount > 0) {
                    if (expDate != null && expDate.length() > 0 && expDate.contains("/")) {
                        // A date such as Y/MM/DD becomes the number YMMDD. Any character besides
                        // digits and slashes makes Integer.parseInt throw, and nothing here
                        // catches that exception.
                        int expireDate = Integer.parseInt(expDate.replace("/", ""));
                        // The expiry type decides which calendar the alert window is counted in.
                        // Both branches add alertCount days to get the threshold.
                        if (expDateType == expiryTypeDay) {
                            expireThreshold = AppUtils.addDaysToPersianDate(AppUtils.getPersianDateString(), (int) alertCount);
                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DAY_OF_MONTH, (int) alertCount);
                            // The threshold is packed as year*10000 + month*100 + day. For the
                            // comparison to order dates correctly, stored dates must be
                            // zero-padded year/month/day.
                            expireThreshold = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                        }
                        // The test is strict, so a product whose date equals the threshold day is
                        // not listed.
                        if (expireDate < expireThreshold) {
                            list.add(getLongColumn(cursor, "product_id"));
                        }
                    }
                }
            }
        }
        cursor.close();
        return list;
    }

    /**
     * A product is listed when inventory_alert is positive and its stock is below it. Alert 5 with
     * input 12 and output 9 gives stock 3, so the product is listed. An alert of 0 turns the check
     * off for that product.
     */
    public static ArrayList<Long> getLowInventoryProductIds() {
        ArrayList<Long> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_id" + " , " + "input" + " , " + "output" + "," + "name" + "," + "inventory_alert" + " FROM product WHERE " + "remove" + " = " + "0" + " AND " + "id" + " > " + "0" + ";", null);
        while (cursor.moveToNext()) {
            long inventoryAlert = getLongColumn(cursor, "inventory_alert");
            double output = getDoubleColumn(cursor, "output");
            double input = getDoubleColumn(cursor, "input");
            if (inventoryAlert > 0) {
                if (addDecimals(input, -output) < inventoryAlert) {
                    list.add(getLongColumn(cursor, "product_id"));
                }
            }
        }
        cursor.close();
        return list;
    }

    public static ArrayList<ObjectAutoCompleteAdapter.IdTextItem> getProductItems() {
        ArrayList<ObjectAutoCompleteAdapter.IdTextItem> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "id" + " > " + "0" + " and remove = " + "0", null);
        while (cursor.moveToNext()) {
            ObjectAutoCompleteAdapter.IdTextItem item = new ObjectAutoCompleteAdapter.IdTextItem();
            item.itemId = getLongColumn(cursor, "product_id");
            item.text = getStringColumn(cursor, "name");
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Collects each distinct non-empty unit from non-removed products, keeping the order of first
     * appearance. The contains check makes duplicates count once.
     */
    public static ArrayList<String> getUnitList() {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "unit" + " FROM product WHERE " + "remove" + " = " + "0", null);
        while (cursor.moveToNext()) {
            String unit = getStringColumn(cursor, "unit");
            if (unit.length() > 0 && list.contains(unit) == false) {
                list.add(unit);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Builds the tag chips for one product in this order: primary group, secondary group, then
     * each hashtag. The parsing is done by CategoryDao's extract methods.
     */
    public static ArrayList<View> createGroupTagViews(final Activity activity, long productId, boolean clickable) {
        ArrayList<View> list = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "gruop" + " FROM product WHERE " + "product_id" + " = " + productId + " AND remove = " + "0", null);
        while (cursor.moveToNext()) {
            String txt = getStringColumn(cursor, "gruop");
            // A gruop value without the "&&" separator carries no tag segments, so that row adds
            // no views.
            if (!txt.contains("&&")) {
                continue;
            }
            View item;
            final String primaryName = CategoryDao.extractType1Name(txt);
            if (primaryName.length() > 0) {
                item = createPrimaryTagView(activity, primaryName);
                // Only when clickable is set does each chip get a listener. The listener opens the
                // product list filtered by that chip's group, category or hashtag.
                if (clickable) {
                    item.setOnClickListener(view -> openProductListByGroup(activity, primaryName, view));
                }
                list.add(item);
            }

            final String secondaryName = CategoryDao.extractType2Name(txt);
            if (secondaryName.length() > 0) {
                item = createSecondaryTagView(activity, secondaryName);
                if (clickable) {
                    item.setOnClickListener(view -> openProductListByCategory(activity, secondaryName, view));
                }
                list.add(item);
            }

            List<String> hashtags = CategoryDao.extractType0Names(txt);
            for (final String hashtag : hashtags) {
                item = createHashtagView(activity, hashtag);
                if (clickable) {
                    item.setOnClickListener(view -> openProductListByTags(activity, hashtag, view));
                }
                list.add(item);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Row 0 and removed products do not count as existing.
     */
    public static boolean hasProduct(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "name" + " FROM product WHERE " + "product_id" + " = ? AND remove = " + "0" + " AND " + "id" + " > " + "0" + " LIMIT 1", new String[]{productId});
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    /**
     * With productId 0, meaning a product not yet saved, the code is taken if any non-removed
     * product has it. With productId above 0, it is taken only if a matching row belongs to a
     * different product, so a product keeping its own code passes. A negative productId is never
     * reported as taken.
     */
    public static boolean isProductCodeTaken(String productCode, long productId) {
        if (productCode != null) {
            productCode = productCode.replace("'", "''");
        }

        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_id" + " FROM product WHERE " + "product_code" + " = '" + productCode + "' AND remove = " + "0" + " AND " + "id" + " > " + "0", null);
        boolean isTaken = false;
        long id;
        while (cursor.moveToNext()) {
            id = getLongColumn(cursor, "product_id");
            if (productId > 0 && productId != id) {
                isTaken = true;
            }
        }
        if (productId == 0 && cursor.getCount() > 0) {
            isTaken = true;
        }
        cursor.close();
        return isTaken;
    }

    public static boolean isProductNameTaken(String name, long productId) {
        if (name != null) {
            name = name.replace("'", "''");
        }

        // LIMIT 1 means only the first matching row is checked. The name counts as taken for an
        // existing product only when that first row's product_id differs from productId.
        Cursor cursor = G.getDatabase().rawQuery("SELECT " + "product_id" + " FROM product WHERE " + "name" + " = '" + name + "' AND remove = " + "0" + " AND " + "id" + " > " + "0" + " LIMIT 1 ", null);
        boolean isTaken = false;
        long id;
        while (cursor.moveToNext()) {
            id = getLongColumn(cursor, "product_id");
            if (productId > 0 && productId != id) {
                isTaken = true;
            }
        }
        if (productId == 0 && cursor.getCount() > 0) {
            isTaken = true;
        }
        cursor.close();
        return isTaken;
    }

    /**
     * Does nothing without storage permission. Otherwise it loads the low-stock ids off the UI
     * thread through BackgroundTaskRunner and then calls notifyLowInventory, which either shows a
     * dialog or goes on to the expiry check.
     */
    public static void checkLowInventory(final Activity activity) {
        if (!AppUtils.hasStoragePermission(activity)) {
            return;
        }
        Runnable runnable = () -> loadLowInventoryIds();
        BackgroundTaskRunner task = new BackgroundTaskRunner(runnable, activity);
        task.setCallback(() -> notifyLowInventory(activity));
    }

    private static void loadLowInventoryIds() {
        lowInventoryIds = getLowInventoryProductIds();
    }

    private static void notifyLowInventory(final Activity activity) {

        // G.retryCount holds the list size from the previous run. An unchanged size skips the
        // dialog and goes straight to the expiry check, so the same alert is not shown twice in a
        // row.
        if (lowInventoryIds.size() == G.retryCount) {
            checkExpiringProducts(activity);
            return;
        }

        G.retryCount = lowInventoryIds.size();
        // When a dialog is shown, the expiry check starts only after it is dismissed, through
        // onAlertDismissed. This keeps the two dialogs from stacking.
        if (lowInventoryIds.size() > 0) {
            showProductAlertDialog(activity, lowInventoryIds, activity.getString(R.string.products_inventory_low_title), activity.getString(R.string.products_inventory_low_desc));
        } else {
            checkExpiringProducts(activity);
        }
    }

    public static void checkExpiringProducts(final Activity activity) {
        if (!AppUtils.hasStoragePermission(activity)) {
            return;
        }
        Runnable runnable = () -> loadExpiringIds();
        BackgroundTaskRunner task = new BackgroundTaskRunner(runnable, activity);
        task.setCallback(() -> notifyExpiringProducts(activity));
    }

    private static void loadExpiringIds() {
        expiringIds = getExpiringProductIds();
    }

    private static void notifyExpiringProducts(final Activity activity) {
        // G.connectTimeout holds the previous expiring count. Dismissing an expiry dialog runs
        // this check again, and the unchanged count then returns here without reopening the
        // dialog.
        if (expiringIds.size() == G.connectTimeout) {
            return;
        }

        G.connectTimeout = expiringIds.size();
        if (expiringIds.size() > 0) {
            showProductAlertDialog(activity, expiringIds, activity.getString(R.string.product_expire_soon_title), activity.getString(R.string.product_expire_soon_desc));
        }
    }

    /**
     * Rebuilds the stored input and output totals from the non-removed ledger rows. The descending
     * order does not affect the sums.
     */
    public static void recalculateProductTotals(long productId) {
        double input = 0, output = 0;
        Cursor cursor = G.getDatabase().rawQuery("select " + "input" + " from " + "input" + " where remove = 0 AND product_id = " + productId + " order by id desc;", null);
        while (cursor.moveToNext()) {
            input = AppUtils.addDecimals(input, AppUtils.getDoubleColumn(cursor, "input"));
        }
        cursor.close();

        cursor = G.getDatabase().rawQuery("select " + "output_count" + " from " + "output" + " WHERE remove = 0 AND product_id = " + productId + " order by id desc;", null);
        while (cursor.moveToNext()) {
            output = AppUtils.addDecimals(output, AppUtils.getDoubleColumn(cursor, "output_count"));
        }
        cursor.close();

        // The stored totals are compared exactly, as doubles, before they are overwritten, so
        // ActivityListProduct.ready is set only when at least one total actually changes.
        if (getInputTotal("" + productId) != input || getOutputTotal("" + productId) != output) {
            ActivityListProduct.ready = true;
        }

        updateInputTotal(productId, input);
        updateOutputTotal(productId, output);
    }

    /**
     * Marks the product removed through RecordWriter. Then, for each of its non-removed input
     * rows, it removes the linked withdrawal, and for each output row the linked deposit.
     * exportFlag is passed on to every removal.
     */
    public static void deleteProduct(long productId, boolean exportFlag) {

        RecordWriter.markRemovedById("product", new NameValueItem("product_id", "" + productId), exportFlag);

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM " + "input" + " WHERE " + "product_id" + " = " + productId + " AND remove = " + "0", null);
        while (cursor.moveToNext()) {
            long id = WithdrawalRepository.getWithdrawalIdByInput(AppUtils.getLongColumn(cursor, "input_id"));
            WithdrawalRepository.removeWithdrawal(id, exportFlag);
        }
        cursor.close();

        cursor = G.getDatabase().rawQuery("SELECT * FROM " + "output" + " WHERE " + "product_id" + " = " + productId + " AND remove = " + "0", null);
        while (cursor.moveToNext()) {
            long id = DepositTable.getDepositIdByOutput(AppUtils.getLongColumn(cursor, "output_id"));
            DepositTable.removeDeposit(id, exportFlag);
        }
        cursor.close();
    }

    /**
     * Runs recalculateProductTotals through BackgroundTaskRunner with the application context. No
     * callback is set, so callers are not told when it has finished.
     */
    public static void refreshProductTotalsAsync(long productId) {
        Runnable runnable = () -> refreshProductTotals(productId);
        BackgroundTaskRunner task = new BackgroundTaskRunner(runnable, G.getAppContext());
    }

    private static void refreshProductTotals(long productId) {
        recalculateProductTotals(productId);
    }

    /**
     * Does the same rebuild as recalculateProductTotals for every non-removed product. The sums
     * are reset for each product so one product's totals do not carry into the next. It writes the
     * totals without setting ActivityListProduct.ready.
     */
    public static void recalculateAllProductTotals() {
        double input = 0, output = 0;
        Cursor cursor = G.getDatabase().rawQuery("select " + "product_id" + " from " + "product" + " where remove = 0 ", null);
        while (cursor.moveToNext()) {
            long productId = AppUtils.getLongColumn(cursor, "product_id");
            Cursor cursor0 = G.getDatabase().rawQuery("select " + "input" + " from " + "input" + " where remove = 0 AND product_id = " + productId + " order by id desc;", null);
            input = 0;
            output = 0;
            while (cursor0.moveToNext()) {
                input = AppUtils.addDecimals(input, AppUtils.getDoubleColumn(cursor0, "input"));
            }
            cursor0.close();

            cursor0 = G.getDatabase().rawQuery("select " + "output_count" + " from " + "output" + " WHERE remove = 0 AND product_id = " + productId + " order by id desc;", null);
            while (cursor0.moveToNext()) {
                output = addDecimals(output, AppUtils.getDoubleColumn(cursor0, "output_count"));
            }
            cursor0.close();

            updateInputTotal(productId, input);
            updateOutputTotal(productId, output);
        }
        cursor.close();
    }

    public static double getInputTotal(String productId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM product WHERE " + "product_id" + " = ?;", new String[]{productId});
        double inventory = 0;
        if (cursor.moveToLast()) {
            inventory = getDoubleColumn(cursor, "input");
        }
        cursor.close();
        return inventory;
    }

    public static void updateInputTotal(long productId, double total) {
        // total is written into the SQL through Java's double-to-string conversion, so 12.5 is
        // stored as 12.5.
        G.getDatabase().execSQL("UPDATE product " + "SET " + "input" + " = " + total + " WHERE product_id" + " = " + productId);
    }

    public static void updateOutputTotal(long productId, double total) {
        G.getDatabase().execSQL("UPDATE product " + "SET " + "output" + " = " + total + " WHERE product_id" + " = " + productId);
    }

    // Tag segments: &&1 primary group, &&2 secondary group, &&0 hashtags
    public static String buildCategoryTag(int type1Id, int type2Id, int[] type0Ids) {
        String tag = "";
        if (type1Id > 0 && type2Id > 0) {
            tag = "&&" + "1" + CategoryDao.getCategoryName(type1Id) + "&&" + "2" + CategoryDao.getCategoryName(type2Id);
        } else if (type1Id > 0) {
            tag = "&&" + "1" + CategoryDao.getCategoryName(type1Id);
        } else if (type2Id > 0) {
            tag = "&&" + "2" + CategoryDao.getCategoryName(type2Id);
        }
        if (type0Ids != null) {
            for (int id : type0Ids) {
                if (id > 0) {
                    tag += "&&" + "0" + CategoryDao.getCategoryName(id);
                }
            }
        }
        return tag;
    }

    /**
     * Adds a column with no declared type, named baseColumnName plus the current time in
     * milliseconds so repeated calls never clash. It then stores defaultValue in row 0, the label
     * row.
     */
    public static void addProductColumn(String baseColumnName, String defaultValue) {
        String uniqueColumnName = baseColumnName + System.currentTimeMillis();

        String alterQuery = "ALTER TABLE " + "product" + " ADD COLUMN  " + uniqueColumnName + " ";
        G.getDatabase().execSQL(alterQuery);

        // Quotes in the value are doubled. A null defaultValue is concatenated as the text null
        // inside the quotes.
        String escapedValue = defaultValue != null ? defaultValue.replace("'", "''") : defaultValue;
        String updateQuery = "UPDATE " + "product" + " SET " + uniqueColumnName + " = '" + escapedValue + "' WHERE " + "id" + " = " + "0" + " ;";
        G.getDatabase().execSQL(updateQuery);

        G.database = null;

        AppUtils.showToastRes(R.string.new_field_add);
    }

    /**
     * RecordWriter writes the price with a false flag. Only when exportFlag is set does the row
     * get is_send_to_server reset to 0 and last_edit_date stamped with the current milliseconds.
     */
    public static void updateBuyPrice(String productId, double buyPrice, boolean exportFlag) {
        RecordWriter.updateFieldById("product", new NameValueItem("buy_price", "" + buyPrice), new NameValueItem("product_id", "" + productId), false);

        if (exportFlag) {
            G.getDatabase().execSQL("UPDATE product " + "SET is_send_to_server = 0 , " + "last_edit_date" + " = " + System.currentTimeMillis() + " WHERE product_id" + " = ?", new Object[]{productId});
        }
    }

    /**
     * Follows the same two-step write as updateBuyPrice, applied to sell_price.
     */
    public static void updateSellPrice(String productId, double sellPrice, boolean exportFlag) {
        RecordWriter.updateFieldById("product", new NameValueItem("sell_price", "" + sellPrice), new NameValueItem("product_id", "" + productId), false);

        if (exportFlag) {
            G.getDatabase().execSQL("UPDATE product " + "SET is_send_to_server = 0 , " + "last_edit_date" + " = " + System.currentTimeMillis() + " WHERE product_id" + " = ?", new Object[]{productId});
        }
    }

    /**
     * Shows a one-button dialog with the given title and description. The button works in two
     * stages: the first tap fills the list of products for ids, and the second closes the dialog.
     */
    public static void showProductAlertDialog(final Activity activity, ArrayList<Long> ids, String title, String description) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // show is skipped for a finishing activity, but the views are still set up below.
        if (!activity.isFinishing()) {
            dialog.show();
        }
        // Every dismissal starts checkExpiringProducts, whichever alert opened the dialog.
        dialog.setOnDismissListener(dialogInterface -> onAlertDismissed(activity, dialogInterface));

        final LinearLayout lytAll = dialogView.findViewById(R.id.lytAll);
        final TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        final TextView txtDesc = dialogView.findViewById(R.id.txtDesc);
        final TextView txtYes = dialogView.findViewById(R.id.txtYes);
        View cardNo = dialogView.findViewById(R.id.cardNo);

        cardNo.setVisibility(View.GONE);
        txtYes.setText(activity.getString(R.string.view_products));

        if (title != null && title.length() > 0) {
            txtTitle.setText(title);
        }

        if (description != null && description.length() > 0) {
            // Newlines become <br> because Html.fromHtml would otherwise fold them into spaces.
            txtDesc.setText(Html.fromHtml(description.replace("\n", "<br>")));
        }

        txtYes.setOnClickListener(view -> populateProductList(txtYes, activity, ids, lytAll, dialogView, dialog, view));

        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
    }

    private static void onAlertDismissed(final Activity activity, DialogInterface dialogInterface) {
        checkExpiringProducts(activity);
    }

    /**
     * Creates product with every column from getProductColumns, or adds the columns an existing
     * table lacks. It then makes sure a row with id 0 exists.
     */
    public static void createProductTable() {
        ArrayList<ColumnDef> list = getProductColumns();
        if (!DatabaseSetup.tableExists("product")) {
            String sql = "create table if not exists " + "product" + " (";
            for (ColumnDef col : list) {
                sql += "'" + col.columnName + "' " + col.columnType + ",";
            }
            sql = sql.substring(0, sql.length() - 1) + ");";
            G.getDatabase().execSQL(sql);
        } else {
            for (ColumnDef col : list) {
                if (!DatabaseSetup.columnExists("product", col.columnName)) {
                    DatabaseSetup.addColumn("product", col.columnName, col.columnType);
                }
            }
        }

        // Row 0 is inserted with each column's defaultValue in column order. Its id is 0, which is
        // why list queries filter on id > 0.
        Cursor cursor = G.getDatabase().rawQuery("select * from " + "product" + " where " + "id" + " = '" + 0 + "';", null);
        if (cursor.getCount() == 0) {
            String values = "", fields = "";
            for (ColumnDef col : list) {
                fields += col.columnName + ",";
                values += "'" + col.defaultValue + "',";
            }
            // The trailing comma left by the loop is cut off before the statement is built.
            values = values.substring(0, values.length() - 1);
            String query = "INSERT INTO " + "product" + " (" + fields.substring(0, fields.length() - 1) + ") VALUES " + "( " + values + ")";
            G.getDatabase().execSQL(query);
        }
        cursor.close();
    }

    /**
     * Adds one row per id showing the product name, stock and unit. A product photo from the
     * inventory directory is shown only if the file exists. Tapping a row opens that product's
     * detail screen.
     */
    private static void populateProductList(TextView txtYes, final Activity activity, ArrayList<Long> ids, LinearLayout lytAll, View dialogView, Dialog dialog, View view) {
        txtYes.setText(activity.getString(R.string.ok));

        for (final Long id : ids) {
            View view0 = G.getLayoutInflater().inflate(R.layout.list_single, null);
            TextView txt = view0.findViewById(R.id.txt);
            TextView txtImg = view0.findViewById(R.id.txtImg);
            txtImg.setText(activity.getText(R.string.box));
            CircleImageView img = view0.findViewById(R.id.img);

            File imageFile = new File(G.getInventoryDir() + "product_" + id + ".jpg");
            if (imageFile.exists()) {
                img.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
            }

            String inventory = G.getNumberFormat().format(getStock("" + id));
            txt.setText(getProductName(id) + "\n" + G.getAppContext().getString(R.string.inventory) + ": " + inventory + " " + ProductUtils.getUnit("" + id));
            view0.setOnClickListener(v -> openProductView(activity, id, v));
            lytAll.addView(view0);
        }
        AppUtils.applyFontsRecursive((ViewGroup) dialogView);
        // The button's listener is replaced, so from now on the same button closes the dialog
        // instead of filling the list again.
        txtYes.setOnClickListener(view1 -> dismissDialog(dialog, view1));
    }

    private static void openProductView(final Activity activity, final Long id, View v) {
        openProductDetail(activity, id);
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }


    /**
     * Builds plain hashtag chips from category ids. They have no click listeners.
     */
    public static ArrayList<View> createCategoryTagViews(final Activity activity, int[] typeIds) {
        ArrayList<View> list = new ArrayList<>();
        for (final int id : typeIds) {
            final String hashtag = CategoryDao.getCategoryName(id);
            View item = createHashtagView(activity, hashtag);
            list.add(item);
        }
        return list;
    }

    /**
     * The background of R.id.txt in tag_view_small must be a GradientDrawable, or the cast throws.
     */
    public static View createHashtagView(final Activity activity, final String hashtag) {
        final View tag = G.getLayoutInflater().inflate(R.layout.tag_view_small, null);
        TextView txtHashtag = tag.findViewById(R.id.txt);
        txtHashtag.setText(" # " + hashtag);

        GradientDrawable gradientDrawable = (GradientDrawable) txtHashtag.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.hashtag));

        return tag;
    }

    public static View createPrimaryTagView(final Activity activity, final String hashtag) {
        final View tag = G.getLayoutInflater().inflate(R.layout.tag_view_small, null);
        TextView txtHashtag = tag.findViewById(R.id.txt);
        txtHashtag.setText(hashtag);

        GradientDrawable gradientDrawable = (GradientDrawable) txtHashtag.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.primary_tag));

        return tag;
    }

    public static View createSecondaryTagView(final Activity activity, final String hashtag) {
        final View tag = G.getLayoutInflater().inflate(R.layout.tag_view_small, null);
        TextView txtHashtag = tag.findViewById(R.id.txt);
        txtHashtag.setText(hashtag);

        GradientDrawable gradientDrawable = (GradientDrawable) txtHashtag.getBackground();
        gradientDrawable.setColor(ContextCompat.getColor(activity, R.color.secondary_tag));

        return tag;
    }

    /**
     * The filter goes to ActivityListProduct through its static fields rather than intent extras,
     * so those fields are set before startActivity.
     */
    private static void openProductListByTags(Activity activity, final String hashtag, View view) {
        final Intent intent = new Intent(activity, ActivityListProduct.class);
        ActivityListProduct.searchReset = true;
        ArrayList<String> tags = new ArrayList<>();
        tags.add(hashtag);
        ActivityListProduct.hashtagFilters = tags;
        activity.startActivity(intent);
    }

    private static void openProductListByGroup(Activity activity, final String name, View view) {
        final Intent intent = new Intent(activity, ActivityListProduct.class);
        ActivityListProduct.searchReset = true;
        ActivityListProduct.primaryGroupFilter = name;
        activity.startActivity(intent);
    }

    private static void openProductListByCategory(Activity activity, final String name, View view) {
        final Intent intent = new Intent(activity, ActivityListProduct.class);
        ActivityListProduct.searchReset = true;
        ActivityListProduct.secondaryGroupFilter = name;
        activity.startActivity(intent);
    }

    /**
     * The id is sent as a long extra under the key "product_id".
     */
    public static void openProductDetail(Activity activity, long productId) {
        Intent intent = new Intent(activity, ActivityViewProduct.class);
        intent.putExtra("product_id", productId);
        activity.startActivity(intent);
    }


    /**
     * The list order sets the column order both in CREATE TABLE and in the row 0 INSERT. The third
     * argument is the text stored in row 0 for that column, and for id it is "0".
     */
    public static ArrayList<ColumnDef> getProductColumns() {
        ArrayList<ColumnDef> list = new ArrayList<>();

        list.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        list.add(new ColumnDef("product_id", "INTEGER", "کد یکتا"));
        list.add(new ColumnDef("product_code", "TEXT", productCodeLabel));
        list.add(new ColumnDef("name", "TEXT", productNameLabel));
        list.add(new ColumnDef("gruop", "INTEGER", productGroupLabel));
        list.add(new ColumnDef("input", "INTEGER DEFAULT 0", allInputLabel));
        list.add(new ColumnDef("output", "INTEGER DEFAULT 0", allOutputLabel));
        list.add(new ColumnDef("unit", "TEXT", countUnitLabel));
        list.add(new ColumnDef("buy_price", "TEXT", buyPriceLabel));
        list.add(new ColumnDef("sell_price", "TEXT", sellPriceLabel));
        list.add(new ColumnDef("bar_code", "TEXT", barcodeLabel));
        list.add(new ColumnDef("info", "TEXT", moreInfoLabel));
        list.add(new ColumnDef("expiry_date", "TEXT", expireDateLabel));
        list.add(new ColumnDef("expiry_date_type", "INTEGER DEFAULT 0", expireDateTypeLabel));
        list.add(new ColumnDef("expiry_date_alert_count", "INTEGER", expireAlertLabel));
        list.add(new ColumnDef("inventory_alert", "INTEGER", inventoryAlertLabel));
        list.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        list.add(new ColumnDef("last_edit_date", "TEXT", ""));
        list.add(new ColumnDef("in5ert_date", "TEXT", ""));
        list.add(new ColumnDef("modify_by_user", "TEXT", ""));
        list.add(new ColumnDef("insert_by_user", "TEXT", ""));
        list.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));

        return list;
    }

    /**
     * Holds one column's name, its SQL type clause and the value written into row 0.
     */
    static class ColumnDef {
        String columnName;
        String columnType;
        String defaultValue;

        ColumnDef(String columnName, String columnType, String defaultValue) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.defaultValue = defaultValue;
        }
    }
}
