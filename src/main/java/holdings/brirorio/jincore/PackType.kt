package holdings.brirorio.jincore

/** A pack's type layer; [title] and [body] are font keys (serif, sans, mono ...). */
data class PackType(
    val title: String, val body: String,
    val titleSize: Float, val titleCaps: Boolean,
    val radiusDp: Int,
    val layout: HomeLayout, val backdrop: Backdrop, val enter: Enter,
)
