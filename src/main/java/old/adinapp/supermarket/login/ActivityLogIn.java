/*
 * Signs a user into a shop account and sends password-reset requests to the same server action
 * endpoint. attemptLogin validates the name and password, guards with loginInProgress and a
 * detached login button, then posts "logIn" with the AppUtils.getImei value, version code and
 * install source; handleLoginResponse branches on the JSON "massage" value. A normal success may
 * take a new account slot when another account is signed in, prepares the per-user data folder,
 * stores credentials and shop details through AccountManager, clears sync and premium state and
 * saves the messaging token. resetPassword posts "resetPasword", and handleResetResponse maps the
 * JSON "result" to a code that chooses a dialog or toast.
 */
package old.adinapp.supermarket.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;

import org.json.JSONObject;

import app.account.AccountManager;

import app.main.InputFieldBuilder;
import app.main.BaseSupermarketActivity;
import app.main.PopupDialogs;
import app.main.PremiumStatus;

import beltenor.AppUtils;
import beltenor.ShopDataSync;
import beltenor.notifection.MyFirebaseMessagingService;

/**
 * The same click listener is detached from loginButton while a login runs and re-attached by the
 * response and error handlers.
 */
public class ActivityLogIn extends BaseSupermarketActivity implements View.OnClickListener {
    TextView loginButton, userNameField, passwordField;
    Dialog loginDialog, resetDialog;
    final String serverUrl = "https://www.shop-server.example/app/supermarket/login/action.php";
    /**
     * isFirstLaunch is set in onCreate and allows one automatic retry after a reply fails to
     * parse; loginInProgress stops overlapping login requests.
     */
    boolean isFirstLaunch, loginInProgress = false;

