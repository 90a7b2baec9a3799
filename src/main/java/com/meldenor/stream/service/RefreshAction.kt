/*
 * Enumerates four refresh outcomes: two service start modes, plus success and failure no-ops.
 */
package com.meldenor.stream.service

enum class RefreshAction {
    START_SERVICE,
    START_FOREGROUND_SERVICE,
    NO_OP_SUCCESS,
    NO_OP_FAILURE,
}
