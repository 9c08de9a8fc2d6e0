/*
 * Static helpers for the local "input" table: creating or upgrading its schema, adding
 * user-defined columns, summing a product's stock value, soft-deleting an input, and opening its
 * view screen. The table keeps a special row with id 0 whose cells hold each column's display
 * label. createTable inserts that row with the defaults from buildColumns, addColumn writes a new
 * column's label into it, and ActivityViewInput reads it to label custom fields. Records are
 * soft-deleted through the remove column, and queries exclude them with remove = 0.
 */
package old.adinapp.supermarket.product.input;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;
import app.main.NameValueItem;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import withdrawal.WithdrawalRepository;

import beltenor.AppUtils;

public class InputTable {
    private static final String TABLE_NAME = "input";

    /**
     * The labels are resolved once, when the class loads, from app resources. They double as row-0
     * defaults in buildColumns.
     */
    public static final String productNameLabel = G.getAppContext().
            getString(R.string.product_name);
    public static final String buyPriceLabel = G.getAppContext().
            getString(R.string.buy_price);
    public static final String moreInfoLabel = G.getAppContext().
            getString(R.string.more_info);
    public static final String inputDateLabel = G.getAppContext().
            getString(R.string.input_date);
    public static final String inputHourLabel = G.getAppContext().
            getString(R.string.input_hour);

    /**
     * Appends the current millisecond count to the name, so adding the same name twice creates two
     * distinct columns. The column is added without a type, and its label is stored in row 0
     * through a bound parameter.
     */
    public static void addColumn(String name, String value) {
        String t = System.currentTimeMillis() + "";
        name += t;
        String query = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN  " + name + " ";
        G.getDatabase().execSQL(query);
        query = "UPDATE " + TABLE_NAME + " SET " + name + " = ? WHERE id = 0 ;";
        G.getDatabase().execSQL(query, new Object[]{value});
        G.database = null;
        AppUtils.showToastRes(R.string.new_field_add);
    }

    static class ColumnDef {
        String name, type, defaultValue;

        ColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * A new table is created from buildColumns. An existing table only gets the columns it lacks,
     * so stored rows are kept. In both cases the label row 0 is inserted if it is missing.
     */
    public static void createTable() {
        ArrayList<ColumnDef> list = buildColumns();
        String query;
        if (!DatabaseSetup.tableExists(TABLE_NAME)) {
            query = "create table if not exists " + TABLE_NAME + " (";
            for (ColumnDef c : list) {
                query += "'" + c.name + "' " + c.type + ",";
            }
            // Drops the trailing comma left by the loop before closing the column list.
            query = query.substring(0, query.length() - 1) + ");";
            G.getDatabase().execSQL(query);
        } else {
            for (ColumnDef c : list) {
                if (!DatabaseSetup.columnExists(TABLE_NAME, c.name)) {
                    DatabaseSetup.addColumn(TABLE_NAME, c.name, c.type);
                }
            }
        }
        String id = "0";
        String whereQuery = "select * from " + TABLE_NAME + " where id = '" + id + "';";
        Cursor cursor = G.getDatabase().rawQuery(whereQuery, null);
        // Row 0 is inserted only once; later calls find it and skip the insert.
        if (cursor.getCount() == 0) {
            String head = "", values = "";
            for (ColumnDef li : list) {
                head += li.name + ",";
                values += "'" + li.defaultValue + "',";
            }
            values = values.substring(0, values.length() - 1);
            head = head.substring(0, head.length() - 1);
            query = "INSERT INTO " + TABLE_NAME + " (" + head + ") VALUES ( " + values + ")";
            G.getDatabase().execSQL(query);
        }
        cursor.close();
    }

