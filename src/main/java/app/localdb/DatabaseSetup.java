/*
 * Prepares local storage and the app's SQLite database at startup, and offers small schema and row
 * helpers that the table classes use. setupDatabase needs storage permission. It creates the data
 * directories, makes sure db.sqlite exists and opens it through AssetDbHelper into G.database. It
 * then runs each table's create-or-migrate routine and finally adds indexes. The table classes
 * call tableExists, columnExists and addColumn to create a table or add the columns it lacks, so
 * G.database must be set before they run.
 */
package app.localdb;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import idgenerator.IdGenerator;

import java.io.File;
import java.io.FileOutputStream;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.product.category.CategoryDao;
import old.adinapp.supermarket.product.input.InputTable;
import old.adinapp.supermarket.product.output.OutputData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import withdrawal.WithdrawalRepository;

import invoicedb.InvoiceJson;

import app.main.NameValueItem;
import app.main.OptionStore;

import beltenor.AppUtils;
import beltenor.ShopDataSync;

public class DatabaseSetup {

    static public void setupDatabase(Activity activity) {
        // Without storage permission nothing is created and G.database is not set by this call.
        if (!AppUtils.hasStoragePermission(activity)) {
            return;
        }

        File dbDir = new File(G.getDbDir());
        // When the database directory itself has to be created, ShopDataSync's last-sync state is
        // reset along with it.
        if (!dbDir.exists()) {
            dbDir.mkdirs();
            ShopDataSync.resetLastSync();
        }
        File f = new File(G.userDir);

        // Each data directory is created only when absent, and only a newly created one gets a
        // .nomedia file; existing directories are left untouched.
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }

        f = new File(G.tempDir);
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.docDir);
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.getInventoryDir());
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.getCustomerDir());
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.getChequeDir());
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.getCostDir());
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }
        f = new File(G.getFundDir());
        if (!f.exists()) {
            f.mkdirs();
            createNoMediaFile(activity, f.getAbsolutePath());
        }

        // Opening and closing the file first makes sure db.sqlite exists on disk before
        // AssetDbHelper opens it. The lambda is the DatabaseErrorHandler, so logDatabase runs only
        // if SQLite reports the file as corrupt.
        SQLiteDatabase.openOrCreateDatabase(
                G.getDbDir() + "db.sqlite", null,
                (d) -> {
                    logDatabase(d);
                }
        ).close();

        // Version 1 pairs with setForcedUpgrade(1) in AssetDbHelper; the writable handle is stored
        // in G.database and is not closed here.
        G.database = new AssetDbHelper(activity, "db.sqlite", G.getDbDir(), 1).getWritableDatabase();

        new File(G.getDbDir()).mkdirs();

        // each table is created on its own, so one failure does not skip the tables after it
        for (Runnable createTable : new Runnable[]{
                CustomerData::ensureCustomerTable,
                CustomerBuyDao::createTable,
                CustomerPay::ensureTable,
                ProductUtils::createProductTable,
                InputTable::createTable,
                OutputData::createOutputTable,
                SellerDb::ensureTable,
                SellerBuyStore::createTable,
                SellerPayDao::initTable,
                CategoryDao::createCategoryTable,

                HiddenColumnsTable::createTable,
                ExtraDataTable::createTable,
                InvoiceJson::createTable,
                ChequeDao::createTable,
                IdGenerator::createTables,
                OptionStore::createOptionTable,
                FundAccountHelper::createOrUpdateTable,
                DepositTable::createTable,
                WithdrawalRepository::createTable,
                BackFromSaleDb::createTable}) {
            try {
                createTable.run();
            } catch (Exception e) {
                // A failing routine is sent as a crash report, and the loop moves on to the next
                // table.
                AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            }
        }


