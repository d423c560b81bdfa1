/*
 * Reads the battery through privileged access (root through the shared root session, otherwise
 * the Shizuku user service) for the fields the battery-changed broadcast gets wrong, one read at
 * a time on its own thread. read blocks until its read is done; whenIdle gives a future that
 * completes once every read requested before it has finished.
 */
package codes.swistak.batterymonitor.monitoring

import android.os.Process
import codes.swistak.batterymonitor.advancedstats.AdvancedBatterySnapshot
import codes.swistak.batterymonitor.monitoring.batteryvoltage.BatteryVoltageValidator
import codes.swistak.batterymonitor.privileged.PrivilegedAccess
import codes.swistak.batterymonitor.privileged.PrivilegedMonitoringBackend
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class PrivilegedBatteryReader(private val collect: () -> AdvancedBatterySnapshot?) {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "privileged-battery-reader").apply { isDaemon = true }
    }

    /** Null when privileged access is off, fails, or yields no measurement. */
    fun read(): PrivilegedBatteryReading? = try {
        executor.submit(Callable {
            projectPrivilegedBatteryReading(collect()).takeIf { it.hasMeasurements() }
        }).get()
    } catch (_: ExecutionException) {
        null
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
        null
    }

    fun whenIdle(): Future<*> = executor.submit {}

    companion object {
        private val rootBackend = PrivilegedMonitoringBackend(requireRoot = true)

        val shared = PrivilegedBatteryReader {
            when {
                !PrivilegedAccess.isEnabled -> null
                PrivilegedAccess.rootGranted -> rootBackend.read(
                    PrivilegedAccess.rootExecutor(),
                    PrivilegedAccess.accessChanges.value,
                    { PrivilegedAccess.isEnabled && PrivilegedAccess.rootGranted },
                    pid = Process.myPid(),
                )
                else -> PrivilegedAccess.collectShizukuSnapshot()
            }
        }
    }
}

/**
 * The battery fields of a privileged snapshot, with their sources and times; implausible voltages
 * and currents and levels outside 0..100 are left out. A null snapshot gives no measurement.
 */
fun projectPrivilegedBatteryReading(snapshot: AdvancedBatterySnapshot?): PrivilegedBatteryReading {
    val voltage = snapshot?.int(AdvancedBatterySnapshot.VOLTAGE)?.takeIf(BatteryVoltageValidator::isValidBroadcastMillivolts)
    val currentNow = snapshot?.long(AdvancedBatterySnapshot.CURRENT_NOW)?.takeIf { BatteryCurrent.isValidMicroAmps(it) }
    val currentAverage = snapshot?.long(AdvancedBatterySnapshot.CURRENT_AVERAGE)?.takeIf { BatteryCurrent.isValidMicroAmps(it) }
    val reading = PrivilegedBatteryReading(
        percent = snapshot?.int(AdvancedBatterySnapshot.LEVEL)?.takeIf { it in 0..100 },
        status = snapshot?.int(AdvancedBatterySnapshot.STATUS),
        health = snapshot?.int(AdvancedBatterySnapshot.HEALTH),
        plugged = snapshot?.int(AdvancedBatterySnapshot.PLUGGED),
        temperatureTenthsC = snapshot?.int(AdvancedBatterySnapshot.TEMPERATURE),
        voltageMillivolts = voltage,
        remainingChargeUah = snapshot?.long(AdvancedBatterySnapshot.CHARGE_COUNTER)?.takeIf { it >= 0L },
        currentNowUa = currentNow,
        currentAverageUa = currentAverage,
        fieldSources = emptyMap(),
        fieldMeasurementTimes = emptyMap(),
    )
    val present = listOfNotNull(
        AdvancedBatterySnapshot.LEVEL.takeIf { reading.percent != null },
        AdvancedBatterySnapshot.STATUS.takeIf { reading.status != null },
        AdvancedBatterySnapshot.HEALTH.takeIf { reading.health != null },
        AdvancedBatterySnapshot.PLUGGED.takeIf { reading.plugged != null },
        AdvancedBatterySnapshot.TEMPERATURE.takeIf { reading.temperatureTenthsC != null },
        AdvancedBatterySnapshot.VOLTAGE.takeIf { voltage != null },
        AdvancedBatterySnapshot.CHARGE_COUNTER.takeIf { reading.remainingChargeUah != null },
        AdvancedBatterySnapshot.CURRENT_NOW.takeIf { currentNow != null },
        AdvancedBatterySnapshot.CURRENT_AVERAGE.takeIf { currentAverage != null },
    )
    return reading.copy(
        fieldSources = snapshot?.fieldSources?.filterKeys { it in present }.orEmpty(),
        fieldMeasurementTimes = snapshot?.fieldTimes?.filterKeys { it in present }.orEmpty(),
    )
}
