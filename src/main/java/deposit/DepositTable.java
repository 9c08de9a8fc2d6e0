/*
 * Keeps the local SQLite deposit table: createTable either builds it from the column list or adds
 * the columns an older table lacks, and static lookups read single values from it through
 * G.getDatabase(). Most lookups skip rows flagged removed, take the last matching row and return 0
 * when none match. removeDeposit links the table to fund account totals and linked withdrawals, so
 * it reads a deposit before flagging it removed.
 */
package deposit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.deposit.ActivityViewDeposit;

import withdrawal.WithdrawalRepository;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;

import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class DepositTable {
    /**
     * Holds one column definition: a name plus a SQL type fragment that may carry constraints such
     * as PRIMARY KEY or DEFAULT.
     */
    static class Column {
        String name, type, defaultValue;
        Column(String name, String type, String defaultValue){this.name=name;this.type=type;this.defaultValue=defaultValue;}
    }
    /**
     * List order sets the column order of a new table, and a column appended here reaches existing
     * tables through the addColumn branch of createTable.
     */
    private static ArrayList<Column> getColumns(){
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(new Column("id","INTEGER PRIMARY KEY AUTOINCREMENT ","0"));
        columns.add(new Column("deposit_id","INTEGER","کد واریز"));
        columns.add(new Column("fund_acc_id","INTEGER",""));
        columns.add(new Column("price","INTEGER","مبلغ"));
        columns.add(new Column("customer_buy_id","INTEGER","کد فروش"));
        columns.add(new Column("customer_pay_id","INTEGER","کد پرداخت"));
        columns.add(new Column("customer_id","INTEGER","کد مشتری"));
        columns.add(new Column("withdrawal_id","INTEGER","کد مربوط به برداشت"));
        columns.add(new Column("cheque_id","INTEGER",""));
        columns.add(new Column("output_id","INTEGER",""));
        columns.add(new Column("date_time","TEXT","تاریخ و ساعت"));
        columns.add(new Column("info","TEXT","اطلاعات بیشتر"));
        columns.add(new Column("is_send_to_server","INTEGER DEFAULT 0",""));
        columns.add(new Column("last_edit_date","TEXT",""));
        columns.add(new Column("in5ert_date","TEXT",""));
        columns.add(new Column("modify_by_user","TEXT",""));
        columns.add(new Column("insert_by_user","TEXT",""));
        columns.add(new Column("remove","INTEGER DEFAULT 0",""));
        return columns;
    }
    public static void createTable(){
        ArrayList<Column> columns = getColumns();
        // A fresh database gets the full definition, while an existing table only gains the
        // columns it lacks.
        if (!DatabaseSetup.tableExists("deposit")) {
            String query = "create table if not exists deposit (";
            // Each column appends 'name' type plus a comma, so the text ends in ...'remove'
            // INTEGER DEFAULT 0, and the next line cuts that last comma before closing the
            // parenthesis.
            for(Column c:columns)query+="'"+c.name+"' "+c.type+",";
            query = query.substring(0, query.length() - 1) + ");";
            G.getDatabase().execSQL(query);
        }
        else {
            // add columns missing from an older table
            for(Column c:columns)
                if (!DatabaseSetup.columnExists("deposit",c.name))
                    DatabaseSetup.addColumn("deposit",c.name,c.type);
        }
    }

    public static long getDepositIdByOutput(long outputId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE output_id = "+outputId+" AND remove = 0",null);
        long id = 0;
        // When several live rows share this output_id, the last row in cursor order wins. An empty
        // cursor fails moveToLast and leaves 0 as the not-found result.
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"deposit_id");
        c.close();
        return id;
    }
    public static long getDepositIdByCustomerBuy(long customerBuyId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE customer_buy_id = "+customerBuyId+" AND remove = 0",null);
        long id = 0;
        // The same last-row rule applies, and 0 means no live deposit is tied to this sale.
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"deposit_id");
        c.close();
        return id;
    }
    public static long getDepositIdByCustomerPay(long customerPayId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE customer_pay_id = "+customerPayId+" AND remove = 0",null);
        long id = 0;
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"deposit_id");
        c.close();
        return id;
    }
    public static long getDepositIdByCheque(long chequeId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE cheque_id = "+chequeId+" AND remove = 0",null);
        long id = 0;
        // A cheque with no live deposit returns 0.
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"deposit_id");
        c.close();
        return id;
    }
    public static long getFundAccIdByDeposit(long depositId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE deposit_id = "+depositId+" AND remove = 0",null);
        long id = 0;
        // Returns the account the deposit was booked to, or 0 when the deposit is missing or
        // removed.
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"fund_acc_id");
        c.close();
        return id;
    }
    public static long getFundAccIdByCustomerBuy(long customerBuyId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE customer_buy_id = "+customerBuyId+" AND remove = 0",null);
        long id = 0;
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"fund_acc_id");
        c.close();
        return id;
    }
    public static long getFundAccIdByCustomerPay(long customerPayId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE customer_pay_id = "+customerPayId+" AND remove = 0",null);
        long id = 0;
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"fund_acc_id");
        c.close();
        return id;
    }
    public static String getLastDepositId(){
        // Orders by the row id rather than deposit_id and includes removed rows, so it yields the
        // deposit_id of the most recently inserted row.
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit ORDER BY id DESC LIMIT 1;",null);
        // An empty table yields the string 1.
        String id = "1";
        if (c.moveToLast())id = AppUtils.getStringColumn(c,"deposit_id");
        c.close();
        return id;
    }
    public static double getDepositPrice(long id){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE deposit_id = "+id+" AND remove = 0",null);
        double price = 0;
        if (c.moveToLast()){
            // The price is read as a double even though the column is declared INTEGER.
            price = AppUtils.getDoubleColumn(c,"price");
        }
        c.close();
        return price;
    }

    public static long getLastEditDate(String depositId){
        // Returns 0 for a null id without querying.
        if (depositId == null) return 0;
        // The id is bound as a parameter and not filtered on remove, so a removed deposit still
        // reports its date.
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM deposit WHERE deposit_id = ?",new String[]{depositId});
        long date = 0;
        if (c.moveToLast()){
            date = AppUtils.getLongColumn(c,"last_edit_date");
        }
        c.close();
        return date;
    }

    public static boolean exists(long id){
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM deposit WHERE deposit_id = "+id+" AND remove = 0",null);
        // Counts live rows only, so a removed deposit reports false.
        int count = c.getCount();
        c.close();
        return count>0;
    }

    public static void deleteFromServer(long id,boolean isOnline){
        // Keyed on deposit_id, not the row id, with isOnline passed through unchanged.
        RecordWriter.markRemovedById("deposit",new NameValueItem("deposit_id",""+id),isOnline);
    }
    /**
     * Marks the deposit removed, subtracts its price from the account's deposit total, then
     * removes any linked withdrawal, which subtracts its price from that account's withdrawal total.
     */
    public static void removeDeposit(long depositId, boolean isOnline){
        long withdrawalId = 0,fundAccId = 0,fundAccId2=0;
        double price = 0,price2=0;
        // This must run before deleteFromServer, because the query skips removed rows and would
        // find nothing afterwards. If no live row matches, the ids and price stay 0.
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM deposit WHERE deposit_id = "+depositId+" AND remove = 0",null);
        if (c.moveToLast()) {
            withdrawalId = AppUtils.getLongColumn(c, "withdrawal_id");
            fundAccId = AppUtils.getLongColumn(c, "fund_acc_id");
            price = AppUtils.getDoubleColumn(c, "price");
        }
        c.close();
        DepositTable.deleteFromServer(depositId,isOnline);
        ArrayList<NameValueItem> nvi = new ArrayList<>();
        // The new total is the account's current deposit total with the price subtracted. For a
        // total of 500 and a price of 120, this passes 500 and -120 to addDecimals.
        nvi.add(new NameValueItem("deposit",""+AppUtils.addDecimals(FundAccountHelper.getTotalDeposit(fundAccId),-price)));
        //update total amount
        RecordWriter.updateRecordById("fund_acc",nvi,new NameValueItem("fund_acc_id",""+fundAccId),false);
        // Only a positive withdrawal_id links a withdrawal. Its removal goes through
        // WithdrawalRepository.removeWithdrawal with the same isOnline flag.
        if (withdrawalId>0){
            // Read before removeWithdrawal for the same reason as the deposit: the remove = 0
            // filter would hide the row afterwards.
            Cursor d = G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = "+withdrawalId+" AND remove = 0",null);
            if (d.moveToLast()) {
                fundAccId2 = AppUtils.getLongColumn(d, "fund_acc_id");
                price2 = AppUtils.getDoubleColumn(d, "price");
            }
            d.close();
            WithdrawalRepository.removeWithdrawal(withdrawalId,isOnline);
        }
    }

    public static void openDepositView(Activity activity, long id){
        Intent intent = new Intent(activity, ActivityViewDeposit.class);
        // Stored as a long extra named deposit_id, so the receiving activity must read it as a
        // long.
        intent.putExtra("deposit_id",id);
        activity.startActivity(intent);
    }
}
