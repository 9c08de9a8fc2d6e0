/*
 * Starts the selection list screen for a named table, passing the table name, an item id to hide,
 * and either a multi-select flag or an id as intent extras. The chosen item or items come back
 * through the static listeners, which any instance's setters overwrite, so the last listener set
 * before launch receives the result.
 */
package beltenor.my_selector;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class SelectLauncher {

    /**
     * Sent as the hide_item extra on every launch; it stays 0 until set.
     */
    public long hiddenItemId;

    public void setMultiListener(MultiSelectListener multiListener) {

        this.multiListener = multiListener;
    }

    /**
     * Returns this so it can be chained ahead of an open call, which must come after it because
     * each open method reads the field while building its intent.
     */
    public SelectLauncher setHiddenItemId(long itemId) {

        hiddenItemId = itemId;

        return this;
    }


    public static MultiSelectListener multiListener;

    public void setSingleListener(SingleSelectListener singleListener) {

        this.singleListener = singleListener;
    }

    public static SingleSelectListener singleListener;

    public interface MultiSelectListener {

        public abstract void onItemsSelected(ArrayList<Long> itemIds);

    }

    public interface SingleSelectListener {

        public abstract void onItemSelected(long itemId);

    }


    public SelectLauncher openSelectList(Activity activity, String tableName) {

        Intent intent = new Intent(activity, ActivitySelectList.class);
        intent.putExtra("TABLE_NAME", tableName);

        intent.putExtra("hide_item", hiddenItemId);

        activity.startActivity(intent);

        return this;
    }

    public SelectLauncher openMultiSelectList(Activity activity, String tableName
            , ArrayList<Long> selectedIds) {

        // A fresh list goes into the activity's static field before the launch, so earlier
        // selections are dropped; a null argument leaves it empty.
        ArrayList<Long> p = new ArrayList<>();
        ActivitySelectList.selectedIds = p;

        if (selectedIds != null) {

            p.addAll(selectedIds);
        }


        Intent intent = new Intent(activity, ActivitySelectList.class);
        intent.putExtra("TABLE_NAME", tableName);

        intent.putExtra("hide_item", hiddenItemId);

        intent.putExtra("multiSelect", true);

        activity.startActivity(intent);

        return this;

    }


    public SelectLauncher openSelectListWithId(Activity activity, String tableName, long id) {

        Intent intent = new Intent(activity, ActivitySelectList.class);
        intent.putExtra("TABLE_NAME", tableName);

        intent.putExtra("id", id);

        intent.putExtra("hide_item", hiddenItemId);

        activity.startActivity(intent);

        return this;
    }

}
