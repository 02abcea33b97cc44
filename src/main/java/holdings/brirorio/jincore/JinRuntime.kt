package holdings.brirorio.jincore

/**
 * The `jin-runtime` API identity.
 */
object JinRuntime {
    /** Contract version. */
    const val API_VERSION = 1
    const val API_NAME = "jin-runtime"
}
