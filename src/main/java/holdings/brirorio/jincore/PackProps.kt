package holdings.brirorio.jincore

/** A v2 pack's props layer. */
data class PackProps(val items: List<PackProp>)
