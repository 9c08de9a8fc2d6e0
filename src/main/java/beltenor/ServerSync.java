/*
 * Pushes locally stored records that are not yet marked as sent to a backend API through Volley
 * POST requests. startSync checks network, permission, login and premium status, collects pending
 * rows on a worker thread, and then works through them in pages from the UI thread. Each page runs
 * prepareBatch on a worker thread, which builds a field list per record and hands it to a new
 * ServerSync configured with the fluent setters. nextPage then advances the page until the
 * listener's onDone is called. Each per-record instance sends one request 200 ms later, and the
 * reply text sets the is_send_to_server flag on that record's row.
 */
package beltenor;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import app.account.AccountManager;

import app.main.BaseActivity;
import app.main.InputTypeChecker;
import app.main.NameValueItem;
import app.main.PremiumStatus;

public class ServerSync {
    /**
     * A static flag shared by every instance. startSync sets it, and only onSyncError clears it.
     */
    public static boolean syncing = false;
    /**
     * action holds the code chosen by setMode and stays empty until setMode maps a known value.
     * tableName names the table that holds the row being sent.
     */
    String action = "", tableName = "";
    NameValueItem idField;
    ArrayList<NameValueItem> extraFields;
    NameValueItem singleField;
    /**
     * Items are processed five per page, so page n covers indices n*5 through n*5+4 of
     * pendingItems.
     */
    int pageIndex = 0, pageSize = 5;
    /**
     * Cleared by startSync, filled by collectPendingItems, and read page by page in prepareBatch.
     */
    ArrayList<SyncItem> pendingItems = new ArrayList<>();
    public SyncListener listener;

    public interface SyncListener {
        void onDone();
    }

    static class SyncItem {
        String username = "";
        String tableName = "";
        long recordId = 0;
        /**
         * 0 means the record is sent as an insert and 1 as an update. The value is passed to
         * setMode.
         */
        int changed = 0;
    }

    public static String[] getTableNames() {
        // The order of this array sets the order in which tables are scanned, and so the order in
        // which their records are sent.
        return new String[]{"customer", "customer_buy", "customer_pay", "seller", "seller_buy", "seller_pay", "product", "input", "output", "cheque", "cost", "fund_acc", "deposit", "withdrawal", "back_from_sale"};
    }

    /**
     * Runs on a worker thread and reads every row of every listed table.
     */
    private void collectPendingItems() {
        for (String tableName : getTableNames()) {

            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM  " + tableName + ";", null);
            while (cursor.moveToNext()) {
                long recordId = AppUtils.getLongColumn(cursor, tableName + "_id");
                int isSendToServer = AppUtils.getIntColumn(cursor, "is_send_to_server");
                // Rows with id 0, and rows already flagged 1, are skipped. Rows flagged 0, or with
                // the column empty, are queued.
                if (recordId == 0 || isSendToServer == 1)
                    continue;
                SyncItem syncItem = new SyncItem();
                syncItem.tableName = tableName;
                syncItem.recordId = recordId;
                // A row whose insert date and last-edit date differ has been edited since it was
                // created, so it is sent as "upd4te". Equal dates mean "in5ert". The value 2 is
                // never produced here.
                if (!AppUtils.getStringColumn(cursor, "in5ert_date").equals(AppUtils.getStringColumn(cursor, "last_edit_date"))) {
                    syncItem.changed = 1;
                } else syncItem.changed = 0;
                // The username is captured at collection time. prepareBatch later sends only items
                // whose username matches the user logged in at that moment.
                syncItem.username = AccountManager.getUserName(G.getAppContext());
                pendingItems.add(syncItem);
            }
            cursor.close();
        }
    }

    private void onItemsCollected() {
        // Runs on the UI thread. With nothing to send, the listener is told at once and no page is
        // started.
        if (pendingItems.size() > 0) {
            pageIndex = 0;
            runPage();
        } else if (listener != null) listener.onDone();
    }

