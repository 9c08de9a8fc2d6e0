/*
 * Static data access for the seller table and its links to seller_buy, seller_pay, withdrawal and
 * cheque rows, all through the shared database returned by G.getDatabase. The table keeps one
 * special row with id 0 whose cells hold each column's display title: ensureTable creates it,
 * addColumn writes new titles into it, and ActivityEditField edits it. Sellers are keyed by
 * seller_id and soft-deleted through the remove flag, so most queries filter on remove = 0. Each
 * seller row caches buy, pay and offs totals, which recalculateAllTotals rebuilds from records and
 * which getSellerTotals and getNetBalance read back.
 */
package old.adinapp.supermarket.seller.seller;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import cheque.ChequeDao;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import withdrawal.WithdrawalRepository;

import app.main.NameValueItem;
import app.main.PopupDialogs;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import old.adinapp.supermarket.seller.buy.SellerBuyStore;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.my_selector.SelectorData;

public class SellerDb {
    /**
     * These labels are resolved once, when the class loads, from the app context, and they become
     * the row-0 titles of the matching built-in columns.
     */
    public static final String sellerNameLabel = G.getAppContext().getString(R.string.seller_name);
    public static final String phoneNumberLabel = G.getAppContext().getString(R.string.phone_number);
    public static final String addressLabel = G.getAppContext().getString(R.string.address);
    public static final String totalBuysLabel = G.getAppContext().getString(R.string.all_buyes);
    public static final String totalPaysLabel = G.getAppContext().getString(R.string.all_payes2);
    public static final String totalOffsLabel = G.getAppContext().getString(R.string.all_offs);
    public static final String moreInfoLabel = G.getAppContext().getString(R.string.more_info);
    public static final String sellerCodeLabel = G.getAppContext().getString(R.string.seller_code);

    /**
     * Rebuilds the cached buy, pay and offs totals of every live seller from its non-removed buy
     * and pay records; doHeavyWork is called first and all the work is synchronous.
     */
    public static void recalculateAllTotals() {
        AppUtils.doHeavyWork();
        Cursor cursor = G.getDatabase().rawQuery("select seller_id from seller where remove = 0 ", null);
        while (cursor.moveToNext()) {
            long sellerId = AppUtils.getLongColumn(cursor, "seller_id");
            double totalBuys = 0;
            double totalPays = 0;
            double totalOffs = 0;

            // A seller with buys of 100 and 50, offs of 5 and 0, and one pay of 70 ends up with
            // buy 150, offs 5 and pay 70. The pay column of seller_buy is not read here; only
            // seller_pay rows add to the pay total.
            Cursor cursor0 = G.getDatabase().rawQuery("select buy,offs from seller_buy where remove = 0 AND seller_id = " + sellerId, null);
            while (cursor0.moveToNext()) {
                totalBuys = AppUtils.addDecimals(totalBuys, AppUtils.getDoubleColumn(cursor0, "buy"));
                totalOffs = AppUtils.addDecimals(totalOffs, AppUtils.getDoubleColumn(cursor0, "offs"));

            }
            cursor0.close();
            Cursor cursor1 = G.getDatabase().rawQuery("select pay from seller_pay WHERE remove = 0 AND seller_id = " + sellerId, null);
            while (cursor1.moveToNext()) {
                totalPays = AppUtils.addDecimals(totalPays, AppUtils.getDoubleColumn(cursor1, "pay"));
            }
            cursor1.close();

            updateBuyTotal(sellerId, totalBuys);
            updatePayTotal(sellerId, totalPays);
            updateOffsTotal(sellerId, totalOffs);
        }
        cursor.close();
    }

    /**
     * One built-in column: its SQL type text is used in CREATE and ALTER, and defaultValue becomes
     * its title in row 0.
     */
    static class SellerColumn {
        String name;
        String type;
        String defaultValue;

        SellerColumn(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }


