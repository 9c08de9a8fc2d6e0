/*
 * Builder that opens ActivityBuyList with the customer, seller and product ids as intent extras,
 * and stores the callback for the chosen buy. Setters return the builder for chaining, and launch
 * must come after them. Ids that are never set stay 0, and with both the customer and seller ids
 * 0 the list closes at once.
 */
package old.adinapp.supermarket.back_from_sale;

import android.app.Activity;
import android.content.Intent;

class BuyListLauncher {
    Activity activity;
    long customerId;
    long sellerId;
    long productId;
    /**
     * Static, so the last listener set is the one ActivityBuyList calls, across all launches.
     */
    static OnBuySelectedListener listener;

    BuyListLauncher(Activity activity) {
        this.activity = activity;
    }

    public BuyListLauncher setCustomerId(long customerId) {
        this.customerId = customerId;
        return this;
    }

    BuyListLauncher setListener(OnBuySelectedListener listener) {
        BuyListLauncher.listener = listener;
        return this;
    }

    public BuyListLauncher setProductId(long productId) {
        this.productId = productId;
        return this;
    }

    public BuyListLauncher setSellerId(long sellerId) {
        this.sellerId = sellerId;
        return this;
    }

    BuyListLauncher launch() {
        Intent activityIntent = new Intent(activity, ActivityBuyList.class);
        activityIntent.putExtra("product_id", productId);
        activityIntent.putExtra("customer_id", customerId);
        activityIntent.putExtra("seller_id", sellerId);
        activity.startActivity(activityIntent);
        return this;
    }

    interface OnBuySelectedListener {
        void onBuySelected(long buyId);
    }
}
