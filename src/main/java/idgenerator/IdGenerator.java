package idgenerator;

import android.database.Cursor;

import java.util.ArrayList;

import old.adinapp.supermarket.G;

import app.main.NameValueItem;

import app.localdb.DatabaseSetup;

import app.localdb.RecordWriter;

import beltenor.AppUtils;

/**
 * The cost table: its schema, the id of the newest cost, and the removal mark.
 */
public class IdGenerator {
    /**
     * One schema column: name, SQL type fragment, and a label; only name and type are used when
     * building or upgrading the table.
     */
    static class Column {
        String name, type, defaultValue;
        Column(String name, String type, String defaultValue){this.name=name;this.type=type;this.defaultValue=defaultValue;}
    }
    /**
     * Column order here is the column order of a newly created table; new columns can be appended
     * and are added to existing tables by createTables.
     */
    private static ArrayList<Column> getColumns(){
        ArrayList<Column> columns = new ArrayList<>();
        columns.add(new Column("id","INTEGER PRIMARY KEY AUTOINCREMENT ","0"));
        columns.add(new Column("cost_id","INTEGER","کد هزینه"));
        columns.add(new Column("name","TEXT","عنوان"));
        columns.add(new Column("price","INTEGER","مبلغ"));
        columns.add(new Column("from_date","TEXT","از تاریخ"));
        columns.add(new Column("to_date","TEXT","تا تاریخ"));
        columns.add(new Column("add_date","TEXT","تاریخ ثبت"));
        columns.add(new Column("pay_from","TEXT",""));
        columns.add(new Column("pay_from_id","INTEGER",""));
        columns.add(new Column("info","TEXT","اطلاعات بیشتر"));
        columns.add(new Column("is_send_to_server","INTEGER DEFAULT 0",""));
        columns.add(new Column("last_edit_date","TEXT",""));
        columns.add(new Column("in5ert_date","TEXT",""));
        columns.add(new Column("modify_by_user","TEXT",""));
        columns.add(new Column("insert_by_user","TEXT",""));
        columns.add(new Column("remove","INTEGER DEFAULT 0",""));
        return columns;
    }
    /**
     * Creates the cost table on first run; on later runs only adds columns that are absent,
     * never drops or retypes existing ones.
     */
    public static void createTables(){
        ArrayList<Column> columns = getColumns();
        if (!DatabaseSetup.tableExists("cost")) {
            String query = "create table if not exists cost (";
            for(Column c:columns)query+="'"+c.name+"' "+c.type+",";
            query = query.substring(0, query.length() - 1) + ");";
            G.getDatabase().execSQL(query);
        }
        else {
            // add columns missing from an older table
            for(Column c:columns)
                if (!DatabaseSetup.columnExists("cost",c.name))
                    DatabaseSetup.addColumn("cost",c.name,c.type);
        }
    }

    /**
     * cost_id of the newest row by id, removed or not; "1" when the table is empty. Called right
     * after an insert, it names the cost just written.
     */
    public static String nextId(){
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM cost ORDER BY id DESC LIMIT 1;",null);
        String id = "1";
        if (c.moveToLast())id = AppUtils.getStringColumn(c,"cost_id");
        c.close();
        return id;
    }

    /**
     * Includes removed rows; a null id returns 0 without querying.
     */
    public static long getLastEditDate(String costId){
        if (costId == null) return 0;
        Cursor c=G.getDatabase().rawQuery("SELECT * FROM cost WHERE cost_id = ?",new String[]{costId});
        long date = 0;
        if (c.moveToLast()){
            date = AppUtils.getLongColumn(c,"last_edit_date");
        }
        c.close();
        return date;
    }

    public static void deleteFromServer(long id,boolean isOnline){
        RecordWriter.markRemovedById("cost",new NameValueItem("cost_id",""+id),isOnline);
    }
}
