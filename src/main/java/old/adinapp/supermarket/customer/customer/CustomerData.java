/*
 * Static helpers for the local customer table and the tables linked to it (customer_buy,
 * customer_pay, cheque, deposit, back_from_sale), all reached through G.getDatabase().
 * getColumnDefinitions is the schema used by ensureCustomerTable to create or extend the table and
 * to seed a row with id 0 that holds a text value for each column; addColumn adds a user column
 * and writes its value into that row. The buy, pay and offs totals stored on each customer row are
 * recalculated from customer_buy and customer_pay by updateCustomerTotals or
 * updateAllCustomerTotals. The balance readers then use those stored totals, except
 * getBalanceBeforeDate, which sums dated rows directly. removeCustomer marks the customer removed
 * and then removes its dependent records.
 */
package old.adinapp.supermarket.customer.customer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import deposit.DepositTable;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;

import app.main.NameValueItem;
import app.main.PopupDialogs;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import beltenor.AppUtils;
import beltenor.BackgroundTaskRunner;
import beltenor.my_selector.SelectorData;

public class CustomerData {
    /**
     * defaultValue is not an SQL default: ensureCustomerTable writes it into the id 0 row. Any SQL
     * default is part of type, as in "INTEGER DEFAULT 0".
     */
    static class ColumnDef {
        String name , type , defaultValue;
        ColumnDef(String name , String type , String defaultValue){
            this.name =  name ;
            this.type = type ;
            this.defaultValue = defaultValue ;
        }
    }
    /**
     * These labels are static final values read once, when the class loads, from the app context
     * strings; they do not follow later changes to the resources in use.
     */
    public static final String customerNameLabel = G.getAppContext().getString(R.string.customer_name);
    public static  final String phoneLabel = G.getAppContext().getString(R.string.phone_number);
    public static   final    String addressLabel = G.getAppContext().getString(R.string.address);
    public static   final   String postalCodeLabel = G.getAppContext().getString(R.string.postal_code);
    public static   final   String  allBuysLabel = G.getAppContext().getString(R.string.all_buyes) ;
    public static   final   String  allPaysLabel = G.getAppContext().getString(R.string.all_payes2) ;
    public static  final String allOffsLabel = G.getAppContext().getString(R.string.all_offs) ;
    public static  final String moreInfoLabel = G.getAppContext().getString(R.string.more_info) ;
    public static  final String customerCodeLabel = G.getAppContext().getString(R.string.customer_code) ;

    /**
     * Recalculates and updates the buy, pay, and offs totals for a customer in the local database.
     */
    private static void refreshTotals(long customerId) {
        updateCustomerTotals(customerId);
    }

    private static void showSamePhoneWarning(Activity activity, String name) {
        PopupDialogs.showMessageDialog(activity, activity.getString(R.string.attention), activity.getString(R.string.this_telephone_saved_for_other_person)
                + "\n" +
                activity.getString(R.string.customer_name) + ": " + name);
    }

    /**
     * Strips '+' and spaces from both sides and warns when a stored phone contains the input. For
     * example, input "+98 912 000" becomes "98912000", which matches a stored "0098912000". Each
     * matching active customer posts its own warning dialog on the UI thread.
     */
    private static void checkDuplicatePhone(String p, Activity activity) {
       try {

           String phone = p.replace("+" , "").replace(" ","").trim();
           Cursor cursor = G.getDatabase().rawQuery("SELECT phone , name FROM customer WHERE remove = 0", null);

           while (cursor.moveToNext()) {

               String curPhone = AppUtils.getStringColumn(cursor, "phone")
                       .replace(" ","")
                       .replace("+" , "")
                       .trim();


               // Customers with no stored phone are skipped.
               if (curPhone.length() > 0 && curPhone.contains(phone)) {
                   String name = AppUtils.getStringColumn(cursor, "name");
                   activity.runOnUiThread(() -> showSamePhoneWarning(activity, name));
               }
           }
           cursor.close();
       }
       catch (Exception e){

       }
    }

    /**
     * Sets the buy (purchase amount) for a customer in the local database.
     */
    public static void setBuy(long customerId, double buy) {
        String str = "UPDATE customer SET buy = "+buy+" WHERE customer_id = "+customerId;
        G.getDatabase().execSQL(str);
    }