// Indexes
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS cost_id ON cost (cost_id)");
        // IF NOT EXISTS makes these statements harmless on every launch. They run after the table
        // loop so that the tables they name have been created. The second index on input, output
        // and customer_buy covers the product or customer id column those rows point to.
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS customer_id ON customer (customer_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS customer_buy_id ON customer_buy (customer_buy_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS customer_pay_id ON customer_pay (customer_pay_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS product_id ON product (product_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS input_id ON input (input_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS output_id ON output (output_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS deposit_id ON deposit (deposit_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS withdrawal_id ON withdrawal (withdrawal_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS seller_id ON seller (seller_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS seller_buy_id ON seller_buy (seller_buy_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS seller_pay_id ON seller_pay (seller_pay_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS input_id2 ON input (product_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS output_id2 ON output (product_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS output_id3 ON output (customer_buy_id)");
        G.getDatabase().execSQL("CREATE INDEX IF NOT EXISTS customer_buy_id2 ON customer_buy (customer_id)");
    }


    /**
     * Sets modify_by_user on one row. The key column is not built from the table name but read as
     * the table's second column, so the table must have its own id column at index 1. Example:
     * columns (id, customer_id, ...) give WHERE customer_id = id. The full-table query is used
     * only for its column names.
     */
    public static void setModifyByUser(String tableName, long id, String userName) {
        Cursor cursor = G.getDatabase().rawQuery("select * from " + tableName, null);
        String fieldId = cursor.getColumnName(1);

        String sqlCommand =
                "UPDATE " + tableName + " SET modify_by_user = ?" +
                        " WHERE " + fieldId + " = " + id;
        G.getDatabase().execSQL(sqlCommand, new Object[]{userName});

        cursor.close();
    }

    /**
     * Unlike setModifyByUser, the key column here is tableName + "_id", and both the date and the
     * id are bound as arguments.
     */
    public static void setLastEditDate(String tableName, String id, String lastEditDate) {
        String sqlCommand =
                "UPDATE " + tableName + " SET last_edit_date = ?" +
                        " WHERE " + tableName + "_id" + " = ?";
        G.getDatabase().execSQL(sqlCommand, new Object[]{lastEditDate, id});


    }

    /**
     * Reached only from the corruption handler passed in setupDatabase.
     */
    private static void logDatabase(SQLiteDatabase d) {
        Log.i("vsdvsdv", "sqLiteDatabase = " + d);
    }

    /**
     * Looks the name up in sqlite_master; any entry with a matching tbl_name gives true, and no
     * entry gives false.
     */
    public static boolean tableExists(String table) {
        Cursor cursor = G.getDatabase().rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the tableName_id value of the row with the largest id. It falls back to
     * (tableName_id, "0") when the table is empty or that value is null, empty or not all digits.
     * Example: if the last row of product holds product_id "4521", the result is (product_id,
     * "4521"); a value "A-7" gives "0" instead. The table needs an id column for the ORDER BY.
     */
    public static NameValueItem findLastIdField(String tableName) {
        String fieldName = tableName + "_id";
        NameValueItem nameValueItem = new NameValueItem(fieldName, "0");
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM " + tableName + " ORDER BY id DESC LIMIT 1;", null);
        // With LIMIT 1 the cursor holds at most one row, so moveToLast only tests whether that row
        // exists.
        if (cursor.moveToLast()) {
            if (AppUtils.getStringColumn(cursor, fieldName) != null &&
                    AppUtils.getStringColumn(cursor, fieldName).length() > 0
                    && TextUtils.isDigitsOnly(AppUtils.getStringColumn(cursor, fieldName)))
                nameValueItem = new NameValueItem(fieldName, AppUtils.getStringColumn(cursor, fieldName));
        }
        cursor.close();
        return nameValueItem;
    }

    /**
     * LIMIT 0 returns no rows but still reports the column list, which is all the check needs. A
     * query error, such as a missing table, is reported and yields false.
     */
    public static boolean columnExists(String tableName, String fieldName) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = G.getDatabase().rawQuery(selectQuery, null);
            if (cursor.getColumnIndex(fieldName) != -1) {
                isExist = true;
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return isExist;
    }

    /**
     * Writes an empty .nomedia marker, which Android's media scanner takes as a sign to skip the
     * folder. Any write failure is ignored, and the folder stays without the marker.
     */
    static void createNoMediaFile(Activity activity, String path) {
        if (!AppUtils.hasStoragePermission(activity)) {
            return;
        }

        String filename = path + "/" + ".nomedia";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            fos.close();
        } catch (Exception ex) {
        }
    }


    /**
     * columnDataType is appended after the name as given, so it may carry constraints as well as
     * the type. SQLite rejects the statement if the column already exists, and callers in this
     * package check columnExists first.
     */
    public static void addColumn(String tableName, String columnName, String columnDataType) {
        String query = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDataType;
        G.getDatabase().execSQL(query);
    }

}
