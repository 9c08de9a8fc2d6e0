/*
 * Shows a form for creating or editing one marketer account and its permissions, using two POST
 * actions on the server. onCreate reads the mode and marketer id from the launching intent. In
 * edit mode, loadMarketer fetches the record and onReadResponse fills the text fields, spinners
 * and checkboxes from it. The floating button runs saveMarketer, which validates the inputs and
 * sends them, with the JSON from buildPermissions, to the same action in both modes.
 * onUpdateResponse closes the screen only on success, and the read and save requests share
 * progressDialog, which each response or error handler dismisses.
 */
package old.adinapp.supermarket.marketer;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.rey.material.widget.CheckBox;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONException;
import org.json.JSONObject;

import app.account.AccountManager;

import app.main.BaseSupermarketActivity;

import permission.PermissionFlags;

import beltenor.custom_views.MyCustomEditText;
import beltenor.custom_views.MyCustomSpinner;
import beltenor.AppUtils;

public class ActivityAddOrEditMarketer extends BaseSupermarketActivity {

    LinearLayout contentLayout;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Read from the "editMode" intent extra and false when absent. It only picks the title and
     * decides whether the record is loaded; saveMarketer posts the same action either way.
     */
    boolean editMode;
    /**
     * Read from the "marketer_id" extra and 0 when absent, which is what add mode gets;
     * saveMarketer still posts it as marketer_id.
     */
    long marketerId;

    /**
     * Replaced each time a request starts, so the response and error handlers dismiss the dialog
     * of the latest request.
     */
    Dialog progressDialog;
    final String url = "https://www.shop-server.example/app/supermarket/actions.php";

    MyCustomEditText userNameInput, nameInput, passInput, infoInput;

    /**
     * Each checkbox maps to one PermissionFlags key. onReadResponse checks a box when its key
     * holds 1, and buildPermissions writes back 1 or 0, so all sixteen boxes keep their state
     * through a load followed by a save.
     */
    CheckBox addCustomerCheck, editCustomerCheck, addBuyPayCustomerCheck, editBuyPayCustomerCheck, addProductCheck,
            editProductCheck, addInOutPriceCheck, editInOutPriceCheck, sellerCheck, addEditSellerCheck, viewReportCheck,
            viewProductsCheck, viewBuyPriceCheck, viewInventoryCheck, viewFinancialCheck, addEditFinancialCheck;

    /**
     * The two spinners carry integer values, not on/off flags. They are set from the stored value
     * when loading and read through getSelectedId when saving.
     */
    MyCustomSpinner customerSpinner, customerBuySpinner;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        contentLayout = findViewById(R.id.lytAll);
        swipeRefresh = findViewById(R.id.swipe);
        // Pull-to-refresh is turned off because the form has nothing to reload; the shared
        // activity_view layout serves only as a container.
        swipeRefresh.setEnabled(false);

        // The form is inflated without a parent and added to lytAll. The findViewById calls below
        // find its views through the activity, so they only work after this addView.
        ViewGroup content = (ViewGroup) getLayoutInflater().inflate(R.layout.add_or_edit_marketer, null);
        contentLayout.addView(content);


        editMode = getIntent().getBooleanExtra("editMode", false);
        marketerId = getIntent().getLongExtra("marketer_id", 0);

        if (editMode)
            title = getString(R.string.edit_marketer);
        else
            title = getString(R.string.add_new_marketer);

        viewFinancialCheck = findViewById(R.id.chkViewFinancial);
        addEditFinancialCheck = findViewById(R.id.chkAddEditFinancial);
        addEditSellerCheck = findViewById(R.id.chkAddEditSeller);
        userNameInput = findViewById(R.id.edtUserName);
        nameInput = findViewById(R.id.edtName);
        passInput = findViewById(R.id.edtPass);
        infoInput = findViewById(R.id.edtInfo);
        editCustomerCheck = findViewById(R.id.chkEditCustomer);
        editProductCheck = findViewById(R.id.chkEditProduct);
        customerSpinner = findViewById(R.id.spinViewCustomer);
        customerBuySpinner = findViewById(R.id.spinViewCustomerBuy);
        addCustomerCheck = findViewById(R.id.chkAddCustomer);
        sellerCheck = findViewById(R.id.chkSeller);
        viewProductsCheck = findViewById(R.id.chkViewProducts);
        viewInventoryCheck = findViewById(R.id.chkViewProductsInventory);
        viewBuyPriceCheck = findViewById(R.id.chkViewProductsBuyPrice);
        addProductCheck = findViewById(R.id.chkAddProduct);
        viewReportCheck = findViewById(R.id.chkViewReport);
        addInOutPriceCheck = findViewById(R.id.chkAddInOutPrice);
        editInOutPriceCheck = findViewById(R.id.chkEditInOutPrice);
        addBuyPayCustomerCheck = findViewById(R.id.chkAddBuyPayCustomer);
        editBuyPayCustomerCheck = findViewById(R.id.chkEditBuyPayCustomer);


