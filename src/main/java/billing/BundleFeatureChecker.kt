/*
 * Reads a feature flag from a Bundle that may be null, with false as the default.
 */
package billing

import android.os.Bundle
import ir.cafebazaar.poolakey.billing.Feature

internal object BundleFeatureChecker {

    fun Bundle?.supportsFeature(feature: Feature): Boolean {
        return this?.getBoolean(feature.key, false) ?: false
    }
}