    /**
     * The flag and listener are reset first so every branch below, including an unmatched
     * "massage" value, leaves the button usable.
     */
    private void handleLoginResponse(final String userName, final String password, String response) {
        loginInProgress = false;
        loginButton.setOnClickListener(this);
        try {
            Log.i("safasfasfa", "string = " + response);
            JSONObject json = new JSONObject(response);
            String massage = json.getString("massage");
            switch (massage) {
                case "logInSuccessful":
                    // With another account already signed in: at 3 or more accounts the screen
                    // closes; a user name already known returns without storing anything;
                    // otherwise a free slot is found and made the account id before the credential
                    // writes below.
                    if (AccountManager.isLoggedIn()) {
                        if (AccountManager.countLoggedAccounts() >= 3) {
                            AppUtils.showToastRes(R.string.max_account_login);
                            finish();
                            return;
                        }

                        if (AccountManager.isKnownUserName(userName))
                            return;

                        int newAccountId = AccountManager.findEmptyAccountSlot();
                        AccountManager.setAccountId(newAccountId);
                    }

                    //create folder
                    File dbFile = new File(G.rootDir + "DB/db.sqlite");
                    // If the database exists, an empty stored user name is filled with this one, a
                    // different name gets a fresh user folder, and the same name reuses the
                    // current data; with no database file a folder is always created.
                    if (dbFile.exists()) {
                        String currentUserName = AccountManager.readAccountUserNameFromDb();
                        if (currentUserName.length() == 0) {
                            //user name not defined
                            AccountManager.saveAccountUserNameToDb(userName);
                        } else {
                            //user defined
                            if (!userName.equals(currentUserName)) {
                                //user changed
                                G.createUserFolder(userName);
                            }
                        }
                    } else {
                        G.createUserFolder(userName);
                    }

                    // Drops the cached database reference once the active user's folder may have
                    // changed.
                    G.database = null;

                    String storeCode = json.getString("shop_code");
                    String storeName = json.getString("shop_name");

                    //set created user as active user
                    AccountManager.setUserName(getActivity(), userName);
                    AccountManager.setPassword(getActivity(), password);
                    // An empty shop code leaves the previously stored code in place, while the
                    // shop name is always overwritten.
                    if (storeCode.length() > 0)
                        AccountManager.setStoreCode(getActivity(), storeCode);
                    AccountManager.setStoreName(getActivity(), storeName);

                    //reset sync time
                    ShopDataSync.resetLastSync();
                    AccountManager.setMarketerFlag(getActivity(), false);
                    AppUtils.dismissDialog(loginDialog);

                    //clear old data of account
                    PremiumStatus.clearLocalPremium(getActivity());
                    PremiumStatus.clearServerPremium(getActivity());
                    PremiumStatus.clearLocalUnlimited(getActivity());
                    PremiumStatus.clearServerUnlimited(getActivity());

                    //check premium
                    PremiumStatus.checkPremium(true, this);

                    //register firebase id
                    MyFirebaseMessagingService.saveToken(getActivity(), MyFirebaseMessagingService.getEmptyToken(), MyFirebaseMessagingService.getFireBaseToken());

                    break;

                // The marketer branch sets the marketer flag, stores credentials and shop details
                // unconditionally, and skips the account-slot and database checks, always creating
                // the user folder.
                case "log_as_marketer":
                    storeCode = json.getString("shop_code");
                    storeName = json.getString("shop_name");
                    AppUtils.dismissDialog(loginDialog);
                    AccountManager.setMarketerFlag(getActivity(), true);
                    AccountManager.setUserName(getActivity(), userName);
                    AccountManager.setPassword(getActivity(), password);
                    AccountManager.setStoreCode(getActivity(), storeCode);
                    AccountManager.setStoreName(getActivity(), storeName);

                    ShopDataSync.resetLastSync();
                    loginButton.setOnClickListener(this);

                    //check premium
                    PremiumStatus.checkPremium(true, this);

                    G.database = null;
                    G.createUserFolder(userName);

                    break;

                // Each failure branch closes the wait dialog and shows its own message;
                // "login_to_many" shows the server-supplied "massage_to_show" text.
                case "logInError":
                    AppUtils.dismissDialog(loginDialog);
                    AppUtils.showToastRes(R.string.user_name_or_pass_incorect);
                    loginButton.setOnClickListener(this);
                    break;
                case "errorInServer":
                    AppUtils.dismissDialog(loginDialog);
                    AppUtils.showToast(getString(R.string.error_server_try_again));
                    loginButton.setOnClickListener(this);
                    break;
                case "ailed to connect to MySQL":
                    AppUtils.dismissDialog(loginDialog);
                    AppUtils.showToast(getString(R.string.server_error));
                    loginButton.setOnClickListener(this);
                    break;
                case "app_version_old":
                    AppUtils.dismissDialog(loginDialog);
                    PopupDialogs.showMessageDialog(getActivity(), getString(R.string.app_vertion_old), getString(R.string.app_vertion_old_desc));
                    loginButton.setOnClickListener(this);
                    break;
                case "login_to_many":
                    AppUtils.dismissDialog(loginDialog);
                    String message_to_show = AppUtils.getStringFromJson(json, "massage_to_show");
                    PopupDialogs.showMessageDialog(getActivity(), getString(R.string.login_error), message_to_show);
                    loginButton.setOnClickListener(this);
                    break;

            }
        } catch (Exception e) {
            // Any exception, such as a non-JSON reply or a missing key, is reported. The first
            // time since onCreate the login is retried once with the current field values; later
            // failures only close the dialog.
            loginInProgress = false;
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
            if (isFirstLaunch) {
                isFirstLaunch = false;
                AppUtils.dismissDialog(loginDialog);
                attemptLogin();
            } else {
                AppUtils.dismissDialog(loginDialog);
            }
        }
    }

    private void handleLoginError(VolleyError e) {
        loginInProgress = false;
        AppUtils.dismissDialog(loginDialog);
        AppUtils.showVolleyError(e);
        loginButton.setOnClickListener(this);
    }

