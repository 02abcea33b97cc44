package holdings.brirorio.jincore

import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** Base of the tests that run in the Robolectric host: the stand-in server and keystore are up. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    companion object {
        /**
         * Called once for each test class, so it runs again for every subclass in the same run.
         */
        @JvmStatic @BeforeClass fun standIns() = StubServer.ensureStarted()
    }
}
