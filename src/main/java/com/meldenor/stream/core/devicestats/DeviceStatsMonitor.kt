/*
 * Gathers battery, thermal and default-network readings from Android system services into one
 * DeviceStats snapshot exposed as a StateFlow, while a separate cold flow polls the battery
 * current. The callbackFlow registers a battery receiver, a thermal listener and a default-network
 * callback when the first collector arrives. Each callback passes a transform to a local update,
 * which rewrites the shared snapshot and sends it. stateIn keeps those registrations until five
 * seconds after the last collector leaves, then awaitClose unregisters all three. withBattery and
 * networkType turn raw intents and capabilities into snapshot fields.
 */
package com.meldenor.stream.core.devicestats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

enum class NetworkType { WIFI, CELLULAR, ETHERNET, OTHER, NONE }

/** Declared in rising order: callers compare severities. */
enum class ThermalSeverity { OK, WARN, CRIT }

/**
 * The stats flow leaves currentRaw null; polled current values come only from the currentRaw flow.
 */
data class DeviceStats(
    val batteryPercent: Int? = null,
    val charging: Boolean = false,
    val batteryTempC: Float? = null,
    val currentRaw: Int? = null,
    val voltageMilliVolt: Int? = null,
    /** The platform's PowerManager thermal status. */
    val thermalStatus: Int = PowerManager.THERMAL_STATUS_NONE,
    val network: NetworkType = NetworkType.NONE,
)

/**
 * Battery, thermal status and default network, read from Android's services while anyone
 * collects [stats]; [currentRaw] polls the battery current (µA or mA, as the device reports it).
 */
class DeviceStatsMonitor(context: Context) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val stats: StateFlow<DeviceStats> = callbackFlow {
        var current = DeviceStats()
        // Every callback goes through here, so each change starts from the latest snapshot.
        // trySend drops the value if the channel buffer is full.
        fun update(change: (DeviceStats) -> DeviceStats) {
            current = change(current)
            trySend(current)
        }

        val battery = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = update { it.withBattery(intent) }
        }
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the last sticky broadcast, so
        // battery fields fill in at once rather than on the next change.
        app.registerReceiver(battery, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.let { sticky -> update { it.withBattery(sticky) } }

        val power = app.getSystemService(PowerManager::class.java)
        val thermal = PowerManager.OnThermalStatusChangedListener { s -> update { it.copy(thermalStatus = s) } }
        power?.let {
            // The status is read before the listener is added, so the snapshot holds a value even
            // if registration fails.
            update { s -> s.copy(thermalStatus = it.currentThermalStatus) }
            // The platform throws when the thermal service can't take the listener; the status read above stays.
            runCatching { it.addThermalStatusListener(app.mainExecutor, thermal) }
        }

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val network = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) =
                update { it.copy(network = caps.networkType()) }

            override fun onLost(n: Network) = update { it.copy(network = NetworkType.NONE) }
        }
        connectivity?.let { cm ->
            cm.getNetworkCapabilities(cm.activeNetwork)?.let { caps -> update { it.copy(network = caps.networkType()) } }
            cm.registerDefaultNetworkCallback(network)
        }

        awaitClose {
            app.unregisterReceiver(battery)
            // Removal is wrapped like the add, because the listener may never have been
            // registered.
            runCatching { power?.removeThermalStatusListener(thermal) }
            connectivity?.unregisterNetworkCallback(network)
        }
    }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), DeviceStats())

    /**
     * The flow is cold: each collector runs its own loop every 2 s until it is cancelled at delay.
     */
    val currentRaw: Flow<Int?> = flow {
        val bm = app.getSystemService(BatteryManager::class.java)
        while (true) {
            // getIntProperty reports Int.MIN_VALUE when the property is unsupported; both it and 0
            // become null.
            emit(bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)?.takeIf { it != Int.MIN_VALUE && it != 0 })
            delay(CURRENT_POLL_MS)
        }
    }

    private companion object {
        const val CURRENT_POLL_MS = 2_000L
    }
}

private fun DeviceStats.withBattery(intent: Intent): DeviceStats {
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // Integer division truncates: level 45, scale 50 gives 90, and level 1, scale 3 gives 33. A
    // missing level or scale defaults to -1 and yields null. Charging is also true whenever the
    // device is plugged, whatever the status says.
    return copy(
        batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL ||
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0,
        batteryTempC = parseBatteryTempC(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)),
        voltageMilliVolt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1).takeIf { it > 0 },
    )
}

/**
 * Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports WIFI. Any
 * other transport maps to OTHER.
 */
private fun NetworkCapabilities.networkType(): NetworkType = when {
    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
    hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
    hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
    else -> NetworkType.OTHER
}
