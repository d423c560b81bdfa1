/*
 * Runs the configuration flow for one home-screen widget instance. It reads the widget id from the
 * launching intent and works out which WidgetFamily provider owns that widget, and it closes early
 * unless the id, the provider info and the family are all valid. It then loads the stored
 * configuration and gives a Compose screen two callbacks: one that closes the screen and a suspend
 * one that saves. A save checks the family again, writes the configuration off the main thread and
 * waits for the widget refresh to finish. Only then does it return RESULT_OK and finish.
 */
package codes.swistak.batterymonitor.ui.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.ui.theme.AppBatteryTheme
import codes.swistak.batterymonitor.widgets.WidgetConfiguration
import codes.swistak.batterymonitor.widgets.WidgetConfigurationStore
import codes.swistak.batterymonitor.widgets.WidgetFamily
import codes.swistak.batterymonitor.widgets.WidgetUpdateDispatcher
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class WidgetConfigurationActivity : ComponentActivity() {
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting the canceled result first means that a back press or any early finish reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED)
        widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        val widgetInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId)
        val provider = widgetInfo?.provider
        val family = if (widgetInfo == null || provider == null) {
            null
        } else {
            // The family is the entry whose providerName, taken within this package, equals the
            // widget's provider; if no entry matches, the family is null and the activity closes.
            WidgetFamily.entries.firstOrNull { family ->
                provider == ComponentName(packageName, family.providerName)
            }
        }
        // A restored state must belong to the same widget instance as the launching intent.
        if (
            widgetId <= AppWidgetManager.INVALID_APPWIDGET_ID ||
            widgetInfo == null ||
            family == null ||
            savedInstanceState != null &&
            savedInstanceState.getInt(STATE_WIDGET_ID, widgetId) != widgetId
        ) {
            Toast.makeText(this, R.string.widget_invalid_instance, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val store = WidgetConfigurationStore(this)
        val initialConfiguration = store.load(widgetId, family)
        enableEdgeToEdge()
        setContent {
            AppBatteryTheme {
                val closeConfiguration = remember(this@WidgetConfigurationActivity) { { finish() } }
                val saveConfiguration = remember<suspend (WidgetConfiguration) -> Boolean>(
                    this@WidgetConfigurationActivity,
                    family,
                    store
                ) {
                    // The label lets early exits hand a Boolean back to the screen; false means
                    // nothing was saved.
                    saveConfiguration@{ newConfiguration ->
                        if (familyForWidget(widgetId) != family) {
                            Toast.makeText(
                                this@WidgetConfigurationActivity,
                                R.string.widget_invalid_instance,
                                Toast.LENGTH_SHORT
                            ).show()
                            finish()
                            return@saveConfiguration false
                        }
                        val saved = withContext(Dispatchers.IO) {
                            store.save(widgetId, newConfiguration)
                        }
                        // A failed save returns without finishing, so the result stays canceled.
                        if (!saved) return@saveConfiguration false
                        // This suspends until the dispatcher calls back, and the isActive check
                        // skips resuming a continuation that has already been cancelled.
                        suspendCancellableCoroutine<Unit> { continuation ->
                            WidgetUpdateDispatcher.refresh(
                                this@WidgetConfigurationActivity,
                                intArrayOf(widgetId)
                            ) {
                                if (continuation.isActive) {
                                    continuation.resume(Unit)
                                }
                            }
                        }
                        // The result intent carries the same widget id back to the host.
                        setResult(
                            RESULT_OK,
                            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        )
                        finish()
                        true
                    }
                }
                WidgetConfigurationScreen(
                    widgetId = widgetId,
                    family = family,
                    appWidgetInfo = widgetInfo,
                    initialConfiguration = initialConfiguration,
                    onCancel = closeConfiguration,
                    onWidgetConfigurationSave = saveConfiguration
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saving the id lets a recreated activity check in onCreate that the restored state
        // belongs to this same widget.
        outState.putInt(STATE_WIDGET_ID, widgetId)
        super.onSaveInstanceState(outState)
    }

    /**
     * This repeats the lookup from onCreate and returns null for an invalid id, for missing info
     * or provider, or when no family matches.
     */
    private fun familyForWidget(id: Int): WidgetFamily? {
        if (id <= AppWidgetManager.INVALID_APPWIDGET_ID) return null
        val info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id) ?: return null
        val provider = info.provider ?: return null
        return WidgetFamily.entries.firstOrNull { family ->
            provider == ComponentName(packageName, family.providerName)
        }
    }

    private companion object {
        const val STATE_WIDGET_ID = "configuration_widget_id"
    }
}