    /**
     * Volley's response listener, which compares the reply text exactly. Any reply other than
     * "successful" or "error" leaves the flag unchanged. It uses this instance's tableName and
     * idField, so it only works on a per-record instance configured through the setters.
     */
    private void updateSentFlag(String result) {
        switch (result) {
            case "successful":
                G.getDatabase().execSQL("UPDATE " + tableName + " SET is_send_to_server = 1 WHERE " + idField.name + " = " + idField.value);
                break;

            case "error":
                G.getDatabase().execSQL("UPDATE " + tableName + " SET is_send_to_server = 0 WHERE " + idField.name + " = " + idField.value);
                break;
        }
    }

    /**
     * Static because it uses no instance state. It clears syncing so that a new sync can be
     * flagged, and it logs the error.
     */
    private static void onSyncError(VolleyError volleyError) {
        syncing = false;
        Log.i("sdfskdd33e", "volleyError = " + volleyError);
    }

    /**
     * getParams is called by Volley when it builds the request body, so the fields are read at
     * that moment rather than when the request is created.
     */
    private void sendToServer() {
        Request request = new StringRequest(
                Request.Method.POST,
                "https://shop-server.example/app/supermarket/API.php",
                this::updateSentFlag,
                ServerSync::onSyncError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf8mb4");
                params.put("work", "add_date_to_server");
                params.put("shop_code", AccountManager.getStoreCode(G.getAppContext()));
                params.put("username", AccountManager.getUserName(G.getAppContext()));
                params.put("password", AccountManager.getPassword(G.getAppContext()));
                params.put("tb_name", tableName);
                params.put("action", action);
                params.put("install_from", G.flavor);
                // When singleField is set, it alone is sent and extraFields is ignored. Text-type
                // fields are never sent on either path.
                if (singleField != null) {
                    if (!InputTypeChecker.isTextInputType(singleField.name))
                        params.put(singleField.name, singleField.value);
                } else if (extraFields != null)
                    for (NameValueItem field : extraFields) {
                        if (!InputTypeChecker.isTextInputType(field.name) &&
                                !field.name.equals("modify_by_user") &&
                                !field.name.equals("is_send_to_server")) {
                            params.put(field.name, field.value);

                            // The image is attached while the id column is being added, because
                            // the file name is the table name, an underscore and the id, the same
                            // pattern ImageLoader uses.
                            if (field.name.equals(tableName + "_id")) {
                                File file = null;
                                // No image is sent for a delete.
                                if (!action.equals("de1ete")) {
                                    // These are substring tests, so the first match wins. For
                                    // example, "customer_pay" goes to the customer folder, and
                                    // "deposit" goes to the fund folder.
                                    if (tableName.contains("customer") || tableName.contains("customer_buy") ||
                                            tableName.contains("customer_pay")) {
                                        file = new File(G.getCustomerDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("seller") || tableName.contains("seller_buy") ||
                                            tableName.contains("seller_pay")) {
                                        file = new File(G.getSellerDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("product") || tableName.contains("input") ||
                                            tableName.contains("output")) {
                                        file = new File(G.getInventoryDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("cheque")) {
                                        file = new File(G.getChequeDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("cost")) {
                                        file = new File(G.getCostDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("fund_acc") || tableName.contains("deposit")
                                            || tableName.contains("withdrawal")) {
                                        file = new File(G.getFundDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    } else if (tableName.contains("back_from_sale")) {
                                        file = new File(G.getDefDir() +
                                                tableName + "_" + field.value + ".jpg");
                                    }
                                }

                                if (file != null && file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    // Only the first image is kept. It is sent as base64 text of a
                                    // JPEG at quality 80.
                                    if (!params.containsKey("img"))
                                        params.put("img", AppUtils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 80));
                                }
                            }
                        }
                    }
                // Logs a copy of the parameters with the password removed, while the full map is
                // still what gets sent.
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("password");
                Log.i("sdfskdd33e", "params = " + loggedParams.toString());
                return params;
            }
        };

        // Sets a 65-second timeout, no retries and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(65000, 0, 1f));
        G.getInstance().addToQueue(request, "send_server");
    }

    private void prepareBatch() {
        // Sets the exclusive end of this page. For example, with 12 items at pageIndex 2, it gives
        // 15, which is capped to 12, so only items 10 and 11 are processed.
        int max = pageIndex * pageSize + pageSize;
        if (max > pendingItems.size())
            max = pendingItems.size();

        for (int i = pageIndex * pageSize; i < max; i++) {
            if (pendingItems.get(i).username.equals(AccountManager.getUserName(G.getAppContext()))) {
                ArrayList<NameValueItem> nameValues = new ArrayList<>();
                String tableName = pendingItems.get(i).tableName;
                long recordId = pendingItems.get(i).recordId;
                int action = pendingItems.get(i).changed;

                // This query is only used to read the column names, and its cursor is closed
                // straight away.
                Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM " + tableName, null);
                String[] colunmNames = cursor.getColumnNames();
                cursor.close();
                // For each non-text column, the record's row is queried again and the value is
                // kept only if it is non-empty. Empty values are left out of the request.
                for (String columnName : colunmNames) {
                    if (!InputTypeChecker.isTextInputType(columnName)) {
                        cursor = G.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE " + tableName + "_id = " + recordId, null);
                        while (cursor.moveToNext()) {
                            String value = AppUtils.getStringColumn(cursor, columnName);
                            if (value.length() > 0)
                                nameValues.add(new NameValueItem(columnName, value));
                        }
                        cursor.close();
                    }
                }

                // A new instance is made per record, so each reply updates only its own row. These
                // instances have no listener, so they never call onDone.
                ServerSync serverSync = new ServerSync();
                serverSync
                        .setMode(action)
                        .setTableName(tableName)
                        .setExtraFields(nameValues)
                        .setIdField(new NameValueItem(tableName + "_id", recordId + ""))
                        .scheduleSend();
            }
        }
    }

    private void nextPage() {
        // Runs on the UI thread after each page. With 12 items, pages 0, 1 and 2 advance the
        // index. Then 15 <= 12 fails on the next check, and onDone is called.
        if (pageIndex * pageSize <= pendingItems.size()) {
            pageIndex++;
            runPage();
        } else if (listener != null) listener.onDone();
    }

    public void startSync() {
        // syncing is set before the checks, so it stays true when any check returns early.
        syncing = true;

        if (!AppUtils.isNetworkAvailable())
            return;
        // The storage check uses BaseActivity.currentActivity, which is also passed as the
        // worker's context.
        if (!AppUtils.hasStoragePermission(BaseActivity.currentActivity))
            return;
        if (!AccountManager.isLoggedIn())
            return;
        if (!PremiumStatus.isPremiumServer(G.getAppContext()))
            return;

        pendingItems.clear();
        new BackgroundTaskRunner(this::collectPendingItems, BaseActivity.currentActivity).setCallback(this::onItemsCollected);
    }

    /**
     * Returns silently when offline, logged out, not premium, or when idField is unset.
     * updateSentFlag builds its WHERE clause from idField.
     */
    public void scheduleSend() {
        if (!AppUtils.isNetworkAvailable())
            return;
        if (!AccountManager.isLoggedIn())
            return;
        if (!PremiumStatus.isPremiumServer(G.getAppContext()))
            return;
        if (idField == null)
            return;

        // sendToServer is posted to the main looper with a 200 ms delay, rather than being sent at
        // once.
        new Handler(Looper.getMainLooper())
                .postDelayed(this::sendToServer, 200);
    }

    /**
     * When offline, the chain stops here: no worker starts and nextPage is not reached.
     */
    void runPage() {
        if (!AppUtils.isNetworkAvailable())
            return;

        new BackgroundTaskRunner(this::prepareBatch, BaseActivity.currentActivity).setCallback(this::nextPage);
    }


    public ServerSync setMode(int action) {
        // 0, 1 and 2 map to the three action codes. Any other value leaves action as it was.
        switch (action) {
            case 0:
                this.action = "in5ert";
                break;
            case 1:
                this.action = "upd4te";
                break;
            case 2:
                this.action = "de1ete";
                break;
        }
        return this;
    }

    /**
     * The setters return this, so prepareBatch can chain them before calling scheduleSend.
     */
    public ServerSync setExtraFields(ArrayList<NameValueItem> extraFields) {
        this.extraFields = extraFields;
        return this;
    }

    public ServerSync setListener(SyncListener listener) {
        this.listener = listener;
        return this;
    }

    public ServerSync setIdField(NameValueItem idField) {
        this.idField = idField;
        return this;
    }

    public ServerSync setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }
}
