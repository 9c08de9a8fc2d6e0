/*
 * Static helpers over the seller_buy table of the shared database from G.getDatabase(). The row
 * with id 0 is not a purchase: createTable fills it with each column's display label from
 * getColumns, and addField writes the label of each new custom column there. The getters look a
 * purchase up by seller_buy_id and read the last matching row, returning 0 or empty text when
 * nothing matches. deleteBuy undoes a purchase in other stores as well: it reverses the seller's
 * totals and removes the linked cheques, withdrawals, pay, input and back_from_sale records before
 * marking the seller_buy row removed.
 */
package old.adinapp.supermarket.seller.buy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;

import withdrawal.WithdrawalRepository;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;

import app.localdb.RecordWriter;

import beltenor.AppUtils;

import static old.adinapp.supermarket.G.getAppContext;
import static beltenor.AppUtils.addDecimals;
import static beltenor.AppUtils.getCallerMethodName;
import static beltenor.AppUtils.getDoubleColumn;
import static beltenor.AppUtils.getDoubleFromArray;
import static beltenor.AppUtils.getLongColumn;
import static beltenor.AppUtils.getLongFromArray;
import static beltenor.AppUtils.getStringColumn;
import static beltenor.AppUtils.parseLongSafe;
import static beltenor.AppUtils.sendCrashReport;

public class SellerBuyStore {

    /**
     * Display labels are read once from resources when the class loads. getColumns stores them as
     * the values of the id-0 row, so they become the labels of the built-in columns.
     */
    public static final String sellerCodeLabel = getAppContext().getString(R.string.seller_code);
    public static final String sellerNameLabel = getAppContext().getString(R.string.seller_name);
    public static final String buyAmountLabel = getAppContext().getString(R.string.buy_amount);
    public static final String payAmountLabel = getAppContext().getString(R.string.pay_amount);
    public static final String payedChequesLabel = getAppContext().getString(R.string.payed_cheques);
    public static final String offLabel = getAppContext().getString(R.string.off);
    public static final String moreInfoLabel = getAppContext().getString(R.string.more_info);
    public static final String buyListLabel = getAppContext().getString(R.string.buy_list);
    public static final String buyDateLabel = getAppContext().getString(R.string.buy_date);
    public static final String buyHourLabel = getAppContext().getString(R.string.buy_hour);

