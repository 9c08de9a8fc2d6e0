package beltenor;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.data.backfromsale.BackFromSaleDb;

import cheque.ChequeDao;

import idgenerator.IdGenerator;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.fundacc.FundAccountHelper;

import deposit.DepositTable;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.buy.CustomerBuyDao;
import old.adinapp.supermarket.customer.customer.CustomerData;
import old.adinapp.supermarket.customer.pay.CustomerPay;
import old.adinapp.supermarket.product.category.CategoryDao;
import old.adinapp.supermarket.product.input.InputTable;
import old.adinapp.supermarket.product.output.OutputData;
import old.adinapp.supermarket.product.product.ProductUtils;
import old.adinapp.supermarket.seller.buy.SellerBuyStore;
import old.adinapp.supermarket.seller.pay.SellerPayDao;
import old.adinapp.supermarket.seller.seller.SellerDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import withdrawal.WithdrawalRepository;

import app.account.AccountManager;

import app.main.BaseActivity;
import app.main.NameValueItem;
import app.main.PremiumStatus;

import app.localdb.DatabaseSetup;
import app.localdb.RecordWriter;

/**
 * One instance carries the state of one sync: the wait dialog and its activity, the last and
 * current sync dates, the table arrays taken from the reply, the error and progress counters and
 * the hasData flag. The apply methods and the dialog helpers all share these fields, and
 * handleResponse clears the table arrays at the start of each reply, so one instance runs one sync
 * at a time.
 */
public class ShopDataSync {

    /**
     * Set only by showWaitDialog. While it stays null, updateStepProgress posts nothing, so
     * progress text appears only for syncs that opened the wait dialog.
     */
    Activity activity;
    /**
     * Stays null when startSync decided not to show a dialog; dismissDialog checks for that before
     * closing it.
     */
    Dialog waitDialog;
    /**
     * Description line of the wait dialog; showProgress rewrites it with the step counter after
     * each table.
     */
    TextView descText;
    /**
     * Per-user LastSync preference read by startSync and sent to the server as lastSyncDate.
     * handleResponse copies it into currentDate as a fallback, and applyAllTables writes it back
     * unchanged when any row failed to parse.
     */
    String lastSyncDate = "";

    /**
     * Value used when this user has no LastSync preference yet. When the stored date equals it,
     * startSync opens the wait dialog even if the caller did not ask for one.
     */
    static String DEFAULT_SYNC_DATE = "2019-01-20 20:00:00";

    /**
     * Becomes true as soon as applyAllTables finds any table array present in the reply, whether
     * or not its rows change anything; onSyncFinished passes it to the listener as the result.
     */
    boolean hasData = false;

    /**
     * One array per table key in the reply. handleResponse nulls all of them first and fills only
     * those keys that are present and not JSON null, so a null field means applyAllTables skips
     * that table.
     */
    JSONArray customerTb = null;
    JSONArray customerBuyTb = null;
    JSONArray customerPayTb = null;
    JSONArray backFromSaleTb = null;
    JSONArray sellerTb = null;
    JSONArray sellerBuyTb = null;
    JSONArray sellerPayTb = null;
    /**
     * Filled from the reply key back_from_buy, which, unlike the other keys, has no _tb suffix.
     */
    JSONArray backFromBuyTb = null;
    JSONArray productTb = null;
    JSONArray inputTb = null;
    JSONArray outputTb = null;
    JSONArray chequeTb = null;
    JSONArray costTb = null;
    JSONArray unusedTb = null;
    JSONArray fundAccTb = null;
    JSONArray depositTb = null;
    JSONArray withdrawalTb = null;
    /**
     * Number of rows whose JSON could not be read in the apply methods; reset at the start of
     * handleResponse. Any non-zero count keeps LastSync at its old value, so the next sync sends
     * the same lastSyncDate again.
     */
    int errorCount = 0;
    /**
     * Progress counter for the dialog; handleResponse sets it to 1 and applyAllTables passes it on
     * and increments it after each table step.
     */
    int stepIndex = 0;
    /**
     * Sync time to store as the new LastSync after a clean run: the reply's current_date if
     * present, otherwise the lastSyncDate that was sent.
     */
    String currentDate;

    /**
     * Receives the end result of a sync: false for a network error, a reply for another user or a
     * reply that cannot be parsed, and hasData after the tables were applied.
     */
    public interface SyncCallback {
        void onResult(boolean success);
    }

    /**
     * Static, so it is shared by all instances; setCallback on any instance replaces it, and
     * whichever listener was set last receives the results of every later sync.
     */
    public static SyncCallback listener;

    /**
     * Stores the default sync date under the current user's LastSync key. The next startSync then
     * sends that date and shows the wait dialog, because the stored value equals
     * DEFAULT_SYNC_DATE.
     */
    public static void resetLastSync() {
        G.getPrefs().edit().putString(AccountManager.getUserName(G.getAppContext()) + "LastSync", "2019-01-20 20:00:00").apply();
    }

    /**
     * Volley success path for the sync request. It resets the per-run state, parses the body,
     * drops a reply meant for another user, keeps each table array present in the reply and then
     * starts applyAllTables through BackgroundTaskRunner. Any exception thrown before that
     * hand-off, such as a body that is not a JSON object or a table key holding a non-array value,
     * ends the sync as failed through the catch below.
     */
    private void handleResponse(String response) {
        // Start of the apply phase; onSyncFinished logs the elapsed milliseconds from here.
        long startTime = System.currentTimeMillis();
        // Cleared before parsing so that errors counted in an earlier run on this instance cannot
        // keep LastSync from moving forward.
        errorCount = 0;
        Log.i("dcdscwerwersdds", "recive string = " + response);
        try {
            // Throws JSONException when the body is not a JSON object; that lands in the catch,
            // which reports failure and leaves LastSync unchanged.
            JSONObject data = new JSONObject(response);

            // Fallback for replies without current_date; after a clean run LastSync is then
            // rewritten with the same value it already had.
            currentDate = lastSyncDate;

            // Arrays from a previous run on this instance must not be applied again, so every
            // table field is cleared before the reply is read.
            customerTb = null;
            customerBuyTb = null;
            customerPayTb = null;
            backFromSaleTb = null;
            sellerTb = null;
            sellerBuyTb = null;
            sellerPayTb = null;
            productTb = null;
            inputTb = null;
            outputTb = null;
            chequeTb = null;
            costTb = null;
            unusedTb = null;
            fundAccTb = null;
            depositTb = null;
            withdrawalTb = null;
            backFromBuyTb = null;
            // A reply for a different user is dropped. The sync ends as failed: the listener is
            // called, the dialog is closed and ServerSync.syncing is cleared.
            if (!AccountManager.getUserName(G.getAppContext()).equals(AppUtils.getStringFromJson(data, "username"))) {
                // On this path ServerSync.syncing is cleared before the listener is called,
                // whereas onSyncFinished calls the listener first.
                ServerSync.syncing = false;
                if (listener != null)
                    listener.onResult(false);
                dismissDialog();
                return;
            }

            // org.json isNull is true both for a missing key and for an explicit JSON null, so
            // either case leaves the fallback date in place.
            if (!data.isNull("current_date"))
                currentDate = data.getString("current_date");

            Log.i("current_date", "current_date = " + currentDate);
            // Each table is taken only when its key holds a value. If a key holds something other
            // than an array, getJSONArray throws and the whole sync fails in the catch, even for
            // tables already read.
            if (!data.isNull("customer_tb"))
                customerTb = data.getJSONArray("customer_tb");
            if (!data.isNull("customer_buy_tb"))
                customerBuyTb = data.getJSONArray("customer_buy_tb");
            if (!data.isNull("customer_pay_tb"))
                customerPayTb = data.getJSONArray("customer_pay_tb");
            if (!data.isNull("seller_tb"))
                sellerTb = data.getJSONArray("seller_tb");
            if (!data.isNull("seller_buy_tb"))
                sellerBuyTb = data.getJSONArray("seller_buy_tb");
            if (!data.isNull("seller_pay_tb"))
                sellerPayTb = data.getJSONArray("seller_pay_tb");
            if (!data.isNull("product_tb"))
                productTb = data.getJSONArray("product_tb");
            if (!data.isNull("input_tb"))
                inputTb = data.getJSONArray("input_tb");
            if (!data.isNull("output_tb"))
                outputTb = data.getJSONArray("output_tb");
            if (!data.isNull("cheque_tb"))
                chequeTb = data.getJSONArray("cheque_tb");
            if (!data.isNull("cost_tb"))
                costTb = data.getJSONArray("cost_tb");
            if (!data.isNull("fund_acc_tb"))
                fundAccTb = data.getJSONArray("fund_acc_tb");
            if (!data.isNull("deposit_tb"))
                depositTb = data.getJSONArray("deposit_tb");
            // Withdrawals are read from the key withrawal_tb exactly as spelled; a reply using any
            // other spelling leaves withdrawalTb null and no withdrawals are applied.
            if (!data.isNull("withrawal_tb"))
                withdrawalTb = data.getJSONArray("withrawal_tb");
            if (!data.isNull("back_from_sale_tb"))
                backFromSaleTb = data.getJSONArray("back_from_sale_tb");
            if (!data.isNull("back_from_buy"))
                backFromBuyTb = data.getJSONArray("back_from_buy");

            // Progress starts at 1; applyAllTables makes 18 updateStepProgress calls, so the
            // counter shown runs from 1 to 18.
            stepIndex = 1;
            // applyAllTables is given to BackgroundTaskRunner together with
            // BaseActivity.currentActivity, and onSyncFinished is set as its callback with the
            // start time. The runner is created only after every table field has been filled,
            // because applyAllTables reads those fields directly, and ServerSync.syncing stays as
            // it was until the callback runs.
            new BackgroundTaskRunner(() -> applyAllTables(), BaseActivity.currentActivity).setCallback(() -> onSyncFinished(startTime));
        } catch (Exception e) {
            // Any exception while reading the reply ends here: the listener gets false, the dialog
            // closes and, since no table has been applied yet when parsing fails, LastSync keeps
            // its old value.
            ServerSync.syncing = false;
            Log.i("exeption3123", "error = " + e.getMessage());
            if (listener != null)
                listener.onResult(false);

            dismissDialog();
        }
    }

    /**
     * Volley failure path, for example a network error, a timeout or an error status. It mirrors
     * the failure exit of handleResponse and also lets AppUtils.showVolleyError present the error;
     * LastSync is not touched, so the next attempt sends the same date.
     */
    private void onError(VolleyError volleyError) {
        ServerSync.syncing = false;
        Log.i("dcdscwerwersd", "volleyError = " + volleyError.getMessage());
        if (listener != null)
            listener.onResult(false);

        // The error is shown to the user even when no wait dialog was opened.
        AppUtils.showVolleyError(volleyError);
        dismissDialog();
    }

