/*
 * Keeps the local SQLite table seller_pay of payments to sellers. It creates the table or adds
 * missing columns from one column list, and seeds a row with id 0 whose values come from that
 * list. It looks up payments by purchase or pay id, and it deletes or rewrites a payment. Deleting
 * a payment lowers the seller's paid total, resets the linked purchase's pay, and removes the
 * linked cheques and withdrawals. Every method is static and goes through G.getDatabase(), and the
 * queries assume initTable has already built the table and its columns.
 */
package old.adinapp.supermarket.seller.pay;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;
import app.main.NameValueItem;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import beltenor.AppUtils;

public class SellerPayDao {

    /**
     * These labels are read from string resources when the class is initialized, so
     * G.getAppContext() must return a context before any member of this class is first used.
     */
    public static final String sellerCode = G.getAppContext().getString(R.string.seller_code);
    public static final String sellerName = G.getAppContext().getString(R.string.seller_name);
    public static final String payAmount = G.getAppContext().getString(R.string.pay_amount);
    public static final String payedCheques = G.getAppContext().getString(R.string.payed_cheques);
    public static final String payMethod = G.getAppContext().getString(R.string.pay_method);
    public static final String moreInfo = G.getAppContext().getString(R.string.more_info);
    public static final String buyDate = G.getAppContext().getString(R.string.buy_date);
    public static final String buyHour = G.getAppContext().getString(R.string.buy_hour);

    // تعریف ستون‌های جدول
    static class ColumnDef {
        String name;
        /**
         * The type text is pasted verbatim after the column name, so it can carry constraints such
         * as PRIMARY KEY AUTOINCREMENT or DEFAULT 0.
         */
        String type;
        /**
         * Used only for the seeded row with id 0; most entries are labels or empty strings, not
         * real data.
         */
        String defaultValue;

        ColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * The millisecond clock is appended to the name, so repeated calls with the same name create
     * distinct columns. The column is added with no declared type, and the default is written only
     * into row id 0, so real rows get null in it.
     */
    public static void addColumn(String newColumnName, String defaultValue) {

        newColumnName += System.currentTimeMillis();
        String simpleQuery = "ALTER TABLE seller_pay ADD COLUMN  " + newColumnName + " ";
        G.getDatabase()
                .execSQL(simpleQuery);
        simpleQuery = "UPDATE seller_pay SET " + newColumnName + " = ? WHERE id = 0 ;";
        G.getDatabase()
                .execSQL(simpleQuery, new Object[]{defaultValue});
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    // ساخت جدول
    public static void initTable() {
        ArrayList<ColumnDef> cols = buildColumns();

        // A new table gets every column at once; an existing table only gains the columns whose
        // names are missing, and the types of existing columns are left unchanged.
        if (!DatabaseSetup.tableExists("seller_pay")) {
            String q = "create table if not exists seller_pay (";
            for (ColumnDef col : cols) {
                q += "'" + col.name + "' " + col.type + ",";
            }
            // Drops the trailing comma, e.g. "...'remove' INTEGER DEFAULT 0," becomes "...'remove'
            // INTEGER DEFAULT 0);".
            q = q.substring(0, q.length() - 1) + ");";

            G.getDatabase()
                    .execSQL(q);
        } else {
            for (ColumnDef col : cols)
                if (!DatabaseSetup.columnExists("seller_pay", col.name)) {
                    DatabaseSetup.addColumn("seller_pay", col.name, col.type);
                }
        }

        Cursor c = G.getDatabase()
                .rawQuery("select * from seller_pay where id = '0';", null);

        // The seed row is inserted only once; every value, id included, is quoted, and an empty
        // default becomes ''.
        if (c.getCount() == 0) {
            String strRaw = "";
            String strField = "";
            for (ColumnDef col : cols) {
                strField += col.name + ",";
                strRaw += "'" + col.defaultValue + "',";
            }

            strRaw = strRaw.substring(0, strRaw.length() - 1);
            String query = "INSERT INTO seller_pay (" + strField.substring(0, strField.length() - 1) + ") VALUES ( " + strRaw + ")";

            G.getDatabase()
                    .execSQL(query);
        }

        c.close();
    }

    // تعریف ستون‌ها
    public static ArrayList<ColumnDef> buildColumns() {
        // The list order sets the column order in both CREATE TABLE and the seed INSERT.
        ArrayList<ColumnDef> list = new ArrayList<>();

        // Because the seed row takes id 0, AUTOINCREMENT gives the first real row id 1.
        list.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT", "0"));
        list.add(new ColumnDef("seller_pay_id", "INTEGER", "کد یکتا"));
        list.add(new ColumnDef("seller_id", "TEXT", sellerCode));
        list.add(new ColumnDef("seller_buy_id", "TEXT", "پرداخت مربوط به کدام خرید هست"));
        list.add(new ColumnDef("name", "TEXT", sellerName));
        list.add(new ColumnDef("pay", "INTEGER", payAmount));
        list.add(new ColumnDef("cheque", "TEXT", payedCheques));
        list.add(new ColumnDef("method", "TEXT", payMethod));
        list.add(new ColumnDef("info", "TEXT", moreInfo));
        list.add(new ColumnDef("seller_pay_date", "TEXT", buyDate));
        list.add(new ColumnDef("seller_pay_time", "TEXT", buyHour));
        list.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        list.add(new ColumnDef("last_edit_date", "TEXT", ""));
        list.add(new ColumnDef("in5ert_date", "TEXT", ""));
        list.add(new ColumnDef("modify_by_user", "TEXT", ""));
        list.add(new ColumnDef("insert_by_user", "TEXT", ""));
        list.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));

