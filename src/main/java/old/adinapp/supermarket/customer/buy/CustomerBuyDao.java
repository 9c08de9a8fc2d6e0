/*
 * Keeps the local SQLite table customer_buy, where each row is one sale to a customer: its
 * amounts, item list as JSON text, date, time and cheque list. createTable builds or widens the
 * table from getColumns and seeds a row with id 0 whose values are the localized column titles.
 * The getters read one field by customer_buy_id through the shared G.getDatabase() handle, so
 * createTable must have run first. deleteBuy undoes a sale across customer totals, output rows,
 * product totals, cheques, deposits and back-from-sale records, while updateBuy writes a row's
 * stored fields back through RecordWriter.
 */
package old.adinapp.supermarket.customer.buy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.product.product.ProductUtils;

import org.json.JSONArray;
import org.json.JSONException;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class CustomerBuyDao {

    /**
     * Describes one column: its name, the SQL type text spliced as-is into DDL, and the value
     * written into the seed row with id 0.
     */
    public static class Column {
        String columnName;
        String columnType;
        String defaultValue;

        Column(String columnName, String columnType, String defaultValue) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Resolved once, when the class is first loaded, so G.getAppContext() must already be usable
     * by then; these titles become the seed row's values.
     */
    public static final String customerCodeTitle = G.getAppContext().getString(R.string.customer_code);
    public static final String customerNameTitle = G.getAppContext().getString(R.string.customer_name);
    public static final String buyAmountTitle = G.getAppContext().getString(R.string.buy_amount);
    public static final String payAmountTitle = G.getAppContext().getString(R.string.pay_amount);
    public static final String offTitle = G.getAppContext().getString(R.string.off);
    public static final String moreInfoTitle = G.getAppContext().getString(R.string.more_info);
    public static final String buyListTitle = G.getAppContext().getString(R.string.buy_list);
    public static final String buyDateTitle = G.getAppContext().getString(R.string.buy_date);
    public static final String buyHourTitle = G.getAppContext().getString(R.string.buy_hour);
    public static final String chequesTitle = G.getAppContext().getString(R.string.recived_cheques);

    /**
     * Appends the current millisecond time to the name so that repeated calls give distinct
     * columns, e.g. "extra" at time 12345 gives "extra12345". The column is added with no type,
     * and the value is set only on the seed row with id 0.
     */
    public static void addColumn(String defaultName, String defaultVal) {
        String colName = defaultName + (System.currentTimeMillis());
        String ssql = "ALTER TABLE customer_buy ADD COLUMN  " + colName + " ";
        G.getDatabase().execSQL(ssql);
        String sss = "UPDATE customer_buy SET " + colName + " = ? WHERE id = 0 ;";
        G.getDatabase().execSQL(sss, new Object[]{defaultVal});
        // Clears the shared handle held in G.database after the schema change.
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    /**
     * Takes one of two paths: a missing table is created with every column from getColumns, and an
     * existing one only gets the columns it lacks. Either way the seed row with id 0 is then
     * inserted if absent.
     */
    public static void createTable() {
        ArrayList<Column> cols = getColumns();
        if (!DatabaseSetup.tableExists("customer_buy")) {
            String ss = "create table if not exists customer_buy (";

            for (Column column : cols) {
                ss += "'" + column.columnName + "' " + column.columnType + ",";
            }

            // Drops the trailing comma left by the loop before closing the column list.
            ss = ss.substring(0, ss.length() - 1) + ");";
            G.getDatabase().execSQL(ss);
        } else {
            //check for new columns
            for (Column column : cols) {
                // Lets columns added to getColumns later reach tables that already exist, without
                // rebuilding them.
                if (!DatabaseSetup.columnExists("customer_buy", column.columnName))
                    DatabaseSetup.addColumn("customer_buy", column.columnName, column.columnType);
            }
        }

        //insert defaults
        String s = "select * from customer_buy where id = '0';";
        // The seed row is inserted only when no row has id 0, so repeated calls never duplicate
        // it.
        Cursor c = G.getDatabase().rawQuery(s, null);
        if (c.getCount() == 0) {
            String col = "";
            String val = "";
            for (Column column : cols) {
                col += column.columnName + ",";
                // Every default is quoted as a literal, so the "0" for id gives the seed row the
                // key 0.
                val += "'" + column.defaultValue + "',";
            }

            val = val.substring(0, val.length() - 1);
            String ss = "INSERT INTO customer_buy (" +
                    col.substring(0, col.length() - 1) + ") VALUES ( " + val + ")";
            G.getDatabase().execSQL(ss);
        }
        c.close();
    }


    /**
     * The list order sets the column order in CREATE TABLE and in the seed INSERT. Each call
     * builds new Column objects.
     */
    public static ArrayList<Column> getColumns() {
        ArrayList<Column> cols = new ArrayList<>();
        cols.add(new Column("id", "INTEGER PRIMARY KEY AUTOINCREMENT", "0"));
        cols.add(new Column("customer_buy_id", "INTEGER", "کد یکتا"));
        cols.add(new Column("customer_id", "TEXT", customerCodeTitle));
        cols.add(new Column("name", "TEXT", customerNameTitle));
        cols.add(new Column("buy", "INTEGER", buyAmountTitle));
        cols.add(new Column("pay", "INTEGER", payAmountTitle));
        cols.add(new Column("offs", "INTEGER", offTitle));
        cols.add(new Column("info", "TEXT", moreInfoTitle));
        cols.add(new Column("customer_shoping_list", "TEXT", buyListTitle));
        cols.add(new Column("customer_buy_date", "TEXT", buyDateTitle));
        cols.add(new Column("customer_buy_time", "TEXT", buyHourTitle));
        cols.add(new Column("cheque", "TEXT", chequesTitle));


        //default columns
        cols.add(new Column("is_send_to_server", "INTEGER  DEFAULT 0", ""));
        cols.add(new Column("last_edit_date", "TEXT", ""));
        cols.add(new Column("in5ert_date", "TEXT", ""));
        cols.add(new Column("modify_by_user", "TEXT", ""));
        cols.add(new Column("insert_by_user", "TEXT", ""));
        cols.add(new Column("remove", "INTEGER DEFAULT 0", ""));
        return cols;
    }

    /**
     * Returns the JSON item list of a sale that isn't marked removed, or "" when none matches.
     */
    public static String getShoppingList(String customer_buy_id) {
        String query = "SELECT * FROM customer_buy"
                + " WHERE customer_buy_id = ? AND remove = 0";


        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{String.valueOf(customer_buy_id)});

        String shoppingList = "";
        // If several rows share the customer_buy_id, the last one the cursor returns wins.
        if (cursor.moveToLast()) {

            shoppingList = AppUtils.getStringColumn(cursor, "customer_shoping_list");
        }


        cursor.close();
        return shoppingList;
    }

    /**
     * Unlike getShoppingList, this doesn't filter on remove, so a removed sale still returns its
     * amount. It returns 0 when no row matches.
     */
    public static double getBuyAmount(String customer_buy_id) {
        String query = "SELECT buy FROM customer_buy"
                + " WHERE customer_buy_id = ?;";

        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{String.valueOf(customer_buy_id)});
        double buy = 0;
        if (cursor.moveToLast()) {
            buy = (AppUtils.getDoubleColumn(cursor, "buy"));
        }

        cursor.close();
        return buy;
    }

    /**
     * The id is spliced into the SQL text. The first non-removed match is read as a long from the
     * TEXT column customer_id, and the result is 0 when nothing matches.
     */
    public static long getCustomerId(long customer_buy_id) {
        String query = "SELECT customer_id FROM customer_buy"
                + " WHERE customer_buy_id = " + customer_buy_id + " AND remove = 0";


        Cursor cursor = G.getDatabase().rawQuery(query, null);

        long cusId = 0;
        if (cursor.moveToFirst()) {
            cusId = AppUtils.getLongColumn(cursor, "customer_id");

        }

        cursor.close();

        return cusId;
    }

    /**
     * Joins date and time with " - ", e.g. "d" and "t" give "d - t". With no match the result is
     * just " - ".
     */
    public static String getBuyDateTime(long customer_buy_id) {
        String query = "SELECT * FROM customer_buy"
                + " WHERE customer_buy_id = " + customer_buy_id + ";";

        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String date = "";
        String time = "";
        if (cursor.moveToLast()) {
            date = AppUtils.getStringColumn(cursor, "customer_buy_date");
            time = AppUtils.getStringColumn(cursor, "customer_buy_time");
        }

        cursor.close();
        return date + " - " + time;
    }

    /**
     * Returns "" when no row matches, and doesn't filter on remove.
     */
    public static String getInsertByUser(long customer_buy_id) {
        String query = "SELECT insert_by_user FROM customer_buy"
                + " WHERE customer_buy_id = " + customer_buy_id + ";";

        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String insertBy = "";
        if (cursor.moveToLast()) {
            insertBy = AppUtils.getStringColumn(cursor, "insert_by_user");
        }

        cursor.close();
        return insertBy;
    }

    /**
     * Takes the row with the highest id. Once createTable has seeded the row with id 0, a table
     * with no sales returns that row's customer_buy_id title instead of "1".
     */
    public static String getLastBuyId() {
        String query = "SELECT * FROM customer_buy ORDER BY id DESC LIMIT 1;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String buyId;
        if (cursor.moveToLast())
            buyId = AppUtils.getStringColumn(cursor, "customer_buy_id");
        else {
            buyId = "1";
        }
        cursor.close();
        return buyId;
    }

    /**
     * Reads pay the same way getBuyAmount reads buy, including removed rows.
     */
    public static double getPayAmount(String customer_buy_id) {
        String query = "SELECT * FROM customer_buy"
                + " WHERE customer_buy_id = ?;";

        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{String.valueOf(customer_buy_id)});
        double pay = 0;
        if (cursor.moveToLast()) {
            pay = (AppUtils.getDoubleColumn(cursor, "pay"));
        }

        cursor.close();
        return pay;
    }


    /**
     * Subtracts the sale from the customer's totals, marks the sale and its payments removed, then
     * goes through its item list. Cheques, deposits and back-from-sale records are handled only
     * when that list is non-empty.
     */
    public static void deleteBuy(String customerId, String customerBuyId, boolean isDeleteFromServer) {

        // Reads the customer's running totals as [buy, pay, offs] before any of them change.
        double[] buyPay = CustomerData.getBuyPayOffs(Long.parseLong(customerId));
        double buyTotal = buyPay[0];
        double payTotal = buyPay[1];
        double offsTotal = buyPay[2];

        String q = "select * from customer_buy " +
                "where customer_buy_id = ? AND  remove = 0 ";
        Cursor c = G.getDatabase().rawQuery(q, new String[]{String.valueOf(customerBuyId)});

        double buy = 0, pay = 0, offs = 0;
        String shopingList = "", cheque = "";
        // Each match overwrites the previous values, so with duplicate rows only the last one's
        // amounts are subtracted.
        while (c.moveToNext()) {
            buy = AppUtils.getDoubleColumn(c, "buy");
            pay = AppUtils.getDoubleColumn(c, "pay");
            offs = AppUtils.getDoubleColumn(c, "offs");
            shopingList = AppUtils.getStringColumn(c, "customer_shoping_list");
            cheque = AppUtils.getStringColumn(c, "cheque");
        }
        c.close();

        //reset customer values
        if (buy > 0)
            CustomerData.setBuy(Long.parseLong(customerId), AppUtils.addDecimals(buyTotal, -buy));
        // Subtracting works the same way for buy above: a pay total of 300 minus this sale's 100
        // leaves 200. The customer_pay rows linked to the sale are marked removed here too.
        if (pay > 0) {
            CustomerData.setPay(Long.parseLong(customerId), AppUtils.addDecimals(payTotal, -pay));
            RecordWriter.markRemovedById("customer_pay",
                    new NameValueItem("customer_buy_id", customerBuyId + ""), isDeleteFromServer);
        }
        if (offs > 0)
            CustomerData.setOffs(Long.parseLong(customerId), AppUtils.addDecimals(offsTotal, -offs));

        // The sale row is marked removed, not deleted, and isDeleteFromServer is passed on.
        RecordWriter.markRemovedById("customer_buy",
                new NameValueItem("customer_buy_id", customerBuyId + ""), isDeleteFromServer);

        // An empty or null list skips everything below, including the cheque, back-from-sale and
        // deposit cleanup.
        if (shopingList != null && shopingList.length() >= 1) {
            try {
                JSONArray array = new JSONArray(shopingList);
                for (int i = 0; i < array.length(); i++) {
                    // Each item is itself an array, with the product id at index 0 and the sold
                    // count at index 2.
                    JSONArray item = array.getJSONArray(i);

                    long productId = AppUtils.getLongFromArray(item, 0); //id
                    double count = AppUtils.getDoubleFromArray(item, 2); //num

                    //remove from output
                    ArrayList<NameValueItem> fieldValues = new ArrayList<>();
                    fieldValues.add(new NameValueItem("customer_buy_id", customerBuyId + ""));
                    // Limits the removal to output rows for this sale and this product.
                    fieldValues.add(new NameValueItem("product_id", productId + ""));
                    // The output rows naming this sale and product are marked removed for each item.
                    RecordWriter.markRemovedWhere("output",fieldValues,false);
                    //reset total
                    ProductUtils.updateOutputTotal(productId, AppUtils.addDecimals(
                            ProductUtils.getOutputTotal(productId + ""), -count));

                    // Runs after the stored output total has been lowered, so the refresh sees the
                    // new value.
                    ProductUtils.refreshProductTotalsAsync(productId);
                }
            } catch (JSONException e) {
                // A malformed item ends the loop there. Items already handled stay reversed, and
                // the cheque cleanup below still runs.
                Log.i("ssdsdfgdsgsd", "e 3 = " + e.getMessage());
            }

            //delete cheques
            ArrayList<String> vales = ChequeDao.getExistingIds(cheque);
            for (String checkId : vales) {
                // Each cheque id from the sale's cheque text is removed together with the deposit
                // found for that cheque.
                ChequeDao.deleteFromServer(AppUtils.parseLongSafe(checkId), isDeleteFromServer);
                DepositTable.removeDeposit(DepositTable.getDepositIdByCheque(AppUtils.parseLongSafe(checkId)), isDeleteFromServer);
            }

            //delete back from sale
            q = "select * from back_from_sale " +
                    "where customer_buy_id = ? AND  remove = 0 ";

            // Reuses the variables q and c for the back-from-sale lookup.
            c = G.getDatabase().rawQuery(q, new String[]{String.valueOf(customerBuyId)});
            while (c.moveToNext()) {
                // Each linked return is removed with false, whatever isDeleteFromServer is.
                BackFromSaleDb.removeBackFromSale(AppUtils.getLongColumn(c, "back_from_sale_id"), false);
            }
            c.close();

            // The sale's own deposit is removed with true, whatever isDeleteFromServer is.
            DepositTable.removeDeposit(DepositTable.getDepositIdByCustomerBuy(AppUtils.parseLongSafe(customerBuyId)), true);
        }
    }

    /**
     * Reads the sale's current fields and writes them back through updateRecordById with true.
     * With no matching row, an empty field list is passed.
     */
    public static void updateBuy(long customerBuyId) {

        ArrayList<NameValueItem> fieldValues = new ArrayList<>();
        String q = "select * from customer_buy " +
                "where customer_buy_id = '" + customerBuyId + "';";

        Cursor c = G.getDatabase().rawQuery(q, null);

        if (c.moveToLast()) {
            // Doubles become text, so a stored 120 is written as "120.0".
            fieldValues.add(new NameValueItem("buy", AppUtils.getDoubleColumn(c, "buy") + ""));
            fieldValues.add(new NameValueItem("pay", AppUtils.getDoubleColumn(c, "pay") + ""));
            fieldValues.add(new NameValueItem("offs", AppUtils.getDoubleColumn(c, "offs") + ""));
            // Concatenating "" turns a null result into the text "null".
            fieldValues.add(new NameValueItem("customer_shoping_list", AppUtils.getStringColumn(c, "customer_shoping_list") + ""));
            fieldValues.add(new NameValueItem("customer_buy_date", AppUtils.getStringColumn(c, "customer_buy_date") + ""));
            fieldValues.add(new NameValueItem("customer_buy_time", AppUtils.getStringColumn(c, "customer_buy_time") + ""));
            fieldValues.add(new NameValueItem("info", AppUtils.getStringColumn(c, "info") + ""));
            fieldValues.add(new NameValueItem("modify_by_user", AppUtils.getStringColumn(c, "modify_by_user") + ""));
            fieldValues.add(new NameValueItem("last_edit_date", AppUtils.getStringColumn(c, "last_edit_date") + ""));
        }

        c.close();
        RecordWriter.updateRecordById("customer_buy", fieldValues,
                new NameValueItem("customer_buy_id", customerBuyId + ""), true);
    }

    /**
     * Opens the sale's view screen and passes the id as a long extra named customer_buy_id.
     */
    public static void startViewActivity(Activity activity, long customerBuyId) {
        Intent intent_kol = new Intent(activity, ActivityViewCustomerBuy.class);
        intent_kol.putExtra("customer_buy_id", customerBuyId);
        activity.startActivity(intent_kol);
    }
}
