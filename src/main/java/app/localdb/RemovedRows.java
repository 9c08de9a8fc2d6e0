/*
 * Reports whether a row is soft-deleted: true only when the row whose tableName_id equals id
 * exists and its remove column is 1; a missing row gives false.
 */
package app.localdb;

import android.database.Cursor;

import old.adinapp.supermarket.G;

import beltenor.AppUtils;

public class RemovedRows {

    public static boolean isRemoved(String tableName, long id)
    {
        Cursor cursor = G.getDatabase()
                .rawQuery("select * from " + tableName + " where " + tableName + "_id = " + id + ";", null);
        boolean remove = false;
        if (cursor.moveToFirst()) {
            remove = AppUtils.getIntColumn(cursor, "remove") == 1;
        }
        cursor.close();
        return remove;

    }
}
