/*
 * Maps a DeviceStats flow to thermal severities lazily: each collect subscribes to the source
 * again, wrapping the caller in ThermalSeverityCollector.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.devicestats.DeviceStats
import com.meldenor.stream.core.devicestats.ThermalSeverity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThermalSeverityFlow(private val source: Flow<DeviceStats>) : Flow<ThermalSeverity> {
	override suspend fun collect(collector: FlowCollector<ThermalSeverity>) {
		source.collect(ThermalSeverityCollector(collector))
	}
}
