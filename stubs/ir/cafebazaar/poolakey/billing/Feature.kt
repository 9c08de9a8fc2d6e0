// Stand-in for Poolakey's billing Feature (Cafe Bazaar billing, not served by any registry): a store feature and the key the store reports it under.
package ir.cafebazaar.poolakey.billing

enum class Feature(val key: String)
