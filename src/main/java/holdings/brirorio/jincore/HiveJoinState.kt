package holdings.brirorio.jincore

/**
 * The presentation state of the guided join flow.
 */
enum class HiveJoinState {
    /** No pairing code is shown — the flow starts from the Join button. */
    NOT_JOINED,

    /** A short code is on screen for the operator to read over. */
    CODE_SHOWN,

    /** The phone has joined. */
    JOINED,
}
