/*
 * Checks the enabled alarms against each battery observation and posts an alarm when its
 * condition starts to hold. An alarm is posted once per crossing: it is remembered by its tag
 * until its condition stops holding, so it fires again only after the battery has left the alarm
 * range and entered it anew. Before that, AlarmNotifications.reconcileConfiguration cancels posted
 * alarms whose configuration changed or, as AlarmRecoveryState decides, whose condition recovered.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.Context
import android.util.Log
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.alarms.AlarmProjection
import codes.swistak.batterymonitor.alarms.AlarmSnapshot
import codes.swistak.batterymonitor.alarms.projectAlarms
import codes.swistak.batterymonitor.common.DisplayStrings
import codes.swistak.batterymonitor.monitoring.notifications.AlarmNotifications
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import codes.swistak.batterymonitor.settings.temperatureUnit

internal class AlarmMonitor(private val context: Context) {
    private val raised = mutableSetOf<String>()

    /**
     * The value an alarm triggers with when its condition holds, or null when it does not hold.
     * Alarms without a threshold trigger with the target they met, or with 0.
     */
    fun triggerValue(type: String, threshold: Int?, info: BatteryInfo, update: TargetAlarmUpdate): Int? {
        val plugged = info.plugged != 0
        return when (type) {
            "fully_charged" -> 0.takeIf { plugged && info.status == 5 }
            "charging_limit_met" -> update.chargingTarget?.takeIf { plugged && info.percent >= it }
            "discharging_limit_met" -> update.dischargingTarget.takeIf { !plugged && info.percent <= it }
            "charge_rises" -> threshold?.takeIf { plugged && info.percent >= it }
            "charge_drops" -> threshold?.takeIf { !plugged && info.percent <= it }
            "temp_rises" -> threshold?.takeIf { "temperature" in info.fieldSources && info.temperature >= it }
            "temp_drops" -> threshold?.takeIf { "temperature" in info.fieldSources && info.temperature <= it }
            "health_failure" -> info.health.takeIf { it > 2 }
            else -> null
        }
    }

    fun check(info: BatteryInfo, update: TargetAlarmUpdate, snapshot: AlarmSnapshot, changed: Boolean) {
        val preferences = context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
        val recovery = AlarmRecoveryState(
            info,
            update.chargingTarget ?: -1,
            update.dischargingTarget,
            preferences.getBoolean("dismiss_low_battery_on_recovery", false),
        )
        val projection = projectAlarms(snapshot.rules)
        AlarmNotifications.reconcileConfiguration(context, snapshot, projection) { type, trigger, _ ->
            recovery.shouldDismiss(type, trigger, changed)
        }
        val holding = mutableSetOf<String>()
        projection.types.forEach { rows ->
            rows.alarms.filter { it.enabled }.forEach alarm@{ alarm ->
                val thresholdId = if (rows.definition.bounds == null) null else alarm.id
                val tag = AlarmNotifications.tag(alarm.type, thresholdId)
                val trigger = triggerValue(alarm.type, alarm.threshold, info, update) ?: return@alarm
                holding += tag
                if (tag in raised) return@alarm
                raised += tag
                post(snapshot, projection, alarm.type, thresholdId, trigger, info, preferences.temperatureUnit(
                    context.getString(R.string.default_temperature_unit),
                ).convertToFahrenheit)
            }
        }
        raised.retainAll(holding)
    }

    private fun post(
        snapshot: AlarmSnapshot,
        projection: AlarmProjection,
        type: String,
        thresholdId: Int?,
        trigger: Int,
        info: BatteryInfo,
        fahrenheit: Boolean,
    ) {
        try {
            NotificationChannels.ensureAlarmChannel(context, type, thresholdId?.takeIf { it in snapshot.custom })
        } catch (error: RuntimeException) {
            Log.w("AlarmMonitor", "Could not prepare the alarm channel for $type", error)
        }
        val temperature = DisplayStrings.formatTemp(info.temperature, fahrenheit) ?: ""
        val body = when (type) {
            "fully_charged" -> context.getString(R.string.alarm_body_fully_charged)
            "charging_limit_met" -> context.getString(R.string.alarm_body_charging_target, trigger)
            "discharging_limit_met" -> context.getString(R.string.alarm_body_discharging_target, trigger)
            "charge_rises" -> context.getString(R.string.alarm_body_charge_rises, info.percent)
            "charge_drops" -> context.getString(R.string.alarm_body_charge_drops, info.percent)
            "temp_rises" -> context.getString(R.string.alarm_body_temperature_rises, temperature)
            "temp_drops" -> context.getString(R.string.alarm_body_temperature_drops, temperature)
            else -> context.getString(
                R.string.alarm_body_health_failure,
                context.resources.getStringArray(R.array.notification_battery_health_values)
                    .getOrElse(info.health) { "" },
            )
        }
        AlarmNotifications.post(
            context,
            snapshot,
            type,
            body,
            BatteryInfoService.openAppIntent(context),
            thresholdId,
            // Threshold alarms carry their threshold, which post compares with the stored one, and
            // target alarms the target, which AlarmRecoveryState compares with the current one.
            trigger,
            projection,
        )
    }
}
