package holdings.brirorio.jincore

/** A purchase that covers installing one priced pack with this exact content. */
data class PaidApproval(val packId: String, val priceCsp: Long, val sha256: String)
