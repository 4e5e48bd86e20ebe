/*
 * Tests app.update.AppUpdateManager under Robolectric against Play's FakeAppUpdateManager. setUp
 * installs a reflective proxy over the fake in the shadow factory before the manager is built, and
 * the proxy records every startUpdateFlowForResult call. Each suspend call is launched on
 * Dispatchers.Main and driven by idling the main looper. Tests script Play Store events on the
 * fake, such as an update becoming available, the user accepting it and the download advancing,
 * and then check returned values, thrown exceptions or the recorded flow calls.
 */
package app.update

import android.app.Activity
import android.os.Looper
import app.update.model.AppInstallState
import app.update.model.AppInstallStatus
import app.update.model.InvalidUpdateTypeException
import app.update.model.UpdateAvailability
import app.update.model.UpdateInProgressException
import app.update.model.UpdateNotAllowedException
import app.update.model.UpdateNotAvailableException
import app.update.model.UpdateType
import app.update.stubs.ShadowAppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.AppUpdateType
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.play.core.appupdate.AppUpdateManager as PlayAppUpdateManager

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private lateinit var fake: FakeAppUpdateManager
    private lateinit var manager: AppUpdateManager
    private lateinit var activity: Activity

    /** The arguments of each startUpdateFlowForResult call that reaches the fake. */
    private val flowCalls = mutableListOf<List<Any?>>()

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        fake = FakeAppUpdateManager(application)
        // The proxy implements Play's AppUpdateManager interface and forwards every call to fake
        // by reflection, so the fake's scripted state decides every answer while flow launches are
        // still counted.
        ShadowAppUpdateManagerFactory.manager = Proxy.newProxyInstance(
            PlayAppUpdateManager::class.java.classLoader,
            arrayOf(PlayAppUpdateManager::class.java)
        ) { _, method, args ->
            if (method.name == "startUpdateFlowForResult") flowCalls += args.toList()
            // args is null for methods that take no parameters, hence orEmpty.
            method.invoke(fake, *args.orEmpty())
        } as PlayAppUpdateManager
        // Constructed only once the shadow factory's lateinit manager is set, since reading that
        // property any earlier throws.
        manager = AppUpdateManager(application)
        // setup() takes the activity to the resumed state, so it can host an update flow.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Runs the tasks queued on the main looper, which is where the coroutines launched on
     * Dispatchers.Main make progress.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs [call] on the main thread as an app would and gives what it returned or threw. */
    private fun <T> outcome(call: suspend AppUpdateManager.() -> T): Result<T> {
        var result: Result<T>? = null
        // runCatching records a thrown exception as the result instead of letting it escape the
        // coroutine.
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { manager.call() } }
        idle()
        // If the call is still suspended after idling, for example on a Play task that never
        // completes, result stays null and the !! fails the test instead of letting it hang.
        return result!!
    }

    private fun <T> await(call: suspend AppUpdateManager.() -> T): T = outcome(call).getOrThrow()

    private fun failure(call: suspend AppUpdateManager.() -> Any?): Throwable? = outcome(call).exceptionOrNull()

    /** Starts an update of [type] and lets its download start, as the Play Store would. */
    private fun downloadStarted(type: UpdateType) {
        fake.setUpdateAvailable(7)
        // The flow must be showing before userAcceptsUpdate, because the fake accepts only while
        // its dialog or immediate flow is visible.
        await { if (type == UpdateType.IMMEDIATE) startImmediateUpdate(activity) else startFlexibleUpdate(activity) }
        fake.userAcceptsUpdate()
        // The download stays unfinished here, so callers can check behaviour both before and after
        // downloadCompletes.
        fake.downloadStarts()
    }

    @Test
    fun fetchAppUpdateInfo_reportsAvailability() {
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, await { fetchAppUpdateInfo() })
        fake.setUpdateAvailable(7)
        assertEquals(UpdateAvailability.UPDATE_AVAILABLE, await { fetchAppUpdateInfo() })
    }

    @Test
    fun getAvailableVersionCode_givesThePublishedVersionOrThrows() {
        assertTrue(failure { getAvailableVersionCode() } is UpdateNotAvailableException)
        fake.setUpdateAvailable(7)
        assertEquals(7, await { getAvailableVersionCode() })
    }

    @Test
    fun getStalenessDays_givesPlaysDaysOrMinusOne() {
        fake.setUpdateAvailable(7)
        // Play reports no staleness days for this update, and the manager turns that into -1.
        assertEquals(-1, await { getStalenessDays() })
        fake.setClientVersionStalenessDays(3)
        assertEquals(3, await { getStalenessDays() })
    }

    @Test
    fun isUpdateAllowed_followsPlaysAllowedTypes() {
        assertFalse(await { isUpdateAllowed(UpdateType.FLEXIBLE) })
        fake.setUpdateAvailable(7, AppUpdateType.FLEXIBLE)
        assertTrue(await { isUpdateAllowed(UpdateType.FLEXIBLE) })
        assertFalse(await { isUpdateAllowed(UpdateType.IMMEDIATE) })
        // A null type is rejected with an exception rather than answered with false.
        assertTrue(failure { isUpdateAllowed(null) } is InvalidUpdateTypeException)
    }

    @Test
    fun startFlexibleUpdate_showsTheDialogOnlyWhereAllowed() {
        fake.setUpdateAvailable(7, AppUpdateType.IMMEDIATE)
        assertTrue(failure { startFlexibleUpdate(activity) } is UpdateNotAllowedException)
        fake.setUpdateAvailable(7, AppUpdateType.FLEXIBLE)
        assertTrue(await { startFlexibleUpdate(activity) })
        assertTrue(fake.isConfirmationDialogVisible)
    }

    @Test
    fun startImmediateUpdate_showsTheFlowThenRefusesAnUpdateInProgress() {
        fake.setUpdateAvailable(7)
        assertTrue(await { startImmediateUpdate(activity) })
        assertTrue(fake.isImmediateFlowVisible)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        // With the first immediate download already running, a second start throws instead of
        // opening another flow.
        assertTrue(failure { startImmediateUpdate(activity) } is UpdateInProgressException)
    }

    @Test
    fun installStateFlow_deliversStatesUntilCancelled() {
        fake.setUpdateAvailable(7)
        await { startFlexibleUpdate(activity) }
        val states = mutableListOf<AppInstallState>()
        // The collector is launched and idled before any event, so it is registered in time to see
        // PENDING.
        val collector = CoroutineScope(Dispatchers.Main).launch {
            manager.installStateFlow().collect { states += it }
        }
        idle()
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.setTotalBytesToDownload(100)
        fake.setBytesDownloaded(50)
        fake.downloadCompletes()
        idle()
        // distinct() is needed because the fake may report the same status several times, for
        // instance once for each progress update.
        assertEquals(
            listOf(AppInstallStatus.PENDING, AppInstallStatus.DOWNLOADING, AppInstallStatus.DOWNLOADED),
            states.map { it.status }.distinct()
        )
        // The last DOWNLOADING state carries the 50 of 100 bytes set just before the download
        // completed.
        val downloading = states.last { it.status == AppInstallStatus.DOWNLOADING }
        assertEquals(50L to 100L, downloading.bytesDownloaded to downloading.totalBytesToDownload)
        val seen = states.size
        collector.cancel()
        idle()
        // completeUpdate makes the fake report further install states, so an unchanged count shows
        // that cancelling the collector stopped delivery.
        await { completeUpdate() }
        assertEquals(seen, states.size)
    }

    @Test
    fun isUpdateDownloaded_becomesTrueOnceTheDownloadCompletes() {
        downloadStarted(UpdateType.FLEXIBLE)
        assertFalse(await { isUpdateDownloaded() })
        fake.downloadCompletes()
        assertTrue(await { isUpdateDownloaded() })
    }

    @Test
    fun completeUpdate_installsTheDownloadOrPassesPlaysFailureOn() {
        downloadStarted(UpdateType.FLEXIBLE)
        // Completing before the download finishes fails in the fake, and the test expects Play's
        // InstallException to come through as it is.
        assertTrue(failure { completeUpdate() } is InstallException)
        fake.downloadCompletes()
        assertTrue(await { completeUpdate() })
        fake.installCompletes()
        // After installCompletes, the fake no longer offers the update.
        assertEquals(UpdateAvailability.UPDATE_NOT_AVAILABLE, await { fetchAppUpdateInfo() })
    }

    @Test
    fun resumeImmediateUpdate_relaunchesOnlyAStartedImmediateFlow() {
        downloadStarted(UpdateType.IMMEDIATE)
        // resumeImmediateUpdate does not suspend, so its work runs only on idle; a null activity
        // launches nothing, leaving only the call made by downloadStarted.
        manager.resumeImmediateUpdate(null)
        idle()
        assertEquals(1, flowCalls.size)
        manager.resumeImmediateUpdate(activity)
        idle()
        assertEquals(2, flowCalls.size)
        // The recorded arguments follow Play's startUpdateFlowForResult(AppUpdateInfo, Activity,
        // AppUpdateOptions, Int) overload.
        val (_, flowActivity, options, requestCode) = flowCalls[1]
        assertSame(activity, flowActivity)
        assertEquals(AppUpdateType.IMMEDIATE, (options as AppUpdateOptions).appUpdateType())
        assertEquals(126, requestCode)
    }

    @Test
    fun resumeImmediateUpdate_leavesAFlexibleUpdateAlone() {
        downloadStarted(UpdateType.FLEXIBLE)
        manager.resumeImmediateUpdate(activity)
        idle()
        assertEquals(1, flowCalls.size)
    }

    @Test
    fun close_cancelsAPendingResume() {
        downloadStarted(UpdateType.IMMEDIATE)
        manager.resumeImmediateUpdate(activity)
        // close comes before idle, so the resume queued on the main looper is cancelled before it
        // can launch a second flow.
        manager.close()
        idle()
        assertEquals(1, flowCalls.size)
    }
}
