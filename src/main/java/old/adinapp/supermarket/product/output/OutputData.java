/*
 * Holds the schema and data helpers for the local SQLite output table, which records product
 * outputs (sales). The row with id 0 is a template: each of its cells holds the display label for
 * its column, and ActivityViewOutput reads it to label custom fields. createOutputTable creates or
 * migrates the table and makes sure the template row exists, and addColumn extends both at
 * runtime. deleteOutput keeps the product's output total and its linked deposits consistent with a
 * soft delete.
 */
package old.adinapp.supermarket.product.output;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

import beltenor.AppUtils;

public class OutputData {
    /**
     * Labels are read once from the application context when the class first loads, so they follow
     * the locale that is active at that moment.
     */
    public static final String productNameLabel = G.getAppContext()
                                                   .getString(R.string.product_name);


    public static final String sellPriceLabel = G.getAppContext()
                                                 .getString(R.string.sell_price);

    public static final String moreInfoLabel = G.getAppContext()
                                                .getString(R.string.more_info);
    public static final String outputDateLabel = G.getAppContext()
                                                  .getString(R.string.output_date);
    public static final String outputHourLabel = G.getAppContext()
                                                  .getString(R.string.output_hour);

    /**
     * Adds a user-defined column whose name is the given prefix followed by the current
     * millisecond count, so repeated adds with the same prefix get distinct names. Its label goes
     * into the template row (id 0), where ActivityViewOutput reads it as the field's caption.
     */
    public static void addColumn(String fieldName, String defaultValue) {
        fieldName = fieldName + System.currentTimeMillis();

        String q = "ALTER TABLE output ADD COLUMN  " + fieldName + " ";
        G.getDatabase()
         .execSQL(q);

        q = "UPDATE output SET " + fieldName + " = ? WHERE id = 0 ;";
        G.getDatabase()
         .execSQL(q, new Object[]{defaultValue});
        G.database = null;

        AppUtils.showToastRes(R.string.new_field_add);
    }

    /**
     * Creates the table from defaultColumns, or adds any of those columns that are missing to an
     * existing table. It then inserts the template row if there is none, so it is safe to call on
     * every start.
     */
    public static void createOutputTable() {
        ArrayList<ColumnDef> columns = defaultColumns();

        if (!DatabaseSetup.tableExists("output")) {
            String sql = "create table if not exists output (";
            for (ColumnDef column : columns)
                sql += "'" + column.name + "' " + column.sqlType + ",";
            // Each loop adds a trailing comma, which is cut off here and at the insert below
            // before the statements are closed.
            sql = sql.substring(0, sql.length() - 1) + ");";
            G.getDatabase()
             .execSQL(sql);

        } else {
            for (ColumnDef column : columns)
                if (!DatabaseSetup.columnExists("output", column.name))
                    DatabaseSetup.addColumn("output", column.name, column.sqlType);
        }

        Cursor cursor = G.getDatabase()
                         .rawQuery("select * from output where id = '0';", null);

        if (cursor.getCount() == 0) {
            String values = "";
            String names = "";
            for (ColumnDef column : columns) {
                names += column.name + ",";
                // Each column's default value becomes that column's cell in the template row. For
                // id this is 0, which makes it the template row.
                values += "'" + column.defaultValue + "',";
            }


            values = values.substring(0, values.length() - 1);
            String stringQuery = "INSERT INTO output (" + names.substring(0, names.length() - 1) + ") VALUES ( " + values + ")";
            G.getDatabase()
             .execSQL(stringQuery);
        }
        cursor.close();
    }

