package holdings.brirorio.jincore

/** One small v2 scenery prop: a symbol kind placed at a fraction of the scene. */
data class PackProp(val kind: String, val x: Float, val y: Float, val size: Float, val color: Int)
