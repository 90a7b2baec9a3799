package com.meldenor.stream.ui

/** One camera on screen, or a [com.meldenor.stream.core.camera.DualPair] as main feed and inset. */
enum class PreviewMode { SINGLE, DUAL }
