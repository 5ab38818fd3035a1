/*
 * The legacy licence lock as backend answers set and lift it, and the emulator verdict for devices
 * that report an emulator image or a phone.
 */
package security

import android.app.Application
import com.velsania.smltrack.util.SessionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmulatorSecurityCheckerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun licenceEndedAnswerLocksUntilACheckFindsItActive() {
        SessionManager(context).setTrackingEnabled(true)
        EmulatorSecurityChecker.storeResponse(context, """{"status":"license_expired","message":"Lisensi berakhir"}""")
        assertTrue(EmulatorSecurityChecker.isSupported(context))
        assertFalse(SessionManager(context).getTrackingEnabled())

        // Unreadable or failed answers, and a check without an active answer, keep the lock.
        EmulatorSecurityChecker.storeResponse(context, "<html>Service unavailable</html>")
        EmulatorSecurityChecker.storeResponse(context, """{"status":"error"}""")
        EmulatorSecurityChecker.enforce(context)
        assertTrue(EmulatorSecurityChecker.isSupported(context))

        // The licence check's active answer alone lifts nothing; the enforce that follows it does.
        EmulatorSecurityChecker.storeResponse(context, """{"status":"OK","changed":false}""", licenceCheck = true)
        assertTrue(EmulatorSecurityChecker.isSupported(context))
        EmulatorSecurityChecker.enforce(context)
        assertFalse(EmulatorSecurityChecker.isSupported(context))
    }

    @Test
    fun emulatorVerdictFollowsTheBuildFields() {
        ShadowBuild.setFingerprint("google/sdk_gphone64_x86_64/emu64xa:14/UE1A.230829.036/10747974:user/release-keys")
        ShadowBuild.setModel("sdk_gphone64_x86_64")
        ShadowBuild.setProduct("sdk_gphone64_x86_64")
        ShadowBuild.setHardware("ranchu")
        assertTrue(EmulatorSecurityChecker.isEmulator(context))

        ShadowBuild.setFingerprint("samsung/a52qnsxx/a52q:14/UP1A.231005.007/A525FXXS8HXD1:user/release-keys")
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setBrand("samsung")
        ShadowBuild.setDevice("a52q")
        ShadowBuild.setModel("SM-A525F")
        ShadowBuild.setProduct("a52qnsxx")
        ShadowBuild.setHardware("qcom")
        assertFalse(EmulatorSecurityChecker.isEmulator(context))
    }
}
