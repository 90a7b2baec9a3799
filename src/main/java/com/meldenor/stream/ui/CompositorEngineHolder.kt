package com.meldenor.stream.ui

import com.meldenor.stream.core.gl.CompositorEngine
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CompositorEngineHolder @Inject constructor() {
    private val _engine   = MutableStateFlow<CompositorEngine?>(null)
    val engine: StateFlow<CompositorEngine?> = _engine.asStateFlow()

    // Last known live LUT texture size cap. Persisted across `release()` so that
    // callers which only need the cap can still get it while no engine exists.
    private var cachedMaxLutTextureSize: Int = 0

    /** Get-or-create. */
    @Synchronized
    fun acquire(): CompositorEngine {
        val current = _engine.value
        if (current != null) return current
        // Runs under the lock, so concurrent callers never create two engines.
        return CompositorEngine().also { _engine.value = it }
    }

    /** The current engine if it exists, without creating one. */
    @Synchronized
    fun peek(): CompositorEngine? = _engine.value

    /**
     * The live LUT texture size cap of the active engine when known,
     * otherwise the last successfully-probed value (persisted across engine
     * re-creation). Returns 0 when no probe has ever succeeded.
     */
    @Synchronized
    fun maxLutTextureSizeOrCached(): Int {
        // Zero or negative probe results count as unknown and never overwrite the cached cap.
        val live: Int? = _engine.value?.maxLutTextureSize()?.takeIf { it > 0 }
        if (live != null) cachedMaxLutTextureSize = live
        return live ?: cachedMaxLutTextureSize
    }

    /** Tear down the engine, caching its last known LUT texture size cap first. */
    @Synchronized
    fun release() {
        // Read the cap before release; afterwards only the cache holds it.
        val live: Int? = _engine.value?.maxLutTextureSize()?.takeIf { it > 0 }
        if (live != null) cachedMaxLutTextureSize = live
        _engine.value?.release()
        // Observers see null, and the next acquire() builds a fresh engine.
        _engine.value = null
    }
}
