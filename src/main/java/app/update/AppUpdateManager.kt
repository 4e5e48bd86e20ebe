package app.update

import android.app.Activity
import android.content.Context
import app.update.model.AppInstallState
import app.update.model.AppInstallStatus
import app.update.model.AppUpdateCanceledException
import app.update.model.InvalidUpdateTypeException
import app.update.model.UpdateAvailability
import app.update.model.UpdateInProgressException
import app.update.model.UpdateNotAllowedException
import app.update.model.UpdateNotAvailableException
import app.update.model.UpdateType
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager as PlayAppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability as PlayUpdateAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Wrapper class around the Android Play Store app update manager.
 *
 * @property appUpdateManager the Android Play Store app update manager created from the
 * provided context
 * @property job the job associated with this wrapper class, used to manage concurrent operations
 * @property scope a custom [CoroutineScope] instance
 * @property updateType the current update type of this wrapper class, can be either
 * [UpdateType.FLEXIBLE] or [UpdateType.IMMEDIATE]
 */
class AppUpdateManager(context: Context) {

    /**
     * Every call in this class goes through this one Play manager, so listeners registered by
     * installStateFlow see updates started here.
     */
    private val appUpdateManager: PlayAppUpdateManager = AppUpdateManagerFactory.create(context)
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Null until a start call succeeds. This class never resets it, so it keeps the last started
     * type.
     */
    private var updateType: UpdateType? = null

