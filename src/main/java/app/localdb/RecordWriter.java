/*
 * Writes rows of the local tables through generic insert, update and soft-delete helpers that take
 * column names and values as NameValueItem lists. Each write also fills bookkeeping columns:
 * tableName_id, last_edit_date, in5ert_date, insert_by_user or modify_by_user, and
 * is_send_to_server. The 0 or 1 in is_send_to_server depends on the server flag passed in. No row
 * is deleted here; removal sets remove = 1, which RemovedRows.isRemoved reads back. The lists
 * passed in are changed in place, gaining added entries and quote-escaped values.
 */
package app.localdb;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Random;

import old.adinapp.supermarket.G;

import app.account.AccountManager;

import app.main.NameValueItem;

public class RecordWriter {

    /**
     * Soft-deletes every row matching all name = value pairs, joined with AND, so nameValues needs
     * at least one pair. A pair id = "0" makes the method return without writing.
     */
    public static void markRemovedWhere(String tableName, ArrayList<NameValueItem> nameValues, boolean addToServer)
    {
        long time = System.currentTimeMillis();

        String where = " WHERE ";
        ArrayList<Object> whereArgs = new ArrayList<>();
        for (NameValueItem item : nameValues) {
            where = where + item.name + " = ?" + " AND ";
            whereArgs.add(item.value);
            if (item.name.equals("id") && item.value.equals("0"))
                return;
        }
        // cuts the trailing " AND "
        where = where.substring(0, where.length() - 5);
        String sqlCommand;

        // With addToServer the rows are also set to is_send_to_server = 0 and stamped with the
        // current user; otherwise only remove and last_edit_date change.
        if (addToServer) {
            sqlCommand =
                    "UPDATE " + tableName + " SET remove = " + 1 + " , last_edit_date = " + time +
                            " , is_send_to_server = " + 0 +
                            " , 'modify_by_user' = ? " + where;
            // The modify_by_user placeholder comes before the WHERE placeholders in the statement,
            // so its value must be first in whereArgs.
            whereArgs.add(0, AccountManager.getUserName(G.getAppContext()));

        } else {
            sqlCommand =
                    "UPDATE " + tableName + " SET remove = " + 1 + " , last_edit_date = " + time
                            + " " + where;
        }
        G.getDatabase().execSQL(sqlCommand, whereArgs.toArray());
    }



    /**
     * Single-key soft delete run as two statements. The first sets remove and last_edit_date. The
     * second sets is_send_to_server to 0 with the current user when addToServer is true, or to 1
     * otherwise. A key of id = "0" is skipped.
     */
    public static void markRemovedById(String tableName, NameValueItem nameValue, boolean addToServer) {
        if (nameValue.name.equals("id") && nameValue.value.equals("0"))
            return;


        long time = System.currentTimeMillis();
        String sqlCommand = "UPDATE " + tableName + " SET remove = " + 1 + "  , last_edit_date = " + time +
                " WHERE " + nameValue.name + " = ?";
        G.getDatabase().execSQL(sqlCommand, new Object[]{nameValue.value});
        if (addToServer) {
            String sqlCommand2 = "UPDATE " + tableName + " SET is_send_to_server = " + 0 + "  , modify_by_user = ?" +
                    " WHERE " + nameValue.name + " = ?";
            G.getDatabase().execSQL(sqlCommand2,
                    new Object[]{AccountManager.getUserName(G.getAppContext()), nameValue.value});

        } else {
            String sqlCommand2 = "UPDATE " + tableName + " SET is_send_to_server = " + 1
                    + " WHERE " + nameValue.name + " = ?";
            G.getDatabase().execSQL(sqlCommand2, new Object[]{nameValue.value});
        }
    }

    /**
     * Draws a random value from 0 to 999999998 and retries recursively while a row already holds
     * it in tableName_id. Example: table seller draws 48213377; if seller_id 48213377 exists
     * another draw is made, otherwise 48213377 is returned.
     */
    public static long generateUniqueId(String tableName) {
        long newId = (long) (999999999 * new Random().nextDouble());
        String fieldName = tableName + "_id";
        Cursor cursor2 = G.getDatabase().rawQuery("SELECT " + fieldName + " FROM " + tableName + " WHERE " + fieldName + " = " + newId + ";", null);
        int count = cursor2.getCount();
        cursor2.close();
        if (count > 0) {
            return generateUniqueId(tableName);
        } else return newId;
    }