    /**
     * Lists the built-in columns in table order, each with its SQL type and the label stored in
     * the template row. Bookkeeping columns carry an empty label.
     */
    public static ArrayList<ColumnDef> defaultColumns() {
        ArrayList<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new ColumnDef("output_id", "INTEGER", "کد یکتا"));
        columns.add(new ColumnDef("product_id", "TEXT", "کد کالا"));
        columns.add(new ColumnDef("customer_buy_id", "TEXT", "کد خرید"));
        columns.add(new ColumnDef("output_count", "INTEGER", "تعداد خروجی کالا"));
        columns.add(new ColumnDef("sell_price", "INTEGER", sellPriceLabel));
        columns.add(new ColumnDef("info", "TEXT", moreInfoLabel));
        columns.add(new ColumnDef("output_date", "TEXT", outputDateLabel));
        columns.add(new ColumnDef("output_time", "TEXT", outputHourLabel));
        columns.add(new ColumnDef("is_send_to_server", "INTEGER DEFAULT 0", ""));
        columns.add(new ColumnDef("last_edit_date", "TEXT", ""));
        columns.add(new ColumnDef("in5ert_date", "TEXT", ""));
        columns.add(new ColumnDef("modify_by_user", "TEXT", ""));
        columns.add(new ColumnDef("insert_by_user", "TEXT", ""));
        columns.add(new ColumnDef("remove", "INTEGER DEFAULT 0", ""));
        return columns;
    }

    /**
     * Returns the output_id of the row with the highest id, or "1" when the table is empty. With
     * LIMIT 1, moveToLast selects that single row.
     */
    public static String lastOutputId() {
        String out = "1";
        Cursor cursor = G.getDatabase()
                         .rawQuery("SELECT * FROM output ORDER BY id DESC LIMIT 1;", null);
        if (cursor.moveToLast())
            out = AppUtils.getStringColumn(cursor, "output_id");
        cursor.close();

        return out;
    }

    /**
     * Sums sell_price × output_count over the product's non-removed outputs; for example, rows (2
     * × 1000) and (3 × 500) give 3500.
     */
    public static double totalSellPrice(long productId) {
        Cursor cursor = G.getDatabase()
                         .rawQuery("SELECT * FROM output WHERE product_id = '" + productId + "' AND  remove = 0 ", null);
        double total = 0, sellPrice;
        while (cursor.moveToNext()) {
            sellPrice = AppUtils.getDoubleColumn(cursor, "sell_price");
            total += (sellPrice * AppUtils.getDoubleColumn(cursor, "output_count"));
        }
        cursor.close();
        return total;
    }

    /**
     * Soft-deletes one output. The count of the last matching live row is first subtracted from
     * the product's stored output total, then the row is marked removed, then any deposit linked
     * to it is removed. A zero count, or no live row, leaves the product total untouched.
     */
    public static void deleteOutput(String productId, String outputId, boolean removeWithRemoveTable) {
        Cursor cursor = G.getDatabase()
                         .rawQuery("select * from output where output_id = " + outputId + " AND  remove = 0 ", null);

        double count = 0;

        while (cursor.moveToNext()) {
            count = AppUtils.getDoubleColumn(cursor, "output_count");
        }

        cursor.close();
        if (count > 0) {
            // addDecimals is used for the subtraction, so 10.5 minus 2.25 is stored as 8.25.
            double newOutputTotal = AppUtils.addDecimals(ProductUtils.getOutputTotal(productId + ""), -count);
            ProductUtils.updateOutputTotal(Long.parseLong(productId), newOutputTotal);
        }


        // The flag is passed through to both the row removal and the deposit removal.
        RecordWriter.markRemovedById("output", new NameValueItem("output_id", outputId + ""), removeWithRemoveTable);

        DepositTable.removeDeposit(DepositTable.getDepositIdByOutput(AppUtils.parseLongSafe(outputId)), removeWithRemoveTable);
    }


    /**
     * Opens ActivityViewOutput for the given id; that activity closes itself when the id is 0.
     */
    public static void openOutput(Activity context, long outputId) {
        Intent intent = new Intent(context, ActivityViewOutput.class);
        intent.putExtra("output_id", outputId);
        context.startActivity(intent);
    }

    /**
     * Name, SQL type and template-row label for one column of the output table.
     */
    static class ColumnDef {
        String name, sqlType, defaultValue;

        ColumnDef(String name, String sqlType, String defaultValue) {
            this.name = name;
            this.sqlType = sqlType;
            this.defaultValue = defaultValue;
        }
    }
}