    /**
     * Brings the schema up to getColumnDefinitions. A missing table is created with every column
     * in one statement, while an existing table only gets the columns it lacks, so user-added
     * columns survive. Row 0 is then inserted if no row with id 0 exists.
     */
    public static void ensureTable() {
        ArrayList<SellerColumn> columns = getColumnDefinitions();
        if (!DatabaseSetup.tableExists("seller")) {
            String query = "create table if not exists seller (";

            for (SellerColumn column : columns) {
                query = query + "'" + column.name + "' " + column.type + ",";
            }
            // The trailing comma is cut before the closing parenthesis is appended.
            query = query.substring(0, query.length() - 1);
            query = query + ");";
            G.getDatabase().execSQL(query);
        } else {
            for (SellerColumn column : columns) {
                if (!DatabaseSetup.columnExists("seller", column.name)) {
                    DatabaseSetup.addColumn("seller", column.name, column.type);
                }
            }
        }


        // the row with id 0 holds the field titles
        Cursor cursor = G.getDatabase().rawQuery("select * from seller where id = '0';", null);
        if (cursor.getCount() == 0) {
            StringBuilder values = new StringBuilder();
            StringBuilder names = new StringBuilder();
            for (SellerColumn column : columns) {
                names.append(column.name).append(",");
                // id receives '0', which gives this row its fixed id of 0; columns with an empty
                // defaultValue get '' as their title.
                values.append("'").append(column.defaultValue).append("',");
            }

            String valuesString = values.substring(0, values.length() - 1);
            String namesString = names.substring(0, names.length() - 1);
            String query = "INSERT INTO seller (" + namesString + ") VALUES ( " + valuesString + ")";
            G.getDatabase().execSQL(query);
        }
        cursor.close();
    }

    /**
     * Cascading soft delete. It calls SelectorData.clearSellers, marks the seller removed, deletes
     * each live buy through SellerBuyStore, and removes each live withdrawal. Then, for each live
     * cheque, it detaches the cheque by setting its seller to 0 when customer_id is above 0, and
     * deletes it otherwise. The local flag is passed to the seller, withdrawal and cheque steps,
     * while buy deletions always get false.
     */
    public static void deleteSeller(String sellerId, boolean local) {
        SelectorData.clearSellers();
        RecordWriter.markRemovedById("seller", new NameValueItem("seller_id", sellerId + ""), local);

        Cursor cursor = G.getDatabase().rawQuery(
                "SELECT seller_buy_id FROM seller_buy WHERE seller_id = ? AND remove = 0", new String[]{sellerId});
        while (cursor.moveToNext()) {
            long buyId = AppUtils.getLongColumn(cursor, "seller_buy_id");
            SellerBuyStore.deleteBuy(sellerId + "", buyId + "", false);
        }
        cursor.close();

        Cursor cursor2 = G.getDatabase().rawQuery(
                "SELECT * FROM withdrawal WHERE seller_id = ? AND remove = 0", new String[]{sellerId});
        while (cursor2.moveToNext()) {
            WithdrawalRepository.removeWithdrawal(AppUtils.getLongColumn(cursor2, "withdrawal_id"), local);
        }
        cursor2.close();


        String fixSellers = "select * from cheque where seller_id = ? AND  remove = 0 ";
        Cursor cursor3 = G.getDatabase().rawQuery(fixSellers, new String[]{sellerId});
        while (cursor3.moveToNext()) {
            long customerId = AppUtils.getLongColumn(cursor3, "customer_id");

            // A cheque that also belongs to a customer is kept, with its seller link cleared.
            if (customerId > 0) {
                ChequeDao.setSeller(AppUtils.getLongColumn(cursor3, "cheque_id"), 0L);
            } else {
                ChequeDao.deleteFromServer(AppUtils.getLongColumn(cursor3, "cheque_id"), local);
            }
        }
        cursor3.close();
    }

