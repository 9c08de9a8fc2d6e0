/*
 * Opens a SQLite database file in a chosen directory through SQLiteAssetHelper, forcing asset-copy
 * upgrades up to the given version.
 */
package app.localdb;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class AssetDbHelper extends SQLiteAssetHelper {


    public AssetDbHelper(Context context, String name, String storageDirectory, int version) {
        super(context, name, storageDirectory, null, version);
        setForcedUpgrade(version);
    }
}
