package com.meldenor.stream.core.devicestats

import android.os.PowerManager
import java.util.Locale
import kotlin.math.abs

/**
 * Pure helpers for the live device-stats strip.
 */

internal const val TEMP_WARN_C = 44.0f
internal const val TEMP_CRIT_C = 48.0f

/** Any current beyond this magnitude is treated as microamps rather than milliamps. */
internal const val MAX_PLAUSIBLE_CURRENT_MA = 30_000

/** `BatteryManager` temperature is deci-degrees Celsius (395 = 39.5°C); MIN_VALUE/zero → unknown. */
internal fun parseBatteryTempC(tenths: Int): Float? =
    tenths.takeIf { it != Int.MIN_VALUE && it != 0 }
        ?.let { it / 10f }
        ?.takeIf { it > -20f && it < 100f }

/**
 * Battery power in milliwatts from current and voltage. Normalizes CURRENT_NOW microamps
 * (any current beyond ±30 A is treated as µA — no battery draws that).
 * Null if either half is unknown.
 */
internal fun DeviceStats.netPowerMilliWatts(): Int? {
    val i = currentRaw ?: return null
    val v = voltageMilliVolt ?: return null
    // Magnitudes above 30,000 are taken as µA: 1_500_000 becomes 1500 mA.
    val milliAmps = if (abs(i) > MAX_PLAUSIBLE_CURRENT_MA) i / 1000 else i
    // The Long product avoids Int overflow; 1500 mA × 4000 mV / 1000 = 6000 mW.
    return (milliAmps.toLong() * v / 1000L).toInt()
}

// Below ~1 W the net power is shown as idle.
internal const val NET_POWER_DEADBAND_MW = 1000

/** Formats milliwatts as signed watts with one decimal. */
internal fun formatNetPowerW(milliWatts: Int): String =
    if (abs(milliWatts) < NET_POWER_DEADBAND_MW) {
        "0.0"
    } else {
        // Locale.US keeps a dot separator, and "+" forces a sign, so 2300 mW gives "+2.3".
        String.format(Locale.US, "%+.1f", milliWatts / 1000.0)
    }

internal fun NetworkType.shortLabel(): String? = when (this) {
    NetworkType.WIFI -> "WiFi"
    NetworkType.CELLULAR -> "Cell"
    NetworkType.ETHERNET -> "Eth"
    NetworkType.OTHER -> "Net"
    NetworkType.NONE -> null
}

/** Worst of the battery-temperature and platform thermal-status severities. */
internal fun DeviceStats.thermalSeverity(): ThermalSeverity {
    val byTemp = batteryTempC?.let { temp ->
        when {
            // Check CRIT first, since every critical temperature also passes the warning
            // threshold.
            temp >= TEMP_CRIT_C -> ThermalSeverity.CRIT
            temp >= TEMP_WARN_C -> ThermalSeverity.WARN
            else -> ThermalSeverity.OK
        }
    } ?: ThermalSeverity.OK
    // Android thermal status: 0..2 = OK tier, anything higher = crit.
    val byStatus = when (thermalStatus) {
        PowerManager.THERMAL_STATUS_NONE, PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE ->
            ThermalSeverity.OK
        else -> ThermalSeverity.CRIT
    }
    // Enum comparison uses declaration order, so this needs OK, WARN and CRIT declared in rising
    // severity.
    return if (byTemp >= byStatus) byTemp else byStatus
}

internal fun celsiusToFahrenheit(tempC: Float): Float =
    (tempC * 9f / 5f) + 32f