    /**
     * The result string is first mapped to a code from 0 to 4, with -1 for any unlisted value, so
     * an unknown result shows nothing.
     */
    private void handleResetResponse(final String response) {
        try {
            AppUtils.dismissDialog(resetDialog);
            JSONObject json = new JSONObject(response);
            final String massage;
            int code = -1;
            String result = json.getString("result");
            massage = AppUtils.getStringFromJson(json, "message");
            switch (result) {
                case "pass_send":
                    code = 0;
                    break;
                case "user_not_found":
                    code = 1;
                    break;
                case "email_not_found":
                    code = 2;
                    break;
                case "email_sent":
                    code = 3;
                    break;
                case "error":
                    code = 4;
                    break;
            }

            // handle the result by its index
            switch (code) {
                // A message longer than 2 characters is shown in a dialog; shorter ones fall back
                // to a fixed toast, except for code 3, which shows nothing.
                case 0:
                    if (massage.length() > 2)
                        PopupDialogs.showMessageDialog(this, getString(R.string.email_sent), massage);
                    else
                        AppUtils.showToastRes(R.string.your_password_send_to_your_email);
                    break;
                case 1:
                    AppUtils.showToastRes(R.string.user_name_incorect);
                    break;
                case 2:
                    if (massage.length() > 2)
                        PopupDialogs.showMessageDialog(this, getString(R.string.email_not_found), massage);
                    else
                        AppUtils.showToastRes(R.string.email_not_found);
                    break;
                case 3:
                    if (massage.length() > 2)
                        PopupDialogs.showMessageDialog(this, getString(R.string.email_sent), massage);
                    break;
                case 4:
                    AppUtils.showToast(getString(R.string.server_error));
                    break;
            }
        } catch (Exception e) {
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }
    }

    /**
     * Besides closing the dialog, this re-attaches the login listener.
     */
    private void handleResetError(VolleyError e) {
        AppUtils.dismissDialog(resetDialog);
        AppUtils.showVolleyError(e);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogIn:
                if (!AppUtils.canUseDeviceId(this))
                    return;

                attemptLogin();
                break;
            case R.id.lytForgate:
                resetPassword();
                break;
            // Opening the sign-up screen also closes this one.
            case R.id.lytSignIn:
                Intent intent = new Intent(this, ActivitySignIn.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        title = getString(R.string.login);
        loginButton = (TextView) findViewById(R.id.btnLogIn);

        String hint = "";
        View tempContainer;
        TextView tempTxt;

        loginButton.setOnClickListener(this);
        findViewById(R.id.lytForgate).setOnClickListener(this);
        findViewById(R.id.lytSignIn).setOnClickListener(this);

        //check if can login
        int c = AccountManager.countLoggedAccounts();
        // Closes at exactly 3 signed-in accounts, while handleLoginResponse checks 3 or more.
        if (c == 3) {
            AppUtils.showToastRes(R.string.max_account_login);
            finish();
            return;
        }

        //user name
        hint = getString(R.string.user_name);
        tempContainer = findViewById(R.id.edtUserName);
        // Each input is an included row whose inner R.id.edt and R.id.txtDesc get the same hint
        // text, then a fresh InputFieldBuilder binds the row.
        userNameField = (TextView) tempContainer.findViewById(R.id.edt);
        userNameField.setSingleLine(true);
        userNameField.requestFocus();
        userNameField.setTag("en");
        tempTxt = (TextView) tempContainer.findViewById(R.id.txtDesc);
        userNameField.setHint(hint);
        tempTxt.setText(hint);
        new InputFieldBuilder().bindView(getActivity(), tempContainer);

        //password
        hint = getString(R.string.password);
        tempContainer = findViewById(R.id.edtPassword);
        passwordField = (TextView) tempContainer.findViewById(R.id.edt);
        passwordField.setSingleLine(true);
        passwordField.setTag("en");
        tempTxt = (TextView) tempContainer.findViewById(R.id.txtDesc);
        passwordField.setHint(hint);
        tempTxt.setText(hint);
        new InputFieldBuilder().bindView(getActivity(), tempContainer);

        // Arms the single automatic retry used by the parse-failure path in handleLoginResponse.
        isFirstLaunch = true;

        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //req code 1 = get use phone state
        if (requestCode == 1) {
            // Only a grant retries; a denial or empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptLogin();
            }
        }
    }

