/*
 * Registers PricesSuccessCallback and PricesErrorCallback for the SKU-details result, and holds
 * the price-string parser used by the success path.
 */
package old.adinapp.supermarket.buy

import ir.cafebazaar.poolakey.callback.GetSkuDetailsCallback
import beltenor.AppUtils

internal class PricesSkuDetailsCallback(
    private val activity: ActivityActivationNew
) : (GetSkuDetailsCallback) -> Unit {

    companion object {

        /**
         * A blank string gives 0. Otherwise the listed words, commas and IRR are removed, the
         * digits are converted to ASCII, and the result is parsed and integer-divided by 10, e.g.
         * "12,500 IRR" becomes 12500, then 1250.
         */
        @JvmStatic
        internal fun getPrice(price: String): Int {
            return if (price
                    .trim()
                    .length == 0
            ) 0 else AppUtils.parseIntSafe(
                ("" + AppUtils.toEnglishDigits(
                    price.replace("صفر", "").replace("ریال", "")
                        .replace(",", "").replace("IRR", "").trim()))
                    .replace("[^0-9]", "")
            ) / 10
        }
    }

    override fun invoke(getInAppSkuDetails: GetSkuDetailsCallback) {
        getInAppSkuDetails.getSkuDetailsSucceed(PricesSuccessCallback(activity))
        getInAppSkuDetails.getSkuDetailsFailed(PricesErrorCallback(activity))
    }
}