    /**
     * Like setBuy and setPay, this matches on customer_id rather than id, and Java's double text
     * form is concatenated in, so 1500 is written as 1500.0.
     */
    public static void setOffs(long customerId, double offs) {
        String str = "UPDATE customer SET offs = "+offs+" WHERE customer_id = "+customerId;
        G.getDatabase().execSQL(str);
    }

    /**
     * Sets the pay (payment received) for a customer in the local database.
     */
    public static void setPay(long customerId, double pay) {
        String str = "UPDATE customer SET pay = "+pay+" WHERE customer_id = "+customerId;
        G.getDatabase().execSQL(str);
    }

    /**
     * The receiving activity gets the id as a long extra named "customer_id".
     */
    public static void openCustomerView(Activity oa , long customerId){
        Intent intent = new Intent(oa, ActivityViewCustomer.class);
        intent.putExtra("customer_id", customerId);
        oa.startActivity(intent);
    }

    /**
     * The new column name is the title followed by the current time in milliseconds; with title
     * "Email" and a time of 1234 it would be "Email1234". The column has no declared type.
     * Existing rows get NULL, and only the id 0 row receives defValue. A null defValue is stored
     * as the text "null" because of String.valueOf.
     */
    public static void addColumn(String title, String defValue) {

        String alterQuery;

        // a timestamp is appended to the column name to keep it unique

        String colName = title + System.currentTimeMillis() ;

        alterQuery = "ALTER TABLE customer ADD COLUMN  " + quoteIdentifier(colName) + " ";
        G.getDatabase().execSQL(alterQuery);
        String updateQuery = "";
        updateQuery = "UPDATE customer SET "
                + quoteIdentifier(colName)
                + " = '"
                + String.valueOf(defValue).replace("'", "''")
                + "' WHERE id = 0 ";
        G.getDatabase().execSQL(updateQuery);

        // Clears the cached database handle so the new column is read on its next use.
        G.database = null;

        AppUtils.showToastRes(R.string.new_field_add);
    }

    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Recalculates and saves the total buy, pay, and offs amounts for a single customer.
     */
    public static void updateCustomerTotals(long customerId) {
        // Sums buy and offs over the non-removed customer_buy rows of this customer with
        // AppUtils.addDecimals; with no rows both stay 0.
        double buy = 0 , offs = 0;
        String query = "select buy,offs from customer_buy where remove = 0 AND customer_id = "+customerId;
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            buy = AppUtils.addDecimals(buy , AppUtils.getDoubleColumn(cursor, "buy"));
            offs = AppUtils.addDecimals(offs , AppUtils.getDoubleColumn(cursor, "offs"));
        }
        cursor.close();


      // payments

        double pay = 0 ;

        query = "select pay from customer_pay WHERE remove = 0 AND customer_id = " + customerId ;
        cursor = G.getDatabase().rawQuery(query , null);

        while (cursor.moveToNext()) {

            pay=AppUtils.addDecimals(pay , AppUtils.getDoubleColumn(cursor, "pay"));
        }
        cursor.close();


        // Reads the stored totals before they are overwritten. A change in buy or pay, but not in
        // offs, sets ActivityCustomerList.shouldRefresh.
        double [] buyAndOffs = getBuyPayOffs(customerId);

        if(buyAndOffs[0] != buy || buyAndOffs[1] != pay) {
            ActivityCustomerList.shouldRefresh = true;
        }

