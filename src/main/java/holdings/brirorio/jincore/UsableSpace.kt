package holdings.brirorio.jincore

import java.io.File

/** Reports the usable space left on the store's root directory. */
internal class UsableSpace(private val rootDir: File) : () -> Long {
    override fun invoke(): Long = rootDir.usableSpace
}