    /**
     * Adds a user-defined column named columnBaseName followed by the current millisecond count,
     * so repeated calls with the same base give distinct names. The ALTER gives no type, so SQLite
     * adds the column with no declared type.
     */
    public static void addField(String columnBaseName, String defaultValue) {
        columnBaseName = columnBaseName + System.currentTimeMillis();

        String alterQuery = "ALTER TABLE seller_buy ADD COLUMN  " + columnBaseName + " ";
        G.getDatabase().execSQL(alterQuery);

        // Only the id-0 label row gets defaultValue. Existing purchase rows hold NULL in the new
        // column.
        String updateQuery = "UPDATE seller_buy SET " + columnBaseName + " = ? WHERE id = 0 ;";
        G.getDatabase().execSQL(updateQuery, new Object[]{defaultValue});

        // Clears the shared G.database reference after the schema change.
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    // ────────────────────────────────────────────────────────────────
    // Table creation
    // ────────────────────────────────────────────────────────────────

    public static void createTable() {
        // On first run this creates seller_buy from getColumns. On later runs it only adds the
        // columns the table lacks, so existing columns keep their old type and data. Either way it
        // then makes sure the id-0 label row exists.
        ArrayList<SellerBuyStore.ColumnDef> columns = getColumns();

        if (!DatabaseSetup.tableExists("seller_buy")) {
            String createQuery = "create table if not exists seller_buy (";
            for (SellerBuyStore.ColumnDef col : columns) {
                // Each name is single-quoted and followed by a comma, and the last comma is cut
                // off below. For example, two columns give ('id' INTEGER PRIMARY KEY
                // AUTOINCREMENT,'seller_buy_id' INTEGER).
                createQuery += "'" + col.name + "' " + col.type + ",";
            }
            createQuery = createQuery.substring(0, createQuery.length() - 1);
            createQuery += ");";
            G.getDatabase().execSQL(createQuery);
        } else {
            for (SellerBuyStore.ColumnDef col : columns) {
                if (!DatabaseSetup.columnExists("seller_buy", col.name)) {
                    DatabaseSetup.addColumn("seller_buy", col.name, col.type);
                }
            }
        }

        // The label row is inserted only when it is missing, so reruns don't duplicate it. The id
        // column's default value is "0", which is what places this row at id 0.
        Cursor cursor = G.getDatabase().rawQuery("select * from seller_buy where id = '0';", null);
        if (cursor.getCount() == 0) {
            String columnNames = "", values = "";
            for (SellerBuyStore.ColumnDef col : columns) {
                columnNames += col.name + ",";
                // Every value is written as quoted text, including the labels of INTEGER columns
                // such as buy and pay.
                values += "'" + col.defaultValue + "',";
            }
            values = values.substring(0, values.length() - 1);
            String insertQuery = "INSERT INTO seller_buy (" + columnNames.substring(0, columnNames.length() - 1) + ") VALUES ( " + values + ")";
            G.getDatabase().execSQL(insertQuery);
        }
        cursor.close();
    }

    /**
     * One column of seller_buy: its SQL name, the type clause used in CREATE or ADD COLUMN, and
     * the text stored for it in the id-0 label row.
     */
    public static class ColumnDef {
        String name, type, defaultValue;
        ColumnDef(String n, String t, String d) {
            name = n;
            type = t;
            defaultValue = d;
        }
    }

    /**
     * The built-in schema in creation order. The bookkeeping columns (sync flag, edit and insert
     * stamps, users and remove flag) carry an empty label.
     */
    public static ArrayList<SellerBuyStore.ColumnDef> getColumns() {
        ArrayList<SellerBuyStore.ColumnDef> v = new ArrayList<>();
        v.add(new SellerBuyStore.ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT", "0"));
        v.add(new SellerBuyStore.ColumnDef("seller_buy_id", "INTEGER", "کد یکتا"));
        v.add(new SellerBuyStore.ColumnDef("seller_id", "TEXT", sellerCodeLabel));
        v.add(new SellerBuyStore.ColumnDef("name", "TEXT", sellerNameLabel));
        v.add(new SellerBuyStore.ColumnDef("buy", "INTEGER", buyAmountLabel));
        v.add(new SellerBuyStore.ColumnDef("pay", "INTEGER", payAmountLabel));
        v.add(new SellerBuyStore.ColumnDef("cheque", "TEXT", payedChequesLabel));
        v.add(new SellerBuyStore.ColumnDef("offs", "INTEGER", offLabel));
        v.add(new SellerBuyStore.ColumnDef("info", "TEXT", moreInfoLabel));
        v.add(new SellerBuyStore.ColumnDef("seller_shoping_list", "TEXT", buyListLabel));
        v.add(new SellerBuyStore.ColumnDef("seller_buy_date", "TEXT", buyDateLabel));
        v.add(new SellerBuyStore.ColumnDef("seller_buy_time", "TEXT", buyHourLabel));
        v.add(new SellerBuyStore.ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        v.add(new SellerBuyStore.ColumnDef("last_edit_date", "TEXT", ""));
        v.add(new SellerBuyStore.ColumnDef("in5ert_date", "TEXT", ""));
        v.add(new SellerBuyStore.ColumnDef("modify_by_user", "TEXT", ""));
        v.add(new SellerBuyStore.ColumnDef("insert_by_user", "TEXT", ""));
        v.add(new SellerBuyStore.ColumnDef("remove", "INTEGER DEFAULT 0", ""));
        return v;
    }

    // ────────────────────────────────────────────────────────────────
    // Queries
    // ────────────────────────────────────────────────────────────────

    public static String getShoppingList(String sellerBuyId) {
        // The id is concatenated into the SQL, so sellerBuyId must be a numeric string. Rows
        // marked removed are not filtered out, the last matching row wins, and "" is returned when
        // no row matches.
        String list = "";
        String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + sellerBuyId + ";";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast())
            list = getStringColumn(cursor, "seller_shoping_list");
        cursor.close();
        return list;
    }

    public static double getBuyAmount(String sellerBuyId) {
        // Same lookup as getShoppingList, reading the buy column. Returns 0 when no row matches.
        double amount = 0;
        String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + sellerBuyId + ";";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast())
            amount = getDoubleColumn(cursor, "buy");
        cursor.close();
        return amount;
    }

    public static String getBuyDateTime(long sellerBuyId) {
        // Joins the stored date and time as "date - time". With no matching row the result is just
        // " - ".
        String date = "", time = "";
        String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + sellerBuyId + ";";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        if (cursor.moveToLast()) {
            date = getStringColumn(cursor, "seller_buy_date");
            time = getStringColumn(cursor, "seller_buy_time");
        }
        cursor.close();
        return date + " - " + time;
    }

    public static String getLastBuyId() {
        // Takes seller_buy_id from the row with the highest id. "1" is returned only when the
        // table holds no row at all.
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller_buy " + "ORDER BY id DESC LIMIT 1;", null);
        if (c.moveToLast()) {
            String lastId = getStringColumn(c, "seller_buy_id");
            c.close();
            return lastId;
        }
        c.close();
        return "1";
    }

    public static double getPayAmount(String sellerBuyId) {
        // Reads the pay column of the last row with this id, whether or not it is marked removed.
        // Returns 0 when no row matches.
        double amount = 0;
        String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + sellerBuyId + ";";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast())
            amount = getDoubleColumn(cursor, "pay");
        cursor.close();
        return amount;
    }