        return list;
    }

    /**
     * Returns seller_pay_id from the last matching row in cursor order, removed rows included, or
     * "" when none match.
     */
    public static String getPayIdByBuyId(String SID) {
        String id = "";

        Cursor c = G.getDatabase()
                .rawQuery("SELECT * FROM seller_pay WHERE seller_buy_id = ?;",
                        new String[]{SID});
        if (c.moveToLast())
            id = AppUtils.getStringColumn(c, "seller_pay_id");
        c.close();

        return id;
    }

    /**
     * Same lookup as getPayIdByBuyId but skips rows with remove set, and returns 0 instead of ""
     * when nothing matches.
     */
    public static long findActivePayIdByBuyId(String sellerBuyId) {
        Cursor c = G.getDatabase()
                .rawQuery("SELECT * FROM seller_pay WHERE seller_buy_id= ? AND  remove = 0", new String[]{sellerBuyId});
        if (c.moveToLast()) {
            long id = AppUtils.getLongColumn(c, "seller_pay_id");
            c.close();
            return id;
        }
        c.close();
        return 0;
    }

    /**
     * Returns "1" only when the table has no rows at all; if the seeded row 0 is the only row, its
     * seller_pay_id value is returned instead.
     */
    public static String getLastPayId() {
        String id = "1";

        Cursor c = G.getDatabase()
                .rawQuery("SELECT * FROM seller_pay ORDER BY id DESC LIMIT 1;",
                        null);
        if (c.moveToLast())
            id = AppUtils.getStringColumn(c, "seller_pay_id");
        c.close();

        return id;
    }

    /**
     * Reads pay from the last matching row only, including removed rows; it does not add up
     * several payments, and it gives 0 when none match.
     */
    public static double getPayTotalByBuyId(String SID) {
        double sum = 0;

        Cursor c = G.getDatabase()
                .rawQuery("SELECT * FROM seller_pay WHERE seller_buy_id = ?;",
                        new String[]{SID});
        if (c.moveToLast())
            sum = AppUtils.getDoubleColumn(c, "pay");
        c.close();

        return sum;
    }

    /**
     * Only active rows count; returns 0 when the pay id has no active row.
     */
    public static long getSellerIdByPayId(long SPID) {
        long id = 0;

        String query = "SELECT * FROM seller_pay WHERE seller_pay_id = " + SPID + " AND remove = 0";
        Cursor c = G.getDatabase()
                .rawQuery(query
                        , null);
        if (c.moveToLast())
            id = AppUtils.getLongColumn(c, "seller_id");
        c.close();

        return id;
    }

