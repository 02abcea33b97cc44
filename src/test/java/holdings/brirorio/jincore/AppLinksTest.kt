package holdings.brirorio.jincore

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Deep links between Jin apps: built, vetted, parsed, and launched only into Jin-signed packages. */
class AppLinksTest : HostTest() {

    @Test fun `links are built, vetted and parsed`() {
        assertEquals("jincapsa://home", AppLinks.uri(JinApp.CAPSA, null))
        assertEquals("jinschool://lesson/12", AppLinks.uri(JinApp.SCHOOL, "lesson/12"))
        assertEquals("subject/fractions-1", AppLinks.clean(JinApp.SCHOOL, " /subject/fractions-1/ "))
        assertEquals("subject/math", AppLinks.parse(JinApp.SCHOOL, "jinschool://subject/math?from=capsa#top"))
        assertEquals(JinApp.SCHOOL, AppLinks.byReleaseId("jin-school-android"))
        assertEquals(JinApp.AGENTS, AppLinks.byPackage(RuntimeEnvironment.getApplication().packageName))
    }

    @Test fun `the vetter refuses routes outside the grammar`() {
        assertNull(AppLinks.parse(JinApp.SCHOOL, "jincapsa://home"))           // another app's scheme
        assertNull(AppLinks.clean(JinApp.CAPSA, "wallet"))                      // not one of its routes
        assertNull(AppLinks.clean(JinApp.SCHOOL, "home/12"))                    // a second segment only after subject/lesson
        assertNull(AppLinks.clean(JinApp.SCHOOL, "lesson/1/2"))                 // at most two segments
        for (bad in listOf("lesson/%2e%2e", "lesson/a b", "lesson/-x", "lesson/" + "a".repeat(101)))
            assertNull(bad, AppLinks.clean(JinApp.SCHOOL, bad))
    }

    @Test fun `a sibling that is not Jin-signed is never launched`() {
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = JinApp.CAPSA.pkg; versionName = "2.1"
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { si ->
                shadowOf(si).setSignatures(arrayOf(Signature("c0ffee")))
                shadowOf(si).setPastSigningCertificates(arrayOf(Signature("c0ffee")))
            }
        })
        assertTrue(AppLinks.isPresent(ctx, JinApp.CAPSA))
        assertFalse(AppLinks.isJinSigned(ctx, JinApp.CAPSA))
        assertEquals(AppLinks.PkgState(true, false, "2.1"), AppLinks.pkgState(ctx, JinApp.CAPSA.pkg))
        assertFalse(AppLinks.open(ctx, JinApp.CAPSA, "home"))
        assertFalse(AppLinks.openOrGetIt(ctx, JinApp.CAPSA))
        assertFalse(AppLinks.openPackage(ctx, JinApp.CAPSA.pkg))
        assertEquals(-1, AppLinks.installedVersion(ctx, JinApp.CAPSA))
        assertNull(shadowOf(ctx).nextStartedActivity)
        assertEquals(AppLinks.PkgState.ABSENT, AppLinks.pkgState(ctx, "../" + JinApp.CAPSA.pkg))
    }
}
