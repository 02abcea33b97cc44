package holdings.brirorio.jincore

/** A pack's icons layer: five nav glyphs and named tile glyphs. */
data class PackIcons(val nav: List<String>?, val glyphs: Map<String, String>)
