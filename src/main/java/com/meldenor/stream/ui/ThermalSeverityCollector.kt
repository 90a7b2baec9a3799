/*
 * Adapts a DeviceStats collector onto a ThermalSeverity collector, deriving each severity with
 * thermalSeverity() and emitting it downstream in the same order.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.DeviceStats
import com.meldenor.stream.core.devicestats.ThermalSeverity
import com.meldenor.stream.core.devicestats.thermalSeverity

import kotlinx.coroutines.flow.FlowCollector

class ThermalSeverityCollector(private val downstream: FlowCollector<ThermalSeverity>) :
	FlowCollector<DeviceStats> {
	override suspend fun emit(value: DeviceStats) {
		downstream.emit(value.thermalSeverity())
	}
}
