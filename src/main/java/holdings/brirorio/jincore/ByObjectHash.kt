/*
 * Orders HiveManifest values by their objectHash in natural ascending order.
 */
package holdings.brirorio.jincore

import kotlin.comparisons.compareValues

class ByObjectHash : Comparator<HiveManifest> {
    override fun compare(o1: HiveManifest, o2: HiveManifest): Int =
        compareValues(o1.objectHash, o2.objectHash)
}