    /**
     * Both inputs are trimmed, so "  shop_01 " becomes "shop_01" and passes. A user name already
     * known to AccountManager is rejected before any format checks.
     */
    void attemptLogin() {
        if (loginInProgress)
            return;

        //get strings from view
        final String userName, password;
        userName = userNameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        //check log in befor
        if (AccountManager.isKnownUserName(userName)) {
            AppUtils.showToastRes(R.string.loged_befor);
            return;
        }

        //check items
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (userName.length() < 1) {
            AppUtils.showToast(getString(R.string.name_empty));
            userNameField.startAnimation(shake);
            return;
        }
        // After trimming, only an inner space can match here, e.g. "ab c1", which gets its own
        // toast before the pattern check would also reject it.
        if (userName.contains(" ")) {
            //user name must not contain spaces
            userNameField.startAnimation(shake);
            AppUtils.showToastRes(R.string.user_name_cant_space);
            return;
        }
        //check uaser name
        else if (!userName.matches("[a-zA-Z0-9_]+")) {
            userNameField.startAnimation(shake);
            AppUtils.showToastRes(R.string.user_name_must_contain_eng_and_num);
            return;
        } else if (userName.length() < 5) {
            AppUtils.showToastRes(R.string.user_name_atlest_5_char);
            userNameField.startAnimation(shake);
            return;
        }

        // Passwords must be at least 5 characters after trimming, e.g. "abc  " trims to "abc" and
        // fails.
        if (password.length() < 1) {
            AppUtils.showToastRes(R.string.password_empty);
            passwordField.startAnimation(shake);
            return;
        } else if (password.length() < 5) {
            AppUtils.showToastRes(R.string.password_atlest_5_char);
            passwordField.startAnimation(shake);
            return;
        }

        // Set before the network check and cleared again if there is no connection, so a later tap
        // is not blocked.
        loginInProgress = true;

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToastRes(R.string.conection_error);
            loginButton.setOnClickListener(this);
            loginInProgress = false;
            return;
        }

        // The listener is removed only once the request is certain to be sent; both handlers
        // restore it.
        loginButton.setOnClickListener(null);
        loginDialog = AppUtils.showWaitDialog(this);

        Request<String> postRequest = new StringRequest(Request.Method.POST, serverUrl,
                (String response) -> handleLoginResponse(userName, password, response),
                (VolleyError error) -> handleLoginError(error)
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "logIn");
                // Sends the device identifier, the app version code and the install flavor with
                // the credentials, which the server can use to answer "app_version_old" or
                // "login_to_many".
                params.put("imei", AppUtils.getImei());
                params.put("userName", "" + userName);
                params.put("pass", "" + password);
                params.put("version", "" + G.versionCode);
                params.put("install_from", G.flavor);
                return params;
            }
        };

        // Each attempt may wait 45000 ms, with Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(postRequest, "");
    }

    /**
     * The user name is not trimmed here, unlike attemptLogin, so "shop_01 " fails the pattern
     * check. The same format rules apply: at least 5 characters of letters, digits or underscore.
     */
    void resetPassword() {
        //check items
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        String userName = userNameField.getText().toString();
        if (userName.length() < 1) {
            AppUtils.showToastRes(R.string.user_name_empty);
            userNameField.startAnimation(shake);
            return;
        } else if (!userName.matches("[a-zA-Z0-9_]+")) {
            userNameField.startAnimation(shake);
            AppUtils.showToastRes(R.string.user_name_must_contain_eng_and_num);
            return;
        } else if (userName.length() < 5) {
            AppUtils.showToastRes(R.string.user_name_atlest_5_char);
            userNameField.startAnimation(shake);
            return;
        }

        // Uses resetDialog rather than loginDialog, so a reset does not touch the login flag or
        // button state.
        resetDialog = AppUtils.showWaitDialog(getActivity());

        Request<String> postRequest = new StringRequest(Request.Method.POST, serverUrl,
                (String response) -> handleResetResponse(response),
                (VolleyError error) -> handleResetError(error)
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "resetPasword");
                params.put("userName", "" + userName);
                return params;
            }
        };

        postRequest.setRetryPolicy(new DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getInstance().addToQueue(postRequest, "");
    }
}
