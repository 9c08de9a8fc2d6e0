/*
 * The rights the shop owner grants a worker (marketer). The server keeps them per worker as the
 * JSON that ActivityAddOrEditMarketer writes ("permitions") and sends them back with the premium
 * check of a worker account, which loads them here. They are kept in the preferences so that a
 * worker's rights hold after a restart, and they are dropped on log out and account switch. The
 * check boxes hold 1 (granted) or 0, the two customer spinners a level: 0 none, 1 own records
 * only, 2 all. An owner has no stored rights and gets everything.
 */
package permission;

import org.json.JSONException;
import org.json.JSONObject;

import old.adinapp.supermarket.G;

public class PermissionFlags {

    public static final int DENIED = 0;
    public static final int OWN = 1;
    public static final int GRANTED = 2;

    public static final String VIEW_CUSTOMER = "view_customer";
    public static final String VIEW_CUSTOMER_BUY = "view_customer_buy";
    public static final String ADD_CUSTOMER = "add_customer";
    public static final String EDIT_CUSTOMER = "edit_customer";
    public static final String ADD_BUY_PAY_CUSTOMER = "add_buy_pay_customer";
    public static final String EDIT_BUY_PAY_CUSTOMER = "edit_buy_pay_customer";
    public static final String SELLER = "seller";
    public static final String ADD_EDIT_SELLER = "add_edit_seller";
    public static final String VIEW_PRODUCTS = "view_products";
    public static final String VIEW_PRODUCTS_BUY_PRICE = "view_products_buy_price";
    public static final String VIEW_PRODUCTS_INVENTORY = "view_products_inventory";
    public static final String ADD_PRODUCT = "add_product";
    public static final String EDIT_PRODUCT = "edit_product";
    public static final String ADD_IN_OUT_PRICE = "add_in_out_price";
    public static final String EDIT_IN_OUT_PRICE = "edit_in_out_price";
    public static final String VIEW_REPORT = "view_report";
    public static final String VIEW_FINANCIAL = "view_financial";
    public static final String ADD_EDIT_FINANCIAL = "add_edit_financial";

    private static final String PREF_KEY = "marketer_permitions";

    private static JSONObject flags;

    public static void load(JSONObject permissions) {
        flags = permissions;
        G.getPrefs().edit().putString(PREF_KEY, permissions.toString()).apply();
    }

    public static void reset() {
        flags = null;
        G.getPrefs().edit().remove(PREF_KEY).apply();
    }

    /**
     * GRANTED, OWN or DENIED for one key. A level key gives its level; a check box gives GRANTED
     * when set.
     */
    public static int getPermissionState(String key) {
        if (flags == null) {
            String saved = G.getPrefs().getString(PREF_KEY, "");
            if (saved.length() == 0) {
                return GRANTED;
            }
            try {
                flags = new JSONObject(saved);
            } catch (JSONException e) {
                return DENIED;
            }
        }
        int value = flags.optInt(key, DENIED);
        if (value > DENIED && !key.equals(VIEW_CUSTOMER) && !key.equals(VIEW_CUSTOMER_BUY)) {
            return GRANTED;
        }
        return value;
    }
}