        userNameInput.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        passInput.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userNameInput.getEditText().setTag("en");
        passInput.getEditText().setTag("en");

        findViewById(R.id.txt1).setVisibility(View.VISIBLE);
        findViewById(R.id.fab).setOnClickListener(this::onFabClick);

        // Loading starts last so that every widget field is assigned before onReadResponse writes
        // into them.
        if (editMode) loadMarketer();
    }

    private void onFabClick(View view) {
        saveMarketer();
    }

    void loadMarketer() {

        // With no network, the edit screen closes at once instead of staying open with empty
        // fields.
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            finish();
            return;
        }
        progressDialog = AppUtils.showWaitDialog(this);

        // Volley calls getParams when it builds the request body, so marketerId and the account
        // credentials are read at send time, not when this object is created.
        Request<String> request = new StringRequest(Request.Method.POST, url,
                this::onReadResponse, this::onReadError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");

                params.put("action", "readMarketer");
                params.put("marketer_id", marketerId + "");

                params.put("userName", AccountManager.getUserName(getActivity()) + "");
                params.put("password", AccountManager.getPassword(getActivity()) + "");
                return params;
            }

        };

        // Sets a 45-second timeout, one retry and a backoff multiplier of 1.0. Volley adds timeout
        // × multiplier before the retry, so the second attempt waits 90 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0F));
        G.getInstance().addToQueue(request, "");

    }

    /**
     * The "permitions" field of the reply is itself a JSON string and is parsed a second time into
     * permObj.
     */
    private void onReadResponse(String str) {
        AppUtils.dismissDialog(progressDialog);

        try {
            JSONObject obj = new JSONObject(str);
            String permitions = AppUtils.getStringFromJson(obj, "permitions");
            String marketerUserName = AppUtils.getStringFromJson(obj, "marketer_username");
            String marketerName = AppUtils.getStringFromJson(obj, "marketer_name");
            String pass = AppUtils.getStringFromJson(obj, "pass");
            String info = AppUtils.getStringFromJson(obj, "info");

            userNameInput.setText(marketerUserName);
            nameInput.setText(marketerName);
            passInput.setText(pass);
            infoInput.setText(info);
            // The username is locked in edit mode, so a later save sends back the loaded username
            // unchanged.
            userNameInput.setEnabled(false);

            JSONObject permObj = new JSONObject(permitions);

            // optInt returns 0 for a missing or non-numeric key. A permission absent from the
            // stored object therefore leaves its box unchecked and passes 0 to its spinner, with
            // no exception.
            customerSpinner.setItemToShow(permObj.optInt(PermissionFlags.VIEW_CUSTOMER));
            customerBuySpinner.setItemToShow(permObj.optInt(PermissionFlags.VIEW_CUSTOMER_BUY));

            addCustomerCheck.setChecked(permObj.optInt(PermissionFlags.ADD_CUSTOMER) == 1);
            editCustomerCheck.setChecked(permObj.optInt(PermissionFlags.EDIT_CUSTOMER) == 1);
            addBuyPayCustomerCheck.setChecked(permObj.optInt(PermissionFlags.ADD_BUY_PAY_CUSTOMER) == 1);
            editBuyPayCustomerCheck.setChecked(permObj.optInt(PermissionFlags.EDIT_BUY_PAY_CUSTOMER) == 1);
            addProductCheck.setChecked(permObj.optInt(PermissionFlags.ADD_PRODUCT) == 1);
            editProductCheck.setChecked(permObj.optInt(PermissionFlags.EDIT_PRODUCT) == 1);
            sellerCheck.setChecked(permObj.optInt(PermissionFlags.SELLER) == 1);
            addEditSellerCheck.setChecked(permObj.optInt(PermissionFlags.ADD_EDIT_SELLER) == 1);
            viewBuyPriceCheck.setChecked(permObj.optInt(PermissionFlags.VIEW_PRODUCTS_BUY_PRICE) == 1);
            viewInventoryCheck.setChecked(permObj.optInt(PermissionFlags.VIEW_PRODUCTS_INVENTORY) == 1);
            viewProductsCheck.setChecked(permObj.optInt(PermissionFlags.VIEW_PRODUCTS) == 1);
            addInOutPriceCheck.setChecked(permObj.optInt(PermissionFlags.ADD_IN_OUT_PRICE) == 1);
            editInOutPriceCheck.setChecked(permObj.optInt(PermissionFlags.EDIT_IN_OUT_PRICE) == 1);
            viewReportCheck.setChecked(permObj.optInt(PermissionFlags.VIEW_REPORT) == 1);
            viewFinancialCheck.setChecked(permObj.optInt(PermissionFlags.VIEW_FINANCIAL) == 1);
            addEditFinancialCheck.setChecked(permObj.optInt(PermissionFlags.ADD_EDIT_FINANCIAL) == 1);

        } catch (JSONException e) {
            // Malformed outer or inner JSON closes the screen after the toast, so a partly filled
            // form is not left open for saving.
            AppUtils.showToast(getString(R.string.error_retry));
            finish();
        }


    }

    /**
     * Unlike a failed parse, a network error keeps the screen open with whatever the fields
     * already hold.
     */
    private void onReadError(VolleyError error) {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(error);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, which shakes that field and
     * shows one message. The request is queued only when every check passes.
     */
    void saveMarketer() {

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            finish();
            return;
        }

        // Loaded once and shared by all checks; only one field is animated per call because each
        // failing branch returns.
        Animation shakeAminmation = AnimationUtils.loadAnimation(this, R.anim.shake);

        if (nameInput.getText().length() < 1) {
            AppUtils.showToastRes(R.string.name_empty);
            nameInput.startAnimation(shakeAminmation);
            return;
        }

        // Together with the empty check above, a name needs at least 3 characters: "ab" passes the
        // first test and fails here.
        if (nameInput.getText().length() < 3) {
            AppUtils.showToastRes(R.string.name_lentgh_up_3);
            nameInput.startAnimation(shakeAminmation);
            return;
        }

        if (userNameInput.getText().length() < 1) {
            AppUtils.showToastRes(R.string.user_name_empty);
            userNameInput.startAnimation(shakeAminmation);
            return;
        }

        // The space test comes before the pattern so that a username like "ab cd" gets the
        // specific no-space message. "ab-cd" passes this test but fails the pattern below, and
        // "abcd" passes both but fails the 5-character minimum.
        if (userNameInput.getText().contains(" ")) {
            userNameInput.startAnimation(shakeAminmation);
            AppUtils.showToastRes(R.string.username_no_space);
            return;
        }

        if (!userNameInput.getText().matches("[a-zA-Z0-9_]+")) {
            userNameInput.startAnimation(shakeAminmation);
            AppUtils.showToastRes(R.string.username_only_eng_alphabet_and_number);
            return;
        }

        if (userNameInput.getText().length() < 5) {
            AppUtils.showToastRes(R.string.username_up_5);
            userNameInput.startAnimation(shakeAminmation);
            return;
        }

        if (passInput.getText().length() < 1) {
            AppUtils.showToastRes(R.string.password_empty);
            passInput.startAnimation(shakeAminmation);
            return;
        }
        // A password needs at least 5 characters; no pattern is applied, so any characters are
        // accepted.
        if (passInput.getText().length() < 5) {
            AppUtils.showToastRes(R.string.password_uo_5);
            passInput.startAnimation(shakeAminmation);
            return;
        }


        progressDialog = AppUtils.showWaitDialog(this);
        // Both modes post the "updateMarketer" action with marketerId, which is 0 for a new
        // marketer.
        Request<String> request = new StringRequest(Request.Method.POST, url,
                this::onUpdateResponse, this::handleError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");


                params.put("marketer_id", marketerId + "");
                params.put("marketer_name", nameInput.getText() + "");
                params.put("marketer_username", userNameInput.getText() + "");
                params.put("marketer_pass", passInput.getText() + "");
                params.put("info", infoInput.getText() + "");
                // buildPermissions runs inside getParams, so the permission JSON reflects the
                // widgets at the moment the request is sent.
                params.put("permitions", buildPermissions() + "");

                params.put("userName", AccountManager.getUserName(getActivity()) + "");
                params.put("password", AccountManager.getPassword(getActivity()) + "");
                params.put("action", "updateMarketer");

                return params;
            }

        };

        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0F));
        G.getInstance().addToQueue(request, "");

    }

    /**
     * The server replies with a plain token, not JSON. Only "ok" closes the screen.
     * "userNameExist" and "max" keep the form open with a specific message, and any other reply,
     * including null, shows the generic retry message.
     */
    private void onUpdateResponse(String str) {
        AppUtils.dismissDialog(progressDialog);
        Log.i("verbverbre", "string = " + str);
        if (str != null && str.equals("ok")) {
            AppUtils.showToast(getString(R.string.data_send_succesful));
            finish();
        } else if (str != null && str.equals("userNameExist")) {
            AppUtils.showToast(getString(R.string.user_name_is_taken));
        } else if (str != null && str.equals("max")) {
            AppUtils.showToast(getString(R.string.max_marketer));
        } else {
            AppUtils.showToast(getString(R.string.error_retry));
        }


    }

    private void handleError(VolleyError error) {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.showVolleyError(error);
    }

    /**
     * Wraps JSONObject.put so buildPermissions can add keys without handling the checked
     * JSONException; if a put fails, that key is left out.
     */
    void putInt(JSONObject obj, String s, int val) {
        try {
            obj.put(s, val);
        } catch (JSONException e) {
        }
    }

    /**
     * Encodes a checkbox as 1 when checked and 0 otherwise, the same values onReadResponse
     * compares against 1.
     */
    int checkedToInt(CheckBox c) {
        if (c.isChecked()) {
            return 1;
        } else {
            return 0;
        }
    }

    // Permission keys mapped to the selected spinner ids and 1/0 checkbox states
    String buildPermissions() {
        JSONObject obj = new JSONObject();

        putInt(obj, PermissionFlags.VIEW_CUSTOMER, customerSpinner.getSelectedId());
        putInt(obj, PermissionFlags.VIEW_CUSTOMER_BUY, customerBuySpinner.getSelectedId());
        putInt(obj, PermissionFlags.ADD_CUSTOMER, checkedToInt(addCustomerCheck));
        putInt(obj, PermissionFlags.EDIT_CUSTOMER, checkedToInt(editCustomerCheck));
        putInt(obj, PermissionFlags.ADD_BUY_PAY_CUSTOMER, checkedToInt(addBuyPayCustomerCheck));
        putInt(obj, PermissionFlags.EDIT_BUY_PAY_CUSTOMER, checkedToInt(editBuyPayCustomerCheck));
        putInt(obj, PermissionFlags.SELLER, checkedToInt(sellerCheck));
        putInt(obj, PermissionFlags.ADD_EDIT_SELLER, checkedToInt(addEditSellerCheck));
        putInt(obj, PermissionFlags.VIEW_PRODUCTS, checkedToInt(viewProductsCheck));
        putInt(obj, PermissionFlags.VIEW_PRODUCTS_BUY_PRICE, checkedToInt(viewBuyPriceCheck));
        putInt(obj, PermissionFlags.ADD_PRODUCT, checkedToInt(addProductCheck));
        putInt(obj, PermissionFlags.EDIT_PRODUCT, checkedToInt(editProductCheck));
        putInt(obj, PermissionFlags.ADD_IN_OUT_PRICE, checkedToInt(addInOutPriceCheck));
        putInt(obj, PermissionFlags.EDIT_IN_OUT_PRICE, checkedToInt(editInOutPriceCheck));
        putInt(obj, PermissionFlags.VIEW_PRODUCTS_INVENTORY, checkedToInt(viewInventoryCheck));
        putInt(obj, PermissionFlags.VIEW_REPORT, checkedToInt(viewReportCheck));
        putInt(obj, PermissionFlags.VIEW_FINANCIAL, checkedToInt(viewFinancialCheck));
        putInt(obj, PermissionFlags.ADD_EDIT_FINANCIAL, checkedToInt(addEditFinancialCheck));

        // Returned as text because it travels as the single "permitions" form field, in the same
        // shape onReadResponse parses back. Eighteen keys are written: two spinner values and
        // sixteen checkbox flags.
        return obj.toString();
    }
}
