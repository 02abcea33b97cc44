package holdings.brirorio.jincore

/** A validation outcome: [ok], plus the human-readable list of [issues] found. */
data class ValidateResult(val ok: Boolean, val issues: List<String>)
