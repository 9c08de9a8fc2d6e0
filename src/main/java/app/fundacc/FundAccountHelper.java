/*
 * Keeps the fund_acc table of cash funds and bank accounts in the local SQLite database, seeds its
 * primary fund (fund_acc_id 1) and answers per-record questions keyed on fund_acc_id. Balances are
 * cached in the deposit and withdrawal columns: updateBalances recomputes them from the deposit
 * and withdrawal tables, and getBalance, getTotalDeposit, getTotalWithdrawal and getDisplayTitle
 * only read those cached values, so they show new rows only after updateBalances has run.
 * getBalanceBefore sums the source rows directly instead. The UI helpers show a notice dialog when
 * a record has linked rows and open the matching detail screen by type.
 */
package app.fundacc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.account.ActivityViewBankAccount;
import old.adinapp.supermarket.fund_acc.fund.ActivityViewFund;

import app.main.NameValueItem;
import app.main.BaseActivity;
import app.main.OptionStore;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class FundAccountHelper {

    /**
     * Values stored in the type column; getTypeName and openDetails branch on them, and
     * insertPrimaryFund writes FUND_TYPE.
     */
    public static int FUND_TYPE = 1;
    public static int ACCOUNT_TYPE = 2;

    /**
     * Rebuilds the cached totals of every non-removed record by summing the price of its
     * non-removed deposit and withdrawal rows; a record with no such rows gets 0 written to both,
     * so stale totals are cleared, while removed records keep whatever totals they had.
     */
    public static void updateBalances() {

        long fundId;
        Cursor cursor;
        Cursor cursor2;
        double deposit;
        double withdrawal;

        cursor = G.getDatabase().rawQuery("select fund_acc_id from fund_acc where remove = 0 ", null);

        while(cursor.moveToNext()) {

            fundId = AppUtils.getLongColumn(cursor, "fund_acc_id");
            // Reset per record so one record's sums never carry into the next.
            deposit = 0.d;
            withdrawal = 0.d;

            cursor2 = G.getDatabase().rawQuery("select price from deposit where remove = 0 AND fund_acc_id = "+fundId, null);

            while (cursor2.moveToNext()) {
                deposit = AppUtils.addDecimals(deposit , AppUtils.getDoubleColumn(cursor2, "price"));
            }

            // Closed before the variable is reused for the withdrawal query, otherwise the deposit
            // cursor would stay open.
            cursor2.close();
            cursor2 = G.getDatabase().rawQuery("select price from withdrawal WHERE remove = 0 AND fund_acc_id = "+fundId, null);

            while (cursor2.moveToNext()) {
                withdrawal = AppUtils.addDecimals(withdrawal , AppUtils.getDoubleColumn(cursor2, "price"));
            }

            cursor2.close();
            // These updates match on fund_acc_id only, so every row with that id is rewritten,
            // removed rows included.
            setDeposit(fundId , deposit);
            setWithdrawal(fundId , withdrawal);
        }

        cursor.close();

    }

    /**
     * Does nothing without storage permission for the current activity. A row with fund_acc_id 1
     * that is marked removed does not count, so in that case another active row with id 1 is added
     * beside it.
     */
    public static void insertPrimaryFund() {

        if(!AppUtils.hasStoragePermission(BaseActivity.currentActivity))
            return;

        // Insert the primary fund if it does not exist yet
        Cursor db_cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = 1 AND remove = 0" , null );

        if(db_cursor.getCount() == 0){
            // Both date columns receive the current time in milliseconds as text, and the name
            // comes from the localized primary_fund string.
            String query = "INSERT INTO fund_acc (type , name,fund_acc_id,in5ert_date,last_edit_date) VALUES ("+FUND_TYPE+" , '"+ G.getAppContext().getString(R.string.primary_fund)+"',1,'"
                    +System.currentTimeMillis()+"','"+System.currentTimeMillis()+"')";
            G.getDatabase().execSQL(query);
        }

        db_cursor.close();

    }

    /**
     * Returns true, and shows the notice dialog on the given activity, when any non-removed
     * deposit row of this record has a positive output_id, customer_buy_id, customer_pay_id or
     * cheque_id, or any non-removed withdrawal row has a positive input_id, seller_pay_id,
     * seller_buy_id, cost_id or cheque_id. The loops do not stop early, but one match is enough
     * for the result.
     */
    public static boolean hasLinkedRecords(Activity activity , long id) {

        boolean hasLinkedRecords = false;
        Cursor cursor;

        cursor = G.getDatabase().rawQuery("SELECT * FROM deposit WHERE fund_acc_id = "+id+" AND remove = 0 " , null);

        while (cursor.moveToNext()) {
            if(AppUtils.getLongColumn(cursor , "output_id") > 0 || AppUtils.getLongColumn(cursor , "customer_buy_id") > 0 || AppUtils.getLongColumn(cursor , "customer_pay_id") > 0 || AppUtils.getLongColumn(cursor , "cheque_id") > 0) {
                hasLinkedRecords = true;
            }
        }

            cursor.close();
        cursor = G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE fund_acc_id = "+id+" AND remove = 0 " , null);

        while (cursor.moveToNext()) {
            if(AppUtils.getLongColumn(cursor , "input_id") > 0 || AppUtils.getLongColumn(cursor , "seller_pay_id") > 0 || AppUtils.getLongColumn(cursor , "seller_buy_id") > 0 || AppUtils.getLongColumn(cursor , "cost_id") > 0 || AppUtils.getLongColumn(cursor , "cheque_id") > 0) {
                hasLinkedRecords = true;
            }
        }

        cursor.close();

        if(hasLinkedRecords) {
            showUnremovableDialog(activity);
        }

        return hasLinkedRecords;

    }

    /**
     * Creates fund_acc from getColumns when it is missing, otherwise adds each listed column that
     * the table lacks, so new entries in getColumns reach existing databases; columns dropped from
     * the list stay in the table. The statement built looks like: create table if not exists
     * fund_acc ('id' INTEGER PRIMARY KEY AUTOINCREMENT ,'fund_acc_id' INTEGER, ... ,'remove'
     * INTEGER DEFAULT 0);
     */
    public static void createOrUpdateTable() {
        ArrayList<ColumnDef> columns = getColumns();

        if (!DatabaseSetup.tableExists("fund_acc")) {
            String ddl = "create table if not exists fund_acc (";

            for (ColumnDef col : columns) {
                ddl += "'" + col.name + "' " + col.sqlType + ",";
            }

            // Drops the trailing comma left by the loop; the column list is never empty, so there
            // is always one to drop.
            ddl = ddl.substring(0, ddl.length() - 1) + ");";
            G.getDatabase().execSQL(ddl);
        } else {
            for (ColumnDef col : columns) {
                if (!DatabaseSetup.columnExists("fund_acc", col.name)) {
                    DatabaseSetup.addColumn("fund_acc", col.name, col.sqlType);
                }
            }
        }
        // A freshly created table gets the primary fund too, so payments made before the fund
        // screens are opened are added to it.
        FundAccountHelper.insertPrimaryFund();
    }

    /**
     * List order becomes column order in a new table. sqlType goes verbatim into both the create
     * statement and addColumn, so it may carry constraints such as DEFAULT 0. id is the internal
     * autoincrement key, while fund_acc_id is the identifier every query in this class matches on.
     */
    private static ArrayList<ColumnDef> getColumns() {
        ArrayList<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new ColumnDef("fund_acc_id", "INTEGER", "کد "));
        columns.add(new ColumnDef("type", "INTEGER", ""));
        columns.add(new ColumnDef("fund_acc_group_id", "INTEGER", "گروه"));
        columns.add(new ColumnDef("bank_id", "INTEGER", "کد بانک"));
        columns.add(new ColumnDef("account_number", "TEXT", "شماره حساب"));
        columns.add(new ColumnDef("card_number", "TEXT", "شماره کارت"));
        columns.add(new ColumnDef("shaba_number", "TEXT", "شماره شبا"));
        columns.add(new ColumnDef("owner_name", "TEXT", ""));
        columns.add(new ColumnDef("bank_branch", "TEXT", "شعبه بانک"));
        columns.add(new ColumnDef("name", "TEXT", "عنوان "));
        columns.add(new ColumnDef("deposit", "INTEGER", "واریزها"));
        columns.add(new ColumnDef("withdrawal", "INTEGER",  "برداشت\u200cها"));
        columns.add(new ColumnDef("info", "TEXT", "اطلاعات بیشتر"));
        columns.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new ColumnDef("last_edit_date", "TEXT", ""));
        columns.add(new ColumnDef("in5ert_date", "TEXT", ""));
        columns.add(new ColumnDef("modify_by_user", "TEXT", ""));
        columns.add(new ColumnDef("insert_by_user", "TEXT", ""));
        columns.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));
        return columns;
    }


    /**
     * Plain holder for one column's name, SQL type text and third value.
     */
    static class ColumnDef {
        String name, sqlType,defaultValue;
        ColumnDef(String n, String t , String d) { name = n; sqlType = t; defaultValue = d;}
    }

    /**
     * Sums non-removed deposits minus non-removed withdrawals whose date_time, read up to the dash
     * by parseLongBeforeDash, is strictly earlier than time; rows at exactly time are left out.
     * Example: deposits 500 at 100 and 200 at 300, withdrawal 100 at 150, time 200 gives 500 - 100
     * = 400.
     */
    public static double getBalanceBefore(long id , long time) {

        Cursor cursor = G.getDatabase().rawQuery("SELECT date_time , price FROM deposit WHERE fund_acc_id = "+id +" AND remove = 0" , null);
        double deposit = 0.d;
        double withdrawal = 0.d;

        while (cursor.moveToNext()) {
            if(time > AppUtils.parseLongBeforeDash(AppUtils.getStringColumn(cursor , "date_time"))) {
                deposit = AppUtils.addDecimals(deposit , AppUtils.getDoubleColumn(cursor , "price"));
            }
        }

        cursor.close();
        cursor = G.getDatabase().rawQuery("SELECT date_time , price FROM withdrawal WHERE fund_acc_id = "+id +" AND remove = 0" , null);

        while (cursor.moveToNext()) {
            if(time > AppUtils.parseLongBeforeDash(AppUtils.getStringColumn(cursor , "date_time"))) {
                withdrawal = AppUtils.addDecimals(withdrawal , AppUtils.getDoubleColumn(cursor , "price"));
            }
        }

        cursor.close();

        return AppUtils.addDecimals(deposit , -withdrawal);

    }

    /**
     * Reads the cached totals from the last matching row without a remove filter, so a removed
     * record still reports its balance and an unknown id gives 0.
     */
    public static double getBalance(long id) {

        Cursor db_cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id+";" , null);
        double deposit = 0.d;
        double withdrawal = 0.d;

        if (db_cursor.moveToLast()) {
            deposit = AppUtils.getDoubleColumn(db_cursor , "deposit");
            withdrawal = AppUtils.getDoubleColumn(db_cursor , "withdrawal");
        }

        db_cursor.close();

        return AppUtils.addDecimals(deposit , -withdrawal);

    }

    /**
     * Cached total from the last matching row, 0.0 when the id has no row; removed rows are
     * included.
     */
    public static double getTotalDeposit(long id) {

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id+";" , null);
        double deposit = 0.0;

        if (cursor.moveToLast()) {
            deposit = AppUtils.getDoubleColumn(cursor ,"deposit");
        }

        cursor.close();
        return deposit;
    }

    /**
     * Same lookup as getTotalDeposit, reading the cached withdrawal column.
     */
    public static double getTotalWithdrawal(long id) {

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id+";" , null);
        double withdrawal = 0.0;

        if (cursor.moveToLast()) {
            withdrawal = AppUtils.getDoubleColumn(cursor ,"withdrawal");
        }

        cursor.close();
        return withdrawal;

    }

    /**
     * Uses the stored default, or 1 when none is stored. For 1 it makes sure the primary fund
     * exists. Any other id that has no active row is replaced by the first non-removed record's
     * fund_acc_id, and if none exists the stored id is returned anyway; the stored option is never
     * changed here.
     */
    public static int getDefaultFundAccId() {

        int id = OptionStore.readInt(OptionStore.fundDefKey , 1);

        if(id == 1) {
            FundAccountHelper.insertPrimaryFund();
        } else {

            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = '"+id+"' and remove = 0" , null);

            if(cursor.getCount() == 0 ) {

                Cursor db_cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE remove = 0 " , null);

                if(db_cursor.moveToFirst()) {
                    id = AppUtils.getIntColumn(db_cursor , "fund_acc_id");
                }

                db_cursor.close();

            }

            cursor.close();

        }


        return id;
    }

    /**
     * Takes the row with the highest internal id, removed or not, and returns its fund_acc_id as
     * text; an empty table gives "1".
     */
    public static String getLastFundAccId() {

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc ORDER BY id DESC LIMIT 1;" , null);
        String lastId = "1";

        if(cursor.moveToLast()) {
            lastId = AppUtils.getStringColumn(cursor , "fund_acc_id");
        }

        cursor.close();
        return lastId;

    }

    /**
     * Empty string when no row has this id; removed rows are still found.
     */
    public static String getFundAccName(long id) {

        String name = "";
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id , null);

        if(cursor.moveToLast()) {
            name = AppUtils.getStringColumn(cursor , "name");
        }

        cursor.close();
        return name;

    }

    /**
     * Builds "name( label : amount currency)" from the cached totals, with the amount passed
     * through boldHtml. A negative balance uses the deficit label and its absolute value: deposit
     * 1000 and withdrawal 1500 show the deficit label with 500. An unknown id gives an empty name
     * and a zero balance.
     */
    public static String getDisplayTitle(long id) {

        String displayTitle;
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id , null);
        double balance = 0.d;
        String name = "";

        if(cursor.moveToLast()) {
            balance = AppUtils.addDecimals(AppUtils.getDoubleColumn(cursor ,"deposit") , -AppUtils.getDoubleColumn(cursor ,"withdrawal"));
            name = AppUtils.getStringColumn(cursor , "name");
        }

        cursor.close();

        if(balance < 0) {
            displayTitle = name+"( "+ G.getAppContext().getString(R.string.deficit)+" : "+AppUtils.boldHtml(G.getNumberFormat().format(Math.abs(balance)))+" "+ G.getCurrency()+")";
        } else {
            displayTitle = name+"( "+ G.getAppContext().getString(R.string.balance)+" : "+AppUtils.boldHtml(G.getNumberFormat().format(balance))+" "+ G.getCurrency()+")";
        }

        return displayTitle;
    }

    /**
     * Returns 0 when the id has no row, which openDetails treats like a fund.
     */
    public static int getType(long id) {

        int type = 0;
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id , null);

        if(cursor.moveToLast()) {
            type = AppUtils.getIntColumn(cursor , "type");
        }

        cursor.close();
        return type;

    }


    /**
     * Gives an empty string for an unknown id or for a type that is neither ACCOUNT_TYPE nor
     * FUND_TYPE.
     */
    public static String getTypeName(long id) {

        int type = 0;
        String typeName = "";

        Cursor cursor = G.getDatabase().rawQuery("SELECT type FROM fund_acc WHERE fund_acc_id = "+id+";" , null);

        if(cursor.moveToLast()) {
            type = AppUtils.getIntColumn(cursor , "type");
        }

        cursor.close();

        if(type == ACCOUNT_TYPE) {
            typeName = G.getAppContext().getString(R.string.account);
        } else if(type == FUND_TYPE) {
            typeName = G.getAppContext().getString(R.string.fund);
        }

        return typeName;

    }

    /**
     * True when at least one non-removed row carries this fund_acc_id.
     */
    public static boolean isActive(long id) {

        boolean isActive = false;

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = "+id+" AND remove = 0;" , null);


        if(cursor.getCount() > 0) {
            isActive = true;
        }

        cursor.close();
        return isActive;

    }

    /**
     * The view argument only matches the click-listener shape and is ignored.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }


    /**
     * Passes the flag through to RecordWriter.markRemovedById, matching on fund_acc_id rather than
     * the internal id.
     */
    public static void removeFundAcc(long id , boolean removed) {
        RecordWriter.markRemovedById("fund_acc", new NameValueItem("fund_acc_id", "" + id), removed);
    }

    /**
     * Overwrites the cached total on every row with this fund_acc_id, removed rows included.
     */
    public static void setDeposit(long fundId , double deposit) {
        G.getDatabase().execSQL("UPDATE fund_acc SET deposit = "+deposit+" WHERE fund_acc_id = "+fundId);
    }

    /**
     * Same write as setDeposit, for the cached withdrawal column.
     */
    public static void setWithdrawal(long fundId , double withdrawal) {
        G.getDatabase().execSQL("UPDATE fund_acc SET withdrawal = "+withdrawal+" WHERE fund_acc_id = "+fundId);
    }

    /**
     * Reuses the shared popup layout as a one-button notice: the no-card is hidden, so only the OK
     * text remains, and it just closes the dialog. The texts are filled in after show, which works
     * because the views belong to the already attached content view.
     */
    public static void showUnremovableDialog(Activity activity) {


        LayoutInflater inflater = activity.getLayoutInflater();

        final Dialog dialog = new Dialog(activity);
        //setting custom layout to dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the popup layout's own shape show without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view_dialog = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // Showing a dialog on a finishing activity can throw BadTokenException, so the dialog
        // stays hidden in that case.
        if (!activity.isFinishing()) dialog.show();

        TextView txtTitle = (TextView) view_dialog.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view_dialog.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) view_dialog.findViewById(R.id.txtYes);
        View cardNo = view_dialog.findViewById(R.id.cardNo);
        cardNo.setVisibility(View.GONE);
        String title = activity.getString(R.string.unremovable_fund_acc_title);
        txtTitle.setText(title);
        String desc = activity.getString(R.string.unremovable_fund_acc_desc);
        txtDesc.setText(desc);
        txtYes.setText(G.getAppContext().getString(R.string.ok));
        txtYes.setOnClickListener(v -> dismissDialog(dialog, v));
        AppUtils.applyFontsRecursive((ViewGroup) view_dialog);


    }

    /**
     * Only ACCOUNT_TYPE opens the bank account screen; every other type, including 0 for an
     * unknown id, opens the fund screen. Both screens receive the id as the long extra
     * fund_acc_id.
     */
    public static void openDetails(Activity activity , long id) {

        if (FundAccountHelper.getType(id) == FundAccountHelper.ACCOUNT_TYPE) {
            Intent intent = new Intent(activity , ActivityViewBankAccount.class);
            intent.putExtra("fund_acc_id" , id);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity , ActivityViewFund.class);
            intent.putExtra("fund_acc_id" , id);
            activity.startActivity(intent);
        }

    }

}
