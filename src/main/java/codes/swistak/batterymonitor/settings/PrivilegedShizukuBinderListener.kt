/*
 * Resumes a privileged access request once the Shizuku binder arrives, doing the work on the
 * fragment's main handler. The listener unregisters itself and clears the fragment's pending field
 * before requesting permission.
 */
package codes.swistak.batterymonitor.settings

import rikka.shizuku.Shizuku

class PrivilegedShizukuBinderListener(
    private val fragment: SettingsFragment,
) : Shizuku.OnBinderReceivedListener {
    override fun onBinderReceived() {
        fragment.mainHandler.post {
            // This identity check makes a listener that the fragment has since replaced or cleared
            // do nothing.
            if (fragment.pendingPrivilegedShizukuBinderListener !== this) return@post
            Shizuku.removeBinderReceivedListener(this)
            fragment.pendingPrivilegedShizukuBinderListener = null
            if (fragment.privilegedAccessRequestInProgress) {
                fragment.requestPrivilegedShizukuPermission()
            }
        }
    }
}