    /**
     * Returns a new list each call, in table order. ActivityEditField treats any column missing
     * from it as user-added, and ensureTable uses each third value as the row-0 title.
     */
    public static ArrayList<SellerColumn> getColumnDefinitions() {
        ArrayList<SellerColumn> columns = new ArrayList<>();
        columns.add(new SellerColumn("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new SellerColumn("seller_id", "INTEGER", "کد یکتا"));
        columns.add(new SellerColumn("name", "TEXT", sellerNameLabel));
        columns.add(new SellerColumn("buy", "INTEGER", totalBuysLabel));
        columns.add(new SellerColumn("pay", "INTEGER", totalPaysLabel));
        columns.add(new SellerColumn("offs", "INTEGER", totalOffsLabel));
        columns.add(new SellerColumn("phone", "TEXT", phoneNumberLabel));
        columns.add(new SellerColumn("address", "TEXT", addressLabel));
        columns.add(new SellerColumn("info", "TEXT", moreInfoLabel));
        columns.add(new SellerColumn("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new SellerColumn("last_edit_date", "TEXT", ""));
        columns.add(new SellerColumn("in5ert_date", "TEXT", ""));
        columns.add(new SellerColumn("modify_by_user", "TEXT", ""));
        columns.add(new SellerColumn("insert_by_user", "TEXT", ""));
        columns.add(new SellerColumn("remove", "INTEGER DEFAULT 0", ""));

        return columns;
    }

    /**
     * Returns the seller_id of the row with the highest id, or "1" when the table is empty. When
     * only row 0 exists, its seller_id cell is returned.
     */
    public static String getLastSellerId() {
        String lastSellerId = "1";

        String query = "SELECT * FROM seller ORDER BY id DESC LIMIT 1;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        if (cursor.moveToLast()) {
            lastSellerId = AppUtils.getStringColumn(cursor, "seller_id");
            cursor.close();
            return lastSellerId;
        }
        cursor.close();

        return lastSellerId;
    }

    /**
     * Returns names of live sellers, skipping empty names and duplicates, in first-seen order.
     */
    public static ArrayList<String> getSellerNames() {
        ArrayList<String> names = new ArrayList<>();

        String query = "SELECT name FROM seller WHERE remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            String name = AppUtils.getStringColumn(cursor, "name");
            if (name.length() > 0 && !names.contains(name)) {
                names.add(name);
            }
        }
        cursor.close();

        return names;
    }

    /**
     * Sums buy and pay for one seller over the inclusive range from..to, using dates reduced to
     * numbers by parseDigitsLong. When from and to are both 0, every record counts. For example,
     * with from 100 and to 200, records at 150 and 200 count and one at 99 does not. Offs are not
     * summed.
     */
    public static double[] getTotalsInPeriod(String sellerId, long from, long to) {
        double totalBuys = 0;
        double totalPays = 0;
        String query = "SELECT buy , seller_buy_date FROM seller_buy WHERE seller_id = ? AND remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{sellerId});
        while (cursor.moveToNext()) {
            long dateFromDb = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));

            double buy = AppUtils.getDoubleColumn(cursor, "buy");

            if ((from == 0 && to == 0) || (to >= dateFromDb && from <= dateFromDb)) {
                totalBuys += buy;
            }
        }
        cursor.close();

        String payQuery = "SELECT seller_pay_date , pay FROM seller_pay WHERE seller_id = ? AND remove = 0";
        Cursor payCursor = G.getDatabase().rawQuery(payQuery, new String[]{sellerId});
        while (payCursor.moveToNext()) {
            long dateFromDb = AppUtils.parseDigitsLong(AppUtils.getStringColumn(payCursor, "seller_pay_date"));

            double pay = AppUtils.getDoubleColumn(payCursor, "pay");

            if ((from == 0 && to == 0) || (to >= dateFromDb && from <= dateFromDb)) {
                totalPays += pay;
            }
        }
        payCursor.close();

        return new double[]{totalBuys, totalPays};
    }

    /**
     * Reads the cached totals as {buy, pay, offs}, giving zeros for an unknown or removed seller;
     * if several live rows share the seller_id, the last one read wins.
     */
    public static double[] getSellerTotals(long sellerId) {
        double totalBuys = 0;
        double totalPays = 0;
        double totalOffs = 0;

        String query = "select * from seller where remove = 0 AND seller_id = " + sellerId;
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            totalBuys = AppUtils.getDoubleColumn(cursor, "buy");
            totalPays = AppUtils.getDoubleColumn(cursor, "pay");
            totalOffs = AppUtils.getDoubleColumn(cursor, "offs");
        }
        cursor.close();

        return new double[]{totalBuys, totalPays, totalOffs};
    }

    /**
     * Subtracts the price of each live cheque whose is_passed is 1 or 2 from getNetBalance; other
     * statuses are ignored. A net balance of 1000 with cheques of 300 (status 1) and 200 (status
     * 0) gives 700.
     */
    public static double getChequeAdjustedBalance(long sellerId) {
        double chequeAdjustment = 0;
        double netBalance = 0;

        String query = "select * from cheque where seller_id = '" + sellerId + "'  AND  remove = 0 ;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            int status = AppUtils.getIntColumn(cursor, "is_passed");
            if (status == 2 || status == 1) {
                chequeAdjustment = AppUtils.addDecimals(chequeAdjustment, AppUtils.getDoubleColumn(cursor, "cheque_price"));
            }
        }
        cursor.close();

