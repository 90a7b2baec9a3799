package com.meldenor.stream.core.common

enum class LensFacing { BACK, FRONT, EXTERNAL, UNKNOWN }

/** Camera ids that can stream at the same time, sorted. */
data class ConcurrentCameraCombination(val cameraIds: List<String>)