    public static long getBuySellerId(long sellerBuyId) {
        long sellerId = 0;
        // Unlike the getters above, this one matches only rows not marked removed. It returns 0
        // when none is found.
        String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + sellerBuyId + " AND remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast())
            sellerId = getLongColumn(cursor, "seller_id");
        cursor.close();
        return sellerId;
    }

    // ────────────────────────────────────────────────────────────────
    // Delete Buy
    // ────────────────────────────────────────────────────────────────

    public static void deleteBuy(String sellerId, String sellerBuyId, boolean sendToServer) {
        // getSellerTotals is read as [buy, pay, offs] for this seller, and each total is reduced
        // below by this purchase's share. sellerId must parse as a long, or Long.parseLong throws
        // before anything is changed.
        double[] arr = SellerDb.getSellerTotals(Long.parseLong(sellerId));

        double sellerBuy = arr[0];
        double sellerPay = arr[1];
        double sellerOffs = arr[2];
        String shoppingList = "";
        String chequeIds = "";
        double buyAmount = 0.0;
        double payAmount = 0.0;
        double offAmount = 0.0;

        Cursor cursor = G.getDatabase().rawQuery("select * from seller_buy where seller_buy_id = " + sellerBuyId + " AND  remove = 0", null);
        // If several live rows share the id, the values of the last one are kept.
        while (cursor.moveToNext()) {
            buyAmount = getDoubleColumn(cursor, "buy");
            payAmount = getDoubleColumn(cursor,"pay");
            offAmount = getDoubleColumn(cursor, "offs");
            shoppingList = getStringColumn(cursor, "seller_shoping_list");
            chequeIds = getStringColumn(cursor, "cheque");
        }
        cursor.close();

        // Each cheque still present among the ids stored in the cheque column is deleted together
        // with the withdrawal tied to it.
        for (String chequeIdStr : ChequeDao.getExistingIds(chequeIds)) {
            long chequeId = parseLongSafe(chequeIdStr);
            ChequeDao.deleteFromServer(chequeId,sendToServer);
            WithdrawalRepository.removeWithdrawal(WithdrawalRepository.getWithdrawalIdByCheque(chequeId), sendToServer);
        }

        // A total is reduced only when this purchase's amount is positive. For example, a seller
        // buy total of 500 and a purchase buy of 120 store addDecimals(500, -120) as the new buy
        // total.
        if (buyAmount>0){
            SellerDb.updateBuyTotal(Long.parseLong(sellerId), addDecimals(sellerBuy, -buyAmount));
        }

        if (payAmount>0){
            SellerDb.updatePayTotal(Long.parseLong(sellerId), addDecimals(sellerPay, -payAmount));
            // The payment recorded with this purchase is found through its buy id and, if one
            // exists, marked removed.
            String sellerPayId = old.adinapp.supermarket.seller.pay.SellerPayDao.getPayIdByBuyId(sellerBuyId);
            if (sellerPayId != null && sellerPayId.length() > 0) {
                RecordWriter.markRemovedById("seller_pay", new NameValueItem("seller_pay_id", sellerPayId), sendToServer);
            }
        }
        if (offAmount>0){
            SellerDb.updateOffsTotal(Long.parseLong(sellerId), addDecimals(sellerOffs, -offAmount));
        }

        // The purchase row is marked removed rather than deleted, so queries filtering on remove =
        // 0 stop seeing it.
        RecordWriter.markRemovedById("seller_buy", new NameValueItem("seller_buy_id", sellerBuyId + ""), sendToServer);

        try {
            if (shoppingList == null || shoppingList.length() < 1) return;
            // The shopping list is a JSON array of arrays. Element 0 of each inner array is the
            // product id and element 2 is the quantity bought.
            JSONArray list = new JSONArray(shoppingList);
            for (int i = 0; i < list.length(); i++) {
                JSONArray el = list.getJSONArray(i);
                long productId = getLongFromArray(el, 0);
                double amount = getDoubleFromArray(el, 2);

                ArrayList<NameValueItem> where = new ArrayList<>();
                where.add(new NameValueItem("seller_buy_id", sellerBuyId + ""));
                where.add(new NameValueItem("product_id", productId + ""));
                // Marks this product's input rows for the purchase as removed, then lowers the
                // product's input total by the quantity. For example, an input total of 40 and a
                // quantity of 6 store addDecimals(40, -6).
                RecordWriter.markRemovedWhere("input", where, false);

                double productInput = ProductUtils.getInputTotal(productId + "");
                double productInputNew = addDecimals(productInput, -amount);
                ProductUtils.updateInputTotal(productId, productInputNew);

            }
        } catch (JSONException e) {
            Log.i("ssdsdfgdsgsd", "e 3 = " + e.getMessage());
            // A malformed list is reported, and the steps below still run.
            sendCrashReport(getCallerMethodName(), e);
        }

        // Return-to-seller records tied to this purchase are removed as well.
        cursor = G.getDatabase().rawQuery("select * from back_from_sale where seller_buy_id = " + sellerBuyId + " AND  remove = 0 ", null);
        while (cursor.moveToNext()) {
            long backFromSaleId = getLongColumn(cursor, "back_from_sale_id");
            BackFromSaleDb.removeBackFromSale(backFromSaleId, false);
        }
        cursor.close();

        // Finally, the withdrawal linked to the purchase itself is removed.
        WithdrawalRepository.removeWithdrawal(WithdrawalRepository.getWithdrawalIdBySellerBuy(parseLongSafe(sellerBuyId)), true);

    }

