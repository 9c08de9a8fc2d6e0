/*
 * Manages the customer_pay SQLite table. ensureTable builds or extends its schema from the one
 * column list in getColumns and seeds a row with id 0 whose cells hold label texts. The lookup
 * methods read the last matching row via moveToLast and fall back to 0, or to "1" for the last id,
 * when nothing matches. deletePay marks a payment removed, takes its amount off the customer's
 * total, resets the linked purchase, and removes the cheques and deposits tied to it. Every query
 * goes through the shared database from G.getDatabase().
 */
package old.adinapp.supermarket.customer.pay;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;

import app.main.NameValueItem;

import app.localdb.RecordWriter;

import app.localdb.DatabaseSetup;

import beltenor.AppUtils;

public class CustomerPay {


    /**
     * These labels are read from app resources once, when the class loads, so G's context must be
     * ready before first use. They become the cell values of the id-0 row.
     */
    public static final String customerCodeLabel = G.getAppContext().getString(R.string.customer_code);
    public static final String customerNameLabel = G.getAppContext().getString(R.string.customer_name);
    public static final String payAmountLabel = G.getAppContext().getString(R.string.pay_amount);
    public static final String chequesReceivedLabel = G.getAppContext().getString(R.string.recived_cheques);
    public static final String payMethodLabel = G.getAppContext().getString(R.string.pay_method);
    public static final String moreInfoLabel = G.getAppContext().getString(R.string.more_info);
    public static final String buyDateLabel = G.getAppContext().getString(R.string.buy_date);
    public static final String buyHourLabel = G.getAppContext().getString(R.string.buy_hour);

    /**
     * One schema entry: the SQL column name, the SQL type clause, and the value written into the
     * id-0 row.
     */
    static class Column {
        String name;
        String type;
        String value;

        Column(String name, String type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }
    }

