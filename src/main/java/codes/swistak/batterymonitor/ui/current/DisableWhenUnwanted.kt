/*
 * Turns privileged access off when the triple's second flag is false; true does nothing.
 */
package codes.swistak.batterymonitor.ui.current

import codes.swistak.batterymonitor.privileged.PrivilegedAccess

internal suspend fun Triple<*, Boolean, *>.disableWhenUnwanted() {
    if (!second) {
        PrivilegedAccess.isEnabled = false
    }
}
