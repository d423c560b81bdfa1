/*
 * Works out the charge target for time estimates with ChargingTargetResolver, which reads the
 * preferences and the charging-limit content provider. If resolving throws, including while
 * reading the provider, the result falls back to target 100 with source DEFAULT; cancellation
 * is passed on to the caller.
 */
package codes.swistak.batterymonitor.settings

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.cancellation.CancellationException

import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitContentProvider
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingTargetResolver
import codes.swistak.batterymonitor.monitoring.charginglimit.ResolvedTarget
import codes.swistak.batterymonitor.monitoring.charginglimit.TargetSource

suspend fun resolveTimeEstimateTarget(
    preferences: SharedPreferences,
    context: Context,
): ResolvedTarget =
    runCatching { ChargingTargetResolver(preferences) { ChargingLimitContentProvider.read(context) }.resolveChargingTarget() }
        .getOrElse {
            if (it is CancellationException) throw it
            ResolvedTarget(100, TargetSource.DEFAULT)
        }
