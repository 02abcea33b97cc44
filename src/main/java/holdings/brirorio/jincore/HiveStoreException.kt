package holdings.brirorio.jincore

/** A store failure carrying a machine-readable [code]. */
class HiveStoreException(
    message: String,
    val code: String = "STORE_ERROR",
) : Exception(message)
