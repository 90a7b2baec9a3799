package com.meldenor.stream.core.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import javax.inject.Inject

/**
 * Owns one camera2 device pipeline on a private background thread.
 *
 * The public entry points ([open], [setTorch], [setZoomRatio], [release]) are safe to call from
 * any thread. Every mutation of the device/session/desired state is confined to the single
 * [handler] thread — entry points post work onto it — so lifecycle ordering is guaranteed without
 * cross-thread field races.
 */
class SingleCameraController @Inject constructor(
    private val cameraManager: CameraManager,
) {
    private val backgroundThread = HandlerThread("camera-bg").apply { start() }
    private val handler = Handler(backgroundThread.looper)
    /**
     * Routes session state callbacks onto the same handler thread, so they share the
     * thread-confined state without locking.
     */
    private val handlerExecutor = Executor { runnable -> handler.post(runnable) }

    // ---- Thread-confined state (read/written only on [handler]) ----------------------------
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var desiredCameraId: String? = null
    private var desiredSurface: Surface? = null
    private var desiredMaxSize: Size? = null
    private var openToken = 0          // bumped on each open/teardown; stale async callbacks compare it
    private var unclosedDevices = 0    // cameras handed to openCamera() whose STATE_CLOSED hasn't fired
    private var pendingCallbacks = 0   // callbacks guaranteed to run on [handler]; quit after final one
    private var releaseWaiter: (() -> Unit)? = null

    // Requested torch state. Set by [setTorch], cleared by [tearDownDesired], and applied to every
    // rebuilt preview request.
    private var torchOn = false
    // Monotonic counter bumped on every setRepeatingRequest (preview start, torch toggle, zoom
    // update). Capture callbacks tagged with an older generation still carry the *previous*
    // torch/flash state, so comparing against the current generation discards those stale states.
    private var torchGeneration = 0
    // The latest torch/flash state *confirmed* by a capture result (generation-guarded), reported
    // through [onTorchStateChanged].
    private var lastReportedTorchActive = false
    // Last applied zoom ratio. Preserved across preview restarts and restored whenever requests
    // are rebuilt.
    private var zoom = 1.0f
    // Stabilization setting applied to the current session; taken from [videoStabilization] when
    // a session is configured.
    private var appliedVideoStabilization = false

    // Set once by [shutdown]; afterwards nothing is opened again and the background thread quits
    // once the pending callbacks have been delivered.
    @Volatile private var terminated = false

    /** Emits the torch/flash state confirmed by the latest capture result. */
    @Volatile var onTorchStateChanged: ((Boolean) -> Unit)? = null
    /** Whether video stabilization is requested for the next configured session. */
    @Volatile var videoStabilization = false

    fun open(
        cameraId: String,
        targetSurface: Surface,
        onSizeChosen: (Size) -> Unit,
        onError: (String) -> Unit,
        maxPreviewSize: Size? = null,
        /**
         * Pins the preview output size when non-null, bypassing [PreviewSizeChooser.choose].
         */
        explicitSize: Size? = null,
    ) {
        if (terminated) return // shutdown is permanent
        handler.post {
            openOnThread(cameraId, targetSurface, onSizeChosen, onError, maxPreviewSize, explicitSize, MAX_OPEN_RETRIES)
        }
    }

    private fun openOnThread(
        cameraId: String,
        targetSurface: Surface,
        onSizeChosen: (Size) -> Unit,
        onError: (String) -> Unit,
        maxPreviewSize: Size?,
        explicitSize: Size?,
        retriesLeft: Int,
    ) {
        // Checked again on the thread because shutdown may have happened after open() posted this
        // work.
        if (terminated) return
        // Reentrancy guard: a duplicate open request for the same camera, surface and size
        // demand is a no-op.
        if (
            cameraId == desiredCameraId &&
            targetSurface === desiredSurface &&
            maxPreviewSize == desiredMaxSize
        ) {
            // Only camera id, surface identity and max size are compared. A repeated open that
            // differs only in explicitSize or in its callbacks is ignored.
            return
        }

        // Tear down any live pipeline and invalidate in-flight async callbacks (token bump). The
        // old device stays counted in [unclosedDevices] until its STATE_CLOSED callback fires.
        tearDownLive()
        // This token is captured by every callback and retry of this attempt. Any later open or
        // teardown makes them all stale.
        val myToken = ++openToken
        desiredCameraId = cameraId
        desiredSurface = targetSurface
        desiredMaxSize = maxPreviewSize

        val retryOpen: () -> Unit = {
            desiredCameraId = null  // let the duplicate-suppression guard re-admit this key
            desiredSurface = null
            desiredMaxSize = null
            openOnThread(cameraId, targetSurface, onSizeChosen, onError, maxPreviewSize, explicitSize, retriesLeft - 1)
        }

        // An explicit size is used as is; otherwise the chooser picks one within the demand.
        val chosen = explicitSize ?: PreviewSizeChooser.choose(cameraManager, cameraId, maxPreviewSize)

        try {
            // The size is reported on the camera thread before the device is opened. A throwing
            // consumer aborts the attempt before openCamera is called.
            onSizeChosen(chosen)
        } catch (e: Exception) {
            failCurrentOpen(myToken, onError, "Failed to size preview for $cameraId: ${e.message}")
            return
        }

        try {
            cameraManager.openCamera(
                cameraId,
                deviceCallback(myToken, cameraId, targetSurface, onError, retriesLeft, retryOpen),
                handler,
            )
            // The increment comes after openCamera returns because its callbacks are delivered on
            // this same handler thread and cannot run before this line. A throwing openCamera
            // therefore leaves both counters untouched.
            pendingCallbacks++
            unclosedDevices++
        } catch (e: Exception) {
            // Synchronous open failures are retried; the error is surfaced only once retries
            // are exhausted.
            handleOpenFailure(myToken, retriesLeft, retryable = true, retryOpen, onError,
                "Failed to open camera $cameraId: ${e.message}")
        }
    }

    /** Toggle the torch. Applied live to the existing session — no session rebuild. */
    fun setTorch(on: Boolean) {
        if (terminated) return
        handler.post {
            // The state is recorded even with no live session, so the next configured session's
            // preview request picks it up.
            torchOn = on
            val session = captureSession ?: return@post
            val device = cameraDevice ?: return@post
            val surface = desiredSurface ?: return@post
            try {
                val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(surface)
                    // The mode fixed when the session was configured is reused. A change to
                    // videoStabilization only takes effect on the next configured session.
                    applyVideoStabilization(device.id, appliedVideoStabilization)
                    applyTorch()
                    applyZoom(device.id)
                }
                // The generation is only committed once setRepeatingRequest has succeeded. If the
                // call throws, the previous repeating request keeps running and its callbacks stay
                // the live generation.
                val gen = torchGeneration + 1
                session.setRepeatingRequest(builder.build(), captureCallback(device.id, gen), handler)
                torchGeneration = gen
            } catch (e: Exception) {
                Log.w(DIAG_TAG, "torch toggle failed cam=${device.id}", e)
                // A failed OFF request leaves the torch possibly lit, so bring the pipeline down.
                if (!on) tearDownDesired()
            }
        }
    }

    /** Apply a zoom ratio live to the existing session. */
    fun setZoomRatio(ratio: Float) {
        if (terminated) return
        handler.post {
            // Stored before the session checks, so a zoom requested before preview starts is
            // applied when the session is configured.
            zoom = ratio
            val session = captureSession ?: return@post
            val device = cameraDevice ?: return@post
            val surface = desiredSurface ?: return@post
            try {
                val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(surface)
                    applyVideoStabilization(device.id, appliedVideoStabilization)
                    applyTorch()
                    applyZoom(device.id)
                }
                val gen = torchGeneration + 1
                session.setRepeatingRequest(builder.build(), captureCallback(device.id, gen), handler)
                torchGeneration = gen
            } catch (e: Exception) {
                Log.w(DIAG_TAG, "zoom update failed cam=${device.id}", e)
            }
        }
    }

    /**
     * Drop the desired pipeline (desired camera/surface/size and torch) along with the live
     * session and device, invalidating in-flight async callbacks. Must run on [handler].
     */
    private fun tearDownDesired() {
        openToken++
        desiredCameraId = null
        desiredSurface = null
        desiredMaxSize = null
        torchOn = false
        tearDownLive()
    }

    /**
     * Tear down any live pipeline and wait — bounded by [CLOSE_AWAIT_TIMEOUT_MS] — for the open
     * device to fully close before invoking [onClosed]. Safe to call from any thread.
     */
    fun release(onClosed: (() -> Unit)? = null) {
        // After shutdown the looper may already have quit and a posted runnable would never run,
        // so the completion is invoked directly on the caller's thread.
        if (terminated) { onClosed?.invoke(); return } // shutdown() already quit the thread
        handler.post { releaseOnThread(onClosed) }
    }

    private fun releaseOnThread(onClosed: (() -> Unit)?) {
        // The token bump in tearDownDesired invalidates any in-flight open or retry before the
        // wait begins.
        tearDownDesired()
        if (onClosed == null) return
        // A previous release() whose wait never drained must not have its completion silently
        // replaced by this one: fire it immediately, THEN apply the bounded wait to the current one.
        val superseded = releaseWaiter
        if (superseded != null) {
            releaseWaiter = null
            // The superseded caller is completed before onClosed is stored, so each caller's
            // callback fires exactly once.
            superseded.invoke()
        }
        if (unclosedDevices <= 0) {
            onClosed()
            return
        }
        releaseWaiter = onClosed
        // Bounded safety net: the callback always fires so callers never hang.
        handler.postDelayed({
            // The identity check stops this timeout from firing a newer waiter that replaced
            // onClosed, or one that was already delivered by onClosed.
            if (releaseWaiter === onClosed) fireReleaseWaiter()
        }, CLOSE_AWAIT_TIMEOUT_MS)
    }

    /** Single release-waiter delivery path: take-and-invalidate before invoking keeps the
     *  single-fire guarantee if any path ever re-enters. Must run on [handler]. */
    private fun fireReleaseWaiter() {
        val waiter = releaseWaiter ?: return
        releaseWaiter = null
        waiter.invoke()
        // A shutdown during the wait left the thread running until this delivery.
        quitIfTerminatedAndIdle()
    }

    fun shutdown() {
        if (terminated) return
        terminated = true
        handler.post {
            tearDownDesired()
            quitIfTerminatedAndIdle()
        }
    }

    // ---- camera-thread internals (all run on [handler]) -----------------------------------

    /**
     * Builds the async listener for one [openCamera] call. [counted] guards against a device
     * delivering its first callback twice — counting more callbacks than openCamera calls would
     * drain [pendingCallbacks] early and quit the camera thread out from under a live session.
     */
    private fun deviceCallback(
        myToken: Int,
        cameraId: String,
        targetSurface: Surface,
        onError: (String) -> Unit,
        retriesLeft: Int,
        retryOpen: () -> Unit,
    ) = object : CameraDevice.StateCallback() {
        // Tracked per callback object, so each openCamera call contributes at most one decrement.
        private var counted = false
        private fun countFirst() {
            if (!counted) { counted = true; onCallbackSettled() }
        }

        override fun onOpened(device: CameraDevice) {
            // Counting comes before the token check, so callbacks for stale or terminated opens
            // still drain pendingCallbacks and shutdown can quit the thread.
            countFirst()
            // A stale device is closed at once. Its later onClosed still decrements
            // unclosedDevices, because it was counted when it was opened.
            if (terminated || myToken != openToken) { device.close(); return }
            cameraDevice = device
            configureSession(myToken, device, targetSurface, onError, retriesLeft, retryOpen)
        }

        override fun onDisconnected(device: CameraDevice) {
            countFirst()
            // The live references are dropped only if they still point at this device. A newer
            // pipeline survives a late disconnect of an older device.
            tearDownDevice(device)
            failCurrentOpen(myToken, onError, "Camera $cameraId disconnected")
        }

        override fun onError(device: CameraDevice, error: Int) {
            countFirst()
            Log.w(DIAG_TAG, "onError cam=$cameraId error=$error")
            tearDownDevice(device)
            // Transient contention (IN_USE / MAX_IN_USE): a prior client hasn't released yet.
            handleOpenFailure(myToken, retriesLeft,
                retryable = error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                    error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE,
                retryOpen, onError, "Camera $cameraId error: $error")
        }

        override fun onClosed(device: CameraDevice) {
            // Not counted in [pendingCallbacks]; it only settles the release wait.
            Log.d(DIAG_TAG, "onClosed cam=$cameraId unclosed=${unclosedDevices - 1}")
            // Floored at zero so the counter never goes negative.
            unclosedDevices = (unclosedDevices - 1).coerceAtLeast(0)
            // Reaching zero completes a pending release wait before its timeout.
            if (unclosedDevices <= 0) fireReleaseWaiter()
        }
    }

    private fun configureSession(
        myToken: Int,
        device: CameraDevice,
        surface: Surface,
        onError: (String) -> Unit,
        retriesLeft: Int,
        retryOpen: () -> Unit,
    ) {
        val sessionConfig = try {
            SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(OutputConfiguration(surface)),
                handlerExecutor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        onCallbackSettled()
                        Log.d(DIAG_TAG, "session configured cam=${device.id}")
                        // A session that finishes configuring after a newer open or a shutdown is
                        // discarded together with its device.
                        if (terminated || myToken != openToken) {
                            closeQuietly(session)
                            tearDownDevice(device)
                            return
                        }
                        captureSession = session
                        try {
                            // Apply the current stabilization, torch and zoom state to the new
                            // preview request.
                            appliedVideoStabilization = videoStabilization
                            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(surface)
                                applyVideoStabilization(device.id, appliedVideoStabilization)
                                applyTorch()
                                applyZoom(device.id)
                            }
                            // Here the generation is bumped before the call. If the call throws,
                            // the session is closed right after, so no callback of this generation
                            // counts.
                            session.setRepeatingRequest(request.build(), captureCallback(device.id, ++torchGeneration), handler)
                        } catch (e: Exception) {
                            closeQuietly(session)
                            captureSession = null
                            tearDownDevice(device)
                            failCurrentOpen(myToken, onError, "Failed to start preview: ${e.message}")
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        onCallbackSettled()
                        Log.w(DIAG_TAG, "session configure FAILED cam=${device.id}")
                        closeQuietly(session)
                        tearDownDevice(device)
                        handleOpenFailure(myToken, retriesLeft, retryable = true, retryOpen, onError,
                            "Capture session configuration failed")
                    }
                },
            )
        } catch (e: Exception) {
            tearDownDevice(device)
            failCurrentOpen(myToken, onError, "Failed to configure session: ${e.message}")
            return
        }
        try {
            // Counted before the call and rolled back in the catch. Session callbacks reach this
            // thread only through handlerExecutor, so none of them can decrement the count first.
            pendingCallbacks++
            device.createCaptureSession(sessionConfig)
        } catch (e: Exception) {
            pendingCallbacks--
            tearDownDevice(device)
            failCurrentOpen(myToken, onError, "Failed to configure session: ${e.message}")
        }
    }

    /** Close the live session + device references (callbacks still fire for the device). */
    private fun tearDownLive() {
        closeQuietly(captureSession)
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
        // The pipeline — and with it any torch it had confirmed — is gone.
        reportTorchConfirmed(false)
    }

    /** A device-level callback fired: tear down live refs only if they still point at [device]. */
    private fun tearDownDevice(device: CameraDevice) {
        if (cameraDevice === device) {
            closeQuietly(captureSession)
            captureSession = null
            cameraDevice = null
            // Same rule as a full tearDownLive: the confirmed torch state is cleared.
            reportTorchConfirmed(false)
        }
        // The device is closed even when it is no longer the live one, so its onClosed can settle
        // unclosedDevices.
        device.close()
    }

    private fun handleOpenFailure(
        myToken: Int,
        retriesLeft: Int,
        retryable: Boolean,
        retry: () -> Unit,
        onError: (String) -> Unit,
        message: String,
    ) {
        // Retries need retries left, a still-current token, and no shutdown. Otherwise the failure
        // is reported immediately.
        if (retryable && retriesLeft > 0 && myToken == openToken && !terminated) {
            handler.postDelayed({
                // The token and terminated flag are checked again when the delay expires. A newer
                // open, release or shutdown in the meantime cancels the retry.
                if (myToken == openToken && !terminated) retry()
            }, OPEN_RETRY_DELAY_MS)
        } else {
            failCurrentOpen(myToken, onError, message)
        }
    }

    private fun failCurrentOpen(myToken: Int, onError: (String) -> Unit, message: String) {
        // Failures from a superseded attempt change nothing, so they cannot clear the desired
        // state of the current attempt.
        if (myToken != openToken) return
        desiredCameraId = null
        desiredSurface = null
        desiredMaxSize = null
        // No error reports after shutdown.
        if (terminated) return
        onError(message)
    }

    /**
     * A device-lifecycle callback has been delivered on [handler]. The background thread is only
     * quit once the count reaches zero AND the controller is terminated, so every callback posted
     * to its looper fires before the looper stops.
     */
    private fun onCallbackSettled() {
        pendingCallbacks--
        quitIfTerminatedAndIdle()
    }

    private fun quitIfTerminatedAndIdle() {
        // quitSafely lets messages that are already due run before the looper stops, so an open
        // release wait keeps the thread until its device closes or its timeout fires.
        if (terminated && pendingCallbacks <= 0 && releaseWaiter == null) backgroundThread.quitSafely()
    }

    /** Report a confirmed torch state change to [onTorchStateChanged]; repeats are dropped. */
    private fun reportTorchConfirmed(active: Boolean) {
        // lastReportedTorchActive starts false, so the teardown paths report nothing unless a lit
        // torch was confirmed first.
        if (active == lastReportedTorchActive) return
        lastReportedTorchActive = active
        onTorchStateChanged?.invoke(active)
    }

    private fun closeQuietly(session: CameraCaptureSession?) {
        if (session == null) return
        try {
            session.close()
        } catch (_: Exception) {
        }
    }

    /** Apply video stabilization when enabled and supported by the device. */
    private fun CaptureRequest.Builder.applyVideoStabilization(cameraId: String, enabled: Boolean) {
        if (!enabled) return
        val modes = stabilizationModesCache[cameraId] ?: run {
            val fetched = runCatching {
                cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
            }
            // Failed lookups are not cached.
            if (fetched.isFailure) return
            (fetched.getOrNull() ?: intArrayOf()).also { stabilizationModesCache[cameraId] = it }
        }
        if (modes.isEmpty()) return
        val preferred = when {
            // Preview stabilization is preferred when available. Its constant only exists from API
            // 33 (TIRAMISU), hence the SDK check.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                modes.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION) ->
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
            modes.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON) ->
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
            else -> return
        }
        set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, preferred)
    }

    /** Apply torch state to a capture request builder. No-op when torch is OFF. */
    private fun CaptureRequest.Builder.applyTorch() {
        if (!torchOn) return
        set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
    }

    /** Apply the current zoom ratio (clamped to the device range) so zoom survives rebuilds. */
    private fun CaptureRequest.Builder.applyZoom(cameraId: String) {
        // containsKey is needed because a cached null means the camera reports no zoom range. In
        // that case no zoom ratio is set, and the range is not fetched again.
        val range = if (zoomRatioRangeCache.containsKey(cameraId)) {
            zoomRatioRangeCache[cameraId]
        } else {
            val fetched = runCatching {
                cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            }
            // Failed lookups are not cached; a missing range is.
            if (fetched.isFailure) return
            fetched.getOrNull().also { zoomRatioRangeCache[cameraId] = it }
        }
        range?.let {
            set(CaptureRequest.CONTROL_ZOOM_RATIO, zoom.coerceIn(it.lower, it.upper))
        }
    }

    // Per-camera capability caches. A camera's capabilities can't change at runtime, so a lazy
    // read-and-remember saves a CameraCharacteristics lookup per request or frame. ONLY
    // successful lookups are stored, so a failed lookup can't poison the answer for that camera.
    private val stabilizationModesCache = HashMap<String, IntArray>()

    private val zoomRatioRangeCache = HashMap<String, android.util.Range<Float>?>()

    private val flashCapabilityCache = mutableMapOf<String, Boolean>()

    /**
     * Whether [cameraId] has a flash/torch unit (failed lookups answer false).
     * Callers must be on [handler].
     */
    private fun hasFlash(cameraId: String): Boolean {
        flashCapabilityCache[cameraId]?.let { return it }
        val available = runCatching {
            cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }.getOrNull() ?: return false
        flashCapabilityCache[cameraId] = available
        return available
    }

    /**
     * Capture callback for one [generation] of the repeating request. Logs capture failures and
     * lost buffers (rate-limited), confirms the torch state from capture results, and tears the
     * pipeline down when torch-off requests keep failing while the torch still reads lit.
     * Callbacks arrive on [handler].
     *
     * @param cameraId the camera this session targets, passed explicitly rather than read from
     *   [cameraDevice] at callback time, when it may already belong to another session.
     */
    private fun captureCallback(cameraId: String, generation: Int) = object : CameraCaptureSession.CaptureCallback() {
        private var lastLogMs = 0L
        private var suppressed = 0
        /** Rate-limited to one line per [CAPTURE_LOG_MIN_INTERVAL_MS] — capture callbacks can fire at frame rate. */
        private fun logRateLimited(message: String) {
            // Example: with a 1000 ms interval, failures at 0, 200 and 400 ms log once. The next
            // failure after 1000 ms logs with "(+2 suppressed)".
            val now = android.os.SystemClock.elapsedRealtime()
            if (now - lastLogMs >= CAPTURE_LOG_MIN_INTERVAL_MS) {
                val suffix = if (suppressed > 0) " (+$suppressed suppressed)" else ""
                Log.w(DIAG_TAG, message + suffix)
                lastLogMs = now
                suppressed = 0
            } else {
                suppressed++
            }
        }

        private var lastStabMode: Int? = null
        // Consecutive failures of non-torch requests while the torch is still reported lit.
        private var consecutiveOffFailures = 0

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            // Runs at preview-frame rate; only the live generation of the live session counts.
            if (session !== captureSession || generation != torchGeneration) return
            // A completed capture of the live generation breaks the run of consecutive torch-off
            // failures.
            consecutiveOffFailures = 0
            val flashState = result.get(CaptureResult.FLASH_STATE)
            // Without a reported flash state, fall back to what this generation's request asked
            // for, provided the camera has a flash unit at all.
            val torchActive = if (flashState != null) {
                flashState == CaptureResult.FLASH_STATE_FIRED || flashState == CaptureResult.FLASH_STATE_PARTIAL
            } else {
                // Example: no FLASH_STATE key, a device with a flash, and FLASH_MODE_TORCH in this
                // request reports true. A camera without a flash always reports false.
                hasFlash(cameraId) && request.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH
            }
            reportTorchConfirmed(torchActive)
        }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            logRateLimited(
                "capture FAILED cam=$cameraId reason=${failure.reason} frame=${failure.frameNumber} " +
                    "imageCaptured=${failure.wasImageCaptured()}"
            )

            // Only failures belonging to the live repeating generation count.
            if (session === captureSession && generation == torchGeneration) {
                // Short-circuiting means the counter only grows while the request is not a torch
                // request and the torch still reads lit. With the threshold of 3, the third such
                // failure in a row triggers teardown, and any completed capture in between resets
                // the count.
                if (request.get(CaptureRequest.FLASH_MODE) != CaptureRequest.FLASH_MODE_TORCH &&
                    lastReportedTorchActive &&
                    ++consecutiveOffFailures >= OFF_FAILURE_TEARDOWN_THRESHOLD
                ) {
                    consecutiveOffFailures = 0
                    // Posted rather than inline, and re-checked on drain: the pipeline may have
                    // moved on or recovered by the time this runs.
                    handler.post {
                        // Re-checked on drain because a newer generation, a new session, or a
                        // confirmed torch-off may have arrived after the failure was counted.
                        if (session === captureSession && generation == torchGeneration && lastReportedTorchActive) {
                            tearDownDesired()
                        }
                    }
                }
            }
        }

        override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) {
            logRateLimited("capture BUFFER LOST cam=$cameraId frame=$frameNumber")
        }
    }

    private companion object {
        const val CAPTURE_LOG_MIN_INTERVAL_MS = 1000L
        /**
         * The upper bound after which a release completion fires even if the device has not
         * reported closed.
         */
        const val CLOSE_AWAIT_TIMEOUT_MS = 1500L
        const val DIAG_TAG = "MeldeNorDiag"
        /**
         * 4 retries allow up to 5 open attempts, with at least 4 × 250 ms = 1000 ms of retry delay
         * in total.
         */
        const val MAX_OPEN_RETRIES = 4
        /**
         * The number of consecutive non-torch request failures, while the torch still reads lit,
         * that bring the pipeline down.
         */
        const val OFF_FAILURE_TEARDOWN_THRESHOLD = 3
        const val OPEN_RETRY_DELAY_MS = 250L
    }
}
