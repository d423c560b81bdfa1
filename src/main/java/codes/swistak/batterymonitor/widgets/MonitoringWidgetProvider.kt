/*
 * Base receiver for the monitoring widgets that routes refreshes, deletions and backup restores to
 * shared helpers. Each path first checks that a widget id belongs to the concrete subclass, using
 * the provider the manager records for that id. Refreshes pass the ids to WidgetUpdateDispatcher,
 * and goAsync keeps the broadcast open until the dispatcher's callback finishes it. Per-widget
 * configuration is removed on delete and remapped on restore.
 */
package codes.swistak.batterymonitor.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import codes.swistak.batterymonitor.widgets.MonitoringWidgetProviderKt.canRestoreWidgetIds

abstract class MonitoringWidgetProvider : AppWidgetProvider() {

    /**
     * javaClass is the runtime subclass, so each provider claims only its own ids. An unbound id
     * has null info and is never owned.
     */
    fun owned(context: Context, appWidgetId: Int): Boolean =
        AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)?.provider ==
            ComponentName(context, javaClass)

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        refresh(
            context,
            appWidgetIds.filter { owned(context, it) }.toIntArray(),
        )
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        if (owned(context, appWidgetId)) {
            refresh(context, intArrayOf(appWidgetId))
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Only positive ids the manager no longer knows are deleted, so the configuration of a
        // still-bound widget survives.
        val deletedIds = appWidgetIds.filter { it > 0 && appWidgetManager.getAppWidgetInfo(it) == null }
            .toIntArray()
        val cleaned = WidgetConfigurationStore(context).delete(deletedIds)
        if (!cleaned) Log.w("WidgetConfiguration", "Unable to remove deleted widget configuration")
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The store is remapped only when canRestoreWidgetIds accepts the id pairs, given checks
        // that a new id is bound and that an old id is still owned, so it must survive.
        if (canRestoreWidgetIds(
                oldWidgetIds,
                newWidgetIds,
                { widgetId -> appWidgetManager.getAppWidgetInfo(widgetId) != null },
            ) { appWidgetId -> owned(context, appWidgetId) }
        ) {
            val remapped = WidgetConfigurationStore(context).remap(oldWidgetIds, newWidgetIds)
            if (!remapped) Log.w("WidgetConfiguration", "Unable to remap restored widget configuration")
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A locale or configuration change refreshes every widget of this provider, because shown
        // text can differ. Other actions go to the default dispatch.
        if (intent.action == Intent.ACTION_LOCALE_CHANGED ||
            intent.action == Intent.ACTION_CONFIGURATION_CHANGED
        ) {
            refresh(
                context,
                AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, javaClass)),
            )
        } else super.onReceive(context, intent)
    }

    fun refresh(context: Context, appWidgetIds: IntArray) {
        // An empty array returns early, so no async result is opened without work to finish it.
        if (appWidgetIds.isEmpty()) return
        // goAsync is only valid while a broadcast is being handled, and the dispatcher must call
        // the callback for the broadcast to end.
        val pendingResult = goAsync()
        WidgetUpdateDispatcher.refresh(context, appWidgetIds) { pendingResult.finish() }
    }
}
