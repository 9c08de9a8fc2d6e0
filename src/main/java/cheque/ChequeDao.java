/*
 * Stores, queries and updates cheques in the local "cheque" table, and keeps the linked deposit or
 * withdrawal records and the fund account totals in step with them. Removal is soft: a row is
 * flagged with remove = 1, and most lookups read only rows with remove = 0 AND id > 0. Every
 * update sets is_send_to_server = 0, which marks the row as changed since the last sync.
 * createTable builds the table from getColumns, or adds any missing columns, and has to run before
 * the other queries can find the table. The is_passed status codes are 1, 2 and 3, as
 * getStatusText maps them.
 */
package cheque;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.cheque.ActivityViewCheque;

import withdrawal.WithdrawalRepository;

import app.main.NameValueItem;
import app.main.BaseActivity;

import app.localdb.DatabaseSetup;

import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class ChequeDao {

    /**
     * Labels for three of the schema entries below, read once at class load through
     * G.getAppContext(), so that context has to be ready before ChequeDao is first used.
     */
    private static final String chequeCodeKey  = G.getAppContext().getString(R.string.cheque_code);
    private static final String accountCodeKey = G.getAppContext().getString(R.string.account_code);
    private static final String chequeNumberKey  = G.getAppContext().getString(R.string.cheque_number);




    /**
     * One schema entry. The type text can carry constraints as well, such as "INTEGER DEFAULT 0",
     * because createTable pastes it straight into the column definition.
     */
    static class Column{
        String name;
        String type ;
        String defaultValue;
        Column(String name, String type , String defaultValue){
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Flags the cheque first and then reads its type. getType has no remove filter, so it still
     * finds the flagged row. A type 2 cheque then removes its linked withdrawal and a type 1
     * cheque its linked deposit; any other type (including 0 for a missing row) stops after the
     * flag. For example, a type 2 cheque whose withdrawal id is 7 ends with removeWithdrawal(7,
     * true).
     */
    public static void removeCheque(long chequeId) {
        G.getDatabase().execSQL("UPDATE cheque SET remove = 1 ,is_send_to_server = 0 WHERE cheque_id = "+ chequeId);

        int type = getType(chequeId);

        long deleteId = 0;

        // type 2 cheques are linked to a withdrawal, type 1 cheques to a deposit
        if(type == 2)
        {
            deleteId = WithdrawalRepository.getWithdrawalIdByCheque(chequeId);
            WithdrawalRepository.removeWithdrawal(deleteId,true);
        }
        else if (type == 1)
        {
            deleteId = DepositTable.getDepositIdByCheque(chequeId);
            DepositTable.removeDeposit(deleteId,true);
        }
    }

    /**
     * Links each id in list order; an empty list writes nothing. setTransaction also resets remove
     * to 0, so any soft-deleted cheque in the list becomes live again.
     */
    public static void setTransactionForCheques(ArrayList<Long> notRemovedId, int transactionType , long transactionId) {
        for(Long chequeId :notRemovedId)
        {
            ChequeDao.setTransaction( chequeId , transactionType , transactionId);
        }
    }



    /**
     * Hands the removal to RecordWriter, matched on cheque_id, and passes isSendToServer through
     * unchanged.
     */
    public static  void deleteFromServer(long existingId , boolean isSendToServer) {
        RecordWriter.markRemovedById("cheque", new NameValueItem("cheque_id" , "" + existingId), isSendToServer);
    }


    /**
     * Stores result as the is_passed code and stamps last_edit_date with the current epoch
     * milliseconds, which getLastEditDate later reads back as a long.
     */
    public static void setPassed(long chequeId, int result) {

        G.getDatabase().execSQL("UPDATE cheque SET is_passed = " + result
                +" , last_edit_date = "+ System.currentTimeMillis() + " ,is_send_to_server = 0 WHERE cheque_id = "
                + chequeId);

    }

    /**
     * Same stamping as setPassed: new seller_id, current millis in last_edit_date, sync flag
     * cleared.
     */
    public static void setSeller(long chequeId, long sellerId) {

            G.getDatabase()
                    .execSQL("UPDATE cheque SET seller_id = " + sellerId
                            + " , last_edit_date = " + System.currentTimeMillis()
                            + " ,is_send_to_server = 0 WHERE cheque_id = "
                            +  chequeId );

    }

    /**
     * The detail screen receives the id under the "cheque_id" extra as a long.
     */
    public static void openViewCheque(Activity activity, long chequeId) {
        Intent intent = new Intent(activity, ActivityViewCheque.class);
        intent.putExtra("cheque_id", chequeId);
        activity.startActivity(intent);
    }

    /**
     * Books an incoming cheque as a deposit into the default fund account. The amount and due date
     * are looked up before the duplicate check. If a deposit already links to this cheque, it
     * returns, so calling it twice does not count the amount twice. An amount of 0, which is also
     * what a missing cheque gives, writes nothing.
     */
    public static void addDepositForCustomer(Long chequeId, long customerId){

        long fundAccId =  FundAccountHelper.getDefaultFundAccId();

        double chequeAmount = getPrice(chequeId);

        String dueDate =  getDueDate(chequeId);

        if(DepositTable.getDepositIdByCheque(chequeId) > 0)
        {
            return;
        }

        if(chequeAmount > 0) {


            ArrayList<NameValueItem> depositItems = new ArrayList<>();
            depositItems.add(new NameValueItem("fund_acc_id", "" + fundAccId ));
            depositItems.add(new NameValueItem("price", "" + chequeAmount));
            depositItems.add(new NameValueItem("customer_id", "" + customerId));
            depositItems.add(new NameValueItem("cheque_id", "" + chequeId));

            // With a due date, the deposit is dated at that day plus the current clock time. With
            // an empty due date, the current Persian date and time are used.
            String atTime = dueDate.length() > 0
                    ? dueDate + " - " + AppUtils.getCurrentTime() :AppUtils.getPersianDateTime();
            depositItems.add(new NameValueItem("date_time",atTime));

            RecordWriter.insertRecord("deposit",depositItems, true);

        }

        if(chequeAmount > 0) {

            // Adds the cheque amount to the account's deposit total through addDecimals and writes
            // the result back without flagging it for sync. For example, an amount of 500 and a
            // total of 1200 store 1700.
            double totalDeposit = FundAccountHelper.getTotalDeposit(fundAccId);

            ArrayList<NameValueItem> fundAccUpdate = new ArrayList<>();
            fundAccUpdate.add(new NameValueItem("deposit", "" + AppUtils.addDecimals(chequeAmount, totalDeposit)));
            RecordWriter.updateRecordById("fund_acc",fundAccUpdate ,new NameValueItem("fund_acc_id" , ""+fundAccId), false);
        }

    }


    /**
     * Mirror of addDepositForCustomer for outgoing cheques. The fund account comes from the
     * cheque's own fund_acc_id instead of the default one, and that lookup gives 0 when no live
     * row matches. An existing linked withdrawal makes it return before anything is written.
     */
    public static void addWithdrawalForSeller(Long chequeId, long sellerId){



        long fundAccId =  getFundAccountId(chequeId);

        double chequeAmount = getPrice(chequeId);

        String dueDate =  getDueDate(chequeId);

        if(WithdrawalRepository.getWithdrawalIdByCheque(chequeId) > 0)
        {
            return;
        }

        if(chequeAmount > 0) {


            ArrayList<NameValueItem> withdrawalItems = new ArrayList<>();
            withdrawalItems.add(new NameValueItem("fund_acc_id", "" + fundAccId ));
            withdrawalItems.add(new NameValueItem("price", "" + chequeAmount));
            withdrawalItems.add(new NameValueItem("seller_id", "" + sellerId));
            withdrawalItems.add(new NameValueItem("cheque_id", "" + chequeId));

            // Same dating rule as for deposits: due date plus the current time, or the current
            // Persian date and time when no due date is set.
            String atTime = dueDate.length() > 0
                    ? dueDate + " - " + AppUtils.getCurrentTime() :AppUtils.getPersianDateTime();
            withdrawalItems.add(new NameValueItem("date_time",atTime));

            RecordWriter.insertRecord("withdrawal",withdrawalItems, true);

        }

        if(chequeAmount > 0) {

            // Raises the account's withdrawal total by the cheque amount; for example, 300 on 900
            // stores 1200.
            double totalWithdrawal = FundAccountHelper.getTotalWithdrawal(fundAccId);

            ArrayList<NameValueItem> fundAccUpdate = new ArrayList<>();
            fundAccUpdate.add(new NameValueItem("withdrawal", "" + AppUtils.addDecimals(chequeAmount, totalWithdrawal)));
            RecordWriter.updateRecordById("fund_acc",fundAccUpdate ,new NameValueItem("fund_acc_id" , ""+fundAccId), false);
        }

    }


    /**
     * Inflates the tag layout without a parent, shows number as its label and the cross string as
     * its icon.
     */
    public static View createTagView(Activity activity, String number) {

        View v = G.getLayoutInflater().inflate(R.layout.tag_view, null);
        TextView txt = (TextView) v.findViewById(R.id.txt);
        TextView txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        txt.setText(number);
        txtIcon.setText(activity.getString(R.string.cross));
        return v;
    }

    /**
     * Like createTagView, but uses the small layout and takes the icon text from the caller.
     */
    public static View createSmallTagView(Activity activity, String number , String icon) {

        View v = G.getLayoutInflater().inflate(R.layout.tag_view_small_by_icon, null);
        TextView txt = (TextView) v.findViewById(R.id.txt);
        TextView txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        txt.setText(number);
        txtIcon.setText(icon);
        return v;
    }
    /**
     * Creates the table when it is absent. Otherwise it adds, one at a time, each listed column
     * the table lacks; existing columns are left as they are.
     */
    public static void createTable() {

        ArrayList<Column> columns = getColumns();

        if (! DatabaseSetup.tableExists( "cheque") )
        {
            String query = "create table if not exists cheque (" ;
            for (Column col : columns)
            {
                // Each column is quoted and followed by a comma. With just id and cheque_id, the
                // loop builds "create table if not exists cheque ('id' INTEGER PRIMARY KEY
                // AUTOINCREMENT ,'cheque_id' INTEGER,".
                query += "'" + col.name + "' " + col.type + "," ;

            }

            // Removes the trailing comma before closing the statement with ");".
            query = query.substring(0,query.length()-1) + ");";

            G.getDatabase().execSQL(query);

        }
        else
        {
            for (Column col : columns)
            {
                // Only this path can change an existing table, so a column added to getColumns
                // reaches installed databases here.
                if( !  DatabaseSetup.columnExists("cheque",col.name)  )
                {
                     DatabaseSetup.addColumn("cheque", col.name, col.type);
                }
            }
        }



    }

    /**
     * Builds a fresh list on each call. The list order sets the column order of a newly created
     * table.
     */
    public static ArrayList<Column> getColumns() {
        ArrayList<Column> columns = new ArrayList<>();
        // colName, colType, defaultValue
        columns.add(new Column("id"                  , "INTEGER PRIMARY KEY AUTOINCREMENT " , "0"));
        // This entry and the next two take their third value from the resource labels above rather
        // than from literal text.
        columns.add(new Column("cheque_id"           , "INTEGER"     , chequeCodeKey));
        columns.add(new Column("fund_acc_id"         , "INTEGER"     , accountCodeKey));
        columns.add(new Column("cheque_number"       , "INTEGER"     , chequeNumberKey));
        columns.add(new Column("bank_name"           , "TEXT"    , "بانک صادر کننده دسته چک"));
        columns.add(new Column("payer_name"          , "TEXT"    , "نام شخص صادره"));
        columns.add(new Column("receiver_name"       , "TEXT"    , "نام شخص دریافت"));
        columns.add(new Column("customer_id"         , "INTEGER" , "شناسه مشتری"));
        columns.add(new Column("seller_id"           , "INTEGER" , "شناسه فروشنده"));
        columns.add(new Column("pay_for"             , "TEXT"    , "پرداخت برای"));
        columns.add(new Column("type"                , "INTEGER" , "واصله یا صادره"));

        columns.add(new Column("transaction_id"      , "INTEGER" , "مربوط به کدام معامله - خرید یا پرداخت مشتری یا فروشنده"));
        columns.add(new Column("transaction_type"      , "INTEGER" , "مربوط به کدام نوع معامله"));

        columns.add(new Column("cheque_price"        , "INTEGER" , "مبلغ چک"));

        columns.add(new Column("received_date"       , "TEXT"    , "تاریخ دریافت چک"));
        columns.add(new Column("due_date"            , "TEXT"    , "تاریخ سر رسید"));
        columns.add(new Column("alert_days"          , "INTEGER" , "اگر کمتر از این تعداد روز مانده بود به سررسید چک. به من اطلاع بده"));
        columns.add(new Column("is_passed"           , "INTEGER" , "آیا پاس شده است یا خیر"));
        columns.add(new Column("info"                , "TEXT"    , "اطلاعات بیشتر"));


        // The DEFAULT 0 sits inside the type text, so the DDL itself gives this column, and remove
        // below, a starting value of 0.
        columns.add(new Column("is_send_to_server"    , "INTEGER DEFAULT 0" , ""));

        columns.add(new Column("last_edit_date"       , "TEXT"    , ""));

        columns.add(new Column("in5ert_date"          , "TEXT"    , ""));

        columns.add(new Column("modify_by_user"       , "TEXT"    , ""));
        columns.add(new Column("insert_by_user"       , "TEXT"    , ""));
        columns.add(new Column("remove"               , "INTEGER DEFAULT 0"    , ""));
        return columns;
    }

    /**
     * Returns 0 when no live row has this cheque_id.
     */
    public  static long getFundAccountId(long chequeId) {
        long fundAccountId = 0;
        Cursor cursor = G.getDatabase().rawQuery("SELECT fund_acc_id FROM cheque WHERE cheque_id = " + chequeId + " AND remove = 0 AND id > 0" , null);
        if(cursor.moveToFirst())
        {
            fundAccountId = AppUtils.getLongColumn(cursor , "fund_acc_id");

        }
        cursor.close();

        return fundAccountId;
    }

    /**
     * Splits on '#' and keeps each non-empty token whose cheque is live, in input order and with
     * duplicates kept. For example, "5#9#" yields the tokens 5 and 9, and only the live ones are
     * returned.
     */
    public static ArrayList<String> getExistingIds(String chequeIds) {
        String[] IdsArray = chequeIds.split("#");
        ArrayList<String> existingId = new ArrayList<>();
        for(String id : IdsArray)
        {
            if(id != null && id.length() > 0 && chequeExists(id))
            {
                existingId.add(id);
            }
        }
        return existingId;
    }


    /**
     * Strings shorter than two characters give 0 at once, so a lone id such as "7" is not summed.
     * Each id runs its own query, and cheques with status 3 are left out. For example, with "4#8",
     * prices 100 and 250, and cheque 8 at status 3, the sum is 100.
     */
    public static double getTotalPrice(String allIds) {

        double sum = 0;

        if(allIds != null && allIds.length() >= 2)
        {
            String[] ids = allIds.split("#");
            for(String id : ids)
            {
                Cursor cursor = G.getDatabase().rawQuery("SELECT cheque_price , is_passed , type FROM cheque WHERE cheque_id = ? AND remove = 0 AND id > 0", new String[]{id});
                if(cursor.moveToFirst() ) {


                    int status = AppUtils.getIntColumn(cursor , "is_passed");

                    if(status != 3 /* not passed */)
                    {
                        double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");

                        sum += chequePrice;
                    }

                }
               cursor.close();

            }

        }
        return sum;
    }

    /**
     * One entry per live cheque, so a customer with several cheques appears several times.
     */
    public static ArrayList<Long> getAllCustomerIds() {
        ArrayList<Long> customerIds = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT customer_id FROM cheque WHERE remove = 0 AND id > 0", null);
        while(cursor.moveToNext())
        {
            customerIds.add(AppUtils.getLongColumn(cursor , "customer_id"));
        }
        cursor.close();

        return customerIds;
    }

    /**
     * Returns 0 for a null or empty id, or when no live row matches.
     */
    public static long getCustomerIdByCheque(String chequeId) {
        long customerId = 0;
        if(chequeId == null || chequeId.length() == 0) return customerId;
        Cursor cursor = G.getDatabase().rawQuery("SELECT customer_id FROM cheque WHERE cheque_id = ? AND remove = 0 AND id > 0", new String[]{chequeId});
        if(cursor.moveToFirst() ) {
                customerId = AppUtils.getIntColumn(cursor  , "customer_id");
        }

        cursor.close();

        return customerId;
    }

    /**
     * Adds only live cheques with status 2 for this customer. For example, prices 100 (status 2)
     * and 40 (status 1) give 100.
     */
    public static double getPassedSumForCustomer(long customerId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT is_passed , cheque_price FROM cheque WHERE customer_id = "+customerId+" AND remove = 0 AND id > 0", null);
        double sum = 0;
        while(cursor.moveToNext()) {

            int status = AppUtils.getIntColumn(cursor , "is_passed");

            if(status == 2 /* passed */)
            {

                double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
                sum += chequePrice;
            }
        }
        cursor.close();
        return sum;
    }


    /**
     * Adds every live cheque for the customer whose status is not 3, so codes 0, 1 and 2 all
     * count. For example, 100 at status 2, 40 at status 1 and 60 at status 3 give 140.
     */
    public static double getPendingSumForCustomer(String customerId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT is_passed , cheque_price FROM cheque WHERE customer_id = ? AND remove = 0 AND id > 0", new String[]{"" + customerId});
        double sum = 0;
        while(cursor.moveToNext()) {

            int status = AppUtils.getIntColumn(cursor , "is_passed");

            if(status == 3 /* not passed */)
            {
                continue;
            }

            double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");

             sum += chequePrice;

        }
        cursor.close();
        return sum;
    }

    /**
     * Returns an empty string when no live row matches. The deposit and withdrawal builders rely
     * on that length check.
     */
    public static String getDueDate(long chequeId) {
        String dueDate = "";
        Cursor cursor = G.getDatabase().rawQuery("SELECT due_date FROM cheque WHERE cheque_id = "+chequeId+" AND remove = 0 AND id > 0", null);
        if(cursor.moveToFirst() ) {
            dueDate = AppUtils.getStringColumn(cursor  , "due_date");
        }
        cursor.close();
        return dueDate;
    }

    /**
     * Takes the row with the highest id, whether removed or not, and falls back to "1" when the
     * table is empty.
     */
    public static String getLastChequeId() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM cheque ORDER BY id DESC LIMIT 1;", null);
        String lastChequeId = "1";
        if(cursor.moveToLast())
        {
            lastChequeId = AppUtils.getStringColumn(cursor  , "cheque_id");
        }
        cursor.close();
        return lastChequeId;
    }

    /**
     * Returns 0 for a null or empty id, or when no live row matches. If several live rows share
     * the cheque_id, the last one in the cursor decides.
     */
    public static int getPassedStatus(String chequeId) {
        if(chequeId==null || chequeId.length()==0) return 0;
        Cursor cursor = G.getDatabase().rawQuery("SELECT is_passed FROM cheque WHERE cheque_id = ? AND remove = 0 AND id > 0", new String[]{chequeId});
        int result = 0;
        if(cursor.moveToLast())
        {
            result = AppUtils.getIntColumn(cursor,"is_passed");

        }
        cursor.close();

        return result;
    }

    /**
     * Reads the strings through BaseActivity.currentActivity, so that field must be set when this
     * is called. Codes other than 1, 2 and 3 give an empty string.
     */
    public static  String getStatusText(int passedStatus) {

        if(passedStatus == 2 /* passed */)
        {
            return BaseActivity.currentActivity.getString(R.string.tick);
        }

        else if(passedStatus == 3 /* not passed */)
        {
            return BaseActivity.currentActivity.getString(R.string.ic_not_passed);
        }

        else if(passedStatus == 1 /* pass later */)
        {
            return BaseActivity.currentActivity.getString(R.string.pass_later2);
        }

        else

            return "";
    }

    /**
     * Converts the id to text and uses the string-keyed lookup.
     */
    public static double getPrice(long chequeId) {
        return getPriceByStringId(chequeId+"");
    }


    /**
     * Has no remove filter, so a soft-deleted cheque still reports its price. The last matching
     * row wins, and no match gives 0.
     */
    public static double getPriceByStringId(String chequeId) {
        if(chequeId==null || chequeId.length()==0) return 0;
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM cheque WHERE cheque_id = ?", new String[]{chequeId});
        double result = 0;
        if(cursor.moveToLast())
        {
            result= AppUtils.getDoubleColumn(cursor,"cheque_price");
        }
        cursor.close();

        return result;
    }

    /**
     * Seller mirror of getPassedSumForCustomer: only status 2 counts.
     */
    public static double getPassedSumForSeller(long sellerId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT is_passed , cheque_price FROM cheque WHERE seller_id = "+sellerId+" AND remove = 0 AND id > 0", null);
        double sum = 0;
        while(cursor.moveToNext()) {

            int status = AppUtils.getIntColumn(cursor , "is_passed");

            if(status == 2 /* passed */)
            {

                double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
                sum += chequePrice;
            }
        }
        cursor.close();
        return sum;
    }
    /**
     * Seller mirror of getPendingSumForCustomer: every status except 3 is added.
     */
    public static double getPendingSumForSeller(String sellerId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT is_passed , cheque_price FROM cheque WHERE seller_id = ? AND remove = 0 AND id > 0", new String[]{"" + sellerId});
        double sum = 0;
        while(cursor.moveToNext())
        {

            int status = AppUtils.getIntColumn(cursor , "is_passed");

            if(status == 3 /* not passed */)
            {
                continue;
            }

            double chequePrice = AppUtils.getDoubleColumn(cursor, "cheque_price");
            sum += chequePrice;

        }
        cursor.close();
        return sum;
    }



    /**
     * One entry per live cheque, so seller ids repeat when a seller has several cheques.
     */
    public static ArrayList<Long> getAllSellerIds() {
        ArrayList<Long> sellerIds = new ArrayList<>();
        Cursor cursor = G.getDatabase().rawQuery("SELECT seller_id FROM cheque WHERE remove = 0 AND id > 0", null);
        while(cursor.moveToNext())
        {
            sellerIds.add(AppUtils.getLongColumn(cursor , "seller_id"));
        }
        cursor.close();

        return sellerIds;
    }

    /**
     * Reads last_edit_date as a long from the last row with this cheque_id, removed or not. A
     * missing row gives 0.
     */
    public static long getLastEditDate(String chequeId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM cheque WHERE cheque_id = ?", new String[]{"" + chequeId});
        long lastEditDate = 0;
        if(cursor.moveToLast())
        {
            lastEditDate = AppUtils.getLongColumn(cursor,"last_edit_date");

        }
        cursor.close();
        return lastEditDate;
    }


    /**
     * Reads from any row with this cheque_id, including removed ones, which removeCheque needs
     * after it has set the flag. A missing row gives 0.
     */
    public static  int getType(long chequeId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM cheque WHERE cheque_id = " + chequeId, null);
         int type = 0;
        if (cursor.moveToLast()) {
            type =  AppUtils.getIntColumn(cursor, "type");
        }
        cursor.close();
        return type;
    }

    /**
     * True only when at least one live row (remove = 0, id > 0) has this cheque_id.
     */
    public static boolean chequeExists(String chequeId) {
        Cursor cursor = G.getDatabase().rawQuery("SELECT cheque_id FROM cheque WHERE cheque_id = ? AND remove = 0 AND id > 0", new String[]{"" + chequeId});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Besides linking the transaction, this sets remove back to 0, so linking a soft-deleted
     * cheque restores it.
     */
    public static void setTransaction(long chequeId, int transactionType, long transactionId) {
        G.getDatabase().execSQL("UPDATE cheque SET remove = 0 ,transaction_type = " + transactionType + " , transaction_id = " + transactionId
                +" , is_send_to_server = 0 WHERE cheque_id = "
                + chequeId);
    }
}
