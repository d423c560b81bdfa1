/*
 * Pairs a command's exit code with its output, which may be null.
 */
package codes.swistak.batterymonitor.common

data class RootCommandResult(val exitCode: Int, val output: String?)
