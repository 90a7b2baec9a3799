package com.meldenor.stream.ui

import com.meldenor.stream.core.camera.DualPair
import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.common.LensFacing
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape

/**
 * The derived values below are getters in the class body, so they are recomputed on each read and
 * are not part of equals, hashCode, copy or toString.
 */
data class PreviewUiState(
    val cameras: List<CameraInfo> = emptyList(),

    // Dual mode data
    val concurrentPairs: List<DualPair> = emptyList(),

    // Selection
    val mode: PreviewMode = PreviewMode.SINGLE,
    val selectedCameraId: String? = null,
    val selectedPair: DualPair? = null,

    // Active preview configs
    val configA: PreviewConfig? = null,
    val configB: PreviewConfig? = null,

    // Overlay settings
    val mainSlot: Int = 0,
    val insetCorner: InsetCorner = InsetCorner.BOTTOM_RIGHT,
    val insetShape: InsetShape = InsetShape.FILL,

    /**
     * Horizontal and vertical pixel offsets of the inset preview from its anchor corner.
     */
    val insetMarginHpx: Int = 24,
    val insetMarginVpx: Int = 24,

    val error: String? = null,

    /**
     * Per-stream camera-open failure detail for dual mode, so a one-camera dual failure
     * can name the camera that failed.
     */
    val dualErrorA: String? = null,
    val dualErrorB: String? = null,
) {
    /**
     * The message to show in the error banner.
     *
     * Single mode shows [error]. Dual mode prefers the per-stream [dualErrorA] then
     * [dualErrorB], falling back to [error].
     */
    val displayError: String?
        get() = when (mode) {
            // Any leftover dualErrorA or dualErrorB is ignored in single mode.
            PreviewMode.SINGLE -> error
            // A is checked before B, so when both halves fail only A's detail is shown; error
            // appears only when neither half has one.
            PreviewMode.DUAL -> dualErrorA ?: dualErrorB ?: error
        }

    /**
     * The camera(s) currently driving a preview. Single mode has one ([configA] ->
     * [selectedCameraId]); dual mode has half A of [selectedPair] once [configA] is set and
     * both halves once [configB] is set too. Empty while [configA] is null.
     */
    private val activeRenderingCameraIds: List<String>
        get() = when {
            // This both-configs branch must come before the A-only branch, which would otherwise
            // match it too. If only configB is set, the list is empty.
            mode == PreviewMode.DUAL && configA != null && configB != null ->
                listOfNotNull(selectedPair?.cameraIdA, selectedPair?.cameraIdB)
            mode == PreviewMode.DUAL && configA != null -> listOfNotNull(selectedPair?.cameraIdA)
            // Single mode reads only configA; configB has no effect here.
            mode == PreviewMode.SINGLE && configA != null -> listOfNotNull(selectedCameraId)
            else -> emptyList()
        }

    /** True while any camera currently driving a preview is a front-facing lens. */
    val frontCameraActive: Boolean
        get() = activeRenderingCameraIds.any { id ->
            cameras.find { it.id == id }?.lensFacing == LensFacing.FRONT
        }

    /**
     * True while any camera currently driving a preview is a back camera that has a
     * flash ([CameraInfo.flashAvailable]). Front cameras and back lenses without a flash
     * report false. Identifies cameras the same way [frontCameraActive] does.
     */
    val rearTorchActive: Boolean
        get() = activeRenderingCameraIds.any { id ->
            cameras.find { it.id == id }?.let {
                // The "== true" below treats an id missing from cameras (a null lookup) as not
                // torch-capable.
                it.lensFacing == LensFacing.BACK && it.flashAvailable
            } == true
        }

    /**
     * The preview's primary camera's max zoom ratio, or null if the camera is unknown.
     * Single mode reads the selected camera; dual mode reads pair half A.
     */
    val maxZoomA: Float?
        get() = (if (mode == PreviewMode.DUAL) selectedPair?.cameraIdA else selectedCameraId)
            ?.let { id -> cameras.find { it.id == id }?.maxZoomRatio }

    /**
     * In dual mode, camera B's max zoom ratio (null in single mode or if unknown).
     */
    val maxZoomB: Float?
        get() = if (mode != PreviewMode.DUAL) null
        else selectedPair?.cameraIdB?.let { id -> cameras.find { it.id == id }?.maxZoomRatio }
}
