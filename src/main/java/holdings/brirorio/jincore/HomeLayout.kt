package holdings.brirorio.jincore

/** How a home screen lays out its tiles. */
enum class HomeLayout { GRID2, GRID3, LIST }
