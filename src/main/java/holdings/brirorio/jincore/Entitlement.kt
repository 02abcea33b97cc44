/*
 * Value object holding a pack id, Long price and sha256 string, compared field by field.
 */
package holdings.brirorio.jincore

data class Entitlement(val packId: String, val priceCsp: Long, val sha256: String)
