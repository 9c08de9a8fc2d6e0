/*
 * Copies the prices of six known SKUs from the billing list onto the activity, converting each
 * with getPrice, then refreshes the price UI once. Unlisted SKUs are skipped, and a known SKU
 * missing from the list keeps its previous price.
 */
package old.adinapp.supermarket.buy

import android.util.Log
import billing.PriceItem

internal class PricesSuccessCallback(
    private val activity: ActivityActivationNew
) : (List<PriceItem>) -> Unit {

    override fun invoke(list: List<PriceItem>) {
        Log.i("ewfcvewvfwe", "list =  $list")
        for (o in list) {
            // Matching is exact and case-sensitive. For Silver1 the desk price is stored as well.
            // If a SKU appears twice, the later entry wins.
            when (o.sku) {
                "Silver1" -> {
                    activity.silverPrice1 = PricesSkuDetailsCallback.getPrice(o.price)
                    activity.silverPrice1Desk = PricesSkuDetailsCallback.getPrice(o.deskPrice)
                }
                "Silver2" -> activity.silverPrice2 = PricesSkuDetailsCallback.getPrice(o.price)
                "Silver8" -> activity.silverPrice8 = PricesSkuDetailsCallback.getPrice(o.price)
                "Gold1" -> activity.goldPrice1 = PricesSkuDetailsCallback.getPrice(o.price)
                "Gold2" -> activity.goldPrice2 = PricesSkuDetailsCallback.getPrice(o.price)
                "Gold8" -> activity.goldPrice8 = PricesSkuDetailsCallback.getPrice(o.price)
            }
        }
        // Runs once after the loop, even for an empty list, so the UI shows the fields as they now
        // stand.
        ActivityActivationNew.refreshPricesUiStatic(activity)
    }
}
