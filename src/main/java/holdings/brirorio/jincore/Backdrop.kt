package holdings.brirorio.jincore

/** The workspace backdrop style. */
enum class Backdrop { LATTICE, NONE, STARS, WAVES }
