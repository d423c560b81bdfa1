/*
 * The stored order of the notification's vital signs (vital_signs_order).
 */
package codes.swistak.batterymonitor.settings

object VitalSignsOrder : ContentOrder(SettingsContract.ALL_VITAL_SIGNS_CONTENT)
