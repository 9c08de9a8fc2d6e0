/*
 * Keeps the local back_from_sale table, where each row records a returned quantity of one product
 * against a customer purchase or a seller purchase, and undoes such a return across the related
 * tables. createTable builds the table from the list in getColumns, or adds any listed column the
 * existing table lacks. The two revert methods read one unremoved row and mark it removed through
 * RecordWriter. They then add its count and price back into the purchase's shopping list and buy
 * total, the party totals, the output or input rows and the product totals. When pay status is 2
 * they also update the pay, deposit or withdrawal, and fund account records.
 */
package app.data.backfromsale;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.back_from_sale.ActivityBackFromSale;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;

import withdrawal.WithdrawalRepository;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class BackFromSaleDb {

    /**
     * Holds one column's name, its SQL type text, which may carry constraints such as PRIMARY KEY
     * or DEFAULT, and a defaultValue string; only name and type go into the SQL built by
     * createTable.
     */
    static class Column {
        String name;
        String type;
        String defaultValue;

        Column(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Must run before the other methods here touch the table. When the table is missing it builds
     * one statement from every column and quotes each name, e.g. for id and count: create table if
     * not exists back_from_sale ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'count' INTEGER);. When
     * the table exists, only columns that columnExists reports as missing are passed to addColumn,
     * and present ones are left as they are.
     */
    public static void createTable() {
        ArrayList<Column> columns = getColumns();

        if (!DatabaseSetup.tableExists("back_from_sale")) {

            String query = "create table if not exists back_from_sale (";
            for (Column col : columns) {
                query += "'" + col.name + "' " + col.type + ",";
            }
            // Drops the comma left after the last column before closing the statement.
            query = query.substring(0, query.length() - 1) + ");";

            Log.i("fsdfsdfsd", "query = " + query);
            G.getDatabase().execSQL(query);

        } else {
            // اضافه کردن فیلدهای جدید در صورت نبودن
            for (Column col : columns) {
                if (!DatabaseSetup.columnExists("back_from_sale", col.name)) {
                    DatabaseSetup.addColumn("back_from_sale", col.name, col.type);
                }
            }
        }
    }

    /**
     * Builds a new list on each call, in the order the columns are created; a column added here is
     * picked up by createTable for existing databases on its next run.
     */
    public static ArrayList<Column> getColumns() {
        ArrayList<Column> columns = new ArrayList<>();

        columns.add(new Column("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new Column("back_from_sale_id", "INTEGER", "کد یکتا"));
        columns.add(new Column("customer_id", "INTEGER", ""));
        columns.add(new Column("customer_buy_id", "INTEGER", ""));
        columns.add(new Column("seller_id", "INTEGER", ""));
        columns.add(new Column("seller_buy_id", "INTEGER", ""));
        columns.add(new Column("product_id", "INTEGER", ""));
        columns.add(new Column("count", "INTEGER", ""));
        columns.add(new Column("price", "INTEGER", ""));
        columns.add(new Column("info", "TEXT", ""));
        columns.add(new Column("back_pay_status", "TEXT", ""));
        columns.add(new Column("date_time", "TEXT", ""));

        // These two columns carry DEFAULT clauses in their type text, so rows inserted without
        // them get 0 for is_send_to_server and remove.
        columns.add(new Column("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new Column("last_edit_date", "TEXT", ""));
        columns.add(new Column("in5ert_date", "TEXT", ""));
        columns.add(new Column("modify_by_user", "TEXT", ""));
        columns.add(new Column("insert_by_user", "TEXT", ""));
        columns.add(new Column("remove", "INTEGER DEFAULT 0", ""));

        return columns;
    }

    /**
     * Uses the last matching row that is not removed and returns 0 when there is none.
     */
    public static long findIdByCustomerBuy(long customerBuyId) {

        String query = "SELECT  back_from_sale_id  FROM back_from_sale WHERE customer_buy_id = " + customerBuyId + " AND remove = 0";
        Cursor result = G.getDatabase().rawQuery(query, null);

        // The cursor is closed on both branches before the method returns.
        if (result.moveToLast()) {
            long id = AppUtils.getLongColumn(result, "back_from_sale_id");
            result.close();
            return id;
        } else {
            result.close();
        }
        return 0;
    }

    /**
     * Keyed on seller_buy_id instead of customer_buy_id: returns the back_from_sale_id of the last
     * unremoved match in cursor order, or 0 when there is none.
     */
    public static long findIdBySellerBuy(long sellerBuyId) {

        String query = "SELECT back_from_sale_id FROM back_from_sale WHERE seller_buy_id = " + sellerBuyId + " AND remove = 0";
        Cursor result = G.getDatabase().rawQuery(query, null);


        if (result.moveToLast()) {
            long id = AppUtils.getLongColumn(result, "back_from_sale_id");
            result.close();
            return id;
        } else {
            result.close();
        }
        return 0;

    }

    /**
     * Reads back_from_sale_id from the row with the highest id, removed rows included. On an empty
     * table it returns 1, unlike the two lookups above, which return 0.
     */
    public static long findLastId() {

        String query = "SELECT * FROM back_from_sale ORDER BY id DESC LIMIT 1;";
        Cursor result = G.getDatabase().rawQuery(query, null);

        // The query yields at most one row, so moveToLast lands on it.
        if (result.moveToLast()) {
            long id = AppUtils.getLongColumn(result, "back_from_sale_id");
            result.close();
            return id;
        } else {
            result.close();
        }
        return 1;
    }

    // -----------------------------
    // REMOVE BACK FROM SALE
    // -----------------------------
    public static void removeBackFromSale(long backFromSaleId, boolean changeRemainDeposit) {
        // Passes the row matching back_from_sale_id to RecordWriter.markRemovedById with
        // changeRemainDeposit unchanged; both revert methods call this before they touch any other
        // table.
        RecordWriter.markRemovedById("back_from_sale",
                new NameValueItem("back_from_sale_id", backFromSaleId + ""),
                changeRemainDeposit);
    }

    // -----------------------------
    // REVERT CUSTOMER BACK FROM SALE
    // -----------------------------
    public static void revertCustomerBackFromSale(long backFromSaleId, boolean changeRemainDeposit){
        // The id is quoted as a text literal, and SQLite's INTEGER column affinity converts it to
        // a number for the comparison.
        String query = "select * from back_from_sale where back_from_sale_id = '" + backFromSaleId + "' " + " AND remove = 0;";
        Cursor result = G.getDatabase().rawQuery(query, null);
        // Returns early when no row that is not removed matches.
        if (result.getCount() == 0) {
            result.close();
            return;
        }


        // Filled from the first matching row; if several unremoved rows share the id, only the
        // first is used.
        long customerId = 0, customerBuyId = 0, productId = 0, backPayStatus = 0;
        String dateTime = "";
        double count = 0, price = 0;

        if (result.moveToFirst()) {
            /*Customer*/
            customerId = AppUtils.getLongColumn(result, "customer_id");
            customerBuyId = AppUtils.getLongColumn(result, "customer_buy_id");
            /*Buy Info*/
            productId = AppUtils.getLongColumn(result, "product_id");
            // back_pay_status is stored as TEXT but read as a number; only the value 2 turns on
            // the pay, deposit and fund account updates below.
            backPayStatus = AppUtils.getLongColumn(result, "back_pay_status");
            count = AppUtils.getDoubleColumn(result, "count");
            price = AppUtils.getDoubleColumn(result, "price");
            dateTime = AppUtils.getStringColumn(result, "date_time");
        }

        // Every value is copied into locals first, because the cursor is not read again after
        // this.
        result.close();


        /*Delete From back_from_sale*/
        removeBackFromSale(backFromSaleId, changeRemainDeposit);


        /*Check Exists BackFromSale Id*/
        if (result.getCount() == 0) return;


        /*Update Values*/

        long fund_acc_id;
        // Both lookups key on the purchase id; their results are used only when backPayStatus is 2
        // and changeRemainDeposit is true.
        fund_acc_id = DepositTable.getFundAccIdByCustomerBuy(customerBuyId);
        long deposit_id = DepositTable.getDepositIdByCustomerBuy(customerBuyId);


        boolean productExists = false;
        double backCount = 0;

        // The list is a JSON array of entries, each an array holding product id, name, count and
        // unit price at indexes 0 to 3.
        String customer_shoping_list = old.adinapp.supermarket.customer.buy.CustomerBuyDao.getShoppingList(customerBuyId + "");
        JSONArray newJsonArray = new JSONArray();

        // When the list is null or shorter than two characters, this block is skipped and
        // newJsonArray stays an empty array, so "[]" is what the customer_buy update writes back.
        if (customer_shoping_list != null && customer_shoping_list.length() > 1) {

            try {
                JSONArray jsonArray = new JSONArray(customer_shoping_list);

                // Copies every entry in order. The entry whose id equals productId is rebuilt with
                // the returned count added to its count, e.g. a count of 3 with 2 returned becomes
                // 5, and all four of its fields are stored as strings.
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONArray element = jsonArray.getJSONArray(i);
                    long _productId = AppUtils.getLongFromArray(element, 0);

                    // If several entries share the product id, each gets the returned count added,
                    // and backCount ends up holding the last one's count before the addition.
                    if (_productId == productId) {

                        productExists = true;
                        backCount = AppUtils.getDoubleFromArray(element, 2);

                        JSONArray e = new JSONArray();
                        e.put(AppUtils.getLongFromArray(element, 0) + "");
                        e.put(AppUtils.getTrimmedString(element, 1) + "");
                        e.put(AppUtils.addDecimals(backCount, count) + "");
                        e.put(AppUtils.getDoubleFromArray(element, 3) + "");

                        newJsonArray.put(e);
                    } else
                        newJsonArray.put(element);

                }

                /*Add Element*/
                if (!productExists && count > 0) {

                    JSONArray e = new JSONArray();
                    e.put(productId + "");
                    e.put(ProductUtils.getProductName(productId)+"");
                    e.put(count + "");
                    e.put(price + "");

                    newJsonArray.put(e);
                }
            } catch (JSONException e) {
                Log.i("dsfdsfdsfsdf", "e = " + e.getMessage() + "");
                // null marks a parse failure, so the customer_buy update writes the original list
                // back unchanged.
                newJsonArray = null;
            }
        }
        Log.i("dsfdsfdsfsdf", "newJsonArray = " + newJsonArray + "");


        // Index 0 holds the customer's buy to date and index 1 the pay to date; both are read
        // before any customer row is updated.
        double[] returnResult = CustomerData.getBuyPayOffs(customerId);
        double buyToDate = returnResult[0];
        double payToDate = returnResult[1];

        double shoppingListPay = CustomerBuyDao.getPayAmount(customerBuyId + "");


        ArrayList<NameValueItem> values = new ArrayList<>();
        values.add(new NameValueItem("customer_shoping_list", newJsonArray != null ? newJsonArray.toString() : customer_shoping_list));

        // buyPrice is the value of the returned quantity, e.g. price 1500 and count 2 give 3000.
        // It is added to the purchase's buy and, for status 2, to its pay.
        double buyPrice = price * count;
        values.add(new NameValueItem("buy", AppUtils.addDecimals(CustomerBuyDao.getBuyAmount(customerBuyId + ""), buyPrice) + ""));

        if (backPayStatus == 2) {
            values.add(new NameValueItem("pay", AppUtils.addDecimals(shoppingListPay, buyPrice) + ""));
        }

        // The last argument is false on most writes in this method; only the remove call and the
        // deposit update pass changeRemainDeposit through.
        RecordWriter.updateRecordById("customer_buy", values, new NameValueItem("customer_buy_id", customerBuyId + ""), false);


        // With status 2, customer_pay gets the same new pay amount. The deposit and fund account
        // each grow by buyPrice only when changeRemainDeposit is set.
        if (backPayStatus == 2) {
            ArrayList<NameValueItem> customerBuyPayValues = new ArrayList<>();
            customerBuyPayValues.add(new NameValueItem("pay", AppUtils.addDecimals(shoppingListPay, buyPrice) + ""));

            RecordWriter.updateRecordById("customer_pay", customerBuyPayValues, new NameValueItem("customer_buy_id", customerBuyId + ""), false);



            if(changeRemainDeposit){

                ArrayList<NameValueItem> depositValues = new ArrayList<>();
                depositValues.add(new NameValueItem("price", AppUtils.addDecimals(DepositTable.getDepositPrice(deposit_id), buyPrice) + ""));

                ArrayList<NameValueItem> depositCondition = new ArrayList<>();
                // The deposit row is updated only where both its deposit_id and customer_buy_id
                // match.
                depositCondition.add(new NameValueItem("deposit_id", deposit_id + ""));
                depositCondition.add(new NameValueItem("customer_buy_id", customerBuyId + ""));

                RecordWriter.updateRecord("deposit", depositValues, depositCondition, changeRemainDeposit);



                ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
                // The fund account's deposit becomes its current total deposit plus buyPrice.
                fundAccValues.add(new NameValueItem("deposit", AppUtils.addDecimals(buyPrice, FundAccountHelper.getTotalDeposit(fund_acc_id)) + ""));
                RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", fund_acc_id + ""), false);

            }

        }


        /*Update Customer Field*/
        ArrayList<NameValueItem> customerValue = new ArrayList<>();
        // Customer totals build on the values read before the purchase row was updated: buyPrice
        // is added to buy and, for status 2, to pay.
        customerValue.add(new NameValueItem("buy", AppUtils.addDecimals(buyToDate, buyPrice) + ""));
        if (backPayStatus == 2)
            customerValue.add(new NameValueItem("pay", AppUtils.addDecimals(payToDate, buyPrice) + ""));
        RecordWriter.updateRecordById("customer", customerValue, new NameValueItem("customer_id", customerId + ""), false);


        /*Update Output Table*/
        ArrayList<NameValueItem> outputCondition = new ArrayList<>();
        // The existence check counts only unremoved output rows, but the updates below match on
        // purchase and product alone.
        outputCondition.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
        outputCondition.add(new NameValueItem("product_id", productId + ""));
        outputCondition.add(new NameValueItem("remove", 0 + ""));


        if (RecordWriter.recordExists("output", outputCondition)) {

            // outputCount is the list count before the revert plus the returned count, e.g. 3 + 2
            // = 5. When the product was not in the list, backCount is 0, so the result equals
            // count.
            double outputCount = AppUtils.addDecimals(backCount, count);
            if (outputCount > 0) {

                /*Update*/
                ArrayList<NameValueItem> values_ = new ArrayList<>();
                values_.add(new NameValueItem("output_count", outputCount + ""));

                ArrayList<NameValueItem> condition = new ArrayList<>();
                condition.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
                condition.add(new NameValueItem("product_id", productId + ""));
                RecordWriter.updateRecord("output", values_, condition, false);

            } else {

                // A sum of zero or less sets output_count to 0 and remove to 0 on the matching
                // rows.
                ArrayList<NameValueItem> values_ = new ArrayList<>();
                values_.add(new NameValueItem("output_count", "0"));
                values_.add(new NameValueItem("remove", "0"));

                ArrayList<NameValueItem> condition = new ArrayList<>();
                condition.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
                condition.add(new NameValueItem("product_id", productId + ""));
                RecordWriter.updateRecord("output", values_, condition, false);
            }

        } else {

            /*Add To Output*/
            String[] dateTimeParts = dateTime.split("-");

            // With no unremoved output row, a new one is inserted from the returned row. date_time
            // must contain a '-' so that index 1 exists: the first piece becomes output_date and
            // the second becomes output_time.
            ArrayList<NameValueItem> values_ = new ArrayList<>();
            values_.add(new NameValueItem("product_id", productId + ""));
            values_.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
            values_.add(new NameValueItem("output_count", count + ""));
            values_.add(new NameValueItem("output_date", dateTimeParts[0] + ""));
            values_.add(new NameValueItem("output_time", dateTimeParts[1] + ""));
            values_.add(new NameValueItem("sell_price", price + ""));

            RecordWriter.insertRecord("output", values_, false);
        }


        // Customer totals are recomputed asynchronously after the direct writes above.
        CustomerData.updateTotalsAsync(customerId);


        /*Update Output Total in Products Table*/
        double outputTotal = ProductUtils.getOutputTotal(productId + "");
        // The product's output total rises by the returned count and is then refreshed
        // asynchronously.
        ProductUtils.updateOutputTotal(productId, AppUtils.addDecimals(outputTotal, count));
        ProductUtils.refreshProductTotalsAsync(productId);
    }

    // -----------------------------
    // REVERT SELLER BACK FROM SALE
    // -----------------------------
    public static void revertSellerBackFromSale(long backFromSaleId, boolean changeRemainDeposit) {

        // Follows the customer revert step by step, using seller_buy, seller_pay, withdrawal and
        // the input table in place of customer_buy, customer_pay, deposit and output.
        String query = "select * from back_from_sale where back_from_sale_id = '" + backFromSaleId + "' " + " AND remove = 0;";
        Cursor result = G.getDatabase().rawQuery(query, null);
        // Returns early when no row matches.
        if (result.getCount() == 0) {
            result.close();
            return;
        }

        /*Buy Info*/
        long sellerId = 0, sellerBuyId = 0, productId = 0, backPayStatus = 0;
        String dateTime = "";
        double count = 0, price = 0;

        if (result.moveToFirst()) {
            /*Seller*/
            sellerId = AppUtils.getLongColumn(result, "seller_id");
            sellerBuyId = AppUtils.getLongColumn(result, "seller_buy_id");
            /*Buy Info*/
            productId = AppUtils.getLongColumn(result, "product_id");
            // As in the customer path, only a back_pay_status of 2 turns on the pay, withdrawal
            // and fund account updates.
            backPayStatus = AppUtils.getLongColumn(result, "back_pay_status");
            count = AppUtils.getDoubleColumn(result, "count");
            price = AppUtils.getDoubleColumn(result, "price");
            dateTime = AppUtils.getStringColumn(result, "date_time");
        }

        result.close();


        /*Delete From back_from_sale*/
        removeBackFromSale(backFromSaleId, changeRemainDeposit);


        /*Check Exists BackFromSale Id*/
        if (result.getCount() == 0) return;

        /*Update Values*/
        long fund_acc_id;
        // Both lookups key on the seller purchase id; their results are used only when
        // backPayStatus is 2 and changeRemainDeposit is true.
        fund_acc_id = WithdrawalRepository.getFundAccIdBySellerBuy(sellerBuyId);
        long withdrawal_id = WithdrawalRepository.getWithdrawalIdBySellerBuy(sellerBuyId);



        boolean productExists = false;
        double backCount = 0;

        // Same entry layout as the customer list: product id, name, count and unit price at
        // indexes 0 to 3. A null or too-short list leaves newJsonArray empty.
        String seller_shoping_list = old.adinapp.supermarket.seller.buy.SellerBuyStore.getShoppingList(sellerBuyId + "");
        JSONArray newJsonArray = new JSONArray();

        if (seller_shoping_list != null && seller_shoping_list.length() > 1) {

            try {
                JSONArray jsonArray = new JSONArray(seller_shoping_list);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONArray element = jsonArray.getJSONArray(i);
                    long _productId = AppUtils.getLongFromArray(element, 0);

                    if (_productId == productId) {

                        productExists = true;
                        backCount = AppUtils.getDoubleFromArray(element, 2);

                        JSONArray e = new JSONArray();
                        e.put(AppUtils.getLongFromArray(element, 0) + "");
                        e.put(AppUtils.getTrimmedString(element, 1) + "");
                        e.put(AppUtils.addDecimals(backCount, count) + "");
                        e.put(AppUtils.getDoubleFromArray(element, 3) + "");

                        newJsonArray.put(e);
                    } else
                        newJsonArray.put(element);

                }

                /*Add Element*/
                if (!productExists && count > 0) {

                    JSONArray e = new JSONArray();
                    e.put(productId + "");
                    e.put(ProductUtils.getProductName(productId)+"");
                    e.put(count + "");
                    e.put(price + "");

                    newJsonArray.put(e);
                }
            } catch (JSONException e) {
                Log.i("dsfdsfdsfsdf", "e = " + e.getMessage() + "");
                newJsonArray = null;
            }
        }
        Log.i("dsfdsfdsfsdf", "newJsonArray = " + newJsonArray + "");


        // Index 0 holds the seller's buy to date and index 1 the pay to date, read before any
        // seller row changes.
        double[] returnResult = SellerDb.getSellerTotals(sellerId);
        double buyToDate = returnResult[0];
        double payToDate = returnResult[1];

        double shoppingListPay = old.adinapp.supermarket.seller.buy.SellerBuyStore.getPayAmount(sellerBuyId + "");


        ArrayList<NameValueItem> values = new ArrayList<>();
        values.add(new NameValueItem("seller_shoping_list", newJsonArray != null ? newJsonArray.toString() : seller_shoping_list));

        // The returned value, e.g. price 200 and count 5 give 1000, is added to the seller
        // purchase's buy and, for status 2, to its pay.
        double buyPrice = price * count;
        values.add(new NameValueItem("buy", AppUtils.addDecimals(old.adinapp.supermarket.seller.buy.SellerBuyStore.getBuyAmount(sellerBuyId + ""), buyPrice) + ""));

        if (backPayStatus == 2) {
            values.add(new NameValueItem("pay", AppUtils.addDecimals(shoppingListPay, buyPrice) + ""));
        }

        RecordWriter.updateRecordById("seller_buy", values, new NameValueItem("seller_buy_id", sellerBuyId + ""), false);


        if (backPayStatus == 2) {
            ArrayList<NameValueItem> sellerBuyPayValues = new ArrayList<>();
            sellerBuyPayValues.add(new NameValueItem("pay", AppUtils.addDecimals(shoppingListPay, buyPrice) + ""));

            RecordWriter.updateRecordById("seller_pay", sellerBuyPayValues, new NameValueItem("seller_buy_id", sellerBuyId + ""), false);




            if(changeRemainDeposit){

                ArrayList<NameValueItem> withdrawalValues = new ArrayList<>();
                withdrawalValues.add(new NameValueItem("price", AppUtils.addDecimals(WithdrawalRepository.getWithdrawalPrice(withdrawal_id), buyPrice) + ""));

                ArrayList<NameValueItem> withdrawalCondition = new ArrayList<>();
                withdrawalCondition.add(new NameValueItem("withdrawal_id", withdrawal_id + ""));
                // The withdrawal row is updated only where both its withdrawal_id and
                // seller_buy_id match.
                withdrawalCondition.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));

                RecordWriter.updateRecord("withdrawal", withdrawalValues, withdrawalCondition, changeRemainDeposit);



                ArrayList<NameValueItem> fundAccValues = new ArrayList<>();
                // The fund account's withdrawal becomes its current total withdrawal plus
                // buyPrice.
                fundAccValues.add(new NameValueItem("withdrawal", AppUtils.addDecimals(buyPrice, FundAccountHelper.getTotalWithdrawal(fund_acc_id)) + ""));
                RecordWriter.updateRecordById("fund_acc", fundAccValues, new NameValueItem("fund_acc_id", fund_acc_id + ""), false);

            }

        }


        /*Update Seller Field*/
        ArrayList<NameValueItem> sellerValue = new ArrayList<>();
        sellerValue.add(new NameValueItem("buy", AppUtils.addDecimals(buyToDate, buyPrice) + ""));
        if (backPayStatus == 2)
            sellerValue.add(new NameValueItem("pay", AppUtils.addDecimals(payToDate, buyPrice) + ""));
        RecordWriter.updateRecordById("seller", sellerValue, new NameValueItem("seller_id", sellerId + ""), false);


        /*Update Input Table*/
        ArrayList<NameValueItem> outputCondition = new ArrayList<>();
        outputCondition.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
        outputCondition.add(new NameValueItem("product_id", productId + ""));
        // The existence check counts only unremoved input rows, while the updates below match on
        // seller purchase and product alone.
        outputCondition.add(new NameValueItem("remove", 0 + ""));


        if (RecordWriter.recordExists("input", outputCondition)) {

            // The new input quantity is the list count before the revert plus the returned count;
            // a result of zero or less sets input and remove to 0.
            double outputCount = AppUtils.addDecimals(backCount, count);
            if (outputCount > 0) {

                /*Update*/
                ArrayList<NameValueItem> values_ = new ArrayList<>();
                values_.add(new NameValueItem("input", outputCount + ""));

                ArrayList<NameValueItem> condition = new ArrayList<>();
                condition.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
                condition.add(new NameValueItem("product_id", productId + ""));
                RecordWriter.updateRecord("input", values_, condition, false);

            } else {

                ArrayList<NameValueItem> values_ = new ArrayList<>();
                values_.add(new NameValueItem("input", "0"));
                values_.add(new NameValueItem("remove", "0"));

                ArrayList<NameValueItem> condition = new ArrayList<>();
                condition.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
                condition.add(new NameValueItem("product_id", productId + ""));
                RecordWriter.updateRecord("input", values_, condition, false);
            }

        } else {

            /*Add To Input*/
            String[] dateTimeParts = dateTime.split("-");

            // A new input row takes its date and time from the first and second '-'-separated
            // pieces of date_time and stores the price as buy_price.
            ArrayList<NameValueItem> values_ = new ArrayList<>();
            values_.add(new NameValueItem("product_id", productId + ""));
            values_.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
            values_.add(new NameValueItem("input", count + ""));
            values_.add(new NameValueItem("input_date", dateTimeParts[0] + ""));
            values_.add(new NameValueItem("input_time", dateTimeParts[1] + ""));
            values_.add(new NameValueItem("buy_price", price + ""));

            RecordWriter.insertRecord("input", values_, false);
        }


        /*Update Input Total in Products Table*/
        double outputTotal = ProductUtils.getInputTotal(productId + "");
        // Only the product's input total is raised here, by the returned count; no asynchronous
        // refresh of seller or product totals follows.
        ProductUtils.updateInputTotal(productId, AppUtils.addDecimals(outputTotal, count));

    }

    /**
     * Starts ActivityBackFromSale with the id under the extra key back_from_sell_id; the activity
     * has to read it back under that exact key.
     */
    public static void openBackFromSale(Activity activity, long backFromSellId) {

        Intent intent = new Intent(activity, ActivityBackFromSale.class);
        intent.putExtra("back_from_sell_id", backFromSellId);
        activity.startActivity(intent);
    }
}
