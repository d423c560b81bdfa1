/*
 * Shows a short toast with a string resource from any context.
 */
package codes.swistak.batterymonitor.common

import android.content.Context
import android.widget.Toast

fun Context.showToast(message: Int, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}
