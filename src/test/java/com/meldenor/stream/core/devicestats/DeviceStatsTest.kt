/*
 * Checks the pure DeviceStats helpers: thermal severity, battery temperature parsing, net power
 * and its text. Then checks that DeviceStatsMonitor turns a battery broadcast into a stats value.
 * The first two tests call functions directly. The third sends the sticky broadcast before
 * collecting starts, so the monitor finds it waiting. It then drains the main looper so the
 * collector has run before the job is cancelled.
 */
package com.meldenor.stream.core.devicestats

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStatsTest {

    @Test
    fun thermalSeverityTakesTheWorseOfTemperatureAndStatus() {
        assertEquals(ThermalSeverity.OK, DeviceStats(batteryTempC = 30f).thermalSeverity())
        assertEquals(ThermalSeverity.WARN, DeviceStats(batteryTempC = 44f).thermalSeverity())
        assertEquals(ThermalSeverity.CRIT, DeviceStats(batteryTempC = 48f).thermalSeverity())
        // A thermalStatus of 3 alone, at a cool 30 °C, is expected to lift the result to CRIT, so
        // whichever signal is worse decides.
        assertEquals(ThermalSeverity.CRIT, DeviceStats(batteryTempC = 30f, thermalStatus = 3).thermalSeverity())
        // The temperature extra is in tenths of a degree, so 395 reads as 39.5, and Int.MIN_VALUE
        // is expected to mean no reading and give null.
        assertNull(parseBatteryTempC(Int.MIN_VALUE))
        assertEquals(39.5f, parseBatteryTempC(395))
    }

    @Test
    fun netPowerNormalisesMicroampsAndFormatsWithDeadband() {
        // 1_500_000 is taken as microamps: 1500 mA × 4000 mV / 1000 = 6000 mW. The small value
        // -1500 is taken as milliamps and gives the negative mirror.
        assertEquals(6000, DeviceStats(currentRaw = 1_500_000, voltageMilliVolt = 4000).netPowerMilliWatts())
        assertEquals(-6000, DeviceStats(currentRaw = -1500, voltageMilliVolt = 4000).netPowerMilliWatts())
        // Without a voltage there is nothing to multiply by, so the result is null.
        assertNull(DeviceStats(currentRaw = 100).netPowerMilliWatts())
        assertEquals("+2.3", formatNetPowerW(2300))
        // -999 mW falls inside the deadband and prints as an unsigned 0.0, while 2300 mW prints in
        // watts with a plus sign.
        assertEquals("0.0", formatNetPowerW(-999))
    }

    @Test
    fun monitorReadsTheBatteryBroadcast() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 412)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900),
        )
        // seen starts at the defaults, so the assertions below fail if the collector never
        // delivered a value.
        var seen = DeviceStats()
        val job = CoroutineScope(Dispatchers.Main.immediate).launch { DeviceStatsMonitor(context).stats.collect { seen = it } }
        shadowOf(Looper.getMainLooper()).idle()
        job.cancel()
        // Level 40 over scale 200 is 20 percent, and the temperature extra 412 in tenths gives
        // 41.2.
        assertEquals(20, seen.batteryPercent)
        assertTrue(seen.charging)
        assertEquals(41.2f, seen.batteryTempC)
        assertEquals(3900, seen.voltageMilliVolt)
    }
}