    /**
     * Adds tableName_id, last_edit_date, in5ert_date and insert_by_user when the caller did not
     * supply them, then writes every pair as a quoted literal. Note the flag's sense:
     * doNotUpdateServer false writes is_send_to_server = 1.
     */
    public static void insertRecord(final String tableName, ArrayList<NameValueItem> nameValues, boolean doNotUpdateServer) {
        long time = System.currentTimeMillis();

        if (!NameValueItem.containsName(nameValues, tableName + "_id"))
            nameValues.add(new NameValueItem(tableName + "_id", "" + generateUniqueId(tableName)));

        if (!NameValueItem.containsName(nameValues, "last_edit_date"))
            nameValues.add(new NameValueItem("last_edit_date", "" + time));

        if (!NameValueItem.containsName(nameValues, "in5ert_date"))
            nameValues.add(new NameValueItem("in5ert_date", "" + time));

        if (doNotUpdateServer == false)
            nameValues.add(new NameValueItem("is_send_to_server", "" + 1));

        if (!NameValueItem.containsName(nameValues, "insert_by_user"))
            nameValues.add(new NameValueItem("insert_by_user", "" + AccountManager.getUserName(G.getAppContext())));


        String columnsName = "";
        String columnsValue = "";

        for (NameValueItem item : nameValues) {

            // Doubling each single quote keeps it inside the quoted literal: it's is written as
            // 'it''s'.
            if (item.value.contains("'")) {
                item.value = item.value.replace("'", "''");
            }
            columnsName = columnsName + item.name + ",";
            columnsValue = columnsValue + "'" + item.value + "',";
            if (item.name.equals(tableName + "_id")) {
            }
        }


        // Both lists end with a comma, which substring removes before the in5ert_date column and
        // its time value are appended.
        String sqlCommand = "INSERT INTO " + tableName +
                " (" + columnsName.substring(0, columnsName.length() - 1) + ",in5ert_date) VALUES " +
                "(" + columnsValue.substring(0, columnsValue.length() - 1) + ",'" + time + "')";

        G.getDatabase().execSQL(sqlCommand);

    }

    /**
     * True when at least one row matches all pairs joined by AND, with the values bound as
     * strings. nameValues must not be empty, because the last five characters, the trailing " AND
     * ", are cut.
     */
    public static boolean recordExists(String tableName, ArrayList<NameValueItem> nameValues)
    {
        String query = "SELECT * FROM " + tableName + " WHERE ";
        ArrayList<String> args = new ArrayList<>();
        for (NameValueItem item : nameValues) {
            query += item.name + "=?" + " AND ";
            args.add(item.value);
        }
        query = query.substring(0, query.length() - 5);
        query = query + ";";
        Cursor cur = G.getDatabase().rawQuery(query, args.toArray(new String[0]));
        int c = cur.getCount();
        cur.close();
        return c > 0;
    }


    /**
     * Updates every row matching all nameValues pairs, writing the columns list as quoted
     * literals. updateServer true adds is_send_to_server = 0, plus last_edit_date and
     * modify_by_user when missing; false adds is_send_to_server = 1.
     */
    public static void updateRecord(final String tableName, ArrayList<NameValueItem> columns, ArrayList<NameValueItem> nameValues, boolean updateServer) {


            long time = System.currentTimeMillis();

        if (updateServer) {
            columns.add(new NameValueItem("is_send_to_server", "" + 0));

            if (!NameValueItem.containsName(columns, "last_edit_date"))
                columns.add(new NameValueItem("last_edit_date", "" + time));

            if (!NameValueItem.containsName(columns, "modify_by_user"))
                columns.add(new NameValueItem("modify_by_user", "" + AccountManager.getUserName(G.getAppContext())));

        } else
            columns.add(new NameValueItem("is_send_to_server", "" + 1));

        String sqlCommand = "UPDATE " + tableName + " SET ";

        for (NameValueItem item : columns) {
            if (item.name.equals(tableName + "_id")) {
            }


            if (item.value.contains("'")) {
                item.value = item.value.replace("'", "''");
            }
            sqlCommand = sqlCommand + item.name + " = " + "'" + item.value + "'" + ",";

        }
        sqlCommand = sqlCommand.substring(0, sqlCommand.length() - 1);

        String where = " WHERE ";
        ArrayList<Object> whereArgs = new ArrayList<>();
        for (NameValueItem item : nameValues) {
            if (item.name.equals(tableName + "_id")) {

            }
            where = where + item.name + " = ?" + " AND ";
            whereArgs.add(item.value);
            // A pair id = "0" stops the method before any write, as in markRemovedWhere.
            if (item.name.equals("id") && item.value.equals("0"))
                return;
        }

        // cuts the trailing " AND "
        where = where.substring(0, where.length() - 5);
        sqlCommand = sqlCommand + where;

        G.getDatabase().execSQL(sqlCommand, whereArgs.toArray());

    }


