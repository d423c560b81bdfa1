/*
 * A composable that shows a drawable resource as a 19 dp icon centred in a 35 dp square box.
 */
package codes.swistak.batterymonitor.ui.history

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal class IconBadge(@DrawableRes private val icon: Int) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The box is larger than the icon, so centring leaves (35 − 19) / 2 = 8 dp of space on
        // each side.
        Box(
            modifier = Modifier.size(35.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null, so accessibility services treat the icon as
            // decorative and any meaning must come from nearby content.
            Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(19.dp))
        }
    }
}
