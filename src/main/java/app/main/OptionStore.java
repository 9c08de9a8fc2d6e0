/*
 * Keeps app settings as key/value text rows in the option table of the database from
 * G.getDatabase(). createOptionTable must run first: it creates the table, or adds any columns an
 * older table lacks. Each read method looks up the first row whose option_key matches and converts
 * option_value with an AppUtils column getter. It falls back to its default when there is no row
 * or when any exception occurs. The write methods count the matching rows and then update or
 * insert, and that is what keeps one row per key, since the table has no unique constraint on
 * option_key.
 */
package app.main;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.account.AccountManager;

import app.localdb.DatabaseSetup;

import beltenor.AppUtils;

public class OptionStore {
    // option table: one setting per key (key , value)

    static class OptionColumn {
        String name;
        String type;
        String defaultValue;

        OptionColumn(String name, String type, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
        }
    }
    /**
     * Built on each call, as the user name signed in now from AccountManager followed by the
     * suffix, so each user keeps their own choice.
     */
    public static String miniInvoiceShowLogoKey() {
        return AccountManager.getUserName(G.getAppContext())+"mini_invoice_show_logo";
    }
    public static String fundDefKey = "fund_def";
    public static String maxMonetaryKey = "MaxMonetary";
    public static String activitySelectListProductKey = "activity_select_list_product";
    public static String invoiceRoundLastPriceKey = "invoice_round_last_price";
    public static String showProductInventoryExpireAlarmKey = "show_product_inventory_expire_alarm";


    /**
     * New tables and column upgrades share one column list, so a column added to
     * defaultOptionColumns reaches both fresh installs and existing tables.
     */
    public static void createOptionTable() {
        ArrayList<OptionColumn> requiredColumns = defaultOptionColumns();

        if (!DatabaseSetup.tableExists("option")) {
            // create table in one statement
            String sql = "create table if not exists option (";
            for (OptionColumn col : requiredColumns)
                sql += "'" + col.name + "' " + col.type + ",";

            // Drops the trailing comma left by the loop. For the three current columns this gives
            // create table if not exists option ('option_id' INTEGER PRIMARY KEY AUTOINCREMENT
            // ,'option_key' TEXT,'option_value' TEXT);
            sql = sql.substring(0, sql.length() - 1) + ");";
            G.getDatabase().execSQL(sql);
        } else {

            // add missing columns
                for (OptionColumn col : requiredColumns) {
                    // For an existing table, each required column it lacks is added one at a time.
                    if (!DatabaseSetup.columnExists("option" , col.name))
                        DatabaseSetup.addColumn("option" , col.name, col.type);
                }
        }
    }

    private static ArrayList<OptionColumn> defaultOptionColumns() {
        ArrayList<OptionColumn> columns = new ArrayList<>();
        columns.add(new OptionColumn("option_id", "INTEGER PRIMARY KEY AUTOINCREMENT ", "0"));
        columns.add(new OptionColumn("option_key", "TEXT", "کلید"));
        columns.add(new OptionColumn("option_value", "TEXT", "مقدار"));
        return columns;
    }

    /**
     * Only the exact text "true" yields true. A missing key, a failed query, or any other stored
     * text such as "1" or "TRUE" yields false.
     */
    public static boolean readBoolean(String key) {

        String ret = "";
        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                ret = AppUtils.getStringColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        if (ret.equals("true"))
            return true;
        return false;
    }

    public static boolean readBoolean(String key, boolean defaultValue) {

        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                defaultValue = AppUtils.getStringColumn(cu, "option_value").equals("true");
            cu.close();
        } catch (Exception ignore) {
        }

        return defaultValue;
    }

    /**
     * The default survives only when no row exists or the query or conversion throws; an existing
     * row is converted by AppUtils.getFloatColumn.
     */
    public static float readFloat(String key, float defaultValue) {

        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                defaultValue = AppUtils.getFloatColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        return defaultValue;
    }

    /**
     * Returns 0 when the key is missing or the lookup fails, the same as readInt(key, 0).
     */
    public static int readInt(String key) {

        int ret = 0;
        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                ret = AppUtils.getIntColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        return ret;
    }

    public static int readInt(String key, int defaultValue) {

        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                defaultValue = AppUtils.getIntColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        return defaultValue;
    }

    public static long readLong(String key, long defaultValue) {

        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?  LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                defaultValue = AppUtils.getLongColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        return defaultValue;
    }

    public static String readString(String key, String defaultValue) {

        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ? LIMIT 1", new String[]{String.valueOf(key)});
            if (cu.moveToFirst())
                defaultValue = AppUtils.getStringColumn(cu, "option_value");
            cu.close();
        } catch (Exception ignore) {
        }

        return defaultValue;
    }


    /**
     * A null key or value is written as the text "null", since String.valueOf on a null reference
     * returns that. An UPDATE changes every row with the key. Exceptions are only logged, so the
     * caller gets no signal that the write failed.
     */
    public static void writeString(String key, String value) {
        try {
            Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?", new String[]{String.valueOf(key)});
            int n = cu.getCount();
            cu.close();
            // update
            if (n > 0)
                G.getDatabase().execSQL("UPDATE option SET option_value = ? WHERE option_key = ?;", new Object[]{String.valueOf(value), String.valueOf(key)});
                // insert
            else if (n == 0)
                G.getDatabase().execSQL("INSERT INTO option (option_key , option_value) VALUES ( ? , ? )", new Object[]{String.valueOf(key), String.valueOf(value)});
        } catch (Exception ignore) {

            Log.i("ewfewfwe", "ignore = " + ignore.getMessage() );
        }
    }

    /**
     * Stores "true" or "false", the form that readBoolean matches. Unlike writeString there is no
     * try block, so database exceptions reach the caller.
     */
    public static void writeBoolean(String key, boolean value) {
        Cursor cu = G.getDatabase().rawQuery("SELECT * FROM option WHERE option_key = ?", new String[]{String.valueOf(key)});
        int n = cu.getCount();
        cu.close();
        // update
        if (n > 0)
            G.getDatabase().execSQL("UPDATE option SET option_value = ? WHERE option_key = ?;", new Object[]{String.valueOf(value), String.valueOf(key)});
            // insert
        else if (n == 0)
            G.getDatabase().execSQL("INSERT INTO option (option_key , option_value) VALUES ( ? , ? )", new Object[]{String.valueOf(key), String.valueOf(value)});
    }
}
