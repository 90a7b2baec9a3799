package com.meldenor.stream.service

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The notification's Exit, passed to the activity: it collects [exitRequests] and closes its task.
 * Nothing is kept for a later collector, so an activity opened after the exit is not closed.
 */
@Singleton
class AppExitSignal @Inject constructor() {
    private val requests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val exitRequests: SharedFlow<Unit> = requests.asSharedFlow()

    fun requestExit() {
        requests.tryEmit(Unit)
    }
}
