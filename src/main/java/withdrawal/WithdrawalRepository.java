/*
 * Keeps the local SQLite table of fund withdrawals. createTable builds or extends the table from
 * the single column list in getColumns. The lookup methods query by withdrawal_id or by a link
 * column (cheque, input, seller buy or pay, cost) and read one field from the last row the query
 * returns, with 0 or "1" when nothing matches. Most queries skip rows with remove set;
 * getLastWithdrawalId and getLastEditDate do not. removeWithdrawal ties the table to the fund
 * account totals and to the deposit table.
 */
package withdrawal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;

import deposit.DepositTable;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;

import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class WithdrawalRepository {
    /**
     * One table column: name and the SQL type text that createTable and addColumn put into the
     * DDL.
     */
    static class Column {
        String name, type, defaultValue;
        Column(String name, String type, String defaultValue){this.name=name;this.type=type;this.defaultValue=defaultValue;}
    }
    private static ArrayList<Column> getColumns(){
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(new Column("id","INTEGER PRIMARY KEY AUTOINCREMENT ","0"));
        columns.add(new Column("withdrawal_id","INTEGER","کد برداشت"));
        columns.add(new Column("fund_acc_id","INTEGER",""));
        columns.add(new Column("price","INTEGER","مبلغ"));
        columns.add(new Column("seller_buy_id","INTEGER","کد خرید"));
        columns.add(new Column("seller_pay_id","INTEGER","کد پرداخت"));
        columns.add(new Column("seller_id","INTEGER","کد فروشنده"));
        columns.add(new Column("deposit_id","INTEGER","کد مربوط به واریز"));
        columns.add(new Column("cheque_id","INTEGER",""));
        columns.add(new Column("input_id","INTEGER",""));
        columns.add(new Column("cost_id","INTEGER",""));
        columns.add(new Column("date_time","TEXT","تاریخ و ساعت"));
        columns.add(new Column("info","TEXT","اطلاعات بیشتر"));
        // The type text carries its own DEFAULT clause, so it goes into both CREATE TABLE and the
        // added-column path unchanged.
        columns.add(new Column("is_send_to_server","INTEGER DEFAULT 0",""));
        columns.add(new Column("last_edit_date","TEXT",""));
        columns.add(new Column("in5ert_date","TEXT",""));
        columns.add(new Column("modify_by_user","TEXT",""));
        columns.add(new Column("insert_by_user","TEXT",""));
        columns.add(new Column("remove","INTEGER DEFAULT 0",""));
        return columns;
    }
    /**
     * Creates the withdrawal table on first run; on later runs only adds columns that are absent,
     * never drops or retypes existing ones.
     */
    public static void createTable(){
        ArrayList<Column> columns = getColumns();
        if (!DatabaseSetup.tableExists("withdrawal")) {
            String query = "create table if not exists withdrawal (";
            // Each column becomes 'name' type followed by a comma; with columns id and price the
            // text ends "...,'price' INTEGER,".
            for(Column c:columns)query+="'"+c.name+"' "+c.type+",";
            // Drops that trailing comma and closes the list, giving "...,'price' INTEGER);".
            query = query.substring(0, query.length() - 1) + ");";
            G.getDatabase().execSQL(query);
        }
        else {
            // add columns missing from an older table
            for(Column c:columns)
                if (!DatabaseSetup.columnExists("withdrawal",c.name))
                    DatabaseSetup.addColumn("withdrawal",c.name,c.type);
        }
    }

    /**
     * Returns withdrawal_id of the last non-removed row whose link column holds this id, or 0
     * when none matches.
     */
    private static long getWithdrawalIdBy(String column, long id){
        // The column name is spliced into the SQL, so callers pass only the fixed names above; the
        // id is bound as a string argument. With no ORDER BY, "last" means the last row in the
        // order SQLite returns them.
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE "+column+" = ? AND remove = 0",new String[]{""+id});
        long withdrawalId = 0;
        if (c.moveToLast())withdrawalId = AppUtils.getLongColumn(c,"withdrawal_id");
        c.close();
        return withdrawalId;
    }
    public static long getWithdrawalIdByCheque(long chequeId){
        return getWithdrawalIdBy("cheque_id",chequeId);
    }
    public static long getWithdrawalIdByInput(long inputId){
        return getWithdrawalIdBy("input_id",inputId);
    }
    public static long getWithdrawalIdBySellerBuy(long sellerBuyId){
        return getWithdrawalIdBy("seller_buy_id",sellerBuyId);
    }
    public static long getWithdrawalIdBySellerPay(long sellerPayId){
        return getWithdrawalIdBy("seller_pay_id",sellerPayId);
    }
    public static long getWithdrawalIdByCost(long costId){
        return getWithdrawalIdBy("cost_id",costId);
    }

    /**
     * Returns fund_acc_id of the last non-removed row matching the column, or 0 when none
     * matches, so callers cannot tell that from an account id of 0.
     */
    private static long getFundAccIdBy(String column, long id){
        // Same query shape as getWithdrawalIdBy, reading fund_acc_id instead.
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE "+column+" = ? AND remove = 0",new String[]{""+id});
        long fundAccId = 0;
        if (c.moveToLast())fundAccId = AppUtils.getLongColumn(c,"fund_acc_id");
        c.close();
        return fundAccId;
    }
    public static long getFundAccIdByWithdrawal(long withdrawalId){
        return getFundAccIdBy("withdrawal_id",withdrawalId);
    }
    public static long getFundAccIdBySellerBuy(long sellerBuyId){
        return getFundAccIdBy("seller_buy_id",sellerBuyId);
    }
    public static long getFundAccIdBySellerPay(long sellerPayId){
        return getFundAccIdBy("seller_pay_id",sellerPayId);
    }

    public static String getLastWithdrawalId(){
        // The newest row by autoincrement id, removed rows included. On an empty table the result
        // is "1".
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal ORDER BY id DESC LIMIT 1;",null);
        String id = "1";
        if (c.moveToLast())id = AppUtils.getStringColumn(c,"withdrawal_id");
        c.close();
        return id;
    }
    public static double getWithdrawalPrice(long id){
        // Returns 0 when the withdrawal is absent or removed, which looks the same as a zero-price
        // row.
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = ? AND remove = 0",new String[]{""+id});
        double price = 0;
        if (c.moveToLast()){
            price = AppUtils.getDoubleColumn(c,"price");
        }
        c.close();
        return price;
    }
    /**
     * The deposit a fund transfer put into the target fund, or 0.
     */
    public static long getDepositId(long withdrawalId){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = ? AND remove = 0",new String[]{""+withdrawalId});
        long id = 0;
        if (c.moveToLast())id = AppUtils.getLongColumn(c,"deposit_id");
        c.close();
        return id;
    }

    public static long getLastEditDate(String withdrawalId){
        // A null id skips the query and yields 0. Removed rows still count here, since there is no
        // remove filter.
        if (withdrawalId == null) return 0;
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = ?",new String[]{withdrawalId});
        long date = 0;
        if (c.moveToLast()){
            date = AppUtils.getLongColumn(c,"last_edit_date");
        }
        c.close();
        return date;
    }

    public static boolean exists(long id){
        // True only for a row that is not removed. Removed rows with the same withdrawal_id do not
        // count.
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = ? AND remove = 0",new String[]{""+id});
        int count = c.getCount();
        c.close();
        return count>0;
    }

    public static void deleteFromServer(long id,boolean isOnline){
        // Goes through RecordWriter with the withdrawal_id as the key; isOnline is passed on
        // unchanged.
        RecordWriter.markRemovedById("withdrawal",new NameValueItem("withdrawal_id",""+id),isOnline);
    }
    /**
     * Marks the withdrawal removed and subtracts its price from the account's withdrawal total,
     * then removes any linked deposit through DepositTable, which corrects that account's
     * deposit total itself.
     */
    public static void removeWithdrawal(long withdrawalId, boolean isOnline){
        // Default to 0 so that a missing row leaves nothing to subtract and no deposit to remove.
        long depositId = 0,fundAccId = 0;
        double price = 0;
        // The fields are read before deleteFromServer marks the row, while the row still passes
        // the remove = 0 filter.
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = ? AND remove = 0",new String[]{""+withdrawalId});
        if (c.moveToLast()) {
            depositId = AppUtils.getLongColumn(c, "deposit_id");
            fundAccId = AppUtils.getLongColumn(c, "fund_acc_id");
            price = AppUtils.getDoubleColumn(c, "price");
        }
        c.close();
        WithdrawalRepository.deleteFromServer(withdrawalId,isOnline);
        ArrayList<NameValueItem> nvi = new ArrayList<>();
        // The new total is the account's current withdrawal total plus minus price. A total of 500
        // with a price of 120 becomes 380. If no row was found, the update targets fund_acc_id 0
        // and subtracts 0.
        nvi.add(new NameValueItem("withdrawal",""+AppUtils.addDecimals(FundAccountHelper.getTotalWithdrawal(fundAccId),-price)));
        //update total amount
        RecordWriter.updateRecordById("fund_acc",nvi,new NameValueItem("fund_acc_id",""+fundAccId),false);
        // Only a positive deposit_id links a deposit; 0 means the withdrawal had no paired
        // deposit.
        if (depositId>0){
            DepositTable.removeDeposit(depositId,isOnline);
        }
    }

    /**
     * Passes the id as a long extra under "withdrawal_id".
     */
    public static void openWithdrawalView(Activity activity, long id){
        Intent intent = new Intent(activity, ActivityViewWithdrawal.class);
        // The extra is a long, so the receiving screen must read it as a long under the same key.
        intent.putExtra("withdrawal_id",id);
        activity.startActivity(intent);
    }
}
