package com.meldenor.stream.core.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import java.util.concurrent.Executor
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Opens one or two camera feeds, checking concurrent-camera support before a dual open.
 *
 * All state-machine work runs on a single dedicated `dual-coord` [HandlerThread], so there is no
 * locking.
 */
class DualCameraController @Inject constructor(
    private val cameraManager: CameraManager,
    private val controllerProvider: Provider<SingleCameraController>,
) {
    private companion object {
        /** Concurrent-safe output bound per feed. */
        val CONCURRENT_MAX_SIZE = Size(1280, 720)

        /**
         * Diagnostic tag.
         */
        const val DIAG_TAG: String = "MeldeNorDiag"

        /**
         * The validation config is only queried and never used to create a session, so its
         * executor and callback are never invoked.
         */
        val NOOP_EXECUTOR: Executor = Executor { }
        val NOOP_SESSION_CALLBACK: CameraCaptureSession.StateCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {}
            override fun onConfigureFailed(session: CameraCaptureSession) {}
        }
    }

    /** Everything one feed needs, captured at the moment [openSingle]/[openDual] is called. */
    private class FeedTarget(
        val cameraId: String,
        val surface: Surface,
        val setBufferSize: (width: Int, height: Int) -> Unit,
        val onConfig: (Size) -> Unit,
        val onError: (String) -> Unit,
        val maxSize: Size?,
        val chosenSize: Size?,
    )

    /**
     * Started at construction and stopped only by shutdown(); after that, posts to coord are
     * dropped.
     */
    private val coordThread = HandlerThread("dual-coord").apply { start() }
    private val coord = Handler(coordThread.looper)

    // The two children, lazily created on first use (ensureFeedA/ensureFeedB) and never nulled.
    private var feedA: SingleCameraController? = null

    private var feedB: SingleCameraController? = null

    // What the user/UI currently asks for. null = nothing wanted.
    private var desiredA: FeedTarget? = null

    private var desiredB: FeedTarget? = null

    // Camera id each slot was last opened with. null = slot idle (released, never opened, or
    // errored).
    private var currentA: String? = null

    private var currentB: String? = null

    // True from the moment reconcile() starts releasing a slot's camera until that release's
    // callback lands back on the coord thread.
    private var closingA = false

    private var closingB = false

    // Each feed's torch state, reported by the children's torch callbacks.
    private var feedATorchActive = false

    private var feedBTorchActive = false

    private val _torchActive = MutableStateFlow(false)
    val torchActive: StateFlow<Boolean> = _torchActive.asStateFlow()

    /**
     * Republish the combined torch state of both feeds.
     */
    private fun publishTorchActive() {
        // True while either feed's torch is on, so torchActive stays true until both report off.
        _torchActive.value = combinedTorchActive(feedATorchActive, feedBTorchActive)
    }

    /** Lazily create feed A's child and wire its torch callback. Coord-thread only. */
    private fun ensureFeedA(): SingleCameraController = feedA ?: controllerProvider.get().also { c ->
        // A new child inherits the current stabilization mode.
        c.videoStabilization = videoStabilization
        // Posted so the torch flags are only written on the coord thread. For example, A on and B
        // off publishes true.
        c.onTorchStateChanged = { on -> coord.post { feedATorchActive = on; publishTorchActive() } }
        feedA = c
    }

    /** Lazily create feed B's child and wire its torch callback. Coord-thread only. */
    private fun ensureFeedB(): SingleCameraController = feedB ?: controllerProvider.get().also { c ->
        // See ensureFeedA.
        c.videoStabilization = videoStabilization
        // Same as feed A, writing feed B's flag instead.
        c.onTorchStateChanged = { on -> coord.post { feedBTorchActive = on; publishTorchActive() } }
        feedB = c
    }

    fun setTorch(on: Boolean) {
        // After shutdown the request is dropped; a child that has not been created yet is skipped.
        if (terminated) return
        coord.post {
            feedA?.setTorch(on)
            feedB?.setTorch(on)
        }
    }

    fun setZoomA(ratio: Float) {
        if (terminated) return
        coord.post { feedA?.setZoomRatio(ratio) }
    }

    fun setZoomB(ratio: Float) {
        if (terminated) return
        coord.post { feedB?.setZoomRatio(ratio) }
    }

    /** Stabilization mode handed to the children, OFF until set. */
    private var videoStabilization: Boolean = false

    /**
     * Record the stabilization mode and propagate it to the existing children.
     */
    fun setVideoStabilization(enabled: Boolean) {
        // The mode is stored on the coord thread, so a child created later by
        // ensureFeedA/ensureFeedB picks it up.
        if (terminated) return
        coord.post {
            videoStabilization = enabled
            feedA?.videoStabilization = enabled
            feedB?.videoStabilization = enabled
        }
    }

    fun openSingle(
        cameraId: String,
        surfaceA: Surface,
        setBufferSizeA: (width: Int, height: Int) -> Unit,
        onConfigA: (Size) -> Unit,
        onError: (String) -> Unit,
    ) {
        if (terminated) return
        coord.post {
            // Checked again inside the task because shutdown() may run between the post and this
            // task; such a task then does nothing.
            if (terminated) return@post
            desiredA = FeedTarget(cameraId, surfaceA, setBufferSizeA, onConfigA, onError, maxSize = null, chosenSize = null)
            // Dropping B makes reconcile() release feed B's camera if it is open.
            desiredB = null
            reconcile()
        }
    }

    fun openDual(
        cameraIdA: String,
        surfaceA: Surface,
        setBufferSizeA: (w: Int, h: Int) -> Unit,
        onConfigA: (Size) -> Unit,
        onErrorA: (String) -> Unit,
        cameraIdB: String,
        surfaceB: Surface,
        setBufferSizeB: (w: Int, h: Int) -> Unit,
        onConfigB: (Size) -> Unit,
        onErrorB: (String) -> Unit,
    ) {
        if (terminated) return
        coord.post {
            if (terminated) return@post
            // Both sizes are capped at 1280x720 before the support check, so the check uses the
            // same sizes the feeds will open with.
            val sizeA = PreviewSizeChooser.choose(cameraManager, cameraIdA, CONCURRENT_MAX_SIZE)
            val sizeB = PreviewSizeChooser.choose(cameraManager, cameraIdB, CONCURRENT_MAX_SIZE)

            if (!isConcurrentSupported(cameraIdA, sizeA, cameraIdB, sizeB)) {
                // Only feed A's error callback is told, and desiredA/desiredB are left unchanged,
                // so feeds that are already open keep running.
                onErrorA("This camera pair can't run together at the required settings")
                return@post
            }
            desiredA = FeedTarget(cameraIdA, surfaceA, setBufferSizeA, onConfigA, onErrorA, maxSize = CONCURRENT_MAX_SIZE, chosenSize = sizeA)
            desiredB = FeedTarget(cameraIdB, surfaceB, setBufferSizeB, onConfigB, onErrorB, maxSize = CONCURRENT_MAX_SIZE, chosenSize = sizeB)
            reconcile()
        }
    }

    /**
     * Drive each child toward `desiredA`/`desiredB`. Runs only on the coordinator's single thread,
     * so the order of operations is deterministic.
     */
    private fun reconcile() {
        if (terminated) return
        val targetA = desiredA
        val targetB = desiredB

        // Release a slot whose open camera is no longer wanted; the release callback re-drives
        // reconcile() on the coord thread once the slot is idle.
        currentA?.let { open ->
            if (open != targetA?.cameraId && !closingA) {
                // Set before calling release so a reconcile() run before the callback lands cannot
                // release the same slot twice.
                closingA = true
                ensureFeedA().release {
                    coord.post {
                        // Clear the flag and the id together on the coord thread; otherwise the
                        // early return below would block every later open.
                        closingA = false
                        currentA = null
                        reconcile() // re-drive now that feed A is idle, e.g. reopen a different id
                    }
                }
            }
        }
        currentB?.let { open ->
            if (open != targetB?.cameraId && !closingB) {
                closingB = true
                ensureFeedB().release {
                    coord.post {
                        closingB = false
                        currentB = null
                        reconcile()
                    }
                }
            }
        }

        // Don't open onto a feed that's still tearing down — wait for its release callback.
        if (closingA || closingB) return

        // Opens happen only once neither slot is closing, so a new camera never opens while
        // another is still being torn down.
        targetA?.let { t ->
            ensureFeedA().open(
                t.cameraId,
                t.surface,
                { size ->
                    t.setBufferSize(size.width, size.height)
                    t.onConfig(size)
                },
                { msg ->
                    // Clear the slot's tracked id only if it still matches, so a late error from
                    // a camera this slot has moved past doesn't stomp the newer id.
                    coord.post { if (currentA == t.cameraId) currentA = null }
                    t.onError(msg)
                },
                t.maxSize,
                t.chosenSize,
            )
            // Recorded right after open() is called, not when the config arrives, so the next
            // reconcile() compares the target against this id.
            currentA = t.cameraId
        }
        targetB?.let { t ->
            ensureFeedB().open(
                t.cameraId,
                t.surface,
                { size ->
                    t.setBufferSize(size.width, size.height)
                    t.onConfig(size)
                },
                { msg ->
                    coord.post { if (currentB == t.cameraId) currentB = null }
                    t.onError(msg)
                },
                t.maxSize,
                t.chosenSize,
            )
            currentB = t.cameraId
        }
    }

    /**
     * Concurrent-support check for the resolved sizes, using a metadata-only
     * `SessionConfiguration`.
     */
    private fun isConcurrentSupported(camA: String, sizeA: Size, camB: String, sizeB: Size): Boolean = try {
        cameraManager.isConcurrentSessionConfigurationSupported(
            mapOf(
                camA to validationConfig(sizeA),
                camB to validationConfig(sizeB),
            ),
        )
    } catch (e: Exception) {
        // Treat a failed query as unsupported, but log it so it can be told apart from a
        // genuine unsupported verdict.
        Log.w(DIAG_TAG, "isConcurrentSessionConfigurationSupported query failed for $camA+$camB", e)
        // A failed query counts as unsupported, so openDual reports an error instead of opening.
        false
    }

    private fun validationConfig(size: Size): SessionConfiguration = SessionConfiguration(
        SessionConfiguration.SESSION_REGULAR,
        listOf(OutputConfiguration(size, SurfaceTexture::class.java)),
        NOOP_EXECUTOR,
        NOOP_SESSION_CALLBACK,
    )

    /** Stop both feeds. Returns to idle; call shutdown() to free the children and thread. */
    fun release() {
        if (terminated) return
        coord.post {
            // Clearing both targets makes reconcile() release any open camera; the children and
            // the thread stay alive for a later open.
            desiredA = null; desiredB = null; reconcile()
        }
    }

    @Volatile
    private var terminated = false

    /** Tear everything down. */
    fun shutdown() {
        if (terminated) return
        // Set before posting so tasks already queued see it and bail; quitSafely() still runs them
        // first.
        terminated = true
        coord.post {
            feedA?.shutdown(); feedB?.shutdown()
            // quitSafely() lets already-queued messages finish, so the children's shutdown above
            // completes before the looper stops.
            coordThread.quitSafely()
        }
    }
}

/** Pure: OR of the two feeds' torch state. */
fun combinedTorchActive(feedA: Boolean, feedB: Boolean): Boolean = feedA || feedB
