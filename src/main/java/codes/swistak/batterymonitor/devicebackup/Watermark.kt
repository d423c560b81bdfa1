/*
 * The last log export time a device backup carries, in epoch milliseconds.
 */
package codes.swistak.batterymonitor.devicebackup

typealias Watermark = Long