    public static void deletePay(String sellerId, String payId, boolean removeFromServer) {
        double buyPaytotal = 0;
        long buyId = 0;
        String cheques = "";

        Cursor c = G.getDatabase()
                .rawQuery("select * from seller_pay where seller_pay_id = ? AND  remove = 0 ",
                        new String[]{payId});
        // When no active row matches, the amount stays 0 and buyId stays 0, so the seller total is
        // lowered by nothing and no purchase is touched.
        if (c.moveToLast()) {
            buyPaytotal = AppUtils.getDoubleColumn(c, "pay");
            buyId = AppUtils.getLongColumn(c, "seller_buy_id");
            cheques = AppUtils.getStringColumn(c, "cheque");
        }
        c.close();

        // Element 1 of the seller totals is used as the paid total, e.g. 500 paid minus this 200
        // payment stores 300. Long.parseLong throws NumberFormatException if sellerId or payId is
        // not numeric.
        double sellerDebtPay = SellerDb.getSellerTotals(Long.parseLong(sellerId))[1];
        if (Long.parseLong(payId) > 0) {
            SellerDb.updatePayTotal(Long.parseLong(sellerId),
                    AppUtils.addDecimals(sellerDebtPay, -buyPaytotal));
        }

        // A soft delete: the row is marked removed rather than dropped, and the removeFromServer
        // flag is passed through.
        RecordWriter.markRemovedById("seller_pay", new NameValueItem("seller_pay_id", payId + ""),
                removeFromServer);

        // The linked purchase's pay is set to "0" outright, not reduced by this amount, and
        // updateBuy is then run for that purchase.
        if (buyId > 0) {
            RecordWriter.updateFieldById("seller_buy", new NameValueItem("pay", "0"), new NameValueItem("seller_buy_id", buyId + ""), false);
            SellerBuyStore.updateBuy(buyId);
        }

        // حذف چک‌های مرتبط با این پرداخت
        for (String cNum : ChequeDao.getExistingIds(cheques)) {
            ChequeDao.deleteFromServer(AppUtils.parseLongSafe(cNum)
                    , removeFromServer);

            WithdrawalRepository.removeWithdrawal(
                    WithdrawalRepository.getWithdrawalIdByCheque(AppUtils.parseLongSafe(cNum)),
                    removeFromServer
            );
        }

        // حذف واریز متصل به این پرداخت
        WithdrawalRepository.removeWithdrawal(WithdrawalRepository.getWithdrawalIdBySellerPay(AppUtils.parseLongSafe(payId))
                , removeFromServer);
    }

    /**
     * Writes the row's own current field values back through RecordWriter with the flag set to
     * true, unlike the false used for the purchase in deletePay. If no row matches, an empty value
     * list is passed.
     */
    public static void updatePay(long payId) {
        ArrayList<NameValueItem> values = new ArrayList<>();
        Cursor c = G.getDatabase()
                .rawQuery("select * from seller_pay where seller_pay_id = '" + payId + "';",
                        null);
        if (c.moveToLast()) {
            // pay is read as a double, so a stored 1500 is written back as "1500.0".
            values.add(new NameValueItem("pay", AppUtils.getDoubleColumn(c, "pay") + ""));
            values.add(new NameValueItem("method", AppUtils.getStringColumn(c, "method") + ""));
            values.add(new NameValueItem("info", AppUtils.getStringColumn(c, "info") + ""));
            values.add(new NameValueItem("seller_pay_date", AppUtils.getStringColumn(c, "seller_pay_date") + ""));
            values.add(new NameValueItem("seller_pay_time", AppUtils.getStringColumn(c, "seller_pay_time") + ""));
            values.add(new NameValueItem("modify_by_user", AppUtils.getStringColumn(c, "modify_by_user") + ""));
            values.add(new NameValueItem("last_edit_date", AppUtils.getStringColumn(c, "last_edit_date") + ""));
        }
        c.close();

        RecordWriter.updateRecordById("seller_pay", values, new NameValueItem("seller_pay_id", "" + payId), true);

    }

    /**
     * The id is sent as a long extra under the key "seller_pay_id".
     */
    public static void openPayView(Activity a, long id) {
        Intent i = new Intent(a, ActivityViewSellerPay.class);
        i.putExtra("seller_pay_id", id);
        a.startActivity(i);
    }
}
