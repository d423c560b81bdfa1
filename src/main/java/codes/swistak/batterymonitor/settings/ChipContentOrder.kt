/*
 * The stored order of the status bar chip items (chip_content_order).
 */
package codes.swistak.batterymonitor.settings

object ChipContentOrder : ContentOrder(SettingsContract.ALL_CHIP_CONTENT)
