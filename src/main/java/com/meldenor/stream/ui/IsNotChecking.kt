package com.meldenor.stream.ui

import com.meldenor.stream.core.update.UpdateStatus

// Predicate for waiting until an update check is no longer Checking.
internal suspend fun UpdateStatus.isNotChecking(): Boolean = this !is UpdateStatus.Checking