        netBalance = getNetBalance(sellerId);
        return AppUtils.addDecimals(netBalance, -chequeAdjustment);
    }

    /**
     * Returns cached buy minus pay minus offs; for example 500, 200 and 50 give 250. It is 0 for
     * an unknown or removed seller.
     */
    public static double getNetBalance(long sellerId) {
        double netBalance = 0;
        double totalBuys = 0;
        double totalPays = 0;
        double totalOffs = 0;

        String query = "select * from seller where seller_id = " + sellerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            totalBuys = AppUtils.getDoubleColumn(cursor, "buy");
            totalPays = AppUtils.getDoubleColumn(cursor, "pay");
            totalOffs = AppUtils.getDoubleColumn(cursor, "offs");
        }
        cursor.close();

        netBalance = AppUtils.addThreeDecimals(totalBuys, -totalPays, -totalOffs);
        return netBalance;
    }

    /**
     * Rebuilds the balance from records rather than cached totals, counting only records dated
     * strictly before targetDate. Each live buy adds its buy minus its own pay and offs, each
     * unlinked live pay subtracts its amount, and each live cheque subtracts its price and has its
     * id collected into the returned list.
     */
    public static Pair<Double, ArrayList<Long>> getBalanceBeforeDate(long sellerId, long targetDate) {
        double balance = 0;
        ArrayList<Long> chequeIds = new ArrayList<>();
        String query = "SELECT seller_buy_date , buy , pay , offs FROM seller_buy WHERE seller_id = " + sellerId + " AND remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            long dateFromDb = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor, "seller_buy_date"));
            if (targetDate > dateFromDb) {
                balance = AppUtils.addFourDecimals(balance,
                        AppUtils.getDoubleColumn(cursor, "buy"),
                        -AppUtils.getDoubleColumn(cursor, "pay"),
                        -AppUtils.getDoubleColumn(cursor, "offs"));
            }
        }
        cursor.close();

        String payQuery = "SELECT seller_buy_id , seller_pay_date , pay FROM seller_pay WHERE seller_id = " + sellerId + " AND remove = 0";
        Cursor payCursor = G.getDatabase().rawQuery(payQuery, null);
        while (payCursor.moveToNext()) {
            long linkedBuyId = AppUtils.getLongColumn(payCursor, "seller_buy_id");
            // A pay with seller_buy_id above 0 is tied to a buy and is left out here; only pays
            // with seller_buy_id of 0 or less reduce the balance.
            if (linkedBuyId > 0) {
                continue;
            }
            long dateFromDb = AppUtils.parseDigitsLong(AppUtils.getStringColumn(payCursor, "seller_pay_date"));
            if (targetDate > dateFromDb) {
                balance = AppUtils.addDecimals(balance, -AppUtils.getDoubleColumn(payCursor, "pay"));
            }
        }
        payCursor.close();

        String chequeQuery = "SELECT cheque_id , received_date , cheque_price FROM cheque WHERE seller_id = " + sellerId + " AND remove = 0";
        Cursor chequeCursor = G.getDatabase().rawQuery(chequeQuery, null);
        while (chequeCursor.moveToNext()) {
            // Only the part of received_date before the first '-' is parsed, so cheques are
            // compared by that first segment.
            String[] timeParts = AppUtils.getStringColumn(chequeCursor, "received_date").split("-");
            long dateFromDb = AppUtils.parseDigitsLong(timeParts[0]);
            if (targetDate > dateFromDb) {
                chequeIds.add(AppUtils.getLongColumn(chequeCursor, "cheque_id"));
                balance = AppUtils.addDecimals(balance, -AppUtils.getDoubleColumn(chequeCursor, "cheque_price"));
            }
        }
        chequeCursor.close();

        return Pair.create(balance, chequeIds);
    }

    /**
     * Matches the trimmed name exactly among live sellers, and the last matching row wins. Returns
     * 0 for a null name or no match.
     */
    public static long getSellerIdByName(String name) {
        long sellerId = 0;
        if (name == null) {
            return 0;
        }

        String query = "select * from seller where name = ? AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{name.trim()});
        while (cursor.moveToNext()) {
            sellerId = AppUtils.getLongColumn(cursor, "seller_id");
        }
        cursor.close();
        return sellerId;
    }

    /**
     * Returns an empty string when no live seller has this id.
     */
    public static String getSellerName(long sellerId) {
        String sellerName = "";

        String query = "select * from seller where seller_id = " + sellerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            sellerName = AppUtils.getStringColumn(cursor, "name");
        }
        cursor.close();

        return sellerName;
    }

    /**
     * Runs the duplicate search through BackgroundTaskRunner, and findDuplicatePhone posts any
     * dialog back to the UI thread.
     */
    public static void checkPhoneDuplicateAsync(Activity activity, String phone) {
        Runnable myRunnable = () -> findDuplicatePhone(phone, activity);
        new BackgroundTaskRunner(myRunnable, activity);
    }

    /**
     * id > 0 keeps the title row from counting as a seller.
     */
    public static boolean sellerExists(String sellerId) {
        String query = "SELECT name FROM seller WHERE seller_id = ? AND remove = 0 AND id > 0";
        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{sellerId});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    private static void showDuplicatePhoneDialog(Activity activity, String sellerName) {
        PopupDialogs.showMessageDialog(activity,
                activity.getString(R.string.attention),
                "این شماره تلفن قبلا برای فروشنده دیگری ثبت شده است.\n" +
                        "نام فروشنده: " + sellerName);
    }

    /**
     * Strips + and spaces from both the typed and the stored numbers, then matches when the stored
     * number contains the typed one. For example, "+98 912" becomes 98912, which is found inside a
     * stored "0098 912 000". One dialog is shown for each matching seller, and any exception ends
     * the search silently.
     */
    private static void findDuplicatePhone(String phone, Activity activity) {
        try {
            phone = phone.replace("+", "").replace(" ", "").trim();
            String query = "SELECT phone , name FROM seller WHERE remove = 0";
            Cursor cursor = G.getDatabase().rawQuery(query, null);
            while (cursor.moveToNext()) {
                String dbPhone = AppUtils.getStringColumn(cursor, "phone").replace(" ", "").replace("+", "").trim();
                if (dbPhone.length() > 0 && dbPhone.contains(phone)) {
                    String name = AppUtils.getStringColumn(cursor, "name");
                    activity.runOnUiThread(() -> showDuplicatePhoneDialog(activity, name));
                }
            }
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * This method and the two below write the double into the SQL text, so 150.0 becomes buy =
     * 150.0. Each one updates every row with that seller_id, whatever its remove flag.
     */
    public static void updateBuyTotal(long sellerId, double total) {
        String query = "UPDATE seller SET buy = " + total + " WHERE seller_id = " + sellerId;
        G.getDatabase().execSQL(query);
    }

    public static void updateOffsTotal(long sellerId, double total) {
        String query = "UPDATE seller SET offs = " + total + " WHERE seller_id = " + sellerId;
        G.getDatabase().execSQL(query);
    }

    public static void updatePayTotal(long sellerId, double total) {
        String query = "UPDATE seller SET pay = " + total + " WHERE seller_id = " + sellerId;
        G.getDatabase().execSQL(query);
    }

    public static void addColumn(String columnName, String defaultValue) {
        // a timestamp suffix keeps the new column name unique
        columnName = columnName + System.currentTimeMillis();
        // The column is added with no declared type; its title is then written into row 0 through
        // a bound parameter.
        String query = "ALTER TABLE seller ADD COLUMN  " + quoteIdentifier(columnName) + " ";
        G.getDatabase().execSQL(query);
        String query2 = "UPDATE seller SET " + quoteIdentifier(columnName) + " = ? WHERE id = 0 ";
        G.getDatabase().execSQL(query2, new Object[]{defaultValue});

        // The shared handle in G is set to null after the schema change.
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    /**
     * Same quoting as ActivityEditField.quoteIdentifier: the name goes in double quotes, and any
     * quote inside it is doubled.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Starts ActivityViewSeller with the id as a long extra under "seller_id"; openSellerPage
     * below does exactly the same.
     */
    public static void openSellerView(Activity activity, long sellerId) {
        Intent intent = new Intent(activity, ActivityViewSeller.class);
        intent.putExtra("seller_id", sellerId);
        activity.startActivity(intent);
    }

    public static void openSellerPage(Activity activity, long sellerId) {
        Intent intent = new Intent(activity, ActivityViewSeller.class);
        intent.putExtra("seller_id", sellerId);
        activity.startActivity(intent);
    }
}
