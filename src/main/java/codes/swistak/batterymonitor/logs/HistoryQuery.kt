/*
 * An SQL query over the logs table with its bound arguments; LogDatabase.readHistory runs it.
 */
package codes.swistak.batterymonitor.logs

class HistoryQuery(val sql: String, val args: Array<String>)
