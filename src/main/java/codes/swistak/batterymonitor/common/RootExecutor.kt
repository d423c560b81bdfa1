/*
 * Runs commands through a RootSessionOwner, bound to the owner's generation captured at
 * construction. Once that generation changes, allowed returns false, or the thread is interrupted,
 * isValid is false. By default all executors and the companion helpers share one owner.
 */
package codes.swistak.batterymonitor.common

import android.os.Looper

internal class RootExecutor(
    private val allowed: () -> Boolean = { true },
    private val owner: RootSessionOwner = sharedOwner,
) : CommandExecutor {
    private val generation = owner.generation

    override fun isValid(): Boolean
        = generation == owner.generation && allowed() && !Thread.currentThread().isInterrupted

    // Trims the raw output and maps blank results to null.
    override fun run(command: String): String? = runRaw(command)?.trim()?.ifEmpty { null }

    override fun runRaw(command: String): String? = owner.run(command, generation, allowed)

    companion object {
        private val sharedOwner = RootSessionOwner(
            factory = { RootShellSession() },
            isMainThread = { Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper() },
        )

        fun setEnabled(enabled: Boolean, access: () -> Boolean) = sharedOwner.setEnabled(enabled) { access() }
        fun requestAccess(access: () -> Boolean = { true }, onGranted: () -> Unit = {}): Boolean =
            sharedOwner.requestAccess(access, onGranted)
    }
}
