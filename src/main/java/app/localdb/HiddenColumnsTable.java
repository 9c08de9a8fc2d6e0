/*
 * Records which columns the user has hidden, one row per table name and column name in
 * hide_columes. createTable creates the table or adds missing columns, using the same pattern as
 * ExtraDataTable. hideColumn inserts a pair, and loadHiddenColumns returns every stored column
 * name.
 */
package app.localdb;

import android.database.Cursor;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import beltenor.AppUtils;

public class HiddenColumnsTable {

    public static void createTable() {
        ArrayList<HiddenColumnDef> columns = columnDefs();

        if (!DatabaseSetup.tableExists("hide_columes")) {
            String command = "create table if not exists hide_columes (";
            for (HiddenColumnDef columnDef : columns) {
                command = command + "'" + columnDef.name + "' " + columnDef.type + ",";
            }
            command = command.substring(0, command.length() - 1) + ");";
            G.getDatabase().execSQL(command);
        } else {
            for (HiddenColumnDef columnDef : columns) {
                if (!DatabaseSetup.columnExists("hide_columes", columnDef.name)) {
                    DatabaseSetup.addColumn("hide_columes", columnDef.name, columnDef.type);
                }
            }
        }
    }

    public static ArrayList<HiddenColumnDef> columnDefs() {
        ArrayList<HiddenColumnDef> columns = new ArrayList<>();
        columns.add(new HiddenColumnDef("id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new HiddenColumnDef("colume_name", "TEXT", "نام ستون"));
        columns.add(new HiddenColumnDef("table_name", "TEXT", "نام تیبل"));

        return columns;
    }

    /**
     * Returns the names from all rows without filtering by table_name, so a column hidden twice
     * appears twice.
     */
    public static ArrayList<String> loadHiddenColumns() {
        ArrayList<String> values = new ArrayList<>();

        Cursor cursor = G.getDatabase().rawQuery("SELECT colume_name FROM hide_columes"  , null);
        while (cursor.moveToNext()) {
            values.add(AppUtils.getStringColumn(cursor, "colume_name"));
        }
        cursor.close();
        return values;
    }

    /**
     * Inserts without looking for an existing pair, so repeated calls add repeated rows; id is
     * filled by AUTOINCREMENT.
     */
    public static void hideColumn(String tableName, String columnName) {
        String sqlCommand = "INSERT INTO hide_columes (table_name , colume_name) VALUES ( ? , ? )";
        G.getDatabase().execSQL(sqlCommand, new Object[]{tableName, columnName});


    }


    static class HiddenColumnDef {
        String name;
        String type;
        String defaultValue;

        HiddenColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }

    }
}