    /**
     * Updates the row whose nameValue column equals its value. With addToServer it adds
     * last_edit_date, modify_by_user and is_send_to_server = 0 unless the caller already set them.
     * A key of id = "0" is skipped.
     */
    public static void updateRecordById(final String tableName,
                                        ArrayList<NameValueItem> columns, NameValueItem nameValue, boolean addToServer) {
        if (nameValue.name.equals("id") && nameValue.value.equals("0"))
            return;


        long time = System.currentTimeMillis();

        if (addToServer) {
            if (!NameValueItem.containsName(columns, "last_edit_date"))
                columns.add(new NameValueItem("last_edit_date", "" + time));

            if (!NameValueItem.containsName(columns, "modify_by_user"))
                columns.add(new NameValueItem("modify_by_user", "" + AccountManager.getUserName(G.getAppContext())));

            if (!NameValueItem.containsName(columns, "is_send_to_server"))
                columns.add(new NameValueItem("is_send_to_server", "" + 0));
        }
        String sqlCommand = "UPDATE " + tableName + " SET ";


        for (NameValueItem item : columns) {

            if (item.value.contains("'")) {
                item.value = item.value.replace("'", "''");
            }

            sqlCommand = sqlCommand + item.name + " = " + "'" + item.value + "'" + ",";

        }
        sqlCommand = sqlCommand.substring(0, sqlCommand.length() - 1);

        sqlCommand = sqlCommand + " WHERE " + nameValue.name + " = ?";

        G.getDatabase().execSQL(sqlCommand, new Object[]{nameValue.value});

        // findLastIdField picks the row with the highest id, and with addToServer that row is also
        // set to is_send_to_server = 0. When the table is empty or its key is not numeric, the
        // WHERE compares tableName_id with 0.
        NameValueItem nameValueItem = DatabaseSetup.findLastIdField(tableName);

        if (addToServer)
            G.getDatabase().execSQL("UPDATE " + tableName + " SET is_send_to_server = " + 0
                    + " WHERE " + nameValueItem.name + " = " + nameValueItem.value);
    }


    /**
     * Single-column form of updateRecordById. The value's quotes are doubled before the
     * bookkeeping columns are added. Unlike updateRecordById, is_send_to_server is set only by the
     * trailing statement on the last row.
     */
    public static void updateFieldById(final String tableName,
                                       NameValueItem columns, NameValueItem nameValue, boolean addToServer) {
        if (nameValue.name.equals("id") && nameValue.value.equals("0"))
            return;


        long time = System.currentTimeMillis();

        ArrayList<NameValueItem> columns2 = new ArrayList<>();
        columns2.add(columns);

        if (columns.value.contains("'")) {
            columns.value = columns.value.replace("'", "''");
        }

        if (addToServer) {
            if (!NameValueItem.containsName(columns2, "last_edit_date"))
                columns2.add(new NameValueItem("last_edit_date", "" + time));

            if (!NameValueItem.containsName(columns2, "modify_by_user"))
                columns2.add(new NameValueItem("modify_by_user", "" + AccountManager.getUserName(G.getAppContext())));
        }
        String sqlCommand = "UPDATE " + tableName + " SET ";


        for (NameValueItem item : columns2) {

            sqlCommand = sqlCommand + item.name + " = " + "'" + item.value + "'" + ",";

        }

        sqlCommand = sqlCommand.substring(0, sqlCommand.length() - 1);

        sqlCommand = sqlCommand + " WHERE " + nameValue.name + " = ?";

        G.getDatabase().execSQL(sqlCommand, new Object[]{nameValue.value});

        NameValueItem nameValueItem = DatabaseSetup.findLastIdField(tableName);

        if (addToServer)
            G.getDatabase().execSQL("UPDATE " + tableName + " SET is_send_to_server = " + 0
                    + " WHERE " + nameValueItem.name + " = " + nameValueItem.value);
    }


}
