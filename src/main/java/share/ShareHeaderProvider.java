/*
 * Each getter and its saver use the same key string, so renaming a key on one side only would
 * leave saved values unread. The name flag reads false and every text reads an empty string until
 * its saver has stored a value. All of them read and write single options, so they can be called
 * in any order.
 */
package share;

import app.main.OptionStore;

/**
 * The header texts that SharePopup puts at the top of a shared message, edited in
 * ActivityMakeDraft. Each one is kept as an option row under its own key.
 */
public class ShareHeaderProvider {

    /**
     * Whether the name line is included; it stays false until saveInsertName stores true.
     */
    public static boolean isInsertName() {
        return OptionStore.readBoolean("share_insert_name", false);
    }

    public static void saveInsertName(boolean value) {
        OptionStore.writeBoolean("share_insert_name", value);
    }

    /**
     * An empty string means no text has been saved under this key yet.
     */
    public static String getExtensionName() {
        return OptionStore.readString("share_extension_name", "");
    }

    public static void saveExtensionName(String value) {
        OptionStore.writeString("share_extension_name", value);
    }

    public static String getAllDebtCustomer() {
        return OptionStore.readString("share_all_debt_customer", "");
    }

    public static void saveAllDebtCustomer(String value) {
        OptionStore.writeString("share_all_debt_customer", value);
    }

    public static String getCustomerBuy() {
        return OptionStore.readString("share_customer_buy", "");
    }

    public static void saveCustomerBuy(String value) {
        OptionStore.writeString("share_customer_buy", value);
    }

    public static String getCustomerPay() {
        return OptionStore.readString("share_customer_pay", "");
    }

    public static void saveCustomerPay(String value) {
        OptionStore.writeString("share_customer_pay", value);
    }

    public static String getAllDebtSeller() {
        return OptionStore.readString("share_all_debt_seller", "");
    }

    public static void saveAllDebtSeller(String value) {
        OptionStore.writeString("share_all_debt_seller", value);
    }

    public static String getBuySeller() {
        return OptionStore.readString("share_buy_seller", "");
    }

    public static void saveBuySeller(String value) {
        OptionStore.writeString("share_buy_seller", value);
    }

    public static String getSellerPay() {
        return OptionStore.readString("share_seller_pay", "");
    }

    public static void saveSellerPay(String value) {
        OptionStore.writeString("share_seller_pay", value);
    }
}