    /**
     * Reads the current values of the purchase row and writes them back through
     * RecordWriter.updateRecordById with its last flag set to true. With no matching row, the data
     * list passed on is empty.
     */
    public static void updateBuy(long buyId){
        ArrayList<NameValueItem> data = new ArrayList<>();
        String query = "select * from seller_buy where seller_buy_id = '" + buyId + "';";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast()) {
            data.add(new NameValueItem("buy", "" + getDoubleColumn(cursor, "buy")));
            data.add(new NameValueItem("pay", "" + getDoubleColumn(cursor, "pay")));
            data.add(new NameValueItem("offs", "" + getDoubleColumn(cursor, "offs")));
            data.add(new NameValueItem("seller_shoping_list", "" + getStringColumn(cursor, "seller_shoping_list")));
            data.add(new NameValueItem("seller_buy_date", "" + getStringColumn(cursor, "seller_buy_date")));
            data.add(new NameValueItem("seller_buy_time", "" + getStringColumn(cursor, "seller_buy_time")));
            data.add(new NameValueItem("info", "" + getStringColumn(cursor, "info")));
            data.add(new NameValueItem("modify_by_user", "" + getStringColumn(cursor, "modify_by_user")));
            data.add(new NameValueItem("last_edit_date", "" + getStringColumn(cursor, "last_edit_date")));
        }
        cursor.close();
        RecordWriter.updateRecordById("seller_buy", data, new NameValueItem("seller_buy_id", buyId + ""), true);
    }

    /**
     * Opens ActivityViewSellerBuy for one purchase, passing the id as a long extra named
     * seller_buy_id.
     */
    public static void openBuyView(Activity activity,long buyId){
        Intent i = new Intent(activity, ActivityViewSellerBuy.class);
        i.putExtra("seller_buy_id", buyId);
        activity.startActivity(i);
    }

}