    // اضافه کردن ستون
    public static void addColumn(String name, String value) {
        // Appending the current millis gives each call a new column name, so repeated calls with
        // the same name add separate columns instead of hitting a duplicate. For example, "note"
        // becomes "note" followed by the millisecond count.
        name += System.currentTimeMillis();
        String sql = "ALTER TABLE customer_pay ADD COLUMN " + " " + name + " ";
        G.getDatabase().execSQL(sql);
        // The given value is bound as a parameter and stored only in the id-0 row.
        String sql2 = "UPDATE customer_pay SET " + name + " = ? WHERE id = 0 ;";
        G.getDatabase().execSQL(sql2, new Object[]{value});
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    // ساخت جدول و بررسی وجود ستون‌ها
    public static void ensureTable() {
        // Column order from getColumns drives both the CREATE statement and the id-0 INSERT. For
        // an existing table, every listed column the table lacks is added, so new entries in
        // getColumns reach older databases.
        ArrayList<Column> columns = getColumns();
        boolean tableExists = DatabaseSetup.tableExists("customer_pay");
        if (!tableExists) {
            String sql = "create table if not exists customer_pay (";
            for (Column c : columns) {
                sql += "'" + c.name + "' " + c.type + ",";
            }
            // This drops the trailing comma and closes the list, e.g. "... 'remove' INTEGER
            // DEFAULT 0," becomes "... 'remove' INTEGER DEFAULT 0);".
            sql = sql.substring(0, sql.length() - 1) + ");";
            G.getDatabase().execSQL(sql);
        } else {
            for (Column c : columns) {
                boolean columnExists = DatabaseSetup.columnExists("customer_pay", c.name);
                if (!columnExists) {
                    DatabaseSetup.addColumn("customer_pay", c.name, c.type);
                }
            }
        }

        Cursor cursorId0 = G.getDatabase().rawQuery("select * from customer_pay where id = '0';", null);

        if (cursorId0.getCount() == 0) {
            String sql = "";
            String sql2 = "";
            // The name list and the quoted value list are built in the same column order, so each
            // value lands in its own column. The id column receives '0'.
            for (Column c : columns) {
                sql2 += c.name + ",";
                sql += "'" + c.value + "',";
            }
            sql = sql.substring(0, sql.length() - 1);
            sql2 = sql2.substring(0, sql2.length() - 1);

            String ss = "INSERT INTO customer_pay (" + sql2 + ") VALUES ( " + sql + ")";
            G.getDatabase().execSQL(ss);
        }


        cursorId0.close();

    }


    /**
     * List order matters: it fixes the column order on CREATE and the value order of the id-0
     * INSERT. Columns with an empty value get '' in that row.
     */
    public static ArrayList<Column> getColumns() {

        ArrayList<Column> columns = new ArrayList<>();

        // id is the autoincrement key and stays separate from customer_pay_id, which the lookups
        // below match on.
        columns.add(new Column("id", "INTEGER PRIMARY KEY AUTOINCREMENT", "0"));
        columns.add(new Column("customer_pay_id", "INTEGER", "کد یکتا"));
        columns.add(new Column("customer_id", "TEXT", customerCodeLabel));
        columns.add(new Column("customer_buy_id", "TEXT", "پرداخت مربوط به کدام خرید هست"));
        columns.add(new Column("name", "TEXT", customerNameLabel));
        columns.add(new Column("pay", "INTEGER", payAmountLabel));
        columns.add(new Column("cheque", "INTEGER", chequesReceivedLabel));
        columns.add(new Column("method", "TEXT", payMethodLabel));
        columns.add(new Column("info", "TEXT", moreInfoLabel));
        columns.add(new Column("customer_pay_date", "TEXT", buyDateLabel));
        columns.add(new Column("customer_pay_time", "TEXT", buyHourLabel));
        columns.add(new Column("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new Column("last_edit_date", "TEXT", ""));
        columns.add(new Column("in5ert_date", "TEXT", ""));
        columns.add(new Column("modify_by_user", "TEXT", ""));
        columns.add(new Column("insert_by_user", "TEXT", ""));
        columns.add(new Column("remove", "INTEGER DEFAULT 0", ""));

        return columns;

    }

    /**
     * Returns customer_id from the last non-removed row whose customer_pay_id equals id, or 0 when
     * none matches.
     */
    public static long getCustomerIdByPayId(long id) {
        long customerId = 0;
        String sql = "SELECT customer_id FROM customer_pay WHERE customer_pay_id = " + id + " AND remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        boolean exists = cursor.moveToLast();
        if (exists) {
            customerId = AppUtils.getLongColumn(cursor, "customer_id");
        }

        cursor.close();

        return customerId;

    }

    /**
     * buyId is bound as a parameter. Returns customer_pay_id of the last non-removed row for that
     * purchase, or 0 when none matches.
     */
    public static long getPayIdByBuyId(String buyId) {
        long payId;
        String sql = "SELECT * FROM customer_pay WHERE customer_buy_id= ? AND  remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(sql, new String[]{String.valueOf(buyId)});
        boolean exists = cursor.moveToLast();
        if (exists) {
            payId = AppUtils.getLongColumn(cursor, "customer_pay_id");
            cursor.close();
            return payId;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Takes the row with the highest id, with no remove filter. It returns "1" only when the table
     * has no rows at all; if only the id-0 row exists, its seeded customer_pay_id cell is
     * returned.
     */
    public static String getLastPayId() {
        String payId;
        String sql = "SELECT * FROM customer_pay ORDER BY id DESC LIMIT 1;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        boolean exists = cursor.moveToLast();
        if (exists) {
            payId = AppUtils.getStringColumn(cursor, "customer_pay_id");
            cursor.close();
            return payId;
        } else {
            cursor.close();
            return "1";
        }
    }

    /**
     * Returns the pay cell of the last matching non-removed row as a double, or 0 when none
     * matches.
     */
    public static double getPayAmountByBuyId(String buyId) {
        double amount = 0;
        // buyId is concatenated unquoted; removed rows are filtered out, as in getPayIdByBuyId.
        String sql = "SELECT * FROM customer_pay WHERE customer_buy_id = " + buyId + " AND remove = 0;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        boolean exists = cursor.moveToLast();
        if (exists) {
            amount = AppUtils.getDoubleColumn(cursor, "pay");
        }
        cursor.close();
        return amount;
    }

    public static void deletePay(String customerId, String payId, boolean needToDel) {
        double backPay = 0;
        long buyId = 0;
        String totalPays = "";
        String sql = "select * from customer_pay where customer_pay_id = " + payId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        boolean exists = cursor.moveToLast();
        if (exists) {
            // Amount, purchase id and the cheque id string are read before the row is marked
            // removed, because the later steps need all three.
            backPay = AppUtils.getDoubleColumn(cursor, "pay");
            buyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            totalPays = AppUtils.getStringColumn(cursor, "cheque");
        }
        cursor.close();

        // Element 1 of getBuyPayOffs is used as the customer's paid total, and the removed amount
        // is subtracted from it. For example, a total of 500 with backPay 120 stores 380.
        double[] oldCustomerPays = CustomerData.getBuyPayOffs(Long.parseLong(customerId));
        double totalPay = oldCustomerPays[1];

        if (AppUtils.parseLongSafe(payId) > 0) {
            CustomerData.setPay(Long.parseLong(customerId), AppUtils.addDecimals(totalPay, -backPay));
        }

        // needToDel is passed through unchanged to this and every later removal.
        RecordWriter.markRemovedById("customer_pay", new NameValueItem("customer_pay_id", payId + ""), needToDel);

        // A buyId of 0 means the row had no purchase or was not found, and the purchase is left
        // alone. Otherwise the purchase's pay is set to "0" and updateBuy recomputes it.
        if (buyId > 0) {
            RecordWriter.updateFieldById("customer_buy", new NameValueItem("pay", "0"), new NameValueItem("customer_buy_id", buyId + ""), false);
            CustomerBuyDao.updateBuy(buyId);
        }

        // Each cheque id that getExistingIds returns from the cheque column is removed together
        // with the deposit linked to it.
        for (String id : ChequeDao.getExistingIds(totalPays)) {
            ChequeDao.deleteFromServer(AppUtils.parseLongSafe(id), needToDel);
            DepositTable.removeDeposit(DepositTable.getDepositIdByCheque(AppUtils.parseLongSafe(id)), needToDel);
        }

        // The deposit tied directly to this payment is removed last.
        long depositId = DepositTable.getDepositIdByCustomerPay(AppUtils.parseLongSafe(payId));

        DepositTable.removeDeposit(depositId, needToDel);

    }

    /**
     * Re-reads the row's editable fields and writes them back through updateRecordById with flag
     * true. This lookup has no remove filter, and if no row matches, an empty list is passed.
     */
    public static void updatePay(long customerPayId) {
        ArrayList<NameValueItem> nameValueItems = new ArrayList<>();
        String sql = "select * from customer_pay where customer_pay_id = '" + customerPayId + "';";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        boolean result = cursor.moveToLast();
        if (result) {
            // Pay is written as the text of a double, e.g. 1500 becomes "1500.0".
            nameValueItems.add(new NameValueItem("pay", AppUtils.getDoubleColumn(cursor, "pay") + ""));
            nameValueItems.add(new NameValueItem("method", AppUtils.getStringColumn(cursor, "method") + ""));
            nameValueItems.add(new NameValueItem("info", AppUtils.getStringColumn(cursor, "info") + ""));
            nameValueItems.add(new NameValueItem("customer_pay_date", AppUtils.getStringColumn(cursor, "customer_pay_date") + ""));
            nameValueItems.add(new NameValueItem("customer_pay_time", AppUtils.getStringColumn(cursor, "customer_pay_time") + ""));
            nameValueItems.add(new NameValueItem("modify_by_user", AppUtils.getStringColumn(cursor, "modify_by_user") + ""));
            nameValueItems.add(new NameValueItem("last_edit_date", AppUtils.getStringColumn(cursor, "last_edit_date") + ""));
        }

        cursor.close();

        RecordWriter.updateRecordById("customer_pay", nameValueItems, new NameValueItem("customer_pay_id", customerPayId + ""), true);


    }

    public static void openCustomerPayView(Activity activity, long customerPayId) {
        Intent intent = new Intent(activity, ActivityViewCustomerPay.class);
        // The id goes in as a long extra under the key customer_pay_id.
        intent.putExtra("customer_pay_id", customerPayId);
        activity.startActivity(intent);
    }


}