    /**
     * Reports hasData, not errorCount, so a run in which some rows failed still reports true when
     * any table was present. The listener is called before ServerSync.syncing is cleared, so it
     * still sees the flag set.
     */
    private void onSyncFinished(long startTime) {
        if (listener != null)
            listener.onResult(hasData);

        ServerSync.syncing = false;
        dismissDialog();
        // Logs the milliseconds spent from the moment the reply arrived to the end of the apply
        // phase.
        Log.i("wrgwegwegwe", "" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Starts one sync. It returns without any callback when there is no network, no storage
     * permission, no logged-in user or no premium-server status, and it does not set
     * ServerSync.syncing itself; the request is sent only after all four checks pass. The listener
     * is called later from handleResponse, onError or onSyncFinished.
     */
    public void startSync(Activity activity, boolean showDialog) {

        if (!AppUtils.isNetworkAvailable())
            return;

        if (!AppUtils.hasStoragePermission(activity))
            return;

        if (!AccountManager.isLoggedIn())
            return;

        if (!PremiumStatus.isPremiumServer(G.getAppContext())) {
            return;
        }

        // The LastSync key is the user name followed by LastSync, so each account on the device
        // keeps its own sync point; the default applies when this user has never stored one.
        lastSyncDate = G.getPrefs().getString(AccountManager.getUserName(G.getAppContext()) + "LastSync", DEFAULT_SYNC_DATE);
        // A first sync always shows the blocking dialog; later ones show it only when the caller
        // asks, and without the dialog no progress is shown.
        if (lastSyncDate.equals(DEFAULT_SYNC_DATE) || showDialog) {
            showWaitDialog(activity);
        }

        // POST request whose body holds form fields; Volley routes the text reply to
        // handleResponse and any failure to onError.
        Request<String> request = new StringRequest(Request.Method.POST, "https://api.example/app/supermarket/API2.php", response -> handleResponse(response), error -> onError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Fixed form fields sent with every sync; only lastSyncDate, shop_code, username
                // and password vary between requests.
                params.put("charset", "utf8mb4");
                params.put("work", "add_date_to_device");
                params.put("action", "");
                params.put("lastSyncDate", lastSyncDate + "");
                params.put("shop_code", AccountManager.getStoreCode(G.getAppContext()));

                // User name and password go along on each request; handleResponse later checks
                // that the reply names the same user.
                params.put("username", AccountManager.getUserName(G.getAppContext()));
                params.put("password", AccountManager.getPassword(G.getAppContext()));
                return params;
            }
        };
        // Timeout of 300000 ms, that is five minutes, with zero retries and a backoff multiplier
        // of 1, so a slow reply is waited for once and a timeout goes straight to onError.
        request.setRetryPolicy(new DefaultRetryPolicy(300000, 0, 1.0F));
        // Queued through the application object with an empty tag.
        G.getInstance().addToQueue(request, "");
    }

    /**
     * Assigns the static listener through this and returns the instance so calls can be chained,
     * as in new ShopDataSync().setCallback(cb).startSync(activity, true).
     */
    public ShopDataSync setCallback(SyncCallback listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Applies the tables in a fixed order and then stores the new LastSync: products, stock inputs
     * and outputs, customers, their bills and payments, sales returns, sellers, their bills and
     * payments, purchase returns, cheques, costs, fund accounts, deposits and withdrawals. The
     * order matters for returns, because applyBackFromSale and applyBackFromBuy skip a row whose
     * bill or person is not stored yet, so those tables run after the bills and people they refer
     * to.
     */
    private void applyAllTables() {
        // A table counts toward hasData as soon as its array is present, even an empty one.
        if (productTb != null) {
            hasData = true;
            applyProducts(productTb);
        }

        // The step number is passed before stepIndex is incremented, so the first call shows 1 and
        // the counter then holds 2.
        updateStepProgress(stepIndex++);
        if (inputTb != null) {
            hasData = true;
            applyInputs(inputTb);
        }

        updateStepProgress(stepIndex++);
        if (outputTb != null) {
            hasData = true;
            applyOutputs(outputTb);
        }

        updateStepProgress(stepIndex++);

        // Customers are applied here and again after the payments. Rows whose id and last edit
        // time still match the stored pair are skipped on the second pass, while removal rows go
        // through removeCustomer again.
        if (customerTb != null) {
            hasData = true;
            applyCustomers(customerTb);
        }

        updateStepProgress(stepIndex++);

        if (customerBuyTb != null) {
            hasData = true;
            applyCustomerBuys(customerBuyTb);
        }

        updateStepProgress(stepIndex++);

        if (customerPayTb != null) {
            hasData = true;
            applyCustomerPays(customerPayTb);
        }

        updateStepProgress(stepIndex++);
        if (customerTb != null) {
            hasData = true;
            applyCustomers(customerTb);
        }

        updateStepProgress(stepIndex++);

        // Sales returns run only after customers and customer bills, because applyBackFromSale
        // requires both to be stored and not removed. Its rows that name a seller are passed to
        // applyBackFromBuy at this point, before the sellers and seller bills of this reply have
        // been applied, so such a row is skipped when its seller or seller bill arrives in this
        // same reply.
        if (backFromSaleTb != null) {
            hasData = true;
            applyBackFromSale(backFromSaleTb);
        }

        updateStepProgress(stepIndex++);

        if (sellerTb != null) {
            hasData = true;
            applySellers(sellerTb);
        }

        updateStepProgress(stepIndex++);

        if (sellerBuyTb != null) {
            hasData = true;
            applySellerBuys(sellerBuyTb);
        }

        updateStepProgress(stepIndex++);

        if (sellerPayTb != null) {
            hasData = true;
            applySellerPays(sellerPayTb);
        }

        updateStepProgress(stepIndex++);

        // Second pass over the seller array, in the same way as the repeated customer pass.
        if (sellerTb != null) {
            hasData = true;
            applySellers(sellerTb);
        }

        updateStepProgress(stepIndex++);

        // Purchase returns run after sellers and seller bills, which applyBackFromBuy requires to
        // be stored and not removed.
        if (backFromBuyTb != null) {
            hasData = true;
            applyBackFromBuy(backFromBuyTb);
        }

        updateStepProgress(stepIndex++);

        if (chequeTb != null) {
            hasData = true;
            applyCheques(chequeTb);
        }

        updateStepProgress(stepIndex++);

        if (costTb != null) {
            hasData = true;
            applyCosts(costTb);
        }

        updateStepProgress(stepIndex++);

        // Fund accounts are applied before deposits and withdrawals, whose totals are written into
        // fund_acc rows by fund_acc_id.
        if (fundAccTb != null) {
            hasData = true;
            applyFundAccounts(fundAccTb);
        }
        updateStepProgress(stepIndex++);

        if (depositTb != null) {
            hasData = true;
            applyDeposits(depositTb);
        }
        updateStepProgress(stepIndex++);

        if (withdrawalTb != null) {
            hasData = true;
            applyWithdrawals(withdrawalTb);
        }


        updateStepProgress(stepIndex++);
        // A run with errorCount 0 moves LastSync to currentDate; otherwise the old lastSyncDate is
        // stored again, so the next sync asks the server for the same range and failed rows can
        // come back. Rows skipped on purpose, such as returns whose bill is missing, do not count
        // as errors and do not hold LastSync back.
        if (errorCount == 0) {
            G.getPrefs().edit().putString(AccountManager.getUserName(G.getAppContext()) + "LastSync", currentDate).apply();
        } else {
            G.getPrefs().edit().putString(AccountManager.getUserName(G.getAppContext()) + "LastSync", lastSyncDate).apply();
        }
    }

    /**
     * Posts to the UI thread because the dialog's TextView may only be changed there; with no
     * dialog activity it does nothing. The step value is captured per call, so each posted update
     * shows its own number.
     */
    void updateStepProgress(int step) {
        if (activity != null) {
            activity.runOnUiThread(() -> showProgress(step));
        }
    }

    /**
     * Builds and shows the blocking download dialog and keeps the activity so that progress can be
     * posted to it. The dialog cannot be cancelled by back press or by a touch outside, so only
     * dismissDialog closes it.
     */
    public void showWaitDialog(Activity activity) {
        this.activity = activity;
        // Inflated without a parent; the window settings below decide the dialog's size.
        ViewGroup viewGroup = (ViewGroup) G.getLayoutInflater().inflate(R.layout.wait_download_popup, null);
        waitDialog = new Dialog(activity);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setContentView(viewGroup);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets only the inflated layout be seen.
        waitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtTitle = viewGroup.findViewById(R.id.txtTitle);
        descText = viewGroup.findViewById(R.id.txtDesc);
        txtTitle.setText(activity.getString(R.string.downloading));
        descText.setText(activity.getString(R.string.wait_finish));

        txtTitle.setVisibility(View.VISIBLE);
        descText.setVisibility(View.VISIBLE);

        // A failure while sizing the window is sent as a crash report and does not stop the dialog
        // from being shown.
        try {
            // Full screen width, height as the content needs, centred on screen.
            waitDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            waitDialog.getWindow().setGravity(Gravity.CENTER);
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        // For an activity that is finishing the dialog is not shown; waitDialog is still set, and
        // dismissDialog later ignores any error from closing it.
        if (!activity.isFinishing())
            waitDialog.show();

        // Fonts are applied to the dialog's views after it has been shown.
        AppUtils.applyFontsRecursive(viewGroup);
    }

    /**
     * Shows step as a fraction of the table count from ServerSync plus three. For example, with 15
     * table names the total is 18 and the seventh update reads 7 / 18. It runs only through
     * updateStepProgress, which has already checked that activity is set.
     */
    private void showProgress(int step) {
        int totalTables = ServerSync.getTableNames().length;
        int stepCount = totalTables + 3;
        if (descText != null)
            descText.setText(activity.getString(R.string.wait_finish) + "\n" + step + " / " + stepCount);
    }

    /**
     * Applies sales returns. A row naming a seller is handed to applyBackFromBuy and a removal
     * reverts the customer return; otherwise the row needs a live customer bill and customer, is
     * skipped when its id and edit time are already stored, is updated in place when only its id
     * is stored and is inserted when new. Only the insert branch changes the bill's item list and
     * amounts, the linked payment, the customer totals, the output row and the product's output
     * total, so an edited return that is already stored changes only its own row.
     */
    void applyBackFromSale(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);

                // local_id is the row's id in the local table; the same value is used as
                // back_from_sale_id below.
                String localId = AppUtils.getStringFromJson(data, "local_id");
                long customer_id = AppUtils.getLongFromJson(data, "customer_id");
                long seller_id = AppUtils.getLongFromJson(data, "seller_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                // Rows that carry a seller id are handed to applyBackFromBuy as a one-row array,
                // and this row is then skipped here.
                if (seller_id > 0) {
                    applyBackFromBuy(new JSONArray().put(data));
                    continue;
                }

                // Removal rows are reverted by id, then stamped with the modifying user and the
                // edit time, and the loop moves on without the existence checks below.
                if (removeEntry.equals("1")) {
                    if (customer_id > 0) {
                        BackFromSaleDb.revertCustomerBackFromSale(AppUtils.parseLongSafe(localId), false);
                    } else if (seller_id > 0) {
                        BackFromSaleDb.revertSellerBackFromSale(AppUtils.parseLongSafe(localId), false);
                    }
                    DatabaseSetup.setModifyByUser("back_from_sale", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("back_from_sale", localId, timeMilli);
                    continue;
                }

                // The remaining fields are read only for rows that are kept.
                long customer_buy_id = AppUtils.getLongFromJson(data, "customer_buy_id");
                long seller_buy_id = AppUtils.getLongFromJson(data, "seller_buy_id");
                long back_pay_status = AppUtils.getLongFromJson(data, "back_pay_status");
                long product_id = AppUtils.getLongFromJson(data, "product_id");
                double count = AppUtils.getDoubleFromJson(data, "count");
                double price = AppUtils.getDoubleFromJson(data, "price");
                String info = AppUtils.getStringFromJson(data, "info");
                String date_time = AppUtils.getStringFromJson(data, "date_time");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");


                ArrayList<NameValueItem> cb = new ArrayList<>();
                cb.add(new NameValueItem("customer_buy_id", customer_buy_id + ""));
                cb.add(new NameValueItem("remove", "0"));
                // A return whose customer bill is missing or removed is skipped without counting
                // an error, so it does not keep LastSync from moving forward.
                if (!RecordWriter.recordExists("customer_buy", cb)) {
                    Log.i("wefwefwe", "BackFromSale return 0");
                    continue;
                }

                ArrayList<NameValueItem> c = new ArrayList<>();
                c.add(new NameValueItem("customer_id", customer_id + ""));
                c.add(new NameValueItem("remove", "0"));
                // Same rule for the customer: it must be stored and not removed.
                if (!RecordWriter.recordExists("customer", c)) {
                    Log.i("wefwefwe", "BackFromSale return 1");
                    continue;
                }

                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("back_from_sale_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                // Same id with the same last edit time means this exact version is already stored,
                // so nothing is written. Example: a stored back_from_sale_id 12 with
                // last_edit_date 1700 and an incoming row 12 with timeMilli 1700 is skipped, while
                // timeMilli 1800 goes on to the update below.
                if (RecordWriter.recordExists("back_from_sale", list)) {
                    Log.i("wefwefwe", "BackFromSale return");
                    continue;
                }

                ArrayList<NameValueItem> backFromSaleChecked = new ArrayList<>();
                backFromSaleChecked.add(new NameValueItem("back_from_sale_id", localId));
                // The id exists with another edit time: the row's fields are overwritten and
                // is_send_to_server is set to 1, as on every row written from the server here;
                // bill, customer and stock totals are not recomputed in this branch.
                if (RecordWriter.recordExists("back_from_sale", backFromSaleChecked)) {
                    ArrayList<NameValueItem> updateBackFromSaleList = new ArrayList<>();
                    updateBackFromSaleList.add(new NameValueItem("customer_id", customer_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("customer_buy_id", customer_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_id", seller_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("count", count + ""));
                    updateBackFromSaleList.add(new NameValueItem("price", price + ""));
                    updateBackFromSaleList.add(new NameValueItem("product_id", product_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("date_time", date_time));
                    updateBackFromSaleList.add(new NameValueItem("back_pay_status", back_pay_status + ""));
                    updateBackFromSaleList.add(new NameValueItem("info", info));
                    updateBackFromSaleList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateBackFromSaleList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateBackFromSaleList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.updateRecordById("back_from_sale", updateBackFromSaleList, new NameValueItem("back_from_sale_id", localId), false);
                } else {
                    // A new return is inserted with its insert time and inserting user, and then
                    // its effect is carried into the bill, the payments, the customer, the output
                    // row and the product.
                    ArrayList<NameValueItem> updateBackFromSaleList = new ArrayList<>();
                    updateBackFromSaleList.add(new NameValueItem("back_from_sale_id", localId));
                    updateBackFromSaleList.add(new NameValueItem("customer_id", customer_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("customer_buy_id", customer_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_id", seller_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("count", count + ""));
                    updateBackFromSaleList.add(new NameValueItem("price", price + ""));
                    updateBackFromSaleList.add(new NameValueItem("product_id", product_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("date_time", date_time));
                    updateBackFromSaleList.add(new NameValueItem("back_pay_status", back_pay_status + ""));
                    updateBackFromSaleList.add(new NameValueItem("info", info));
                    updateBackFromSaleList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateBackFromSaleList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    updateBackFromSaleList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateBackFromSaleList.add(new NameValueItem("insert_by_user", inserByUser));
                    updateBackFromSaleList.add(new NameValueItem("is_send_to_server", "1"));
                    RecordWriter.insertRecord("back_from_sale", updateBackFromSaleList, false);

                    // Value of the return, count times price; for example 2 units at 1500 give
                    // 3000. When back_pay_status is 2, the same value is also taken off the paid
                    // amounts below.
                    double totalPay = count * price;
                    boolean payStatus = back_pay_status == 2;

                    // The bill's item list is a JSON array of items, each an array whose positions
                    // 0 to 3 are read as product id, name, count and price.
                    String customerShoppingList = CustomerBuyDao.getShoppingList(customer_buy_id + "");
                    JSONArray customerShoppingArray = new JSONArray();
                    double returnedCount = 0;
                    // A list that is null or shorter than two characters is not read, and the
                    // bill's list is then written back as an empty array.
                    if (customerShoppingList != null && customerShoppingList.length() > 1) {
                        try {
                            JSONArray array = new JSONArray(customerShoppingList);
                            for (int j = 0; j < array.length(); j++) {
                                JSONArray item = array.getJSONArray(j);
                                // returnedCount takes the count the bill listed for this product
                                // before the return; it stays 0 when the product is not on the
                                // bill. Example: the bill lists 5 units and 2 are returned, so the
                                // item is kept with count 3; returning all 5 leaves 0 and the item
                                // is dropped.
                                if (AppUtils.getLongFromArray(item, 0) == product_id) {
                                    returnedCount = AppUtils.getDoubleFromArray(item, 2);
                                    // the returned product stays in the list with its reduced count while any of it is left
                                    JSONArray reducedItem = new JSONArray();
                                    reducedItem.put("" + AppUtils.getLongFromArray(item, 0));
                                    reducedItem.put("" + AppUtils.getTrimmedString(item, 1));
                                    reducedItem.put("" + AppUtils.addDecimals(returnedCount, -count));
                                    reducedItem.put("" + AppUtils.getDoubleFromArray(item, 3));
                                    if (AppUtils.addDecimals(returnedCount, -count) > 0) {
                                        customerShoppingArray.put(reducedItem);
                                    }
                                } else {
                                    // Items for other products are copied unchanged.
                                    customerShoppingArray.put(item);
                                }
                            }
                        } catch (JSONException e) {
                            Log.i("dsfdsfdsfsdf", " recive error = " + e.getMessage());
                        }
                    }

                    // The bill's buy amount drops by the return value; for example a bill of 10000
                    // with a return of 3000 becomes 7000. With pay status 2 its pay amount drops
                    // by the same value.
                    ArrayList<NameValueItem> customerValues = new ArrayList<>();
                    customerValues.add(new NameValueItem("customer_shoping_list", customerShoppingArray.toString()));
                    customerValues.add(new NameValueItem("buy", "" + AppUtils.addDecimals(CustomerBuyDao.getBuyAmount("" + customer_buy_id), -totalPay)));
                    if (payStatus) {
                        customerValues.add(new NameValueItem("pay", "" + AppUtils.addDecimals(CustomerBuyDao.getPayAmount("" + customer_buy_id), -totalPay)));
                    }
                    RecordWriter.updateRecordById("customer_buy", customerValues, new NameValueItem("customer_buy_id", customer_buy_id + ""), false);
                    // The customer_pay row tied to this bill is reduced by the return value as
                    // well.
                    if (payStatus) {
                        ArrayList<NameValueItem> pvllist = new ArrayList<>();
                        pvllist.add(new NameValueItem("pay", "" + AppUtils.addDecimals(CustomerPay.getPayAmountByBuyId("" + customer_buy_id), -totalPay)));
                        RecordWriter.updateRecordById("customer_pay", pvllist, new NameValueItem("customer_buy_id", customer_buy_id + ""), false);
                    }

                    // getBuyPayOffs returns the customer's totals with buy at index 0, pay at
                    // index 1 and offs at index 2; the buy total always drops by the return value
                    // and the pay total only with pay status 2.
                    double[] customerTotal = CustomerData.getBuyPayOffs(customer_id);
                    CustomerData.setBuy(customer_id, AppUtils.addDecimals(customerTotal[0], -totalPay));
                    if (payStatus) {
                        CustomerData.setPay(customer_id, AppUtils.addDecimals(customerTotal[1], -totalPay));
                    }

                    if (payStatus) {
                        // The totals are read again after setPay. The bill-linked customer_pay row
                        // is written with its already-reduced amount, so it stays as set above.
                        customerTotal = CustomerData.getBuyPayOffs(customer_id);
                        ArrayList<NameValueItem> pvlb = new ArrayList<>();
                        pvlb.add(new NameValueItem("pay", "" + CustomerPay.getPayAmountByBuyId("" + customer_buy_id)));
                        RecordWriter.updateRecordById("customer_pay", pvlb, new NameValueItem("customer_buy_id", customer_buy_id + ""), false);
                    }

                    // Bill count minus returned count decides the output row: with 5 sold and 2
                    // returned the output row for this bill and product is set to 3, while 0 or
                    // less marks that row removed.
                    double originalSaleCount = count;
                    double inputTotal = AppUtils.addDecimals(returnedCount, -originalSaleCount);
                    if (inputTotal > 0) {
                        ArrayList<NameValueItem> outputTableValues = new ArrayList<>();
                        outputTableValues.add(new NameValueItem("output_count", inputTotal + ""));

                        ArrayList<NameValueItem> outputTableWhere = new ArrayList<>();
                        outputTableWhere.add(new NameValueItem("customer_buy_id", customer_buy_id + ""));
                        outputTableWhere.add(new NameValueItem("product_id", product_id + ""));

                        RecordWriter.updateRecord("output", outputTableValues, outputTableWhere, false);
                    } else {
                        ArrayList<NameValueItem> outputTableWhere = new ArrayList<>();
                        outputTableWhere.add(new NameValueItem("customer_buy_id", customer_buy_id + ""));
                        outputTableWhere.add(new NameValueItem("product_id", product_id + ""));
                        RecordWriter.markRemovedWhere("output", outputTableWhere, false);
                    }

                    // The product's output total drops by the returned count; for example 40 goes
                    // to 38 when 2 are returned.
                    ArrayList<NameValueItem> productTableValues = new ArrayList<>();
                    productTableValues.add(new NameValueItem("output", "" + AppUtils.addDecimals(ProductUtils.getOutputTotal(product_id + ""), -originalSaleCount)));
                    RecordWriter.updateRecordById("product", productTableValues, new NameValueItem("product_id", product_id + ""), false);
                }

            } catch (JSONException e) {
                // A row that cannot be read counts one error and the loop moves on to the next
                // row.
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies purchase returns to sellers, stored in the same back_from_sale table and keyed by
     * back_from_sale_id. It is called for the back_from_buy array and, one row at a time, for
     * sales-return rows that name a seller. The checks and branches match applyBackFromSale, with
     * the seller bill, seller_pay, the seller totals, the input row and the product's input total
     * in place of their customer-side counterparts.
     */
    void applyBackFromBuy(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);

                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                long seller_id = AppUtils.getLongFromJson(data, "seller_id");

                // Removal reverts the seller return only when a seller id is given; the row is
                // stamped either way.
                if (removeEntry.equals("1")) {
                    if (seller_id > 0) {
                        BackFromSaleDb.revertSellerBackFromSale(AppUtils.parseLongSafe(localId), false);
                    }
                    DatabaseSetup.setModifyByUser("back_from_sale", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("back_from_sale", localId, timeMilli);
                    continue;
                }

                long seller_buy_id = AppUtils.getLongFromJson(data, "seller_buy_id");
                long back_pay_status = AppUtils.getLongFromJson(data, "back_pay_status");
                long product_id = AppUtils.getLongFromJson(data, "product_id");
                double count = AppUtils.getDoubleFromJson(data, "count");
                double price = AppUtils.getDoubleFromJson(data, "price");
                String info = AppUtils.getStringFromJson(data, "info");
                String date_time = AppUtils.getStringFromJson(data, "date_time");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                ArrayList<NameValueItem> cb = new ArrayList<>();
                cb.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                cb.add(new NameValueItem("remove", "0"));
                // The seller bill must be stored and not removed, or the row is skipped without
                // counting an error.
                if (!RecordWriter.recordExists("seller_buy", cb)) {
                    Log.i("wefwefwe", "BackFromBuy return 0");
                    continue;
                }

                ArrayList<NameValueItem> s = new ArrayList<>();
                s.add(new NameValueItem("seller_id", seller_id + ""));
                s.add(new NameValueItem("remove", "0"));
                // The seller must be stored and not removed as well.
                if (!RecordWriter.recordExists("seller", s)) {
                    Log.i("wefwefwe", "BackFromBuy return 1");
                    continue;
                }

                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("back_from_sale_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                // Same id and same last edit time: this version is already stored.
                if (RecordWriter.recordExists("back_from_sale", list)) {
                    Log.i("wefwefwe", "BackFromBuy return");
                    continue;
                }

                ArrayList<NameValueItem> backFromSaleChecked = new ArrayList<>();
                backFromSaleChecked.add(new NameValueItem("back_from_sale_id", localId));
                // Known id with another edit time: only the row's own fields are overwritten;
                // bill, seller and stock totals are left as they are.
                if (RecordWriter.recordExists("back_from_sale", backFromSaleChecked)) {
                    ArrayList<NameValueItem> updateBackFromSaleList = new ArrayList<>();
                    updateBackFromSaleList.add(new NameValueItem("seller_id", seller_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("count", count + ""));
                    updateBackFromSaleList.add(new NameValueItem("price", price + ""));
                    updateBackFromSaleList.add(new NameValueItem("product_id", product_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("date_time", date_time));
                    updateBackFromSaleList.add(new NameValueItem("back_pay_status", back_pay_status + ""));
                    updateBackFromSaleList.add(new NameValueItem("info", info));
                    updateBackFromSaleList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateBackFromSaleList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateBackFromSaleList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.updateRecordById("back_from_sale", updateBackFromSaleList, new NameValueItem("back_from_sale_id", localId), false);
                } else {
                    ArrayList<NameValueItem> updateBackFromSaleList = new ArrayList<>();
                    updateBackFromSaleList.add(new NameValueItem("back_from_sale_id", localId));
                    updateBackFromSaleList.add(new NameValueItem("seller_id", seller_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("count", count + ""));
                    updateBackFromSaleList.add(new NameValueItem("price", price + ""));
                    updateBackFromSaleList.add(new NameValueItem("product_id", product_id + ""));
                    updateBackFromSaleList.add(new NameValueItem("date_time", date_time));
                    updateBackFromSaleList.add(new NameValueItem("back_pay_status", back_pay_status + ""));
                    updateBackFromSaleList.add(new NameValueItem("info", info));
                    updateBackFromSaleList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateBackFromSaleList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    updateBackFromSaleList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateBackFromSaleList.add(new NameValueItem("insert_by_user", inserByUser));
                    updateBackFromSaleList.add(new NameValueItem("is_send_to_server", "1"));
                    RecordWriter.insertRecord("back_from_sale", updateBackFromSaleList, false);


                    // Return value as count times price; pay status 2 also reduces the paid
                    // amounts below.
                    double totalPay = count * price;
                    boolean payStatus = back_pay_status == 2;

                    // Seller bill item list, read with the same four positions as a customer bill
                    // list: product id, name, count and price.
                    String sellerShoppingList = SellerBuyStore.getShoppingList(seller_buy_id + "");
                    JSONArray sellerShoppingArray = new JSONArray();
                    double returnedCount = 0;
                    if (sellerShoppingList != null && sellerShoppingList.length() > 1) {
                        try {
                            JSONArray array = new JSONArray(sellerShoppingList);
                            for (int j = 0; j < array.length(); j++) {
                                JSONArray item = array.getJSONArray(j);
                                if (AppUtils.getLongFromArray(item, 0) != product_id) {
                                    sellerShoppingArray.put(item);
                                    continue;
                                }
                                // Count the seller bill held for the returned product; for example
                                // 10 bought and 4 returned keep the item with 6, while returning
                                // all 10 drops it.
                                returnedCount = AppUtils.getDoubleFromArray(item, 2);
                                // the returned product stays in the list with its reduced count while any of it is left
                                JSONArray reducedItem = new JSONArray();
                                reducedItem.put("" + AppUtils.getLongFromArray(item, 0));
                                reducedItem.put("" + AppUtils.getTrimmedString(item, 1));
                                reducedItem.put("" + AppUtils.addDecimals(returnedCount, -count));
                                reducedItem.put("" + AppUtils.getDoubleFromArray(item, 3));
                                if (AppUtils.addDecimals(returnedCount, -count) > 0) {
                                    sellerShoppingArray.put(reducedItem);
                                }
                            }
                        } catch (JSONException e) {
                            Log.i("dsfdsfdsfsdf", " recive error = " + e.getMessage());
                        }
                    }

                    ArrayList<NameValueItem> sellerValues = new ArrayList<>();
                    sellerValues.add(new NameValueItem("seller_shoping_list", sellerShoppingArray.toString()));
                    // The seller bill's buy amount drops by the return value, and its pay amount
                    // too when pay status is 2.
                    sellerValues.add(new NameValueItem("buy", "" + AppUtils.addDecimals(SellerBuyStore.getBuyAmount("" + seller_buy_id), -totalPay)));
                    if (payStatus) {
                        sellerValues.add(new NameValueItem("pay", "" + AppUtils.addDecimals(SellerBuyStore.getPayAmount("" + seller_buy_id), -totalPay)));
                    }
                    RecordWriter.updateRecordById("seller_buy", sellerValues, new NameValueItem("seller_buy_id", seller_buy_id + ""), false);
                    if (payStatus) {
                        ArrayList<NameValueItem> spvlb = new ArrayList<>();
                        // The seller_pay row linked to this seller bill is reduced by the return
                        // value.
                        spvlb.add(new NameValueItem("pay", "" + AppUtils.addDecimals(SellerPayDao.getPayTotalByBuyId("" + seller_buy_id), -totalPay)));
                        RecordWriter.updateRecordById("seller_pay", spvlb, new NameValueItem("seller_buy_id", seller_buy_id + ""), false);
                    }
                    // getSellerTotals gives the seller's buy at index 0, pay at index 1 and offs
                    // at index 2.
                    double[] totalIncome = SellerDb.getSellerTotals(seller_id);
                    SellerDb.updateBuyTotal(seller_id, AppUtils.addDecimals(totalIncome[0], -totalPay));
                    if (payStatus) {
                        SellerDb.updatePayTotal(seller_id, AppUtils.addDecimals(totalIncome[1], -totalPay));
                    }
                    if (payStatus) {
                        // As on the customer side, the totals are re-read after updatePayTotal.
                        // The bill-linked seller_pay row is written with its already-reduced pay.
                        totalIncome = SellerDb.getSellerTotals(seller_id);
                        ArrayList<NameValueItem> spvlb = new ArrayList<>();
                        spvlb.add(new NameValueItem("pay", "" + SellerPayDao.getPayTotalByBuyId("" + seller_buy_id)));
                        RecordWriter.updateRecordById("seller_pay", spvlb, new NameValueItem("seller_buy_id", seller_buy_id + ""), false);
                    }

                    double originalSaleCount = count;
                    // Bill count minus returned count: a positive rest becomes the new count of
                    // the input row for this bill and product, and 0 or less marks that input row
                    // removed. Example: 10 bought and 4 returned set the input to 6.
                    double difference = AppUtils.addDecimals(returnedCount, -originalSaleCount);
                    if (difference > 0) {
                        ArrayList<NameValueItem> inputTableValues = new ArrayList<>();
                        inputTableValues.add(new NameValueItem("input", difference + ""));

                        ArrayList<NameValueItem> inputTableWhere = new ArrayList<>();
                        inputTableWhere.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                        inputTableWhere.add(new NameValueItem("product_id", product_id + ""));

                        RecordWriter.updateRecord("input", inputTableValues, inputTableWhere, false);
                    } else {
                        ArrayList<NameValueItem> inputTableWhere = new ArrayList<>();
                        inputTableWhere.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                        inputTableWhere.add(new NameValueItem("product_id", product_id + ""));
                        RecordWriter.markRemovedWhere("input", inputTableWhere, false);
                    }

                    ArrayList<NameValueItem> productTableValues = new ArrayList<>();
                    // The product's input total drops by the returned count, for example from 50
                    // to 46 when 4 are returned.
                    productTableValues.add(new NameValueItem("input", "" + AppUtils.addDecimals(ProductUtils.getInputTotal(product_id + ""), -originalSaleCount)));
                    RecordWriter.updateRecordById("product", productTableValues, new NameValueItem("product_id", product_id + ""), false);
                }

            } catch (JSONException e) {
                // Unreadable row: one more error, then the next row.
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }


    /**
     * Applies cheques. Besides the removal, duplicate, update and insert branches it also skips a
     * row whose edit time is older than the one stored locally, so a later local edit is kept. The
     * update branch writes every field except fund_acc_id and the insert-only fields, so a
     * cheque's fund account is set only when it is first inserted.
     */
    void applyCheques(JSONArray orgData) {
        Log.i("wefwefwecheque", "cheque json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);

                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    // Removal goes through ChequeDao and is then stamped like the other tables.
                    ChequeDao.deleteFromServer(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("cheque", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("cheque", localId, timeMilli);
                    continue;
                }

                String cheque_number = AppUtils.getStringFromJson(data, "cheque_number");
                String bank_name = AppUtils.getStringFromJson(data, "bank_name");
                String receiver_name = AppUtils.getStringFromJson(data, "receiver_name");
                String payer_name = AppUtils.getStringFromJson(data, "payer_name");
                String customer_id = AppUtils.getStringFromJson(data, "customer_id");
                String seller_id = AppUtils.getStringFromJson(data, "seller_id");
                String fund_acc_id = AppUtils.getStringFromJson(data, "fund_acc_id");
                String pay_for = AppUtils.getStringFromJson(data, "pay_for");
                String type = AppUtils.getStringFromJson(data, "type");
                String transaction_type = AppUtils.getStringFromJson(data, "transaction_type");
                String transaction_id = AppUtils.getStringFromJson(data, "transaction_id");
                double cheque_price = AppUtils.getDoubleFromJson(data, "cheque_price");
                String received_date = AppUtils.getStringFromJson(data, "received_date");
                String due_date = AppUtils.getStringFromJson(data, "due_date");
                long is_passed = AppUtils.getLongFromJson(data, "is_passed");
                String info = AppUtils.getStringFromJson(data, "info");
                String alert_days = AppUtils.getStringFromJson(data, "alert_days");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                // Same id and same last edit time: already stored.
                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("cheque_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                if (RecordWriter.recordExists("cheque", list)) {
                    Log.i("wefwefwe", "cheque  return");
                    continue;
                }

                // Incoming and stored edit times are compared as numbers: an incoming 1000 against
                // a stored 2000 is skipped, while 2000 against 1000 goes on to be written.
                long tLastEditDate = AppUtils.parseLongSafe(timeMilli);
                long dLastEditDate = ChequeDao.getLastEditDate(localId);
                if (tLastEditDate < dLastEditDate) {
                    continue;
                }

                ArrayList<NameValueItem> backFromSaleChecked = new ArrayList<>();
                backFromSaleChecked.add(new NameValueItem("cheque_id", localId));
                // Known id with a newer edit time: fields are overwritten in place.
                if (RecordWriter.recordExists("cheque", backFromSaleChecked)) {
                    ArrayList<NameValueItem> updateChequeList = new ArrayList<>();
                    updateChequeList.add(new NameValueItem("cheque_number", cheque_number));
                    updateChequeList.add(new NameValueItem("bank_name", bank_name));
                    updateChequeList.add(new NameValueItem("receiver_name", "" + receiver_name));
                    updateChequeList.add(new NameValueItem("payer_name", "" + payer_name));
                    updateChequeList.add(new NameValueItem("customer_id", "" + customer_id));
                    updateChequeList.add(new NameValueItem("seller_id", "" + seller_id));
                    updateChequeList.add(new NameValueItem("pay_for", pay_for));
                    updateChequeList.add(new NameValueItem("type", type));
                    updateChequeList.add(new NameValueItem("transaction_type", transaction_type));
                    updateChequeList.add(new NameValueItem("transaction_id", transaction_id));
                    updateChequeList.add(new NameValueItem("cheque_price", "" + cheque_price));
                    updateChequeList.add(new NameValueItem("received_date", received_date));
                    updateChequeList.add(new NameValueItem("due_date", due_date));
                    updateChequeList.add(new NameValueItem("is_passed", "" + is_passed));
                    updateChequeList.add(new NameValueItem("info", info));
                    updateChequeList.add(new NameValueItem("received_date", received_date));
                    updateChequeList.add(new NameValueItem("alert_days", alert_days));

                    updateChequeList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateChequeList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateChequeList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.updateRecordById("cheque", updateChequeList, new NameValueItem("cheque_id", localId), false);
                } else {

                    // New cheque: inserted with its fund account, insert time and inserting user.
                    ArrayList<NameValueItem> updateChequeList = new ArrayList<>();
                    updateChequeList.add(new NameValueItem("cheque_id", localId));
                    updateChequeList.add(new NameValueItem("cheque_number", cheque_number));
                    updateChequeList.add(new NameValueItem("bank_name", bank_name));
                    updateChequeList.add(new NameValueItem("receiver_name", "" + receiver_name));
                    updateChequeList.add(new NameValueItem("payer_name", "" + payer_name));
                    updateChequeList.add(new NameValueItem("customer_id", "" + customer_id));
                    updateChequeList.add(new NameValueItem("seller_id", "" + seller_id));
                    updateChequeList.add(new NameValueItem("fund_acc_id", "" + fund_acc_id));
                    updateChequeList.add(new NameValueItem("pay_for", pay_for));
                    updateChequeList.add(new NameValueItem("type", type));
                    updateChequeList.add(new NameValueItem("transaction_type", transaction_type));
                    updateChequeList.add(new NameValueItem("transaction_id", transaction_id));
                    updateChequeList.add(new NameValueItem("cheque_price", "" + cheque_price));
                    updateChequeList.add(new NameValueItem("received_date", received_date));
                    updateChequeList.add(new NameValueItem("due_date", due_date));
                    updateChequeList.add(new NameValueItem("is_passed", "" + is_passed));
                    updateChequeList.add(new NameValueItem("info", info));
                    updateChequeList.add(new NameValueItem("received_date", received_date));
                    updateChequeList.add(new NameValueItem("alert_days", alert_days));

                    updateChequeList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateChequeList.add(new NameValueItem("insert_by_user", inserByUser));
                    updateChequeList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateChequeList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    updateChequeList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.insertRecord("cheque", updateChequeList, false);
                }

            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies cost entries with the same steps as cheques: removal through IdGenerator, a skip for
     * an already stored version, a skip when the stored edit time is later, then update or insert.
     * The cost_name key is stored in the name column.
     */
    void applyCosts(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);

                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    // Removal of a cost goes through IdGenerator.deleteFromServer, then the row is
                    // stamped with user and edit time.
                    IdGenerator.deleteFromServer(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("cost", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("cost", localId, timeMilli);
                    continue;
                }

                String name = AppUtils.getStringFromJson(data, "cost_name");
                String type = AppUtils.getStringFromJson(data, "type");
                double price = AppUtils.getDoubleFromJson(data, "price");
                String add_date = AppUtils.getStringFromJson(data, "add_date");
                String from_date = AppUtils.getStringFromJson(data, "from_date");
                String to_date = AppUtils.getStringFromJson(data, "to_date");
                String pay_from = AppUtils.getStringFromJson(data, "pay_from");
                String pay_from_id = AppUtils.getStringFromJson(data, "pay_from_id");
                String info = AppUtils.getStringFromJson(data, "info");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("cost_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                if (RecordWriter.recordExists("cost", list)) {
                    Log.i("wefwefwe", "cost return");
                    continue;
                }

                // The stored edit time wins only when it is later; an incoming row with an equal
                // or later time is applied.
                long tLastEditDate = AppUtils.parseLongSafe(timeMilli);
                long dLastEditDate = IdGenerator.getLastEditDate(localId);
                if (tLastEditDate < dLastEditDate) {
                    continue;
                }

                ArrayList<NameValueItem> backFromSaleChecked = new ArrayList<>();
                backFromSaleChecked.add(new NameValueItem("cost_id", localId));
                // Known id: every column except the insert-only ones is overwritten.
                if (RecordWriter.recordExists("cost", backFromSaleChecked)) {
                    ArrayList<NameValueItem> updateCostList = new ArrayList<>();
                    updateCostList.add(new NameValueItem("name", name));
                    updateCostList.add(new NameValueItem("price", price + ""));
                    updateCostList.add(new NameValueItem("add_date", add_date));
                    updateCostList.add(new NameValueItem("from_date", from_date));
                    updateCostList.add(new NameValueItem("to_date", to_date));
                    updateCostList.add(new NameValueItem("pay_from", pay_from));
                    updateCostList.add(new NameValueItem("pay_from_id", pay_from_id));
                    updateCostList.add(new NameValueItem("info", info));
                    updateCostList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateCostList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateCostList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.updateRecordById("cost", updateCostList, new NameValueItem("cost_id", localId), false);
                } else {

                    // New cost row, with insert time and inserting user.
                    ArrayList<NameValueItem> updateCostList = new ArrayList<>();
                    updateCostList.add(new NameValueItem("cost_id", localId));
                    updateCostList.add(new NameValueItem("name", name));
                    updateCostList.add(new NameValueItem("price", price + ""));
                    updateCostList.add(new NameValueItem("add_date", add_date));
                    updateCostList.add(new NameValueItem("from_date", from_date));
                    updateCostList.add(new NameValueItem("to_date", to_date));
                    updateCostList.add(new NameValueItem("pay_from", pay_from));
                    updateCostList.add(new NameValueItem("pay_from_id", pay_from_id));
                    updateCostList.add(new NameValueItem("info", info));
                    updateCostList.add(new NameValueItem("last_edit_date", timeMilli));
                    updateCostList.add(new NameValueItem("modify_by_user", modifyByUser));
                    updateCostList.add(new NameValueItem("insert_by_user", inserByUser));
                    updateCostList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    updateCostList.add(new NameValueItem("is_send_to_server", "1"));

                    RecordWriter.insertRecord("cost", updateCostList, false);
                }

            } catch (JSONException e) {
                // A row that cannot be read counts one error and the rest of the array is still
                // applied.
                Log.i("dcdscwerwersd12", "error = " + e);
                errorCount++;
            }
        }
    }

    /**
     * Applies customer bills. A removal deletes the bill through CustomerBuyDao. A new bill is
     * inserted, its buy and offs amounts are added to the customer's totals, and each item on its
     * list becomes an output row that raises the product's output total. A changed bill is
     * overwritten, the customer's buy and offs totals move by the difference from the stored bill,
     * and the old and new item lists are compared to insert, update or remove output rows. The
     * bill's pay amount is stored on the bill but does not change the customer's pay total here.
     */
    void applyCustomerBuys(JSONArray orgData) {
        Log.i("wefwefwe", "customer buy json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            // Unlike the other tables, a row that is not a JSON object does not count toward
            // errorCount here. The loop goes on with data still null, and what the AppUtils getters
            // do with null decides what happens next.
            JSONObject data = null;
            try {
                data = (JSONObject) orgData.get(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // customer_id is read for every row because deleteBuy is given both the customer id
            // and the bill id.
            String localId = AppUtils.getStringFromJson(data, "local_id");
            String removeEntry = AppUtils.getStringFromJson(data, "remove");
            String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
            long customer_id = AppUtils.getLongFromJson(data, "customer_id");
            String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

            // A removal row does not reach the duplicate check, so it is applied again each time
            // the server sends it.
            if (removeEntry.equals("1")) {
                CustomerBuyDao.deleteBuy(customer_id + "", localId, false);
                DatabaseSetup.setModifyByUser("customer_buy", AppUtils.parseLongSafe(localId), modifyByUser);
                DatabaseSetup.setLastEditDate("customer_buy", localId, timeMilli);
            } else {
                String name = AppUtils.getStringFromJson(data, "name");
                double buy = AppUtils.getDoubleFromJson(data, "buy");
                double pay = AppUtils.getDoubleFromJson(data, "pay");
                double off = AppUtils.getDoubleFromJson(data, "off");
                String info = AppUtils.getStringFromJson(data, "info");
                String cheque = AppUtils.getStringFromJson(data, "cheque");
                // The bill's item list arrives as text under the key list and is stored in the
                // customer_shoping_list column.
                String shoppingList = AppUtils.getStringFromJson(data, "list");
                String date = AppUtils.getStringFromJson(data, "date");
                String time = AppUtils.getStringFromJson(data, "time");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("customer_buy_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                // Same bill id with the same last edit time: already stored, next row.
                if (RecordWriter.recordExists("customer_buy", list)) {
                    Log.i("wefwefwe", "customer buy return");
                    continue;
                }

                // List and info text can arrive with "&quot" in place of a double quote. It is
                // turned back into a real quote before the list is parsed as JSON.
                if (shoppingList.length() > 0 && shoppingList.contains("&quot"))
                    shoppingList = shoppingList.replace("&quot", "\"");

                if (info.length() > 0 && info.contains("&quot"))
                    info = info.replace("&quot", "\"");

                ArrayList<NameValueItem> customerBuyChecked = new ArrayList<>();
                customerBuyChecked.add(new NameValueItem("customer_buy_id", localId));
                if (RecordWriter.recordExists("customer_buy", customerBuyChecked)) {
                    // Reads the stored bill before it is overwritten; the loop keeps the values of
                    // the last matching row. These old amounts and the old list drive every delta
                    // below.
                    Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_buy WHERE customer_buy_id = ?", new String[]{String.valueOf(localId)});
                    double oldBuy = 0;
                    double oldOff = 0;
                    String oldShoppingList = "";
                    while (cursor.moveToNext()) {
                        oldBuy = AppUtils.getDoubleColumn(cursor, "buy");
                        double oldPay = AppUtils.getDoubleColumn(cursor, "pay");
                        // The stored discount sits in the offs column and is read to compute the
                        // change in the customer's offs total.
                        oldOff = AppUtils.getDoubleColumn(cursor, "offs");
                        oldShoppingList = AppUtils.getStringColumn(cursor, "customer_shoping_list");
                    }
                    cursor.close();

                    ArrayList<NameValueItem> customerBuyList = new ArrayList<>();
                    customerBuyList.add(new NameValueItem("customer_id", customer_id + ""));
                    customerBuyList.add(new NameValueItem("name", name));
                    customerBuyList.add(new NameValueItem("buy", buy + ""));
                    customerBuyList.add(new NameValueItem("pay", pay + ""));
                    customerBuyList.add(new NameValueItem("offs", off + ""));
                    customerBuyList.add(new NameValueItem("cheque", cheque + ""));
                    customerBuyList.add(new NameValueItem("customer_shoping_list", shoppingList));
                    customerBuyList.add(new NameValueItem("info", info));
                    customerBuyList.add(new NameValueItem("customer_buy_date", date));
                    customerBuyList.add(new NameValueItem("customer_buy_time", time));
                    customerBuyList.add(new NameValueItem("last_edit_date", timeMilli));
                    customerBuyList.add(new NameValueItem("is_send_to_server", "1"));
                    customerBuyList.add(new NameValueItem("modify_by_user", modifyByUser));
                    // The stored bill is overwritten with the incoming values; its insert time and
                    // inserting user are kept.
                    RecordWriter.updateRecordById("customer_buy", customerBuyList, new NameValueItem("customer_buy_id", localId), false);

                    // The customer's buy total moves by new minus old bill amount, passed as
                    // total, buy and -oldBuy; with a total of 50000, an old bill of 8000 and a new
                    // one of 10000 the sum is 52000. The offs total moves the same way.
                    double[] customerTotal = CustomerData.getBuyPayOffs(customer_id);
                    double newBuy = AppUtils.addThreeDecimals(customerTotal[0], buy, -oldBuy);
                    CustomerData.setBuy(customer_id, newBuy);
                    double newOffs = AppUtils.addThreeDecimals(customerTotal[2], off, -oldOff);
                    CustomerData.setOffs(customer_id, newOffs);

                    JSONArray customerShoppingOld = null;
                    JSONArray shoppingLocalDB = null;
                    // A stored list that fails to parse is treated as empty below, so every item
                    // of the new list then counts as added.
                    try {
                        customerShoppingOld = new JSONArray(oldShoppingList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        shoppingLocalDB = new JSONArray(shoppingList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An incoming list that fails to parse is treated as empty, so every stored
                    // item then counts as removed.
                    if (shoppingLocalDB == null)
                        shoppingLocalDB = new JSONArray();

                    if (customerShoppingOld == null)
                        customerShoppingOld = new JSONArray();
                    ArrayList<AppUtils.ListItem> olds = new ArrayList<>();
                    ArrayList<AppUtils.ListItem> news = new ArrayList<>();

                    // Both lists are turned into ListItems: id from position 0, trimmed name from
                    // 1, count from 2 and price from 3.
                    for (int k = 0; k < shoppingLocalDB.length(); k++) {
                        JSONArray item = AppUtils.getJsonArrayAt(shoppingLocalDB, k);
                        long id = AppUtils.getLongFromArray(item, 0);
                        String name1 = AppUtils.getTrimmedString(item, 1);
                        double count = AppUtils.getDoubleFromArray(item, 2);
                        double price = AppUtils.getDoubleFromArray(item, 3);
                        AppUtils.ListItem li = new AppUtils.ListItem();
                        li.label = name1;
                        li.valueA = count;
                        li.id = id;
                        li.valueB = price;
                        news.add(li);
                    }
                    for (int k = 0; k < customerShoppingOld.length(); k++) {
                        JSONArray item = AppUtils.getJsonArrayAt(customerShoppingOld, k);
                        long id = AppUtils.getLongFromArray(item, 0);
                        String name1 = AppUtils.getTrimmedString(item, 1);
                        double count = AppUtils.getDoubleFromArray(item, 2);
                        double price = AppUtils.getDoubleFromArray(item, 3);
                        AppUtils.ListItem li = new AppUtils.ListItem();
                        li.id = id;
                        li.label = name1;
                        li.valueA = count;
                        li.valueB = price;
                        olds.add(li);
                    }

                    // Output rows take the bill's date and time.
                    String customerBuyDate = date;
                    String customerBuyTime = time;

                    // When the lists differ, three passes bring the output rows and product totals
                    // in line: new products are added, products on both lists are updated and
                    // products only on the old list are removed.
                    if (!shoppingLocalDB.equals(customerShoppingOld)) {
                        for (AppUtils.ListItem item : news) {
                            long productId = item.id;
                            double count = item.valueA;
                            double price = item.valueB;
                            // Product not on the stored list: a new output row is inserted for
                            // this bill and the product's output total grows by the count; for
                            // example a total of 10 and a count of 3 give 13.
                            if (!AppUtils.containsId(olds, productId)) {
                                ArrayList<NameValueItem> outputValues = new ArrayList<>();
                                outputValues.add(new NameValueItem("info", G.getAppContext().getString(R.string.relative_to_buy) + "\"" + name + "\""));
                                outputValues.add(new NameValueItem("output_date", customerBuyDate));
                                outputValues.add(new NameValueItem("sell_price", price + ""));
                                outputValues.add(new NameValueItem("output_time", customerBuyTime));
                                outputValues.add(new NameValueItem("output_count", count + ""));
                                outputValues.add(new NameValueItem("product_id", productId + ""));
                                outputValues.add(new NameValueItem("customer_buy_id", "" + localId));
                                outputValues.add(new NameValueItem("modify_by_user", "" + modifyByUser));
                                outputValues.add(new NameValueItem("insert_by_user", inserByUser));
                                RecordWriter.insertRecord("output", outputValues, false);
                                double oldProductCount = ProductUtils.getOutputTotal(productId + "");
                                ProductUtils.updateOutputTotal(productId, oldProductCount + count);
                            }
                        }

                        for (AppUtils.ListItem item : news) {
                            String name1 = item.label;
                            double count = item.valueA;
                            long productId = item.id;
                            double price = item.valueB;
                            // Product on both lists: the output row gets the new count and price,
                            // its last_edit_date is set to 0, and the product total moves by new
                            // minus old count; with a total of 20, old count 4 and new count 6 it
                            // becomes 22.
                            if (AppUtils.containsId(olds, productId)) {
                                // When the same product id is in both lists, its old count is
                                // found by matching product ids.
                                double oldCount = 0;
                                for (AppUtils.ListItem oldItem : olds) {
                                    if (oldItem.id == productId) {
                                        oldCount = oldItem.valueA;
                                    }
                                }
                                ArrayList<NameValueItem> outputValues = new ArrayList<>();
                                outputValues.add(new NameValueItem("output_count", count + ""));
                                outputValues.add(new NameValueItem("sell_price", price + ""));
                                outputValues.add(new NameValueItem("modify_by_user", "" + modifyByUser));
                                outputValues.add(new NameValueItem("last_edit_date", "0"));

                                ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                                outputWhere.add(new NameValueItem("customer_buy_id", "" + localId));
                                outputWhere.add(new NameValueItem("product_id", productId + ""));
                                RecordWriter.updateRecord("output", outputValues, outputWhere, false);
                                double oldProductCount = ProductUtils.getOutputTotal(productId + "");
                                ProductUtils.updateOutputTotal(productId, AppUtils.addThreeDecimals(oldProductCount, -oldCount, count));
                            }
                        }

                        // Product only on the stored list: its output row for this bill is marked
                        // removed and the product total drops by the old count, for example from
                        // 15 to 12 for a count of 3.
                        for (AppUtils.ListItem item : olds) {
                            String name1 = item.label;
                            double count = item.valueA;
                            long productId = item.id;
                            if (!AppUtils.containsId(news, productId)) {
                                ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                                outputWhere.add(new NameValueItem("customer_buy_id", "" + localId));
                                outputWhere.add(new NameValueItem("product_id", productId + ""));
                                RecordWriter.markRemovedWhere("output", outputWhere, false);
                                double oldProductCount = ProductUtils.getOutputTotal(productId + "");
                                ProductUtils.updateOutputTotal(productId, AppUtils.addDecimals(oldProductCount, -count));
                            }
                        }
                    } else {
                        try {
                            for (AppUtils.ListItem item : news) {
                                long productId = item.id;
                                if (AppUtils.containsId(olds, productId)) {
                                    ArrayList<NameValueItem> outputValues = new ArrayList<>();
                                    outputValues.add(new NameValueItem("output_date", customerBuyDate + ""));
                                    outputValues.add(new NameValueItem("output_time", customerBuyTime));
                                    outputValues.add(new NameValueItem("is_send_to_server", "1"));

                                    ArrayList<NameValueItem> outputWhere = new ArrayList<>();
                                    outputWhere.add(new NameValueItem("product_id", productId + ""));
                                    outputWhere.add(new NameValueItem("customer_buy_id", "" + localId));
                                    RecordWriter.updateRecord("output", outputValues, outputWhere, false);
                                }
                            }
                        } catch (Exception e) {
                            // A failure while refreshing dates is logged, and the bill still
                            // counts as applied.
                            Log.i("dcdscwerwersd12", "error = " + e);
                        }
                    }
                } else {
                    // New bill, inserted with its insert time and inserting user.
                    ArrayList<NameValueItem> customerBuyList = new ArrayList<>();
                    customerBuyList.add(new NameValueItem("customer_buy_id", localId));
                    customerBuyList.add(new NameValueItem("customer_id", customer_id + ""));
                    customerBuyList.add(new NameValueItem("name", name));
                    customerBuyList.add(new NameValueItem("buy", buy + ""));
                    customerBuyList.add(new NameValueItem("pay", pay + ""));
                    customerBuyList.add(new NameValueItem("offs", off + ""));
                    customerBuyList.add(new NameValueItem("cheque", cheque + ""));
                    customerBuyList.add(new NameValueItem("customer_shoping_list", shoppingList));
                    customerBuyList.add(new NameValueItem("info", info));
                    customerBuyList.add(new NameValueItem("customer_buy_date", date));
                    customerBuyList.add(new NameValueItem("customer_buy_time", time));
                    customerBuyList.add(new NameValueItem("last_edit_date", timeMilli));
                    customerBuyList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    customerBuyList.add(new NameValueItem("is_send_to_server", "1"));
                    customerBuyList.add(new NameValueItem("modify_by_user", modifyByUser));
                    customerBuyList.add(new NameValueItem("insert_by_user", inserByUser));
                    RecordWriter.insertRecord("customer_buy", customerBuyList, false);

                    // A new bill adds its buy and offs amounts to the customer's totals; for
                    // example a buy total of 50000 and a bill of 4000 give 54000.
                    double[] customerTotal = CustomerData.getBuyPayOffs(customer_id);
                    CustomerData.setBuy(customer_id, AppUtils.addDecimals(customerTotal[0], buy));
                    CustomerData.setOffs(customer_id, AppUtils.addDecimals(customerTotal[2], off));

                    // Each item of the new bill's list becomes an output row stamped with the
                    // bill's edit time, and the product's output total grows by the item count. An
                    // empty or unparsable list adds no output rows.
                    if (shoppingList.length() > 0) {
                        JSONArray shoppingArray = null;
                        try {
                            shoppingArray = new JSONArray(shoppingList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (shoppingArray != null) {
                            for (int k = 0; k < shoppingArray.length(); k++) {
                                JSONArray item = AppUtils.getJsonArrayAt(shoppingArray, k);
                                long propertyId = AppUtils.getLongFromArray(item, 0);
                                double propertyCount = AppUtils.getDoubleFromArray(item, 2);
                                double propertyPrice = AppUtils.getDoubleFromArray(item, 3);

                                ArrayList<NameValueItem> outputValues = new ArrayList<>();
                                outputValues.add(new NameValueItem("info", G.getAppContext().getString(R.string.relative_to_buy) + "\"" + name + "\""));
                                outputValues.add(new NameValueItem("output_date", date));
                                outputValues.add(new NameValueItem("output_time", time));
                                outputValues.add(new NameValueItem("sell_price", propertyPrice + ""));
                                outputValues.add(new NameValueItem("output_count", propertyCount + ""));
                                outputValues.add(new NameValueItem("product_id", propertyId + ""));
                                outputValues.add(new NameValueItem("customer_buy_id", "" + localId));
                                outputValues.add(new NameValueItem("is_send_to_server", "1"));
                                outputValues.add(new NameValueItem("last_edit_date", timeMilli));
                                outputValues.add(new NameValueItem("modify_by_user", modifyByUser));
                                outputValues.add(new NameValueItem("insert_by_user", inserByUser));
                                RecordWriter.insertRecord("output", outputValues, false);
                                double oldProductCount = ProductUtils.getOutputTotal(propertyId + "");
                                ProductUtils.updateOutputTotal(propertyId, oldProductCount + propertyCount);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies customer payments. A removal deletes the payment and sets the linked bill's pay to
     * 0. A changed payment overwrites its row, moves the customer's pay total by new minus old
     * amount and sets the linked bill's pay to the new amount; a new payment is inserted, sets the
     * linked bill's pay and adds its amount to the customer's pay total.
     */
    void applyCustomerPays(JSONArray orgData) {
        Log.i("wefwefwe", "customer pay json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                long customer_id = AppUtils.getLongFromJson(data, "customer_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String customer_buy_id = AppUtils.getStringFromJson(data, "customer_buy_id");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    CustomerPay.deletePay(customer_id + "", localId, false);
                    DatabaseSetup.setModifyByUser("customer_pay", AppUtils.parseLongSafe(localId), modifyByUser);
                    // A customer_buy_id above 0 ties the payment to a bill, whose pay field is
                    // then written directly rather than reduced.
                    if (AppUtils.parseLongSafe(customer_buy_id) > 0) {
                        RecordWriter.updateFieldById("customer_buy", new NameValueItem("pay", "0"), new NameValueItem("customer_buy_id", "" + customer_buy_id), false);
                    }
                    DatabaseSetup.setLastEditDate("customer_pay", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "name");
                    double pay = AppUtils.getDoubleFromJson(data, "pay");
                    String paymentMethod = AppUtils.getStringFromJson(data, "method");
                    String cheque = AppUtils.getStringFromJson(data, "cheque");
                    String info = AppUtils.getStringFromJson(data, "info");
                    String customer_pay_date = AppUtils.getStringFromJson(data, "date");
                    String customer_pay_time = AppUtils.getStringFromJson(data, "time");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("customer_pay_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same payment id and edit time: already stored.
                    if (RecordWriter.recordExists("customer_pay", list)) {
                        Log.i("wefwefwe", "customer pay return");
                        continue;
                    }

                    ArrayList<NameValueItem> customerPayChecked = new ArrayList<>();
                    customerPayChecked.add(new NameValueItem("customer_pay_id", localId));
                    if (RecordWriter.recordExists("customer_pay", customerPayChecked)) {
                        // Old amount of the stored payment, taken from the last matching row; it
                        // is needed for the delta on the customer's pay total.
                        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay WHERE customer_pay_id = ?", new String[]{String.valueOf(localId)});
                        double oldPay = 0;
                        while (cursor.moveToNext()) {
                            oldPay = AppUtils.getDoubleColumn(cursor, "pay");
                        }
                        cursor.close();

                        ArrayList<NameValueItem> customerPayList = new ArrayList<>();
                        customerPayList.add(new NameValueItem("customer_pay_id", localId));
                        customerPayList.add(new NameValueItem("customer_id", customer_id + ""));
                        customerPayList.add(new NameValueItem("customer_buy_id", customer_buy_id));
                        customerPayList.add(new NameValueItem("name", name));
                        customerPayList.add(new NameValueItem("pay", pay + ""));
                        customerPayList.add(new NameValueItem("cheque", cheque + ""));
                        customerPayList.add(new NameValueItem("info", info));
                        customerPayList.add(new NameValueItem("method", paymentMethod));
                        customerPayList.add(new NameValueItem("customer_pay_date", customer_pay_date));
                        customerPayList.add(new NameValueItem("customer_pay_time", customer_pay_time));
                        customerPayList.add(new NameValueItem("last_edit_date", timeMilli));
                        customerPayList.add(new NameValueItem("modify_by_user", modifyByUser));

                        RecordWriter.updateRecordById("customer_pay", customerPayList, new NameValueItem("customer_pay_id", localId), false);
                        double[] customerTotal = CustomerData.getBuyPayOffs(customer_id);
                        // Customer pay total plus new minus old payment; with 30000, an old 2000
                        // and a new 5000 the result is 33000.
                        double newPay = AppUtils.addThreeDecimals(customerTotal[1], pay, -oldPay);
                        CustomerData.setPay(customer_id, newPay);
                        if (AppUtils.parseLongSafe(customer_buy_id) > 0) {
                            // The bill's pay is set to this payment's amount, replacing what it
                            // held.
                            RecordWriter.updateFieldById("customer_buy", new NameValueItem("pay", "" + pay), new NameValueItem("customer_buy_id", "" + customer_buy_id), false);
                        }
                    } else {
                        ArrayList<NameValueItem> customerPayList = new ArrayList<>();
                        customerPayList.add(new NameValueItem("customer_pay_id", localId));
                        customerPayList.add(new NameValueItem("customer_id", customer_id + ""));
                        customerPayList.add(new NameValueItem("customer_buy_id", customer_buy_id));
                        customerPayList.add(new NameValueItem("name", name));
                        customerPayList.add(new NameValueItem("pay", pay + ""));
                        customerPayList.add(new NameValueItem("cheque", cheque + ""));
                        customerPayList.add(new NameValueItem("info", info));
                        customerPayList.add(new NameValueItem("method", paymentMethod));
                        customerPayList.add(new NameValueItem("customer_pay_date", customer_pay_date));
                        customerPayList.add(new NameValueItem("customer_pay_time", customer_pay_time));
                        customerPayList.add(new NameValueItem("last_edit_date", timeMilli));
                        customerPayList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        customerPayList.add(new NameValueItem("modify_by_user", modifyByUser));
                        customerPayList.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("customer_pay", customerPayList, false);

                        // The bill's pay is written first, and the customer's pay total then grows
                        // by the amount, for example 30000 plus 5000 gives 35000.
                        if (AppUtils.parseLongSafe(customer_buy_id) > 0) {
                            RecordWriter.updateFieldById("customer_buy", new NameValueItem("pay", "" + pay), new NameValueItem("customer_buy_id", "" + customer_buy_id), false);
                        }
                        double[] customerTotal = CustomerData.getBuyPayOffs(customer_id);
                        CustomerData.setPay(customer_id, AppUtils.addDecimals(customerTotal[1], pay));
                    }
                }
            } catch (JSONException e) {
                Log.i("dcdscwerwersd12", "error = " + e);
                errorCount++;
            }
        }
    }

    /**
     * Applies customer records: removal through CustomerData.removeCustomer, a skip when the same
     * id and edit time are stored, otherwise update or insert of name, contact fields, info and
     * connect_to_seller. No totals are touched here; the bill and payment tables move them.
     */
    void applyCustomers(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // Removal goes through CustomerData, then the row is stamped with user and
                    // edit time.
                    CustomerData.removeCustomer(localId, false);
                    DatabaseSetup.setModifyByUser("customer", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("customer", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "customer_name");
                    String phone = AppUtils.getStringFromJson(data, "customer_phone");
                    String address = AppUtils.getStringFromJson(data, "customer_address");
                    String code_post = AppUtils.getStringFromJson(data, "code_post");
                    String info = AppUtils.getStringFromJson(data, "customer_info");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    long connect_to_seller = AppUtils.getLongFromJson(data, "connect_to_seller");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("customer_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same customer id and edit time: already stored.
                    if (RecordWriter.recordExists("customer", list)) {
                        Log.i("wefwefwe", "customer  return");
                        continue;
                    }

                    ArrayList<NameValueItem> backFromSaleChecked = new ArrayList<>();
                    backFromSaleChecked.add(new NameValueItem("customer_id", localId));
                    // Known id: the descriptive fields are overwritten, insert time and inserting
                    // user are kept.
                    if (RecordWriter.recordExists("customer", backFromSaleChecked)) {
                        ArrayList<NameValueItem> customerList = new ArrayList<>();
                        customerList.add(new NameValueItem("name", name));
                        customerList.add(new NameValueItem("connect_to_seller", connect_to_seller + ""));
                        customerList.add(new NameValueItem("phone", phone));
                        customerList.add(new NameValueItem("address", address));
                        customerList.add(new NameValueItem("code_post", code_post));
                        customerList.add(new NameValueItem("info", info));
                        customerList.add(new NameValueItem("last_edit_date", timeMilli));
                        customerList.add(new NameValueItem("is_send_to_server", "1"));
                        customerList.add(new NameValueItem("modify_by_user", modifyByUser));
                        RecordWriter.updateRecordById("customer", customerList, new NameValueItem("customer_id", localId), false);
                    } else {
                        // New customer inserted with its insert time and inserting user.
                        ArrayList<NameValueItem> customerList = new ArrayList<>();
                        customerList.add(new NameValueItem("customer_id", localId));
                        customerList.add(new NameValueItem("name", name));
                        customerList.add(new NameValueItem("connect_to_seller", connect_to_seller + ""));
                        customerList.add(new NameValueItem("phone", phone));
                        customerList.add(new NameValueItem("address", address));
                        customerList.add(new NameValueItem("code_post", code_post));
                        customerList.add(new NameValueItem("info", info));
                        customerList.add(new NameValueItem("is_send_to_server", "1"));
                        customerList.add(new NameValueItem("last_edit_date", timeMilli));
                        customerList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        customerList.add(new NameValueItem("modify_by_user", modifyByUser));
                        customerList.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("customer", customerList, false);
                    }
                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies deposits into fund accounts. Removal goes through DepositTable; otherwise an already
     * stored version or an older incoming edit is skipped. An update overwrites the row and moves
     * the account's deposit total by new minus old price; an insert adds the price to the
     * account's deposit total when both the price and fund_acc_id are above 0.
     */
    void applyDeposits(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // Removal goes through DepositTable, then the row is stamped.
                    DepositTable.removeDeposit(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("deposit", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("deposit", localId, timeMilli);
                } else {
                    // Links of the deposit to a bill, payment, withdrawal, customer, cheque and
                    // output row are stored as they arrive; only fund_acc_id affects a total here.
                    long fund_acc_id = AppUtils.getLongFromJson(data, "fund_acc_id");
                    long customer_buy_id = AppUtils.getLongFromJson(data, "customer_buy_id");
                    long customer_pay_id = AppUtils.getLongFromJson(data, "customer_pay_id");
                    long withdrawal_id = AppUtils.getLongFromJson(data, "withdrawal_id");
                    long customer_id = AppUtils.getLongFromJson(data, "customer_id");
                    long cheque_id = AppUtils.getLongFromJson(data, "cheque_id");
                    long output_id = AppUtils.getLongFromJson(data, "output_id");
                    double price = AppUtils.getDoubleFromJson(data, "price");
                    String date_time = AppUtils.getStringFromJson(data, "date_time");
                    String info = AppUtils.getStringFromJson(data, "info");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("deposit_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    if (RecordWriter.recordExists("deposit", list)) {
                        Log.i("wefwefwe", "Deposit return");
                        continue;
                    }

                    long tLastEditDate = AppUtils.parseLongSafe(timeMilli);
                    long dLastEditDate = DepositTable.getLastEditDate(localId);
                    // A local edit with a later time than the incoming one wins, and the row is
                    // left alone.
                    if (tLastEditDate < dLastEditDate) {
                        continue;
                    }


                    ArrayList<NameValueItem> depositChecked = new ArrayList<>();
                    depositChecked.add(new NameValueItem("deposit_id", localId));
                    if (RecordWriter.recordExists("deposit", depositChecked)) {
                        double oldPrice = 0;
                        String query = "SELECT * FROM deposit WHERE deposit_id = ?";
                        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{String.valueOf(localId)});
                        // With several rows for the id the last one's price is used; with none the
                        // old price stays 0.
                        if (cursor.moveToLast()) {
                            oldPrice = AppUtils.getDoubleColumn(cursor, "price");
                        }
                        cursor.close();

                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("fund_acc_id", "" + fund_acc_id));
                        insertList.add(new NameValueItem("customer_buy_id", "" + customer_buy_id));
                        insertList.add(new NameValueItem("customer_pay_id", "" + customer_pay_id));
                        insertList.add(new NameValueItem("customer_id", "" + customer_id));
                        insertList.add(new NameValueItem("withdrawal_id", "" + withdrawal_id));
                        insertList.add(new NameValueItem("cheque_id", "" + cheque_id));
                        insertList.add(new NameValueItem("output_id", output_id + ""));
                        insertList.add(new NameValueItem("price", "" + price));
                        insertList.add(new NameValueItem("date_time", date_time));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        // The deposit row is overwritten first; the fund account total is adjusted
                        // afterwards using the price read above.
                        RecordWriter.updateRecordById("deposit", insertList, new NameValueItem("deposit_id", localId), false);

                        // Deposit total plus new minus old price; with 100000, an old 5000 and a
                        // new 7000 it becomes 102000. Only the account named by the incoming row
                        // is adjusted.
                        if (fund_acc_id > 0) {
                            ArrayList<NameValueItem> values = new ArrayList<>();
                            double oldDeposit = FundAccountHelper.getTotalDeposit(fund_acc_id);
                            values.add(new NameValueItem("deposit", "" + AppUtils.addThreeDecimals(oldDeposit, price, -oldPrice)));
                            RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + fund_acc_id), false);
                        }

                    } else {
                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("deposit_id", localId));
                        insertList.add(new NameValueItem("fund_acc_id", "" + fund_acc_id));
                        insertList.add(new NameValueItem("customer_buy_id", "" + customer_buy_id));
                        insertList.add(new NameValueItem("customer_pay_id", "" + customer_pay_id));
                        insertList.add(new NameValueItem("customer_id", "" + customer_id));
                        insertList.add(new NameValueItem("withdrawal_id", "" + withdrawal_id));
                        insertList.add(new NameValueItem("cheque_id", "" + cheque_id));
                        insertList.add(new NameValueItem("output_id", "" + output_id));
                        insertList.add(new NameValueItem("price", "" + price));
                        insertList.add(new NameValueItem("date_time", date_time));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("insert_by_user", inserByUser));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        RecordWriter.insertRecord("deposit", insertList, false);

                        // A new deposit raises the account's total only when its price and account
                        // id are both above 0; for example 100000 and 7000 give 107000.
                        if (price > 0 && fund_acc_id > 0) {
                            ArrayList<NameValueItem> values = new ArrayList<>();
                            double oldDeposit = FundAccountHelper.getTotalDeposit(fund_acc_id);
                            values.add(new NameValueItem("deposit", "" + AppUtils.addDecimals(price, oldDeposit)));
                            RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + fund_acc_id), false);
                        }
                    }


                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies stock inputs. Removal goes through InputTable with the product id and input id. An
     * update overwrites the row and moves the product's input total by new minus old amount; an
     * insert adds the amount to the product's input total when it is 0 or more.
     */
    void applyInputs(JSONArray orgData) {
        Log.i("wefwefwe", "input json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String product_id = AppUtils.getStringFromJson(data, "product_id");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    // Removal passes the product id along with the input id to
                    // InputTable.removeInput.
                    InputTable.removeInput(product_id + "", localId + "", false);
                    DatabaseSetup.setModifyByUser("input", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("input", localId, timeMilli);
                    continue;
                }

                String seller_buy_id = AppUtils.getStringFromJson(data, "seller_buy_id");
                double product_input_amount = AppUtils.getDoubleFromJson(data, "product_input_amount");
                String product_input_price = AppUtils.getStringFromJson(data, "product_input_price");
                String product_input_info = AppUtils.getStringFromJson(data, "product_input_info");
                String product_input_date = AppUtils.getStringFromJson(data, "product_input_date");
                String product_input_time = AppUtils.getStringFromJson(data, "product_input_time");
                String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                ArrayList<NameValueItem> list = new ArrayList<>();
                list.add(new NameValueItem("input_id", localId));
                list.add(new NameValueItem("last_edit_date", timeMilli));
                // Same input id and edit time: already stored.
                if (RecordWriter.recordExists("input", list)) {
                    Log.i("wefwefwe", "input  return");
                    continue;
                }

                ArrayList<NameValueItem> inputChecked = new ArrayList<>();
                inputChecked.add(new NameValueItem("input_id", localId));
                if (RecordWriter.recordExists("input", inputChecked)) {
                    // Amount of the stored input before it is overwritten; the last matching row
                    // wins.
                    Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM input WHERE input_id = ?", new String[]{String.valueOf(localId)});
                    double oldInput = 0;
                    while (cursor.moveToNext()) {
                        oldInput = AppUtils.getDoubleColumn(cursor, "input");
                    }
                    cursor.close();

                    ArrayList<NameValueItem> inputList = new ArrayList<>();
                    inputList.add(new NameValueItem("product_id", product_id));
                    inputList.add(new NameValueItem("seller_buy_id", seller_buy_id));
                    inputList.add(new NameValueItem("input", product_input_amount + ""));
                    inputList.add(new NameValueItem("buy_price", product_input_price));
                    inputList.add(new NameValueItem("input_time", product_input_time));
                    inputList.add(new NameValueItem("input_date", product_input_date));
                    inputList.add(new NameValueItem("info", product_input_info));
                    inputList.add(new NameValueItem("last_edit_date", timeMilli));
                    inputList.add(new NameValueItem("is_send_to_server", "1"));
                    inputList.add(new NameValueItem("modify_by_user", modifyByUser));

                    RecordWriter.updateRecordById("input", inputList, new NameValueItem("input_id", localId), false);

                    ArrayList<NameValueItem> list1 = new ArrayList<>();
                    // Product input total minus old plus new amount: with 40, an old 5 and a new 8
                    // it becomes 43.
                    double newProductInput = AppUtils.addThreeDecimals(ProductUtils.getInputTotal("" + product_id), -oldInput, product_input_amount);
                    list1.add(new NameValueItem("input", newProductInput + ""));
                    RecordWriter.updateRecordById("product", list1, new NameValueItem("product_id", "" + product_id), false);
                } else {
                    ArrayList<NameValueItem> inputList = new ArrayList<>();
                    inputList.add(new NameValueItem("input_id", localId));
                    inputList.add(new NameValueItem("product_id", product_id));
                    inputList.add(new NameValueItem("seller_buy_id", seller_buy_id));
                    inputList.add(new NameValueItem("input", product_input_amount + ""));
                    inputList.add(new NameValueItem("buy_price", product_input_price));
                    inputList.add(new NameValueItem("input_time", product_input_time));
                    inputList.add(new NameValueItem("input_date", product_input_date));
                    inputList.add(new NameValueItem("info", product_input_info));
                    inputList.add(new NameValueItem("last_edit_date", timeMilli));
                    inputList.add(new NameValueItem("in5ert_date", inTimeMilli));
                    inputList.add(new NameValueItem("is_send_to_server", "1"));
                    inputList.add(new NameValueItem("modify_by_user", modifyByUser));
                    inputList.add(new NameValueItem("insert_by_user", inserByUser));
                    RecordWriter.insertRecord("input", inputList, false);

                    // A negative amount is inserted but does not change the product total;
                    // otherwise 40 plus 8 gives 48.
                    if (product_input_amount >= 0) {
                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("input", "" + (product_input_amount + ProductUtils.getInputTotal("" + product_id))));
                        RecordWriter.updateRecordById("product", list1, new NameValueItem("product_id", "" + product_id), false);
                    }
                }


            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies stock outputs the same way as inputs, on the output table and the product's output
     * total. The amount arrives under the key product_output_amoung, used as spelled.
     */
    void applyOutputs(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String product_id = AppUtils.getStringFromJson(data, "product_id");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    // Removal passes the product id with the output id to OutputData.deleteOutput.
                    OutputData.deleteOutput(product_id + "", localId + "", false);
                    DatabaseSetup.setModifyByUser("output", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("output", localId, timeMilli);
                } else {
                    String customer_buy_id = AppUtils.getStringFromJson(data, "customer_buy_id");
                    double product_output_amoung = AppUtils.getDoubleFromJson(data, "product_output_amoung");
                    double product_output_sell_price = AppUtils.getDoubleFromJson(data, "product_output_sell_price");
                    String product_output_info = AppUtils.getStringFromJson(data, "product_output_info");
                    String product_output_date = AppUtils.getStringFromJson(data, "product_output_date");
                    String product_output_time = AppUtils.getStringFromJson(data, "product_output_time");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("output_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same output id and edit time: already stored.
                    if (RecordWriter.recordExists("output", list)) {
                        Log.i("wefwefwe", "output  return");
                        continue;
                    }

                    ArrayList<NameValueItem> outputChecked = new ArrayList<>();
                    outputChecked.add(new NameValueItem("output_id", localId));
                    if (RecordWriter.recordExists("output", outputChecked)) {
                        // Count of the stored output before it is overwritten.
                        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE output_id = ?", new String[]{String.valueOf(localId)});
                        double oldOutput = 0;
                        while (cursor.moveToNext()) {
                            oldOutput = AppUtils.getDoubleColumn(cursor, "output_count");
                        }
                        cursor.close();


                        ArrayList<NameValueItem> outputList = new ArrayList<>();
                        outputList.add(new NameValueItem("product_id", product_id));
                        outputList.add(new NameValueItem("customer_buy_id", customer_buy_id));
                        outputList.add(new NameValueItem("output_count", product_output_amoung + ""));
                        outputList.add(new NameValueItem("sell_price", product_output_sell_price + ""));
                        outputList.add(new NameValueItem("output_time", product_output_time));
                        outputList.add(new NameValueItem("output_date", product_output_date));
                        outputList.add(new NameValueItem("info", product_output_info));
                        outputList.add(new NameValueItem("last_edit_date", timeMilli));
                        outputList.add(new NameValueItem("is_send_to_server", "1"));
                        outputList.add(new NameValueItem("modify_by_user", modifyByUser));

                        RecordWriter.updateRecordById("output", outputList, new NameValueItem("output_id", localId), false);

                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        // Product output total minus old plus new count: 20, old 4 and new 6 give
                        // 22.
                        double newProductOutput = AppUtils.addThreeDecimals(ProductUtils.getOutputTotal("" + product_id), -oldOutput, product_output_amoung);
                        list1.add(new NameValueItem("output", newProductOutput + ""));
                        RecordWriter.updateRecordById("product", list1, new NameValueItem("product_id", "" + product_id), false);
                    } else {
                        ArrayList<NameValueItem> outputList = new ArrayList<>();
                        outputList.add(new NameValueItem("output_id", localId));
                        outputList.add(new NameValueItem("product_id", product_id));
                        outputList.add(new NameValueItem("customer_buy_id", customer_buy_id));
                        outputList.add(new NameValueItem("output_count", product_output_amoung + ""));
                        outputList.add(new NameValueItem("sell_price", product_output_sell_price + ""));
                        outputList.add(new NameValueItem("output_time", product_output_time));
                        outputList.add(new NameValueItem("output_date", product_output_date));
                        outputList.add(new NameValueItem("info", product_output_info));
                        outputList.add(new NameValueItem("last_edit_date", timeMilli));
                        outputList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        outputList.add(new NameValueItem("is_send_to_server", "1"));
                        outputList.add(new NameValueItem("modify_by_user", modifyByUser));
                        outputList.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("output", outputList, false);


                        // A new output adds its count to the product's output total only when the
                        // count is 0 or more.
                        if (product_output_amoung >= 0) {
                            ArrayList<NameValueItem> list1 = new ArrayList<>();
                            list1.add(new NameValueItem("output", "" + (product_output_amoung + ProductUtils.getOutputTotal("" + product_id))));
                            RecordWriter.updateRecordById("product", list1, new NameValueItem("product_id", "" + product_id), false);
                        }
                    }
                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies product master data: name, group, unit, prices, codes, expiry and inventory alert
     * settings and info. Stock totals are not written here; inputs, outputs, bills and returns
     * move them.
     */
    void applyProducts(JSONArray orgData) {
        Log.i("wefwefwe", "product json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // A product removal goes through ProductUtils, and then the row is
                    // stamped.
                    ProductUtils.deleteProduct(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("product", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("product", localId, timeMilli);
                } else {
                    String product_code = AppUtils.getStringFromJson(data, "product_code");
                    String product_name = AppUtils.getStringFromJson(data, "product_name");
                    String product_group = AppUtils.getStringFromJson(data, "product_group");
                    String product_unit = AppUtils.getStringFromJson(data, "product_unit");
                    String product_buy_price = AppUtils.getStringFromJson(data, "product_buy_price");
                    String product_info = AppUtils.getStringFromJson(data, "product_info");
                    String product_sell_price = AppUtils.getStringFromJson(data, "product_sell_price");
                    String product_bar_code = AppUtils.getStringFromJson(data, "product_bar_code");
                    String expiry_date = AppUtils.getStringFromJson(data, "expiry_date");
                    String expiry_date_type = AppUtils.getStringFromJson(data, "expiry_date_type");
                    // The expiry_alert key is stored in the expiry_date_alert_count column.
                    String expiry_date_alert_count = AppUtils.getStringFromJson(data, "expiry_alert");
                    String inventory_alert = AppUtils.getStringFromJson(data, "inventory_alert");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");
                    // The group text can arrive with "&amp;" in place of an ampersand. Categories
                    // are imported from the group before the duplicate check, so this runs even
                    // when the product itself is skipped.
                    if (product_group != null)
                        product_group = product_group.replace("&amp;", "&");

                    CategoryDao.importCategories(product_group);

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("product_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same product id and edit time: already stored, so no column is written.
                    if (RecordWriter.recordExists("product", list)) {
                        Log.i("wefwefwe", "product  return");
                        continue;
                    }

                    ArrayList<NameValueItem> productChecked = new ArrayList<>();
                    productChecked.add(new NameValueItem("product_id", localId));
                    // Known id: descriptive columns are overwritten, while stock totals and insert
                    // fields are kept.
                    if (RecordWriter.recordExists("product", productChecked)) {
                        ArrayList<NameValueItem> productList = new ArrayList<>();
                        productList.add(new NameValueItem("name", product_name));
                        // The group text goes into the column named gruop.
                        productList.add(new NameValueItem("gruop", product_group));
                        productList.add(new NameValueItem("unit", product_unit));
                        productList.add(new NameValueItem("buy_price", product_buy_price));
                        productList.add(new NameValueItem("sell_price", product_sell_price));
                        productList.add(new NameValueItem("product_code", product_code));
                        productList.add(new NameValueItem("bar_code", product_bar_code));
                        productList.add(new NameValueItem("expiry_date", expiry_date));
                        productList.add(new NameValueItem("expiry_date_type", expiry_date_type));
                        productList.add(new NameValueItem("expiry_date_alert_count", expiry_date_alert_count));
                        productList.add(new NameValueItem("inventory_alert", inventory_alert));
                        productList.add(new NameValueItem("info", product_info));
                        productList.add(new NameValueItem("last_edit_date", timeMilli));
                        productList.add(new NameValueItem("is_send_to_server", "1"));
                        productList.add(new NameValueItem("modify_by_user", modifyByUser));

                        RecordWriter.updateRecordById("product", productList, new NameValueItem("product_id", localId), false);
                    } else {
                        // New product, inserted with its insert time and inserting user.
                        ArrayList<NameValueItem> productList = new ArrayList<>();
                        productList.add(new NameValueItem("product_id", localId));
                        productList.add(new NameValueItem("name", product_name));
                        productList.add(new NameValueItem("gruop", product_group));
                        productList.add(new NameValueItem("unit", product_unit));
                        productList.add(new NameValueItem("buy_price", product_buy_price));
                        productList.add(new NameValueItem("sell_price", product_sell_price));
                        productList.add(new NameValueItem("product_code", product_code));
                        productList.add(new NameValueItem("bar_code", product_bar_code));
                        productList.add(new NameValueItem("expiry_date", expiry_date));
                        productList.add(new NameValueItem("expiry_date_type", expiry_date_type));
                        productList.add(new NameValueItem("expiry_date_alert_count", expiry_date_alert_count));
                        productList.add(new NameValueItem("inventory_alert", inventory_alert));
                        productList.add(new NameValueItem("info", product_info));
                        productList.add(new NameValueItem("last_edit_date", timeMilli));
                        productList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        productList.add(new NameValueItem("is_send_to_server", "1"));
                        productList.add(new NameValueItem("modify_by_user", modifyByUser));
                        productList.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("product", productList, false);
                    }
                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies seller bills in the same way as applyCustomerBuys: the list items become input rows
     * that move each product's input total, and the seller's buy and offs totals follow the bill.
     * A removal goes through SellerBuyStore.deleteBuy with the seller id and bill id.
     */
    void applySellerBuys(JSONArray orgData) {
        Log.i("wefwefwe", "seller buy json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                long seller_id = AppUtils.getLongFromJson(data, "seller_id");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    SellerBuyStore.deleteBuy(seller_id + "", localId + "", false);
                    DatabaseSetup.setModifyByUser("seller_buy", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("seller_buy", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "seller_buy_name");
                    double buy = AppUtils.getDoubleFromJson(data, "seller_buy_buy");
                    double pay = AppUtils.getDoubleFromJson(data, "seller_buy_pay");
                    double seller_buy_off = AppUtils.getDoubleFromJson(data, "seller_buy_off");
                    String seller_buy_info = AppUtils.getStringFromJson(data, "seller_buy_info");
                    String cheque = AppUtils.getStringFromJson(data, "cheque");
                    String seller_shopping_list = AppUtils.getStringFromJson(data, "seller_buy_list");
                    String seller_buy_date = AppUtils.getStringFromJson(data, "seller_buy_date");
                    String seller_buy_time = AppUtils.getStringFromJson(data, "seller_buy_time");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("seller_buy_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same bill id and edit time: already stored.
                    if (RecordWriter.recordExists("seller_buy", list)) {
                        Log.i("wefwefwe", "seller buy return");
                        continue;
                    }

                    // Quote entities in the list and info are restored here, before the existence
                    // check, so both branches below see real quotes.
                    if (seller_shopping_list.length() > 0 && seller_shopping_list.contains("&quot"))
                        seller_shopping_list = seller_shopping_list.replace("&quot", "\"");

                    if (seller_buy_info.length() > 0 && seller_buy_info.contains("&quot"))
                        seller_buy_info = seller_buy_info.replace("&quot", "\"");

                    ArrayList<NameValueItem> sellerChecked = new ArrayList<>();
                    sellerChecked.add(new NameValueItem("seller_buy_id", localId));
                    if (RecordWriter.recordExists("seller_buy", sellerChecked)) {
                        // Stored buy, offs and item list of the bill, read before it is
                        // overwritten; the last matching row wins.
                        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller_buy WHERE seller_buy_id = ?", new String[]{String.valueOf(localId)});
                        double oldBuy = 0;
                        double oldOff = 0;
                        String oldShoppingList = "";
                        while (cursor.moveToNext()) {
                            oldBuy = AppUtils.getDoubleColumn(cursor, "buy");
                            double oldPay = AppUtils.getDoubleColumn(cursor, "pay");
                            oldOff = AppUtils.getDoubleColumn(cursor, "offs");
                            oldShoppingList = AppUtils.getStringColumn(cursor, "seller_shoping_list");
                        }
                        cursor.close();
                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("seller_id", seller_id + ""));
                        list1.add(new NameValueItem("name", name));
                        list1.add(new NameValueItem("buy", buy + ""));
                        list1.add(new NameValueItem("pay", pay + ""));
                        list1.add(new NameValueItem("offs", seller_buy_off + ""));
                        list1.add(new NameValueItem("cheque", cheque));
                        list1.add(new NameValueItem("seller_shoping_list", seller_shopping_list));
                        list1.add(new NameValueItem("info", seller_buy_info));
                        list1.add(new NameValueItem("seller_buy_date", seller_buy_date));
                        list1.add(new NameValueItem("seller_buy_time", seller_buy_time));
                        list1.add(new NameValueItem("last_edit_date", timeMilli));
                        list1.add(new NameValueItem("is_send_to_server", "1"));
                        list1.add(new NameValueItem("modify_by_user", modifyByUser));
                        RecordWriter.updateRecordById("seller_buy", list1, new NameValueItem("seller_buy_id", localId), false);

                        double[] totalIncome = SellerDb.getSellerTotals(seller_id);
                        // Seller buy and offs totals move by new minus old; with a buy total of
                        // 60000, an old bill of 9000 and a new one of 12000 the result is 63000.
                        SellerDb.updateBuyTotal(seller_id, AppUtils.addThreeDecimals(totalIncome[0], buy, -oldBuy));
                        SellerDb.updateOffsTotal(seller_id, AppUtils.addThreeDecimals(totalIncome[2], seller_buy_off, -oldOff));

                        JSONArray shoppingListArrayOld = null;
                        JSONArray shoppingListArrayNew = null;

                        try {
                            // Each list is parsed in its own try, so a list that fails to parse
                            // ends up as an empty array without affecting the other.
                            shoppingListArrayOld = new JSONArray(oldShoppingList);
                        } catch (JSONException e) {
                        }
                        try {
                            shoppingListArrayNew = new JSONArray(seller_shopping_list);
                        } catch (JSONException e) {
                        }


                        if (shoppingListArrayNew == null) {
                            shoppingListArrayNew = new JSONArray();
                        }

                        if (shoppingListArrayOld == null) {
                            shoppingListArrayOld = new JSONArray();
                        }

                        ArrayList<AppUtils.ListItem> olds = new ArrayList<>();
                        ArrayList<AppUtils.ListItem> news = new ArrayList<>();

                        // An item that is not itself an array is logged and left out of the
                        // comparison.
                        for (int j = 0; j < shoppingListArrayNew.length(); j++) {
                            try {
                                JSONArray item = shoppingListArrayNew.getJSONArray(j);
                                long id = AppUtils.getLongFromArray(item, 0);
                                String name2 = AppUtils.getTrimmedString(item, 1);
                                double count = AppUtils.getDoubleFromArray(item, 2);
                                double price = AppUtils.getDoubleFromArray(item, 3);
                                AppUtils.ListItem li = new AppUtils.ListItem();
                                li.label = name2;
                                li.valueA = count;
                                li.id = id;
                                li.valueB = price;
                                news.add(li);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        for (int j = 0; j < shoppingListArrayOld.length(); j++) {
                            try {
                                JSONArray item = shoppingListArrayOld.getJSONArray(j);
                                long id = AppUtils.getLongFromArray(item, 0);
                                String name2 = AppUtils.getTrimmedString(item, 1);
                                double count = AppUtils.getDoubleFromArray(item, 2);
                                double price = AppUtils.getDoubleFromArray(item, 3);
                                AppUtils.ListItem li = new AppUtils.ListItem();
                                li.label = name2;
                                li.valueA = count;
                                li.id = id;
                                li.valueB = price;
                                olds.add(li);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        String customerBuyDate = seller_buy_date;
                        String customerBuyTime = seller_buy_time;

                        // Differing lists trigger the same three passes as on the customer side,
                        // here on input rows and product input totals.
                        if (!shoppingListArrayNew.equals(shoppingListArrayOld)) {
                            for (AppUtils.ListItem item : news) {
                                String name1 = item.label;
                                double count = item.valueA;
                                long productId = item.id;
                                double price = item.valueB;
                                // New product on the bill: an input row is inserted and the
                                // product's input total grows by the count, for example 30 plus 5
                                // gives 35. The info text comes from BaseActivity.currentActivity,
                                // so that activity has to be set while the sync runs.
                                if (!AppUtils.containsId(olds, productId)) {
                                    ArrayList<NameValueItem> inputValues = new ArrayList<>();
                                    inputValues.add(new NameValueItem("info", BaseActivity.currentActivity.getString(R.string.relative_to_buy_from) + "\"" + name + "\""));
                                    inputValues.add(new NameValueItem("input_date", customerBuyDate));
                                    inputValues.add(new NameValueItem("buy_price", price + ""));
                                    inputValues.add(new NameValueItem("input_time", customerBuyTime));
                                    inputValues.add(new NameValueItem("input", count + ""));
                                    inputValues.add(new NameValueItem("product_id", productId + ""));
                                    inputValues.add(new NameValueItem("seller_buy_id", "" + localId));
                                    inputValues.add(new NameValueItem("modify_by_user", "" + modifyByUser));
                                    inputValues.add(new NameValueItem("insert_by_user", inserByUser));
                                    RecordWriter.insertRecord("input", inputValues, false);

                                    double oldProductCount = ProductUtils.getInputTotal(productId + "");
                                    ProductUtils.updateInputTotal(productId, oldProductCount + count);
                                }
                            }

                            for (AppUtils.ListItem item : news) {
                                String name1 = item.label;
                                double count = item.valueA;
                                long productId = item.id;
                                double price = item.valueB;
                                // Product on both lists: the input row gets the new count and
                                // price and the product total moves by new minus old count, for
                                // example 30 with 5 old and 8 new gives 33. Unlike the customer
                                // side, last_edit_date of the input row is not changed.
                                if (AppUtils.containsId(olds, productId)) {
                                    double oldCount = 0;
                                    for (AppUtils.ListItem oldItem : olds) {
                                        // As on the customer side, the old count is matched by
                                        // product id.
                                        if (oldItem.id == productId) {
                                            oldCount = oldItem.valueA;
                                        }
                                    }
                                    ArrayList<NameValueItem> inputValues = new ArrayList<>();
                                    inputValues.add(new NameValueItem("input", count + ""));
                                    inputValues.add(new NameValueItem("buy_price", price + ""));
                                    inputValues.add(new NameValueItem("modify_by_user", "" + modifyByUser));

                                    ArrayList<NameValueItem> inputWhere = new ArrayList<>();
                                    inputWhere.add(new NameValueItem("seller_buy_id", "" + localId));
                                    inputWhere.add(new NameValueItem("product_id", productId + ""));

                                    RecordWriter.updateRecord("input", inputValues, inputWhere, false);

                                    double oldProductCount = ProductUtils.getInputTotal(productId + "");
                                    ProductUtils.updateInputTotal(productId, AppUtils.addThreeDecimals(oldProductCount, -oldCount, count));
                                }
                            }

                            for (AppUtils.ListItem item : olds) {
                                String name1 = item.label;
                                double count = item.valueA;
                                long productId = item.id;
                                // Product only on the stored list: the input row is marked removed
                                // and the product total drops by the old count.
                                if (!AppUtils.containsId(news, productId)) {
                                    ArrayList<NameValueItem> inputWhere = new ArrayList<>();
                                    inputWhere.add(new NameValueItem("seller_buy_id", "" + localId));
                                    inputWhere.add(new NameValueItem("product_id", productId + ""));
                                    RecordWriter.markRemovedWhere("input", inputWhere, false);
                                    double oldProductCount = ProductUtils.getInputTotal(productId + "");
                                    ProductUtils.updateInputTotal(productId, AppUtils.addDecimals(oldProductCount, -count));
                                }
                            }
                        } else {
                            // Identical lists only refresh the input rows' date and time.
                            try {
                                for (AppUtils.ListItem item : news) {
                                    long productId = item.id;
                                    if (AppUtils.containsId(olds, productId)) {
                                        ArrayList<NameValueItem> inputValues = new ArrayList<>();
                                        inputValues.add(new NameValueItem("input_date", customerBuyDate + ""));
                                        inputValues.add(new NameValueItem("input_time", customerBuyTime));
                                        inputValues.add(new NameValueItem("is_send_to_server", "1"));

                                        ArrayList<NameValueItem> inputWhere = new ArrayList<>();
                                        inputWhere.add(new NameValueItem("seller_buy_id", "" + localId));
                                        inputWhere.add(new NameValueItem("product_id", productId + ""));
                                        RecordWriter.updateRecord("input", inputValues, inputWhere, false);
                                    }
                                }
                            } catch (Exception e) {
                                // a failed date update is skipped silently
                            }
                        }

                    } else {
                        // The same quote restoring was already done above for this branch. Running
                        // it again on text that has no "&quot" left changes nothing.
                        if (seller_shopping_list.length() > 0 && seller_shopping_list.contains("&quot"))
                            seller_shopping_list = seller_shopping_list.replace("&quot", "\"");

                        // New seller bill, inserted with its insert time and inserting user.
                        ArrayList<NameValueItem> sellerBuyList = new ArrayList<>();
                        sellerBuyList.add(new NameValueItem("seller_buy_id", localId));
                        sellerBuyList.add(new NameValueItem("seller_id", seller_id + ""));
                        sellerBuyList.add(new NameValueItem("name", name));
                        sellerBuyList.add(new NameValueItem("buy", buy + ""));
                        sellerBuyList.add(new NameValueItem("pay", pay + ""));
                        sellerBuyList.add(new NameValueItem("offs", seller_buy_off + ""));
                        sellerBuyList.add(new NameValueItem("cheque", cheque));
                        sellerBuyList.add(new NameValueItem("seller_shoping_list", seller_shopping_list));
                        sellerBuyList.add(new NameValueItem("info", seller_buy_info));
                        sellerBuyList.add(new NameValueItem("seller_buy_date", seller_buy_date));
                        sellerBuyList.add(new NameValueItem("seller_buy_time", seller_buy_time));
                        sellerBuyList.add(new NameValueItem("last_edit_date", timeMilli));
                        sellerBuyList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        sellerBuyList.add(new NameValueItem("is_send_to_server", "1"));
                        sellerBuyList.add(new NameValueItem("modify_by_user", modifyByUser));
                        sellerBuyList.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("seller_buy", sellerBuyList, false);

                        // A new bill adds its buy and offs amounts to the seller's totals; its pay
                        // amount does not change the seller's pay total here.
                        double[] totalIncome = SellerDb.getSellerTotals(seller_id);
                        SellerDb.updateBuyTotal(seller_id, AppUtils.addDecimals(totalIncome[0], buy));
                        SellerDb.updateOffsTotal(seller_id, AppUtils.addDecimals(totalIncome[2], seller_buy_off));

                        // With an empty list there are no input rows to add, and the loop
                        // continues with the next bill.
                        if (seller_shopping_list.length() <= 0)
                            continue;
                        JSONArray shoppingListArray = null;

                        try {
                            shoppingListArray = new JSONArray(seller_shopping_list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each list item becomes an input row stamped with the bill's edit time
                        // and raises the product's input total; an item that cannot be read is
                        // logged and skipped without counting an error.
                        if (shoppingListArray != null) {
                            for (int j = 0; j < shoppingListArray.length(); j++) {
                                try {
                                    JSONArray item = shoppingListArray.getJSONArray(j);
                                    long propertyId = AppUtils.getLongFromArray(item, 0);
                                    double propertyCount = AppUtils.getDoubleFromArray(item, 2);
                                    double propertyPrice = AppUtils.getDoubleFromArray(item, 3);
                                    ArrayList<NameValueItem> inputList = new ArrayList<>();
                                    // As in the change branch, the info text is built from
                                    // BaseActivity.currentActivity.
                                    inputList.add(new NameValueItem("info", BaseActivity.currentActivity.getString(R.string.relative_to_buy_from) + "\"" + name + "\""));
                                    inputList.add(new NameValueItem("input_date", seller_buy_date));
                                    inputList.add(new NameValueItem("input_time", seller_buy_time));
                                    inputList.add(new NameValueItem("buy_price", propertyPrice + ""));
                                    inputList.add(new NameValueItem("input", propertyCount + ""));
                                    inputList.add(new NameValueItem("product_id", propertyId + ""));
                                    inputList.add(new NameValueItem("seller_buy_id", "" + localId));
                                    inputList.add(new NameValueItem("is_send_to_server", "1"));
                                    inputList.add(new NameValueItem("last_edit_date", timeMilli));
                                    inputList.add(new NameValueItem("modify_by_user", modifyByUser));
                                    inputList.add(new NameValueItem("insert_by_user", inserByUser));
                                    RecordWriter.insertRecord("input", inputList, false);

                                    double oldProductCount = ProductUtils.getInputTotal(propertyId + "");
                                    double newProductCount = oldProductCount + propertyCount;
                                    ProductUtils.updateInputTotal(propertyId, newProductCount);

                                } catch (JSONException e) {
                                    Log.i("asdasdasdasde", "e");
                                }
                            }
                        }

                    }

                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies seller payments in the same way as applyCustomerPays, but the seller's pay total is
     * written straight into the seller row. seller_id has to be a decimal number, because
     * Long.parseLong is used on it below and throws NumberFormatException for anything else.
     */
    void applySellerPays(JSONArray orgData) {
        Log.i("wefwefwe", "seller pay json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String seller_id = AppUtils.getStringFromJson(data, "seller_id");
                String seller_buy_id = AppUtils.getStringFromJson(data, "seller_buy_id");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");

                if (removeEntry.equals("1")) {
                    // Removal passes the seller id and payment id to SellerPayDao.deletePay.
                    SellerPayDao.deletePay(seller_id, localId, false);
                    DatabaseSetup.setModifyByUser("seller_pay", AppUtils.parseLongSafe(localId), modifyByUser);
                    // A removed payment linked to a bill sets that bill's pay to 0.
                    if (AppUtils.parseLongSafe(seller_buy_id) > 0) {
                        RecordWriter.updateFieldById("seller_buy", new NameValueItem("pay", "0"), new NameValueItem("seller_buy_id", "" + seller_buy_id), false);
                    }
                    DatabaseSetup.setLastEditDate("seller_pay", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "seller_pay_name");
                    double pay = AppUtils.getDoubleFromJson(data, "seller_pay_pay");
                    String cheque = AppUtils.getStringFromJson(data, "cheque");
                    String method = AppUtils.getStringFromJson(data, "seller_pay_method");
                    String info = AppUtils.getStringFromJson(data, "seller_pay_info");
                    String date = AppUtils.getStringFromJson(data, "seller_pay_date");
                    String time = AppUtils.getStringFromJson(data, "seller_pay_time");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("seller_pay_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same payment id and edit time: already stored.
                    if (RecordWriter.recordExists("seller_pay", list)) {
                        Log.i("wefwefwe", "seller pay return");
                        continue;
                    }

                    ArrayList<NameValueItem> sellerPayChecked = new ArrayList<>();
                    sellerPayChecked.add(new NameValueItem("seller_pay_id", localId));
                    if (RecordWriter.recordExists("seller_pay", sellerPayChecked)) {
                        // Old amount of the stored payment, from the last matching row.
                        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE seller_pay_id = ?", new String[]{String.valueOf(localId)});
                        double oldPay = 0;
                        while (cursor.moveToNext()) {
                            oldPay = AppUtils.getDoubleColumn(cursor, "pay");
                        }
                        cursor.close();

                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("seller_pay_id", localId));
                        list1.add(new NameValueItem("seller_id", seller_id));
                        list1.add(new NameValueItem("seller_buy_id", seller_buy_id));
                        list1.add(new NameValueItem("name", name));
                        list1.add(new NameValueItem("pay", pay + ""));
                        list1.add(new NameValueItem("cheque", cheque));
                        list1.add(new NameValueItem("info", info));
                        list1.add(new NameValueItem("method", method));
                        list1.add(new NameValueItem("seller_pay_date", date));
                        list1.add(new NameValueItem("seller_pay_time", time));
                        list1.add(new NameValueItem("last_edit_date", timeMilli));
                        list1.add(new NameValueItem("modify_by_user", modifyByUser));
                        RecordWriter.updateRecordById("seller_pay", list1, new NameValueItem("seller_pay_id", localId), false);

                        // The seller's pay total is read after the payment row has been
                        // overwritten and is written back to the seller row directly.
                        double[] totalIncome = SellerDb.getSellerTotals(Long.parseLong(seller_id));
                        double payTotal = totalIncome[1];
                        // Seller pay total plus new minus old: 20000, old 3000 and new 5000 give
                        // 22000.
                        double newTotal = AppUtils.addThreeDecimals(payTotal, pay, -oldPay);
                        ArrayList<NameValueItem> svlist = new ArrayList<>();
                        svlist.add(new NameValueItem("pay", newTotal + ""));
                        RecordWriter.updateRecordById("seller", svlist, new NameValueItem("seller_id", seller_id + ""), false);
                        if (AppUtils.parseLongSafe(seller_buy_id) > 0) {
                            // The bill's pay is replaced by this payment's amount.
                            RecordWriter.updateFieldById("seller_buy", new NameValueItem("pay", "" + pay), new NameValueItem("seller_buy_id", "" + seller_buy_id), false);
                        }
                    } else {
                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("seller_pay_id", localId));
                        list1.add(new NameValueItem("seller_id", seller_id));
                        list1.add(new NameValueItem("seller_buy_id", seller_buy_id));
                        list1.add(new NameValueItem("name", name));
                        list1.add(new NameValueItem("pay", pay + ""));
                        list1.add(new NameValueItem("cheque", cheque));
                        list1.add(new NameValueItem("info", info));
                        list1.add(new NameValueItem("method", method));
                        list1.add(new NameValueItem("seller_pay_date", date));
                        list1.add(new NameValueItem("seller_pay_time", time));
                        list1.add(new NameValueItem("last_edit_date", timeMilli));
                        list1.add(new NameValueItem("in5ert_date", inTimeMilli));
                        list1.add(new NameValueItem("modify_by_user", modifyByUser));
                        list1.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("seller_pay", list1, false);
                        if (AppUtils.parseLongSafe(seller_buy_id) > 0) {
                            RecordWriter.updateFieldById("seller_buy", new NameValueItem("pay", "" + pay), new NameValueItem("seller_buy_id", "" + seller_buy_id), false);
                        }


                        double[] totalIncome = SellerDb.getSellerTotals(Long.parseLong(seller_id));
                        double payTotal = totalIncome[1];
                        ArrayList<NameValueItem> svlist = new ArrayList<>();
                        // The new payment's amount is added to the seller's pay total, for example
                        // 20000 plus 5000 gives 25000.
                        svlist.add(new NameValueItem("pay", "" + (payTotal + pay)));
                        RecordWriter.updateRecordById("seller", svlist, new NameValueItem("seller_id", seller_id + ""), false);
                    }

                }

            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies seller records the way applyCustomers applies customers, with name, phone, address
     * and info; no totals are touched.
     */
    void applySellers(JSONArray orgData) {
        Log.i("wefwefwe", "seller json array = " + orgData.toString());
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // Removal goes through SellerDb.deleteSeller, then the row is stamped.
                    SellerDb.deleteSeller(localId, false);
                    DatabaseSetup.setModifyByUser("seller", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("seller", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "seller_name");
                    String phone = AppUtils.getStringFromJson(data, "seller_phone");
                    String address = AppUtils.getStringFromJson(data, "seller_address");
                    String info = AppUtils.getStringFromJson(data, "seller_info");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("seller_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same seller id and edit time: already stored.
                    if (RecordWriter.recordExists("seller", list)) {
                        Log.i("wefwefwe", "customer  return");
                        continue;
                    }

                    ArrayList<NameValueItem> sellerChecked = new ArrayList<>();
                    sellerChecked.add(new NameValueItem("seller_id", localId));
                    // Known id: descriptive fields are overwritten, insert fields are kept.
                    if (RecordWriter.recordExists("seller", sellerChecked)) {
                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("name", name));
                        list1.add(new NameValueItem("phone", phone));
                        list1.add(new NameValueItem("address", address));
                        list1.add(new NameValueItem("info", info));
                        list1.add(new NameValueItem("last_edit_date", timeMilli));
                        list1.add(new NameValueItem("is_send_to_server", "1"));
                        list1.add(new NameValueItem("modify_by_user", modifyByUser));
                        RecordWriter.updateRecordById("seller", list1, new NameValueItem("seller_id", localId), false);
                    } else {
                        ArrayList<NameValueItem> list1 = new ArrayList<>();
                        list1.add(new NameValueItem("seller_id", localId));
                        list1.add(new NameValueItem("name", name));
                        list1.add(new NameValueItem("phone", phone));
                        list1.add(new NameValueItem("address", address));
                        list1.add(new NameValueItem("info", info));
                        list1.add(new NameValueItem("is_send_to_server", "1"));
                        list1.add(new NameValueItem("last_edit_date", timeMilli));
                        list1.add(new NameValueItem("in5ert_date", inTimeMilli));
                        list1.add(new NameValueItem("modify_by_user", modifyByUser));
                        list1.add(new NameValueItem("insert_by_user", inserByUser));
                        RecordWriter.insertRecord("seller", list1, false);
                    }
                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Applies withdrawals from fund accounts the way applyDeposits applies deposits, but it moves
     * the account's withdrawal total instead of its deposit total.
     */
    void applyWithdrawals(JSONArray orgData) {
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // Removal goes through WithdrawalRepository, then the row is stamped.
                    WithdrawalRepository.removeWithdrawal(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("withdrawal", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("withdrawal", localId, timeMilli);
                } else {
                    // Links to bill, payment, deposit, seller, cost, input row and cheque are
                    // stored as they arrive; only fund_acc_id affects a total.
                    long fund_acc_id = AppUtils.getLongFromJson(data, "fund_acc_id");
                    long seller_buy_id = AppUtils.getLongFromJson(data, "seller_buy_id");
                    long seller_pay_id = AppUtils.getLongFromJson(data, "seller_pay_id");
                    long deposit_id = AppUtils.getLongFromJson(data, "deposit_id");
                    long seller_id = AppUtils.getLongFromJson(data, "seller_id");
                    long cost_id = AppUtils.getLongFromJson(data, "cost_id");
                    long input_id = AppUtils.getLongFromJson(data, "input_id");
                    long cheque_id = AppUtils.getLongFromJson(data, "cheque_id");
                    double price = AppUtils.getDoubleFromJson(data, "price");
                    String date_time = AppUtils.getStringFromJson(data, "date_time");
                    String info = AppUtils.getStringFromJson(data, "info");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("withdrawal_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    if (RecordWriter.recordExists("withdrawal", list)) {
                        Log.i("wefwefwe", "Withdrawal return");
                        continue;
                    }

                    long tLastEditDate = AppUtils.parseLongSafe(timeMilli);
                    long dLastEditDate = WithdrawalRepository.getLastEditDate(localId);
                    // A later local edit wins over the incoming row.
                    if (tLastEditDate < dLastEditDate) {
                        continue;
                    }
                    ArrayList<NameValueItem> depositChecked = new ArrayList<>();
                    depositChecked.add(new NameValueItem("withdrawal_id", localId));
                    if (RecordWriter.recordExists("withdrawal", depositChecked)) {
                        double oldPrice = 0;
                        String query = "SELECT * FROM withdrawal WHERE withdrawal_id = ?";
                        Cursor cursor = G.getDatabase().rawQuery(query, new String[]{String.valueOf(localId)});
                        // Last matching row's price, 0 when none.
                        if (cursor.moveToLast()) {
                            oldPrice = AppUtils.getDoubleColumn(cursor, "price");
                        }
                        cursor.close();

                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("fund_acc_id", "" + fund_acc_id));
                        insertList.add(new NameValueItem("seller_buy_id", seller_buy_id + ""));
                        insertList.add(new NameValueItem("seller_pay_id", "" + seller_pay_id));
                        insertList.add(new NameValueItem("seller_id", "" + seller_id));
                        insertList.add(new NameValueItem("deposit_id", "" + deposit_id));
                        insertList.add(new NameValueItem("cost_id", "" + cost_id));
                        insertList.add(new NameValueItem("cheque_id", cheque_id + ""));
                        insertList.add(new NameValueItem("input_id", input_id + ""));
                        insertList.add(new NameValueItem("price", "" + price));
                        insertList.add(new NameValueItem("date_time", date_time));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        // The withdrawal row is overwritten first and the fund account total is
                        // adjusted afterwards.
                        RecordWriter.updateRecordById("withdrawal", insertList, new NameValueItem("withdrawal_id", localId), false);

                        if (fund_acc_id > 0) {
                            ArrayList<NameValueItem> values = new ArrayList<>();
                            double oldDeposit = FundAccountHelper.getTotalWithdrawal(fund_acc_id);
                            // Withdrawal total plus new minus old price: 40000, old 2000 and new
                            // 3500 give 41500.
                            values.add(new NameValueItem("withdrawal", "" + AppUtils.addThreeDecimals(oldDeposit, price, -oldPrice)));
                            RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + fund_acc_id), false);
                        }
                    } else {
                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("withdrawal_id", localId));
                        insertList.add(new NameValueItem("fund_acc_id", "" + fund_acc_id));
                        insertList.add(new NameValueItem("seller_buy_id", "" + seller_buy_id));
                        insertList.add(new NameValueItem("seller_pay_id", "" + seller_pay_id));
                        insertList.add(new NameValueItem("seller_id", "" + seller_id));
                        insertList.add(new NameValueItem("deposit_id", "" + deposit_id));
                        insertList.add(new NameValueItem("price", "" + price));
                        insertList.add(new NameValueItem("date_time", date_time));
                        insertList.add(new NameValueItem("cost_id", cost_id + ""));
                        insertList.add(new NameValueItem("cheque_id", cheque_id + ""));
                        insertList.add(new NameValueItem("input_id", input_id + ""));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("insert_by_user", inserByUser));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        RecordWriter.insertRecord("withdrawal", insertList, false);

                        // A new withdrawal raises the account's withdrawal total only when price
                        // and account id are both above 0, for example 40000 plus 3500 gives
                        // 43500.
                        if (price > 0 && fund_acc_id > 0) {
                            ArrayList<NameValueItem> values = new ArrayList<>();
                            double oldDeposit = FundAccountHelper.getTotalWithdrawal(fund_acc_id);
                            values.add(new NameValueItem("withdrawal", "" + AppUtils.addDecimals(price, oldDeposit)));
                            RecordWriter.updateRecordById("fund_acc", values, new NameValueItem("fund_acc_id", "" + fund_acc_id), false);
                        }
                    }


                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }

    /**
     * Closes the wait dialog if one was created. Any exception from dismiss, for example when the
     * activity's window is already gone, is ignored, so the end of a sync does not fail here.
     */
    void dismissDialog() {
        if (waitDialog != null) {
            try {
                waitDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies fund accounts: name, owner, type, bank branch and account, card and shaba numbers.
     * There is no check against a later local edit here, unlike deposits and withdrawals; a row is
     * skipped only when the same id and edit time are stored.
     */
    void applyFundAccounts(JSONArray orgData) {
        // FundAccountHelper.insertPrimaryFund is called once before the rows, each time this table
        // is present in a reply.
        FundAccountHelper.insertPrimaryFund();
        for (int i = 0; i < orgData.length(); i++) {
            try {
                JSONObject data = (JSONObject) orgData.get(i);
                String localId = AppUtils.getStringFromJson(data, "local_id");
                String removeEntry = AppUtils.getStringFromJson(data, "remove");
                String modifyByUser = AppUtils.getStringFromJson(data, "modify_by_user");
                String timeMilli = AppUtils.getStringFromJson(data, "timeMilli");
                if (removeEntry.equals("1")) {
                    // Removal goes through FundAccountHelper, then the row is stamped like the
                    // other tables.
                    FundAccountHelper.removeFundAcc(AppUtils.parseLongSafe(localId), false);
                    DatabaseSetup.setModifyByUser("fund_acc", AppUtils.parseLongSafe(localId), modifyByUser);
                    DatabaseSetup.setLastEditDate("fund_acc", localId, timeMilli);
                } else {
                    String name = AppUtils.getStringFromJson(data, "name");
                    // type is read as an int and stored as text.
                    int type = AppUtils.getIntFromJson(data, "type");
                    String owner_name = AppUtils.getStringFromJson(data, "owner_name");
                    String account_number = AppUtils.getStringFromJson(data, "account_number");
                    String card_number = AppUtils.getStringFromJson(data, "card_number");
                    String shaba_number = AppUtils.getStringFromJson(data, "shaba_number");
                    // branch_name from the reply is stored in the bank_branch column.
                    String branch_name = AppUtils.getStringFromJson(data, "branch_name");
                    String info = AppUtils.getStringFromJson(data, "info");
                    String inTimeMilli = AppUtils.getStringFromJson(data, "insert_timeMilli");
                    String inserByUser = AppUtils.getStringFromJson(data, "insert_by_user");

                    ArrayList<NameValueItem> list = new ArrayList<>();
                    list.add(new NameValueItem("fund_acc_id", localId));
                    list.add(new NameValueItem("last_edit_date", timeMilli));
                    // Same account id and edit time: already stored.
                    if (RecordWriter.recordExists("fund_acc", list)) {
                        Log.i("wefwefwe", "FundAcc return");
                        continue;
                    }

                    ArrayList<NameValueItem> chequeChecked = new ArrayList<>();
                    chequeChecked.add(new NameValueItem("fund_acc_id", localId));
                    // Known id: every descriptive column is overwritten, insert fields are kept.
                    if (RecordWriter.recordExists("fund_acc", chequeChecked)) {
                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("name", name));
                        insertList.add(new NameValueItem("owner_name", owner_name));
                        insertList.add(new NameValueItem("type", "" + type));
                        insertList.add(new NameValueItem("bank_branch", branch_name));
                        insertList.add(new NameValueItem("shaba_number", shaba_number));
                        insertList.add(new NameValueItem("account_number", account_number));
                        insertList.add(new NameValueItem("card_number", card_number));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        RecordWriter.updateRecordById("fund_acc", insertList, new NameValueItem("fund_acc_id", localId), false);
                    } else {
                        // New account, inserted with its insert time and inserting user.
                        ArrayList<NameValueItem> insertList = new ArrayList<>();
                        insertList.add(new NameValueItem("fund_acc_id", localId));
                        insertList.add(new NameValueItem("name", name));
                        insertList.add(new NameValueItem("owner_name", owner_name));
                        insertList.add(new NameValueItem("type", "" + type));
                        insertList.add(new NameValueItem("bank_branch", branch_name));
                        insertList.add(new NameValueItem("shaba_number", shaba_number));
                        insertList.add(new NameValueItem("account_number", account_number));
                        insertList.add(new NameValueItem("card_number", card_number));
                        insertList.add(new NameValueItem("info", info));
                        insertList.add(new NameValueItem("last_edit_date", timeMilli));
                        insertList.add(new NameValueItem("modify_by_user", modifyByUser));
                        insertList.add(new NameValueItem("insert_by_user", inserByUser));
                        insertList.add(new NameValueItem("in5ert_date", inTimeMilli));
                        insertList.add(new NameValueItem("is_send_to_server", "1"));
                        RecordWriter.insertRecord("fund_acc", insertList, false);
                    }

                }
            } catch (JSONException e) {
                errorCount++;
                Log.i("dcdscwerwersd12", "error = " + e);
            }
        }
    }
}