        setBuy(customerId, buy);
        setPay(customerId, pay);
        setOffs(customerId, offs);
    }

    /**
     * Recomputes every active customer. It repeats updateCustomerTotals inline so that it never
     * sets ActivityCustomerList.shouldRefresh.
     */
    public static void updateAllCustomerTotals() {
        String query = "select customer_id from customer where remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            long customerId = AppUtils.getLongColumn(cursor, "customer_id");

            // same sums as updateCustomerTotals, without flagging the customer list
            double buy = 0 , offs = 0 , pay = 0;
            String buyQuery = "select buy,offs from customer_buy where remove = 0 AND customer_id = " + customerId;
            Cursor buyCursor = G.getDatabase().rawQuery(buyQuery, null);

            while (buyCursor.moveToNext()) {
                buy = AppUtils.addDecimals(buy , AppUtils.getDoubleColumn(buyCursor, "buy"));
                offs = AppUtils.addDecimals(offs , AppUtils.getDoubleColumn(buyCursor, "offs"));
            }
            buyCursor.close();

            String payQuery = "select pay from customer_pay WHERE remove = 0 AND customer_id = " + customerId;
            Cursor payCursor = G.getDatabase().rawQuery(payQuery, null);

            while (payCursor.moveToNext()) {
                pay = AppUtils.addDecimals(pay , AppUtils.getDoubleColumn(payCursor, "pay"));
            }
            payCursor.close();

            setBuy(customerId, buy);
            setPay(customerId, pay);
            setOffs(customerId, offs);
        }
        cursor.close();
    }

    /**
     * Recalculates a customer's totals in a background thread.
     */
    public static void updateTotalsAsync(long customerId) {
        new BackgroundTaskRunner(() -> refreshTotals(customerId) , G.getAppContext());
    }

    /**
     * Links a customer record to a seller account and marks it as not yet sent to the server.
     */
    public static void setConnectedSeller(long customerId, long sellerId) {
        // last_edit_date is stored as the current epoch milliseconds in text form. Clearing
        // is_send_to_server marks the row for the next upload.
        String query = "UPDATE customer "
                + "SET connect_to_seller = '" + sellerId +"' , "
                + "is_send_to_server = 0 , "
                + "last_edit_date = '" + System.currentTimeMillis() +"' "
                + "WHERE customer_id = " + customerId;

        G.getDatabase().execSQL(query);
    }

    /**
     * Creates the customer table in the local database if it doesn't exist yet.
     * If the table exists but is missing columns, adds those columns.
     * Also inserts the default row (id 0) when it is missing.
     */
    public static void ensureCustomerTable() {

        // The same list drives both table creation and the column checks on an existing table, so
        // its order sets the column order of a new table.
        ArrayList<ColumnDef> al = getColumnDefinitions();

        if (!DatabaseSetup.tableExists("customer")) {
            // create customer table
            String qu = "create table if not exists customer (";
            for (ColumnDef cd : al) {
                // Builds, for example, "create table if not exists customer ('id' INTEGER PRIMARY
                // KEY AUTOINCREMENT ,'customer_id' INTEGER,...". The substring on the next line
                // removes the final comma before ");".
                qu += "'" + cd.name + "' " + cd.type + ",";
            }
            qu = qu.substring(0, qu.length() - 1) + ");";
            Log.i("fsdfsdfsd" , "query = " + qu);
            G.getDatabase().execSQL(qu);
        } else {
            // Only missing columns are added; the declared types of existing columns are not
            // changed.
            for (ColumnDef cd : al) {
                if (!DatabaseSetup.columnExists("customer" , cd.name)) {
                    DatabaseSetup.addColumn("customer" , cd.name , cd.type);
                }
            }
        }


        // Inserts the id 0 row only when it is absent, so repeated calls do not duplicate it.
        String query = "select * from customer where id = '0';";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        if (cursor.getCount() == 0) {

            String columnNames = "", colValues = "";
            // Every defaultValue is quoted into the seed row, so id gets '0' and text columns get
            // their label strings. Numeric columns such as buy also receive label text, which
            // SQLite keeps as text when it is not numeric.
            for (ColumnDef cd : al) {

                columnNames += cd.name + ",";
                colValues += "'" + cd.defaultValue + "',";
            }

            colValues = colValues.substring(0 , colValues.length() - 1);

            query = "INSERT INTO customer (" + columnNames.substring(0 , columnNames.length() - 1) + ") VALUES ( "
                    + colValues + ")";


            G.getDatabase().execSQL(query);
        }
        cursor.close();
    }

    /**
     * Marks a customer as removed, together with the customer's returns, purchases,
     * deposits and cheques.
     */
    public static void removeCustomer(String customerId, boolean local) {

        SelectorData.clearCustomers();

        RecordWriter.markRemovedById("customer", new NameValueItem("customer_id", "" + customerId), local);
        removeCustomerPrerequisites(customerId, local);
    }

    /**
     * Works through returns, then purchases, deposits and cheques, each only where remove = 0.
     * Purchases are deleted with false and deposits with true, whatever value local has; returns
     * and cheques pass local on.
     */
    private static void removeCustomerPrerequisites(String customerId, boolean local) {


        String query = "SELECT back_from_sale_id FROM back_from_sale WHERE customer_id = " + customerId + " AND remove = 0";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            BackFromSaleDb.revertCustomerBackFromSale(AppUtils.getLongColumn(cursor, "back_from_sale_id"), local);
        }
        cursor.close();


        query = "SELECT customer_buy_id FROM customer_buy WHERE customer_id = " + customerId + " AND remove = 0";
        cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            long customerBuyId = AppUtils.getLongColumn(cursor, "customer_buy_id");
            CustomerBuyDao.deleteBuy("" + customerId, "" + customerBuyId, false);
        }
        cursor.close();

        query = "SELECT * FROM deposit WHERE customer_id = " + customerId + " AND remove = 0";
        cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            long depositDbId = AppUtils.getLongColumn(cursor, "deposit_id");
            DepositTable.removeDeposit(depositDbId, true);
        }
        cursor.close();

        query = "select * from cheque where customer_id = " + customerId + " AND  remove = 0 ";
        cursor = G.getDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            long chequeId = AppUtils.getLongColumn(cursor, "cheque_id");
            ChequeDao.deleteFromServer(chequeId, local);
        }
        cursor.close();
    }

    /**
     * Defines all columns in the customer table — their names, data types, and default values.
     * Includes core fields (name, phone, address) and sync metadata (is_send_to_server, last_edit_date, etc.).
     * Used by ensureCustomerTable() to create or migrate the table schema.
     */
    public static ArrayList<ColumnDef> getColumnDefinitions() {

        ArrayList<ColumnDef> al = new ArrayList<>();
        al.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        al.add(new ColumnDef("customer_id", "INTEGER", "کد یکتا"));
        al.add(new ColumnDef("name", "TEXT", customerNameLabel));
        al.add(new ColumnDef("buy", "INTEGER", allBuysLabel));
        al.add(new ColumnDef("pay", "INTEGER", allPaysLabel));
        al.add(new ColumnDef("offs", "INTEGER", allOffsLabel));
        al.add(new ColumnDef("phone", "TEXT", phoneLabel));
        al.add(new ColumnDef("address", "TEXT", addressLabel));
        al.add(new ColumnDef("code_post", "TEXT", postalCodeLabel));
        al.add(new ColumnDef("info", "TEXT", moreInfoLabel));
        al.add(new ColumnDef("connect_to_seller", "INTEGER  DEFAULT 0", moreInfoLabel));
        al.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        al.add(new ColumnDef("last_edit_date", "TEXT", ""));
        al.add(new ColumnDef("in5ert_date", "TEXT", ""));
        al.add(new ColumnDef("modify_by_user", "TEXT", ""));
        al.add(new ColumnDef("insert_by_user", "TEXT", ""));
        al.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));
        return al;
    }

    /**
     * Both bounds are inclusive, and fromDate = toDate = 0 means no filter. With a range of 100 to
     * 200, a row dated 200 counts and one dated 201 does not. Dates are text columns parsed with
     * AppUtils.parseDigitsLong. Returns {buy, pay}.
     */
    public static double [] getBuyAndPayInRange(String customerId, long fromDate, long toDate) {

        String query;
        Cursor cursor;
        double buy = 0 , pay=0;

        query = "SELECT buy , customer_buy_date FROM customer_buy WHERE customer_id = "
                + customerId
                + " AND remove = 0";

        long date ;

        cursor = G.getDatabase().rawQuery(query , null);

        while (cursor.moveToNext()){

            date = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor , "customer_buy_date"));

            double thisBuy = AppUtils.getDoubleColumn(cursor , "buy");

            if((fromDate == 0 && toDate == 0) || (toDate>=date && fromDate<=date)) {
                buy += thisBuy;
            }
        }
        cursor.close();


        query = "SELECT customer_pay_date , pay FROM customer_pay WHERE customer_id = "
                + customerId
                + " AND remove = 0";

        cursor = G.getDatabase().rawQuery(query , null);

        while (cursor.moveToNext()){

            date = AppUtils.parseDigitsLong(AppUtils.getStringColumn(cursor , "customer_pay_date"));

            double thisPay = AppUtils.getDoubleColumn(cursor , "pay");

            if((fromDate == 0 && toDate == 0) || (toDate>=date && fromDate<=date)) {
                pay += thisPay;
            }
        }

        cursor.close();

        return new double[]{buy,pay};
    }

    /**
     * Returns the customer_id of the first active customer linked to the seller, or 0 when
     * sellerId is 0 or no customer matches.
     */
    public static long getCustomerConnectedToSeller(long sellerId) {
        if(sellerId == 0 ){
            return 0;
        }
        long connectToSeller = 0;

        String query = "select * from customer where connect_to_seller = " + sellerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            connectToSeller = AppUtils.getLongColumn(cursor, "customer_id");
        }

        cursor.close();
        return connectToSeller;
    }

    /**
     * Reads the stored totals as {buy, pay, offs}. It returns zeros when no active row matches,
     * and the values of the last row when several match.
     */
    public static double [] getBuyPayOffs(long customerId) {
        double  pay , buy , offs ;
        pay = buy = offs = 0;
        String query = "select * from customer where " + "customer_id" + " = " + customerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            buy = AppUtils.getDoubleColumn(cursor , "buy");
            pay = AppUtils.getDoubleColumn(cursor , "pay");
            offs = AppUtils.getDoubleColumn(cursor , "offs");
        }
        cursor.close();
        return new double[]{buy,pay,offs};
    }

    /**
     * Counts only cheques whose is_passed is 1 or 2. For example, a balance of 1000 with cheques
     * of 300 (is_passed 1) and 200 (is_passed 0) gives 700.
     */
    public static double getBalanceWithCheques(long customerId) {

        String query = "select * from cheque where customer_id = '" + customerId + "'  AND  remove = 0 ;";
        double totalCheques  = 0.0 ;
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            int isPassed = AppUtils.getIntColumn(cursor, "is_passed");
                if(isPassed==2 || isPassed==1){
                    totalCheques = AppUtils.addDecimals(totalCheques ,
                            AppUtils.getDoubleColumn(cursor, "cheque_price"));
                }
        }
        cursor.close();

        return AppUtils.addDecimals(getCustomerBalance(customerId), -totalCheques);
    }

    /**
     * Balance is buy - pay - offs from the stored totals; for 500, 200 and 50 it returns 250.
     */
    public static double getCustomerBalance(long customerId) {
        String query = "select * from customer where " + "customer_id" + " = " + customerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        double buy = 0 , pay = 0 , offs = 0;
        while (cursor.moveToNext()) {

            buy = AppUtils.getDoubleColumn(cursor , "buy");
            pay = AppUtils.getDoubleColumn(cursor , "pay");
            offs = AppUtils.getDoubleColumn(cursor , "offs");
        }

        cursor.close();
        return AppUtils.addThreeDecimals(buy , -pay , -offs);
    }

    /**
     * Only rows dated strictly before time count. Each purchase adds its buy minus its pay and
     * offs. Payments with a customer_buy_id above 0 are skipped, so only payments not tied to a
     * purchase are subtracted. Every active cheque is subtracted regardless of is_passed.
     */
    public static double getBalanceBeforeDate(long customerId, long time) {
        String query;


        // مانده معاملات قبل از تاریخ
        query = "SELECT customer_buy_date , buy , pay , offs FROM customer_buy WHERE customer_id = "
                + customerId
                + " AND remove = 0";


        double balance = 0;

        Cursor cursor = G.getDatabase().rawQuery(query, null);


        while (cursor.moveToNext()) {

            String sbuyDate = AppUtils.getStringColumn(cursor, "customer_buy_date");

            long buyDate = AppUtils.parseDigitsLong(sbuyDate);

            if (time > buyDate) {

                balance = AppUtils.addFourDecimals(balance ,
                        AppUtils.getDoubleColumn(cursor, "buy") ,
                        -AppUtils.getDoubleColumn(cursor,"pay") ,
                        -AppUtils.getDoubleColumn(cursor,"offs"));

            }
        }

        cursor.close();


        // تسعیه حساب های قبل از تاریخ

        query = "SELECT customer_buy_id , customer_pay_date , pay FROM customer_pay WHERE customer_id = "
                + customerId
                + " AND remove = 0";


        cursor = G.getDatabase().rawQuery(query, null);


        while (cursor.moveToNext()) {

            if (AppUtils.getLongColumn(cursor , "customer_buy_id") > 0)
                continue;

            String spayDate = AppUtils.getStringColumn(cursor, "customer_pay_date");

            long payDate = AppUtils.parseDigitsLong(spayDate);

            if (time > payDate) {
                balance = AppUtils.addDecimals(balance, -AppUtils.getDoubleColumn(cursor, "pay"));
            }
        }

        cursor.close();


        // اسناد قبل از تاریخ

        query = "SELECT received_date , cheque_price FROM cheque WHERE customer_id = "
                + customerId
                + " AND remove = 0";


        cursor = G.getDatabase().rawQuery(query, null);


        while (cursor.moveToNext()) {

            // Only the part of received_date before the first '-' is parsed as the date.
            String sPayDate = AppUtils.getStringColumn(cursor, "received_date").split("-")[0];

            long payDate = AppUtils.parseDigitsLong(sPayDate);

            if (time > payDate) {
                balance = AppUtils.addDecimals(balance, -AppUtils.getDoubleColumn(cursor, "cheque_price"));
            }
        }

        cursor.close();

        return balance;
    }

    /**
     * Returns "" when no active customer has this id.
     */
    public static String getCustomerPhone(long customerId) {

        String phone = "";

        String query = "select * from customer where " + "customer_id" + " = " + customerId + " AND  remove = 0 LIMIT 1 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);


        while (cursor.moveToNext()) {
            phone = AppUtils.getStringColumn(cursor, "phone");
        }

        cursor.close();
        return phone;
    }

    /**
     * The name is bound as a query argument after trimming. Returns 0 for a null name or when no
     * active customer has that name.
     */
    public static long findCustomerIdByName(String customerName) {
        if(customerName == null)
            return 0;
        long customerId = 0 ;

        String query = "select * from customer where " + "name" + " = ? AND  remove = 0 LIMIT 1 ";
        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{customerName.trim()});

        while (cursor.moveToNext()) {
            customerId = AppUtils.getLongColumn(cursor,"customer_id");
        }

        cursor.close();
        return customerId;
    }

    public static String getCustomerName(long customerId) {

        String name = "";

        String query = "select * from customer where " + "customer_id" + " = " + customerId + " AND  remove = 0 LIMIT 1 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);


        while (cursor.moveToNext()) {
            name = AppUtils.getStringColumn(cursor, "name");
        }

        cursor.close();
        return name;
    }

    /**
     * Returns the distinct, non-empty names in the order they are first read.
     */
    public static ArrayList<String> getAllCustomerNames() {

        ArrayList<String> names = new ArrayList<>();

        String query = "SELECT name FROM customer WHERE remove = 0";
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
     * No remove filter is applied, and when several rows match the last one read is used.
     */
    public static String getInsertedByUser(long customerId) {

        String name = "";

        String query = "SELECT insert_by_user FROM customer WHERE customer_id = " + customerId + ";";
        Cursor cursor = G.getDatabase().rawQuery(query, null);


        if (cursor.moveToLast()) {
            name = AppUtils.getStringColumn(cursor, "insert_by_user");
        }

        cursor.close();
        return name;
    }

    /**
     * Takes the customer_id of the row with the largest id, whether or not it is removed, as a
     * string. Returns "1" only when the table has no rows.
     */
    public static String getLastCustomerId() {
        String query = "SELECT * FROM customer ORDER BY id DESC LIMIT 1;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        String customerId = "1";

        if (cursor.moveToLast()) {
            customerId = AppUtils.getStringColumn(cursor, "customer_id");
        }

        cursor.close();
        return customerId;
    }

    /**
     * Returns 0 for customer id 0 or when no active row matches.
     */
    public static long getConnectedSeller(long customerId) {
        if(customerId == 0 ){
            return 0;
        }
        long seller = 0;

        String query = "select * from customer where " + "customer_id" + " = " + customerId + " AND  remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            seller = AppUtils.getLongColumn(cursor, "connect_to_seller");

        }
        cursor.close();
        return seller;
    }

    /**
     * The id > 0 condition keeps the seed row from counting as a customer.
     */
    public static boolean customerExists(String customerId) {
        String query = "SELECT name FROM customer WHERE customer_id = " + customerId + " AND remove = 0 AND id > 0 LIMIT 1";

        Cursor cursor = G.getDatabase().rawQuery(query, null);
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }


    /**
     * Runs the duplicate-phone check off the UI thread; any warning comes back through
     * runOnUiThread in checkDuplicatePhone.
     */
    public static void checkPhoneAsync(Activity activity , String phone){
        Runnable r = () -> checkDuplicatePhone(phone , activity);
        new BackgroundTaskRunner(r , activity);
    }
}