    /**
     * The list order sets the column order of a new table, and through it the order of custom rows
     * in the view screen. Each third argument is the label stored in row 0.
     */
    public static ArrayList<ColumnDef> buildColumns() {
        ArrayList<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new ColumnDef("input_id", "INTEGER", "\u06a9\u062f \u06cc\u06a9\u062a\u0627"));
        columns.add(new ColumnDef("product_id", "TEXT", "\u06a9\u062f \u06a9\u0627\u0644\u0627"));
        columns.add(new ColumnDef("seller_buy_id", "TEXT", "\u06a9\u062f \u062e\u0631\u06cc\u062f \u06a9\u0627\u0644\u0627"));
        columns.add(new ColumnDef("input", "INTEGER", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f\u06cc \u06a9\u0627\u0644\u0627"));
        columns.add(new ColumnDef("buy_price", "INTEGER", buyPriceLabel));

        columns.add(new ColumnDef("info", "TEXT", moreInfoLabel));

        columns.add(new ColumnDef("input_date", "TEXT", inputDateLabel));
        columns.add(new ColumnDef("input_time", "TEXT", inputHourLabel));

        columns.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new ColumnDef("last_edit_date", "TEXT", ""));
        columns.add(new ColumnDef("in5ert_date", "TEXT", ""));
        columns.add(new ColumnDef("modify_by_user", "TEXT", ""));
        columns.add(new ColumnDef("insert_by_user", "TEXT", ""));
        columns.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));
        return columns;
    }


    /**
     * Returns input_id from the row with the highest id, or "1" when the query returns no row.
     */
    public static String lastInputId() {
        String where = "SELECT * FROM " + TABLE_NAME + " ORDER BY id DESC LIMIT 1;";
        Cursor cursor = G.getDatabase().rawQuery(where, null);
        if (cursor.moveToLast()) {
            String lastId = AppUtils.getStringColumn(cursor, "input_id");
            cursor.close();
            return lastId;
        }
        cursor.close();
        return "1";
    }

    /**
     * Sums buy_price × input over the product's non-removed rows. For example, rows of 10 × 2000
     * and 5 × 3000 give 35000.
     */
    public static double calcProductValue(long productId) {
        String where = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                "product_id = '" + productId + "' AND " +
                " remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(where, null);
        double total = 0;
        while (cursor.moveToNext()) {
            total += AppUtils.getDoubleColumn(cursor, "buy_price") * AppUtils.getDoubleColumn(cursor, "input");
        }
        cursor.close();
        return total;
    }

    /**
     * Takes the quantity of the last matching non-removed row. If it is above 0, it is subtracted
     * from the product's input total, for example 20 − 5 = 15, and a zero quantity leaves the
     * total unchanged. The row is then marked removed by input_id, and the withdrawal found for
     * the input is removed too.
     */
    public static void removeInput(String productId, String inputId, boolean send_to_server) {
        String where_q = "select * from " + TABLE_NAME +
                " where input_id = " + inputId + " AND " +
                " remove = 0 ";
        Cursor cursor = G.getDatabase().rawQuery(where_q, null);

        double count = 0;
        while (cursor.moveToNext()) {
            count = AppUtils.getDoubleColumn(cursor, "input");
        }
        cursor.close();

        if (count > 0) {
            double total = ProductUtils.getInputTotal(productId + "");
            total = AppUtils.addDecimals(total, -count);
            ProductUtils.updateInputTotal(Long.parseLong(productId), total);
        }
        RecordWriter.markRemovedById(TABLE_NAME, new NameValueItem("input_id", inputId + ""), send_to_server);

        long withdrawId = WithdrawalRepository.getWithdrawalIdByInput(AppUtils.parseLongSafe(inputId));
        WithdrawalRepository.removeWithdrawal(withdrawId,send_to_server);
    }
    /**
     * Opens the view screen for the given input id, which that screen rejects when it is 0.
     */
    public static void openInput(Activity context, long input_id ) {

        Intent intent = new Intent(context, ActivityViewInput.class);
        intent.putExtra("input_id", input_id);
        context.startActivity(intent);
    }


}
