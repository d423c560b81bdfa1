/*
 * The app's Material 3 theme. The palette (dynamic wallpaper colours or Battery Blue) and the
 * brightness (system, light, dark, true black) come from the "ui_color_source" and "ui_brightness"
 * settings, and the theme follows changes to either while it is shown. batteryColorScheme builds
 * the same scheme for callers outside Compose, such as the widget renderer.
 */
package codes.swistak.batterymonitor.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import codes.swistak.batterymonitor.app.PreferenceListenerDisposable

private val BatteryBlueLight = lightColorScheme(
    primary = Color(0xFF1565C0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E3FD),
    onPrimaryContainer = Color(0xFF041E49),
    secondary = Color(0xFF1E88E5),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6E6FA),
    onSecondaryContainer = Color(0xFF0A1D33),
    tertiary = Color(0xFF0091EA),
    background = Color(0xFFF5F7FA),
    onBackground = Color(0xFF1C1B1F),
    surface = Color(0xFFF5F7FA),
    onSurface = Color(0xFF1C1B1F),
    surfaceVariant = Color(0xFFE1E5EC),
    onSurfaceVariant = Color(0xFF5F6368),
    outlineVariant = Color(0xFFC4C7CE),
)

private val BatteryBlueDark = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0A2A4D),
    primaryContainer = Color(0xFF0D47A1),
    onPrimaryContainer = Color(0xFFD3E3FD),
    secondary = Color(0xFFBBDEFB),
    onSecondary = Color(0xFF0A1D33),
    secondaryContainer = Color(0xFF23374F),
    onSecondaryContainer = Color(0xFFD6E6FA),
    tertiary = Color(0xFF40C4FF),
    background = Color(0xFF121418),
    onBackground = Color(0xFFE3E3E6),
    surface = Color(0xFF121418),
    onSurface = Color(0xFFE3E3E6),
    surfaceVariant = Color(0xFF2E3238),
    onSurfaceVariant = Color(0xFFC4C7CE),
    outlineVariant = Color(0xFF44474E),
)

/**
 * System brightness follows the night bit of the context's configuration. Dynamic colours exist
 * from Android 12; older systems get Battery Blue. True black keeps the dark scheme but paints the
 * background and surfaces black.
 */
fun batteryColorScheme(context: Context, source: ColorSource, brightness: Brightness): ColorScheme {
    val dark = when (brightness) {
        Brightness.System ->
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        Brightness.Light -> false
        Brightness.Dark, Brightness.TrueBlack -> true
    }
    val dynamic = source == ColorSource.Dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val scheme = when {
        dynamic && dark -> dynamicDarkColorScheme(context)
        dynamic -> dynamicLightColorScheme(context)
        dark -> BatteryBlueDark
        else -> BatteryBlueLight
    }
    return if (brightness == Brightness.TrueBlack) {
        scheme.copy(background = Color.Black, surface = Color.Black, surfaceContainerLowest = Color.Black)
    } else {
        scheme
    }
}

@Composable
fun AppBatteryTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val settings = remember(context) {
        context.getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE)
    }
    // Bumped by the listener so the scheme below is rebuilt when either appearance setting changes.
    var revision by remember { mutableIntStateOf(0) }
    DisposableEffect(settings) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "ui_color_source" || key == "ui_brightness") revision++
        }
        settings.registerOnSharedPreferenceChangeListener(listener)
        PreferenceListenerDisposable(settings, listener)
    }
    // Read so a day/night switch of the configuration rebuilds the scheme too.
    val uiMode = LocalConfiguration.current.uiMode
    val colorScheme = remember(context, revision, uiMode) {
        batteryColorScheme(
            context,
            colorSource(settings.getString("ui_color_source", null)),
            brightness(settings.getString("ui_brightness", null)),
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
