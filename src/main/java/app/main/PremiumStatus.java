/*
 * Keeps the user's subscription tier as four flags in encrypted preferences and refreshes them
 * from a remote service. checkPremium posts the account credentials, device id and store code.
 * handleResponse then sets or clears the flags from the returned sku and day counts, may log the
 * user out, and may show the server's message. Finally it finishes the activity if asked and
 * notifies the shared callback. getPremiumLevel reads the flags back in a fixed priority order. A
 * flag counts as on only when its stored value equals premiumStatusValue, so a missing or cleared
 * key reads as off.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import ir.adinapp.supermarket.old.R;

import java.util.HashMap;
import java.util.Map;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;
import old.adinapp.supermarket.product.product.ActivityListProduct;

import org.json.JSONObject;

import app.account.AccountManager;

import permission.PermissionFlags;

import beltenor.AppUtils;

import com.pddstudio.preferences.encrypted.EncryptedPreferences;

public class PremiumStatus {
    /**
     * Marker written by every set method and compared by every is method; reading "NOT_SET" or ""
     * never matches it, so both mean off.
     */
    static String premiumStatusValue = "premium_status";
    /**
     * Shared by all requests; set it through setCallback before calling checkPremium so it fires
     * once the response has been handled.
     */
    private static PremiumCallback callback;

    public static void checkPremium(final boolean finishActivity, final Activity activity) {
        // With no network nothing is sent, so neither the finish nor the callback happens.
        if (!AppUtils.isNetworkAvailable()) {
            return;
        }

        Request<String> request = new StringRequest(Request.Method.POST,
                "https://www.store-service.example/app/supermarket/buy/actions.php",
                response -> handleResponse(activity, finishActivity, response),
                PremiumStatus::handleError) {

            // Form parameters of the POST request
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "checkPremium");
                params.put("userName", AccountManager.getUserName(activity));
                params.put("password", AccountManager.getPassword(activity));
                params.put("imei", AppUtils.getImei());
                params.put("shop_code", AccountManager.getStoreCode(activity));
                return params;
            }
        };

        // 45 s initial timeout, one retry, backoff multiplier 1.0; Volley adds timeout times
        // multiplier on retry, so the second attempt waits 90 s.
        request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0F));
        G.getInstance().addToQueue(request, "");
    }

    /**
     * Returns the first tier whose flag is on. Since setServerPremium also sets the local flag, a
     * server-premium user matches both isPremiumServer and isPremiumLocal; checking server first
     * yields "gold" rather than "silver".
     */
    public static String getPremiumLevel(Context context) {
        if (AccountManager.isMarketer(context)) {
            return "marketer";
        }

        if (PremiumStatus.isPremiumServerUnlimited(context)) {
            return "gold8";
        }

        if (PremiumStatus.isPremiumLocalUnlimited(context)) {
            return "silver8";
        }

        if (PremiumStatus.isPremiumServer(context)) {
            return "gold";
        }

        if (PremiumStatus.isPremiumLocal(context)) {
            return "silver";
        }

        return "free";
    }

    /**
     * Each check builds a fresh EncryptedPreferences with the same password, so reads and writes
     * in this class see the same stored values.
     */
    public static boolean isPremiumLocal(Context context) {
        String status = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .getString("premium_status_local", "NOT_SET");

        return status.equals(premiumStatusValue);
    }

    public static boolean isPremiumLocalUnlimited(Context context) {
        String status = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .getString("premium_status_local_unlimited", "NOT_SET");

        return status.equals(premiumStatusValue);
    }

    public static boolean isPremiumServer(Context context) {
        String status = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .getString("premium_status_server", "NOT_SET");

        return status.equals(premiumStatusValue);
    }

    public static boolean isPremiumServerUnlimited(Context context) {
        String status = new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .getString("premium_status_server_unlimited", "NOT_SET");

        return status.equals(premiumStatusValue);
    }

    /**
     * Runs on the Volley response; an empty body returns at once, skipping finish and callback.
     */
    private static void handleResponse(final Activity activity, boolean finishActivity, String response) {
        if (response.length() < 1) {
            return;
        }

        try {
            final JSONObject data = new JSONObject(response);
            String result = AppUtils.getStringFromJson(data, "result");
            String fullMessage = AppUtils.getStringFromJson(data, "message");
            String sku = AppUtils.getStringFromJson(data, "sku");

            // Both unlimited flags are rewritten on every response, so an unlimited tier lasts
            // only while the server keeps returning its sku.
            if (sku.equals(activity.getString(R.string.sku_gold_unlimite))) {
                setServerUnlimited(activity);
            } else {
                clearServerUnlimited(activity);
            }

            if (sku.equals(activity.getString(R.string.sku_silver_unlimite))) {
                setLocalUnlimited(activity);
            } else {
                clearLocalUnlimited(activity);
            }

            // The marketer sku turns on both server and local premium and loads permissions from a
            // JSON string nested under "permitions". If that string does not parse, the exception
            // skips the result, day and message handling below.
            if (sku.equals(activity.getString(R.string.sku_marketer))) {
                setServerPremium(activity);
                AccountManager.setMarketerFlag(activity, true);
                String permissions = AppUtils.getStringFromJson(data, "permitions");
                PermissionFlags.load(new JSONObject(permissions));
            }

            // For a marketer, the user's data folder is deleted and the cached database reference
            // dropped before logout.
            if (result.equals("user_not_found")) {
                if (AccountManager.isMarketer(activity)) {
                    G.deleteUserFolder(AccountManager.getUserName(activity));
                    G.database = null;
                }

                AccountManager.logout(activity);
            } else {

                String localDaysEnd = AppUtils.getStringFromJson(data, "day_end_local");
                String serverDaysEnd = AppUtils.getStringFromJson(data, "day_end_server");

                // The length check is needed because isDigitsOnly returns true for an empty
                // string. A digit string too large for int makes parseInt throw, which the catch
                // below reports.
                if (serverDaysEnd.length() > 0 && TextUtils.isDigitsOnly(serverDaysEnd)) {
                    // If the server count is digits but 0, nothing is changed and the local count
                    // is not looked at, because of the else-if. For example, server "0" with local
                    // "5" leaves every flag as it was.
                    if (Integer.parseInt(serverDaysEnd) > 0) {
                        setServerPremium(activity);
                        // Active server days cancel any local unlimited flag set earlier in this
                        // same response.
                        clearLocalUnlimited(activity);
                    }
                } else if (localDaysEnd.length() > 0 && TextUtils.isDigitsOnly(localDaysEnd)) {
                    if (Integer.parseInt(localDaysEnd) > 0) {
                        setLocalPremium(activity);
                    }
                } else {
                    // Both premium flags are cleared only when neither count is a digit string.
                    clearLocalPremium(activity);
                    clearServerPremium(activity);
                }
            }

            if (fullMessage.length() > 0) {
                long lastRun = G.getPrefs().getLong("lastLongdateAlertSubscribeEnd", 0);

                // The message appears only on these two screens, and at most once per value of
                // getPersianDateNumber(), which is stored as the last alert date.
                if (activity instanceof ActivityCustomerList || activity instanceof ActivityListProduct) {
                    if (AppUtils.getPersianDateNumber() != lastRun) {
                        G.getPrefs().edit().putLong("lastLongdateAlertSubscribeEnd", AppUtils.getPersianDateNumber()).apply();
                        PopupDialogs.showMessageDialog(activity, activity.getString(R.string.attention), fullMessage);
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or preference failure is reported, and execution still falls through to
            // finish and callback.
            AppUtils.sendCrashReport(AppUtils.getCallerMethodName(), e);
        }

        if (finishActivity) {
            activity.finish();
        }

        if (callback != null) {
            callback.onFinished();
        }
    }

    private static void handleError(VolleyError volleyError) {

    }

    /**
     * Writing "" rather than removing the key still reads as off, because "" never equals
     * premiumStatusValue.
     */
    public static void clearLocalPremium(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_local", "")
                .apply();
    }

    public static void clearServerPremium(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_server", "")
                .apply();
    }

    public static void clearLocalUnlimited(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_local_unlimited", "")
                .apply();
    }

    public static void clearServerUnlimited(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_server_unlimited", "")
                .apply();
    }

    public static void setLocalPremium(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_local", premiumStatusValue)
                .apply();
    }

    public static void setLocalUnlimited(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_local_unlimited", premiumStatusValue)
                .apply();
    }

    /**
     * Also sets the local flag, so clearing only the server flag later leaves the user at silver.
     */
    public static void setServerPremium(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_server", premiumStatusValue)
                .apply();

        setLocalPremium(context);
    }

    public static void setServerUnlimited(Context context) {
        new EncryptedPreferences.Builder(context)
                .withEncryptionPassword("dasdas65446")
                .build()
                .edit()
                .putString("premium_status_server_unlimited", premiumStatusValue)
                .apply();
    }

    /**
     * Replaces any earlier callback, and it stays registered until replaced, since handleResponse
     * never resets it.
     */
    public static void setCallback(PremiumCallback callback) {
        PremiumStatus.callback = callback;
    }

    public interface PremiumCallback {

        void onFinished();
    }
}
