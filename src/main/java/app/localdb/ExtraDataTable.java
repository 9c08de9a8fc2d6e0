/*
 * Keeps a list of distinct strings as one JSON array in the value column of the extraDate row
 * whose date_id is dateId. createTable builds the table from columnDefs, or adds any columns an
 * existing table lacks. loadValues parses the stored array back into a list. addValue appends a
 * new string and writes the whole array back, inserting the row on first use.
 */
package app.localdb;

import android.database.Cursor;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import org.json.JSONArray;
import org.json.JSONException;

import beltenor.AppUtils;

public class ExtraDataTable {

    /**
     * Key of the single row that holds the list; addValue and loadValues both go through it.
     */
    static int dateId = 1;
    static String defaultTitle = "extra costs";


    /**
     * A value already in the list is ignored, so this method never stores duplicates. Example:
     * list ["a","b"] plus "c" stores ["a","b","c"], while adding "a" again writes nothing.
     */
    public static void addValue(String value) {
        ArrayList<String> values = loadValues();
        if (!values.contains(value)) {
            values.add(value);
            JSONArray jsonArray = new JSONArray(values);
            Cursor cursor = G.getDatabase().rawQuery("select * from extraDate where date_id = '" + dateId + "';", null);
            int count = cursor.getCount();
            cursor.close();
            // No row yet means the list was never saved, so the row is inserted with defaultTitle;
            // later calls update only its value.
            if (count == 0) {
                String sqlCommand = "INSERT INTO extraDate (date_id , title , value) VALUES ( ? , ? , ? )";
                G.getDatabase().execSQL(sqlCommand, new Object[]{String.valueOf(dateId), defaultTitle, jsonArray.toString()});
            } else {
                String sqlCommand2 = "UPDATE extraDate SET value = ? WHERE date_id = " + dateId + " ;";
                G.getDatabase().execSQL(sqlCommand2, new Object[]{jsonArray.toString()});

            }

        }

    }

    public static void createTable() {
        ArrayList<ExtraColumnDef> columns = columnDefs();

        // A new table gets every column at once, while an existing one receives only the columns
        // it lacks. Adding a definition to columnDefs therefore extends older databases on the
        // next run.
        if (!DatabaseSetup.tableExists("extraDate")) {
            String command = "create table if not exists extraDate (";
            for (ExtraColumnDef columnDef : columns) {
                command = command + "'" + columnDef.name + "' " + columnDef.type + ",";
            }
            // Drops the trailing comma the loop leaves before closing the column list.
            command = command.substring(0, command.length() - 1) + ");";
            G.getDatabase().execSQL(command);
        } else {
            for (ExtraColumnDef columnDef : columns) {
                if (!DatabaseSetup.columnExists("extraDate", columnDef.name)) {
                    DatabaseSetup.addColumn("extraDate", columnDef.name, columnDef.type);
                }
            }
        }
    }

    public static ArrayList<ExtraColumnDef> columnDefs() {
        ArrayList<ExtraColumnDef> columns = new ArrayList<>();
        // The third argument is kept as defaultValue; it does not enter the CREATE or ALTER
        // statements.
        columns.add(new ExtraColumnDef("date_id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new ExtraColumnDef("title", "INTEGER", "عنوان"));
        columns.add(new ExtraColumnDef("value", "TEXT", "مقدار"));
        columns.add(new ExtraColumnDef("extra_info", "INTEGER", "اطلاعات بیشتر"));

        return columns;
    }

    public static ArrayList<String> loadValues() {
        Cursor cursor = G.getDatabase().rawQuery("select * from extraDate where date_id = '" + dateId + "';", null);
        String values = "";
        // When no row exists, values stays the empty string, the JSONArray constructor throws, and
        // the method returns an empty list.
        if (cursor.moveToLast()) {
            values = AppUtils.getStringColumn(cursor, "value");
        }
        cursor.close();
        ArrayList<String> valuesArray = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(values);
            for (int i = 0; jsonArray.length() > i; i++) {
                String s = jsonArray.get(i).toString();
                // Empty entries are dropped while parsing, so loadValues never returns them.
                if (s.length() > 0)
                    valuesArray.add(s);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return valuesArray;
    }


    static class ExtraColumnDef {
        String name;
        String type;
        String defaultValue;

        ExtraColumnDef(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }

    public static String smsDraftTitle = "SMS_DRAFT";
}
