/*
 * Runs commands through "sh -c" with the base validity; run trims output, runRaw keeps it as is.
 */
package codes.swistak.batterymonitor.common

class PrivilegedShellExecutor : CommandExecutor {
    override fun isValid(): Boolean
        = super.isValid()

    override fun run(command: String): String? = runCommand(arrayOf("sh", "-c", command))
    override fun runRaw(command: String): String? = runCommand(arrayOf("sh", "-c", command), trimOutput = false)
}
