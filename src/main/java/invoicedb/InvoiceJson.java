package invoicedb;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.localdb.DatabaseSetup;

import beltenor.AppUtils;

/**
 * The saved invoices: one row per invoice holding its name, the date it was first saved and the
 * whole invoice as JSON; the keys below name the fields of that JSON.
 */
public class InvoiceJson {
    // top-level sections
    public static final String SELLER = "seller";
    public static final String CUSTOMER = "customer";
    public static final String INVOICE = "invoice";
    // rows of [name, price, count, product id]
    public static final String PRODUCTS = "products";
    // rows of [title, price]
    public static final String COSTS = "costs";

    // customer section
    public static final String CUSTOMER_NAME = "customer_name";
    public static final String CUSTOMER_PHONE = "customer_phone";
    public static final String CUSTOMER_ADDRESS = "customer_address";
    public static final String CUSTOMER_ECONOMIC_NUMBER = "customer_economic_number";
    public static final String CUSTOMER_CODE_SABT = "customer_code_sabt";
    public static final String CUSTOMER_POSTAL_CODE = "customer_postal_code";

    // seller section
    public static final String SELLER_SHOP_NAME = "seller_shop_name";
    public static final String SELLER_PHONE = "seller_phone";
    public static final String SELLER_ADDRESS = "seller_address";
    public static final String SELLER_ECONOMIC_NUMBER = "seller_economic_number";
    public static final String SELLER_CODE_SABT = "seller_code_sabt";
    public static final String SELLER_POSTAL_CODE = "seller_postal_code";

    // invoice section
    public static final String TITLE = "title";
    public static final String DATE_TIME = "date_time";
    public static final String PAID = "paid";
    public static final String OFF_PRICE = "off_price";
    public static final String TAX = "tax";
    public static final String PREVIOUS_DEBT = "previous_debt";
    public static final String INVOICE_NUMBER = "invoice_number";
    public static final String DESCRIPTION = "description";
    public static final String PAPER_SIZE = "paper_size";
    public static final String PRODUCT_CODE = "product_code";
    public static final String PRODUCT_INFO = "product_info";

    /**
     * One schema column: name, SQL type fragment, and a label; only name and type are used when
     * building or upgrading the table.
     */
    static class Column {
        String name, type, defaultValue;
        Column(String name, String type, String defaultValue){this.name=name;this.type=type;this.defaultValue=defaultValue;}
    }
    private static ArrayList<Column> getColumns(){
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(new Column("id","INTEGER PRIMARY KEY AUTOINCREMENT ","0"));
        columns.add(new Column("invoice_id","INTEGER","شماره"));
        columns.add(new Column("invoice_name","TEXT","نام فاکتور"));
        columns.add(new Column("invoice_json","TEXT",""));
        columns.add(new Column("date","TEXT","تاریخ"));
        return columns;
    }
    /**
     * Creates the invoice table on first run; on later runs only adds columns that are absent.
     */
    public static void createTable(){
        ArrayList<Column> columns = getColumns();
        if (!DatabaseSetup.tableExists("invoice")) {
            String query = "create table if not exists invoice (";
            for(Column c:columns)query+="'"+c.name+"' "+c.type+",";
            query = query.substring(0, query.length() - 1) + ");";
            G.getDatabase().execSQL(query);
        }
        else {
            for(Column c:columns)
                if (!DatabaseSetup.columnExists("invoice",c.name))
                    DatabaseSetup.addColumn("invoice",c.name,c.type);
        }
    }

    /**
     * Stores a new invoice under the next invoice_id, so the list (newest id first) shows it on
     * top, and returns that id.
     */
    public static int insertInvoice(JSONObject invoice, String name){
        Cursor c = G.getDatabase().rawQuery("SELECT MAX(invoice_id) FROM invoice",null);
        int id = 1;
        if (c.moveToFirst())id = c.getInt(0) + 1;
        c.close();
        ContentValues values = new ContentValues();
        values.put("invoice_id",id);
        values.put("invoice_name",name);
        values.put("invoice_json",invoice.toString());
        values.put("date",AppUtils.getPersianDateTime());
        G.getDatabase().insert("invoice",null,values);
        return id;
    }

    /**
     * Rewrites the JSON and the name; the saving date stays the first one.
     */
    public static void updateInvoice(JSONObject invoice, int invoiceId, String name){
        G.getDatabase().execSQL("UPDATE invoice SET invoice_json = ?, invoice_name = ? WHERE invoice_id = ?",
                new Object[]{invoice.toString(),name,invoiceId});
    }

    /**
     * Returns an empty object when the invoice is missing or its JSON does not parse.
     */
    public static JSONObject getInvoice(int invoiceId){
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM invoice WHERE invoice_id = ?",new String[]{""+invoiceId});
        JSONObject invoice = new JSONObject();
        if (c.moveToLast()){
            try {
                invoice = new JSONObject(AppUtils.getStringColumn(c,"invoice_json"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return invoice;
    }

    public static String getInvoiceName(int invoiceId){
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM invoice WHERE invoice_id = ?",new String[]{""+invoiceId});
        String name = "";
        if (c.moveToLast())name = AppUtils.getStringColumn(c,"invoice_name");
        c.close();
        return name;
    }

    public static void rename(int invoiceId, String name){
        G.getDatabase().execSQL("UPDATE invoice SET invoice_name = ? WHERE invoice_id = ?",new Object[]{name,invoiceId});
    }

    public static void delete(int invoiceId){
        G.getDatabase().execSQL("DELETE FROM invoice WHERE invoice_id = ?",new Object[]{invoiceId});
    }
}