    /**
     * Gets the current staleness of the version of the client.
     *
     * @return an Int indicating the current staleness of the version of the client,
     * or -1 if this information is not available. A staleness of N days
     * means that the version was published on the Play Store N days ago.
     *
     * @throws UpdateNotAvailableException if no update is available for the client
     */
    suspend fun getStalenessDays(): Int = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                    // Play reports no staleness as null, which is mapped to the documented -1.
                    emitter.resume(appUpdateInfo.clientVersionStalenessDays() ?: -1)
                } else {
                    emitter.resumeWithException(UpdateNotAvailableException())
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                // A canceled task is turned into an exception so the suspended caller always
                // resumes.
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Gets the version code of the latest version.
     *
     * @return an Int indicating the version code of the latest version
     *
     * @throws UpdateNotAvailableException if no update is available for the client
     */
    suspend fun getAvailableVersionCode(): Int = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                    emitter.resume(appUpdateInfo.availableVersionCode())
                } else {
                    emitter.resumeWithException(UpdateNotAvailableException())
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Checks that the update is downloaded.
     *
     * @return `true` if the update is downloaded, otherwise `false`
     */
    suspend fun isUpdateDownloaded(): Boolean = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    // DOWNLOADED only counts while a developer-triggered update is in progress.
                    // Every other availability yields false rather than an exception.
                    emitter.resume(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED)
                } else {
                    emitter.resume(false)
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Checks whether the specified update type is currently allowed.
     *
     * @param type whether the update type in question is [UpdateType.FLEXIBLE]
     * or [UpdateType.IMMEDIATE]
     * @return `true` if the update is allowed, otherwise `false`
     *
     * @throws InvalidUpdateTypeException if the specified update type is neither
     * [UpdateType.FLEXIBLE] or [UpdateType.IMMEDIATE]
     */
    suspend fun isUpdateAllowed(type: UpdateType?): Boolean = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                    // A null type throws InvalidUpdateTypeException only when an update is
                    // available. Otherwise false is returned for any type, null included.
                    when (type) {
                        UpdateType.FLEXIBLE -> emitter.resume(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                        UpdateType.IMMEDIATE -> emitter.resume(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                        else -> emitter.resumeWithException(InvalidUpdateTypeException())
                    }
                } else {
                    emitter.resume(false)
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Starts a flexible app update flow and returns immediately after.
     *
     * @param activity the associated activity
     * @return `true` if the update was successfully started, otherwise `false`
     *
     * @throws UpdateNotAvailableException if no update is available
     * @throws UpdateNotAllowedException if the [AppUpdateType.FLEXIBLE] update type isn't allowed
     * for the app
     */
    suspend fun startFlexibleUpdate(activity: Activity): Boolean = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.UPDATE_AVAILABLE) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        try {
                            // The outcome of the flow itself arrives later in the activity's
                            // onActivityResult under RC_APP_UPDATE_FLEXIBLE. The Boolean here only
                            // says whether the flow was started.
                            val result = appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                activity,
                                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(),
                                RC_APP_UPDATE_FLEXIBLE
                            )
                            // Recorded only after startUpdateFlowForResult returned without
                            // throwing.
                            updateType = UpdateType.FLEXIBLE
                            emitter.resume(result)
                        } catch (e: Exception) {
                            emitter.resumeWithException(e)
                        }
                    } else {
                        emitter.resumeWithException(UpdateNotAllowedException())
                    }
                } else {
                    emitter.resumeWithException(UpdateNotAvailableException())
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Starts an immediate app update flow.
     *
     * @param activity the associated activity
     * @return `true` if the flow was successful and can continue, otherwise `false`
     *
     * @throws UpdateNotAvailableException if no update is available
     * @throws UpdateNotAllowedException if the [AppUpdateType.IMMEDIATE] update type isn't allowed
     * for the app
     * @throws UpdateInProgressException if an update is already in progress
     */
    suspend fun startImmediateUpdate(activity: Activity): Boolean = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                when (appUpdateInfo.updateAvailability()) {
                    // Only this branch starts a flow. An in-progress update and a missing update
                    // map to different exceptions, so callers can tell them apart.
                    PlayUpdateAvailability.UPDATE_AVAILABLE -> {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                val result = appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    activity,
                                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                                    RC_APP_UPDATE_IMMEDIATE
                                )
                                // resumeImmediateUpdate relies on this value before it relaunches
                                // the flow.
                                updateType = UpdateType.IMMEDIATE
                                emitter.resume(result)
                            } catch (e: Exception) {
                                emitter.resumeWithException(e)
                            }
                        } else {
                            emitter.resumeWithException(UpdateNotAllowedException())
                        }
                    }
                    // An immediate start is refused while a developer-triggered update is already
                    // running.
                    PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        emitter.resumeWithException(UpdateInProgressException())
                    }
                    PlayUpdateAvailability.UNKNOWN, PlayUpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                        emitter.resumeWithException(UpdateNotAvailableException())
                    }
                }
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Initiates the completion of an app update flow.
     *
     * @return `true` if the update was successfully completed
     */
    suspend fun completeUpdate(): Boolean = suspendCancellableCoroutine { emitter ->
        appUpdateManager.completeUpdate()
            .addOnSuccessListener {
                // The task result carries no value, so success always resumes true and failures
                // arrive as exceptions; false is never returned.
                emitter.resume(true)
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Resumes the immediate app update flow if required.
     *
     * @param activity this argument is permitted to be `null` for terminated
     * activities
     */
    fun resumeImmediateUpdate(activity: Activity?) {
        // A null activity does nothing. The flow is re-checked only after this instance has itself
        // started an immediate update (set when the immediate flow starts); a flexible update is
        // never resumed here.
        activity?.let {
            if (updateType == UpdateType.IMMEDIATE) {
                appUpdateManager.appUpdateInfo
                    .addOnSuccessListener { appUpdateInfo ->
                        if (appUpdateInfo.updateAvailability() == PlayUpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            // The flow is relaunched with the info fetched here, since
                            // startImmediateUpdate refuses an update in progress. It runs in the
                            // Main-bound scope, so close() cancels any such pending launch.
                            scope.launch {
                                try {
                                    // Any exception from the restart is swallowed, since this
                                    // method returns nothing to report it to.
                                    appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        it,
                                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),
                                        RC_APP_UPDATE_IMMEDIATE
                                    )
                                } catch (ex: Exception) {
                                    // unable to resume immediate update flow
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Allows to respond to in app update state events.
     *
     * <code>appUpdateManager.installStateFlow().collect { state ->
     * println(state)
     * }
     * </code>
     */
    fun installStateFlow(): Flow<AppInstallState> = callbackFlow {
        // send suspends and the listener callback cannot, so each state is sent from its own
        // coroutine launched in the flow's producer scope.
        val listener = InstallStateUpdatedListener { state ->
            launch {
                send(
                    AppInstallState(
                        AppInstallStatus.fromValue(state.installStatus()),
                        state.bytesDownloaded(),
                        state.totalBytesToDownload(),
                        state.installErrorCode()
                    )
                )
            }
        }
        // The listener is registered inside the flow builder, so each collector gets its own
        // registration.
        appUpdateManager.registerListener(listener)
        // awaitClose keeps the flow open until the collector cancels, then unregisters the
        // listener so it is not left attached to the Play manager.
        awaitClose { appUpdateManager.unregisterListener(listener) }
    }

    /**
     * Asynchronously checks the update availability information of the app.
     *
     * @return the current [AppUpdateInfo.updateAvailability] value
     */
    suspend fun fetchAppUpdateInfo(): UpdateAvailability = suspendCancellableCoroutine { emitter ->
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                emitter.resume(UpdateAvailability.fromValue(appUpdateInfo.updateAvailability()))
            }.addOnFailureListener { exception ->
                emitter.resumeWithException(exception)
            }.addOnCanceledListener {
                emitter.resumeWithException(AppUpdateCanceledException())
            }
    }

    /**
     * Closes any related resources held by this wrapper class.
     */
    fun close() {
        // This only cancels coroutines started through scope, i.e. resumes from
        // resumeImmediateUpdate. The suspend functions run in the caller's coroutine and are
        // unaffected.
        job.cancel()
        scope.cancel()
    }

    companion object {
        /**
         * These request codes tell the two flows apart in onActivityResult, so they must not clash
         * with other request codes used by the same activity.
         */
        private const val RC_APP_UPDATE_FLEXIBLE = 125
        private const val RC_APP_UPDATE_IMMEDIATE = 126
    }
}
