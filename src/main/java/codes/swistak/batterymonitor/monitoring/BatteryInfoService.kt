/*
 * The foreground service that monitors the battery while monitoring is wanted
 * (MonitoringDesiredState). It listens to ACTION_BATTERY_CHANGED and handles every broadcast on
 * the single monitoringPersistence thread: it merges the broadcast with a privileged reading when
 * privileged access is on, updates the predictor and the last status change, writes a history row
 * through BatteryHistorySampler, publishes the snapshot to MonitoringRepository and the widgets,
 * refreshes the status notification and checks the alarms. Between broadcasts the last one is
 * sampled again on the sampler's schedule, by a regular timer or by BackgroundHistorySampling's
 * exact alarm or wake lock. While a screen asks for live current (ACTION_CURRENT_DEMAND) it reads
 * the current at the requested interval into currentState. A running instance answers the
 * diagnostics check (ACTION_DIAGNOSTICS_CHECK) and stops itself when monitoring is turned off.
 */
package codes.swistak.batterymonitor.monitoring

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import codes.swistak.batterymonitor.R
import codes.swistak.batterymonitor.app.BatteryInfoActivity
import codes.swistak.batterymonitor.logs.BatteryHistorySampler
import codes.swistak.batterymonitor.logs.LogDatabase
import codes.swistak.batterymonitor.logs.LogResult
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitAccess
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitContentProvider
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingLimitSnapshot
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingTargetResolver
import codes.swistak.batterymonitor.monitoring.charginglimit.ResolvedTarget
import codes.swistak.batterymonitor.monitoring.charginglimit.TargetSource
import codes.swistak.batterymonitor.monitoring.notifications.NotificationChannels
import codes.swistak.batterymonitor.monitoring.presentation.CurrentDemand
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringCurrentState
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringRepository
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshot
import codes.swistak.batterymonitor.monitoring.presentation.MonitoringSnapshotKt
import codes.swistak.batterymonitor.widgets.LegacyWidgetRenderer
import codes.swistak.batterymonitor.widgets.WidgetSnapshot
import codes.swistak.batterymonitor.widgets.WidgetUpdateDispatcher
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The service's work is split over threads: receivers, the content observer, the timers and
 * setDemand run on the main thread, process and log writes on monitoringPersistence, charging
 * limit reads on limitWorker and current reads on currentWorker.
 */
class BatteryInfoService : Service() {
    /**
     * A new random id per instance, sent with every published snapshot and current state, so
     * values from one service instance can be told from another's.
     */
    private val processId = UUID.randomUUID().toString()
    /**
     * Runs the regular sample, the current ticks, the content observer's callbacks and the
     * rescheduling that process posts back from monitoringPersistence.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The user's settings; store below holds the history resume mark and the last status change.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var store: SharedPreferences

    // Touched only on monitoringPersistence.
    private var sequence = 0L
    /**
     * Written by submit from whichever thread calls it and read on the main thread, on
     * monitoringPersistence and by reloadSettings, so it is volatile; null until the first
     * broadcast with extras.
     */
    @Volatile
    private var lastExtras: Bundle? = null
    /**
     * Status, level and a packed temperature and health of the previous observation; a difference
     * tells the alarm check that the battery changed.
     */
    private var lastObserved: Triple<Int, Int, Int>? = null
    /**
     * Opened lazily by logObservation and closed on monitoringPersistence in onDestroy, so it is
     * only used from that thread.
     */
    private var logDatabase: LogDatabase? = null
    /**
     * Restored from the stored elapsed mark; it decides whether an observation becomes a history
     * row and how long until the next regular sample.
     */
    private lateinit var sampler: BatteryHistorySampler
    private lateinit var predictor: BatteryPredictor
    private lateinit var alarms: AlarmMonitor
    /**
     * Caches the charging limit reading; refresh is called once per process.
     */
    private lateinit var chargingLimit: ChargingLimitSnapshot
    /**
     * Only the observer on the main thread increments it; its value goes into each
     * ChargingLimitAccess, so every provider change gives a different value.
     */
    @Volatile
    private var chargingLimitChanges = 0L

    // Touched only on the main thread.
    private lateinit var backgroundSampling: BackgroundHistorySampling
    /**
     * Each worker is a single thread, so reads of one kind never overlap; both are shut down in
     * onDestroy.
     */
    private val limitWorker = Executors.newSingleThreadExecutor()
    private val currentWorker = Executors.newSingleThreadExecutor()
    private lateinit var currentAcquisition: CurrentAcquisition
    /**
     * Null while no screen wants live current, which stops currentTick from rescheduling itself.
     */
    private var currentDemand: CurrentDemand? = null
    /**
     * Incremented for every current sample, so two samples with equal values still produce
     * distinct states.
     */
    private var currentSequence = 0L
    /**
     * Set by stopMonitoring and onDestroy, cleared by onStartCommand; process checks it on
     * monitoringPersistence, hence volatile.
     */
    @Volatile
    private var stopping = false

    /**
     * Broadcasts without extras are ignored, since every later step reads its fields from the
     * bundle.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without extras leaves lastExtras as it was.
            val extras = intent.extras ?: return
            submit(extras, wakeLock = null)
        }
    }

    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_DIAGNOSTICS_CHECK -> answerDiagnostics(intent)
                // An intent without extras gives a null demand, which ends the live current
                // readings.
                ACTION_CURRENT_DEMAND -> setDemand(intent.extras?.let { CurrentDemand.fromBundle(it) })
                MonitoringDesiredState.ACTION_DESIRED_CHANGED -> stopUnlessWanted()
            }
        }
    }

    /**
     * Its callbacks arrive on the main thread, because the observer is built on mainHandler.
     */
    private val chargingLimitObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            // The counter is bumped before the last broadcast is resubmitted, so the processing it
            // causes sees the new value.
            chargingLimitChanges++
            lastExtras?.let { submit(it, wakeLock = null) }
        }
    }

    /** Samples the last broadcast again when the sampler's stable window has passed. */
    private val regularSample = object : Runnable {
        override fun run() {
            lastExtras?.let { submit(it, wakeLock = null) }
        }
    }

    /**
     * Reads once, then reschedules itself after the demand's interval for as long as a demand is
     * set; samples are delivered on the main thread and published with the next currentSequence.
     */
    private val currentTick = object : Runnable {
        override fun run() {
            val demand = currentDemand ?: return
            currentAcquisition.read(demand.preferAverage) { sample ->
                currentStateFlow.value = MonitoringCurrentState(true, sample, processId, ++currentSequence)
            }
            // The delay is the one of the demand read at the top, so a new demand takes effect
            // only through setDemand, which removes this pending tick.
            mainHandler.postDelayed(this, demand.refreshMillis)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so isRunning is true before the first broadcast is handled.
        instance = this
        preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        store = getSharedPreferences(STORE, Context.MODE_PRIVATE)
        NotificationChannels.ensureForegroundChannelCreated(this)
        // Android requires a service started with startForegroundService to call startForeground
        // soon, so a placeholder notification goes up before any other setup.
        startForeground(NOTIFICATION_ID, notification(getString(R.string.current_waiting), "", null))
        // The other channels (and the alarm channels with their sound settings) off the main thread.
        monitoringPersistence.execute { NotificationChannels.ensureChannelsCreated(this) }
        // readVisibleCurrent reads the BatteryManager through this context, so it is set before
        // the first read.
        BatteryCurrent.setContext(this)

        // The stored elapsed mark is passed with its stored boot count, the current boot count and
        // the current clock; missing values are -1.
        sampler = BatteryHistorySampler(
            BatteryHistorySampler.restoreElapsed(
                store.getLong(KEY_LAST_ELAPSED, -1L),
                store.getInt(KEY_LAST_BOOT, -1),
                bootCount(),
                SystemClock.elapsedRealtime(),
            ),
        )
        predictor = BatteryPredictor(PredictorStoredState.load(this))
        alarms = AlarmMonitor(this)
        // Reads run on limitWorker and their results are handed to monitoringPersistence;
        // onTargetChanged calls process directly, not submit, so it must only be invoked on that
        // thread.
        chargingLimit = ChargingLimitSnapshot(
            worker = limitWorker,
            deliver = { monitoringPersistence.execute(it) },
            clock = SystemClock::elapsedRealtime,
            currentAccess = {
                ChargingLimitAccess(preferences.getBoolean("use_privileged_access", false), 0L, chargingLimitChanges)
            },
            read = { ChargingLimitContentProvider.read(this) },
            onTargetChanged = { lastExtras?.let { process(it) } },
        )
        // Reads run on currentWorker and their results are posted to the main thread, where
        // currentTick updates the flow.
        currentAcquisition = CurrentAcquisition(
            readNow = { readCurrent(average = false) },
            readAverage = { readCurrent(average = true) },
            executor = currentWorker,
            deliver = { mainHandler.post(it) },
        )
        // When no broadcast has arrived yet the wake lock is released at once; otherwise submit
        // releases it after processing.
        backgroundSampling = BackgroundHistorySampling(
            this,
            mainHandler,
            requestedMode = { preferences.getString("history_sampling_mode", "standard") },
            lastSampleElapsed = { sampler.lastRecordedElapsed },
            sample = { wakeLock -> lastExtras?.let { submit(it, wakeLock = wakeLock) } ?: wakeLock?.release() },
        )
        // Screens see a connected service before any current sample arrives.
        currentStateFlow.value = MonitoringCurrentState(connected = true, processId = processId)

        // Not exported, so only broadcasts from this app reach it; the companion's senders also
        // set the package.
        ContextCompat.registerReceiver(
            this,
            commandReceiver,
            IntentFilter().apply {
                addAction(ACTION_DIAGNOSTICS_CHECK)
                addAction(ACTION_CURRENT_DEMAND)
                addAction(MonitoringDesiredState.ACTION_DESIRED_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // A failed registration is ignored; the limit is then only read again on later broadcasts.
        runCatching {
            contentResolver.registerContentObserver(ChargingLimitContentProvider.uri(this), false, chargingLimitObserver)
        }
        // The sticky broadcast is delivered to the receiver at once, which starts the first sample.
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Background sampling and the watchdog are armed last, once every collaborator they may
        // call exists.
        backgroundSampling.reconcile()
        BackgroundServiceWatchdog.schedule(this)
    }

    /**
     * A new start after stopMonitoring clears the flag and checks the desired state again;
     * START_STICKY asks Android to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopping = false
        stopUnlessWanted()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Set first so process calls already queued on monitoringPersistence return at once.
        stopping = true
        instance = null
        runCatching { unregisterReceiver(batteryReceiver) }
        runCatching { unregisterReceiver(commandReceiver) }
        runCatching { contentResolver.unregisterContentObserver(chargingLimitObserver) }
        mainHandler.removeCallbacks(regularSample)
        mainHandler.removeCallbacks(currentTick)
        backgroundSampling.stop()
        currentAcquisition.close()
        currentWorker.shutdown()
        limitWorker.shutdown()
        currentStateFlow.value = MonitoringCurrentState()
        monitoringRepository.markInactive()
        val context = applicationContext
        // Queued behind any pending processing, so the database is closed only after the writes
        // before it are done.
        monitoringPersistence.execute {
            logDatabase?.close()
            logDatabase = null
            healthState = null
            predictorRecentState = null
            WidgetUpdateDispatcher.refresh(context)
            // Widgets show the stopped state only when monitoring is not wanted.
            if (!MonitoringDesiredState.read(context)) LegacyWidgetRenderer.renderStopped(context)
        }
        super.onDestroy()
    }

    /** Reads the desired state off the main thread and stops the service when monitoring is off. */
    private fun stopUnlessWanted() {
        // The desired state is read off the main thread; the stop itself is posted back to the
        // main thread.
        monitoringPersistence.execute {
            if (!MonitoringDesiredState.read(this)) {
                mainHandler.post { stopMonitoring() }
            }
        }
    }

    private fun stopMonitoring() {
        // Later requests are ignored once a stop has begun.
        if (stopping) return
        stopping = true
        stopForeground(STOP_FOREGROUND_REMOVE)
        // The ongoing notification is cancelled as well, so no status notification is left behind.
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    private fun submit(extras: Bundle, wakeLock: PowerManager.WakeLock?) {
        // Stored before queueing, so regular samples and settings reloads always reuse the newest
        // broadcast.
        lastExtras = extras
        monitoringPersistence.execute {
            try {
                process(extras)
            } catch (error: RuntimeException) {
                Log.e(TAG, "Unable to process the battery state", error)
            } finally {
                // Released in finally, so a throwing or early returning process never keeps the
                // device awake.
                wakeLock?.release()
            }
        }
    }

    private fun setDemand(demand: CurrentDemand?) {
        currentDemand = demand
        // Any pending tick is removed first, so a new demand replaces the old interval instead of
        // running beside it.
        mainHandler.removeCallbacks(currentTick)
        if (demand != null) {
            // The average reading is requested before the first tick reads.
            if (demand.preferAverage) currentAcquisition.requestAverage()
            currentTick.run()
        }
    }

    private fun readCurrent(average: Boolean): BatteryCurrentReading? =
        BatteryCurrent.readVisibleCurrent(average) {
            // The privileged reader is consulted only when privileged access is turned on.
            if (preferences.getBoolean("use_privileged_access", false)) PrivilegedBatteryReader.shared.read() else null
        }

    private fun answerDiagnostics(intent: Intent) {
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>(EXTRA_RESULT_RECEIVER) ?: return
        // Result code 1 with the service's elapsed time.
        receiver.send(1, Bundle().apply { putLong("diagnostics_result_timestamp", SystemClock.elapsedRealtime()) })
    }

    /** Runs on monitoringPersistence. */
    private fun process(extras: Bundle) {
        if (stopping) return
        val elapsed = SystemClock.elapsedRealtime()
        val observedAt = System.currentTimeMillis()
        val privileged = if (preferences.getBoolean("use_privileged_access", false)) {
            // A failing privileged read falls back to broadcast data alone.
            runCatching { PrivilegedBatteryReader.shared.read() }.getOrNull()
        } else null
        val fields = BatteryInfo.broadcastFields(extras)
        // A broadcast that yields no BatteryInfo ends processing here: nothing is published,
        // logged or notified.
        val info = BatteryInfo.fromBroadcast(fields, privileged, BatteryMeasurementTime(observedAt, elapsed)) ?: return
        val manager = getSystemService(BATTERY_SERVICE) as? BatteryManager
        // The privileged reading already taken is reused, so one observation reads it only once.
        val current = BatteryCurrent.readVisibleCurrent(false) { privileged }?.microAmps
        // Non-positive counter values are treated as missing and replaced by the privileged
        // remaining charge, if any.
        val chargeCounter = manager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?.takeIf { it > 0L }
            ?: privileged?.remainingChargeUah
        // Copies, so the charge counter source can be added without touching info's maps.
        val sources = info.fieldSources.toMutableMap()
        val times = info.fieldMeasurementTimes.toMutableMap()
        if (chargeCounter != null) {
            sources["charge_counter"] = "BatteryManager / CHARGE_COUNTER"
            times["charge_counter"] = BatteryMeasurementTime(observedAt, elapsed)
        }

        // Called before the predictor runs; it stores a new status change now, at the current
        // level.
        val since = statusSince(info, observedAt)
        // The predictor's state is saved only when update reports a change.
        if (predictor.update(info.status, info.percent, elapsed)) predictor.storedState.save(this)
        // A missing or non-numeric preference gives -3.
        val predictionType = preferences.getString("prediction_type", getString(R.string.default_prediction_type))
            ?.toIntOrNull() ?: -3
        val limitReading = chargingLimit.refresh()
        // The discharging target is clamped to 0..99, so a stored 120 becomes 99.
        val targets = ResolvedPredictionTargets(
            ChargingTargetResolver(preferences) { limitReading.state ?: ChargingLimitContentProvider.unavailable() }
                .resolveChargingTarget(),
            ResolvedTarget(preferences.getInt("discharging_target", 0).coerceIn(0, 99), TargetSource.CUSTOM),
        )
        // Direction 1 means charging, which picks the charging target; any other status uses the
        // discharging one.
        val charging = BatteryPredictor.direction(info.status) == 1
        val target = if (charging) targets.charging.percent else targets.discharging.percent
        val configured = predictor.predict(predictionType, info.status, info.percent, target, elapsed)
        predictorRecentState = predictor.recentState(predictionType, info.status, elapsed)
        // The same prediction to a full or empty battery, shown beside the configured one.
        val fullRange = predictor.predict(predictionType, info.status, info.percent, if (charging) 100 else 0, elapsed)
        // The battery handling heartbeat is refreshed; the database heartbeat keeps its previous
        // value until logObservation updates it.
        healthState = MonitoringHealthState(elapsed, healthState?.databaseHeartbeatElapsedTime ?: 0L)

        // Logging is on unless turned off.
        if (preferences.getBoolean("enable_logging", true)) logObservation(fields, observedAt, elapsed, current, chargeCounter, info)

        val snapshot = MonitoringSnapshot(
            levelPercent = info.percent,
            status = info.status,
            plugged = info.plugged,
            health = info.health,
            temperatureTenthsCelsius = info.temperature,
            voltageMillivolts = info.voltage,
            currentMicroAmps = current,
            remainingChargeMicroampHours = chargeCounter,
            observedAtMillis = observedAt,
            configuredPrediction = MonitoringSnapshotKt.toSnapshot(configured),
            fullRangePrediction = MonitoringSnapshotKt.toSnapshot(fullRange),
            effectivePredictionTargetPercent = target,
            lastStatus = info.status,
            lastPercent = since.second,
            lastStatusTimeMillis = since.first,
            fieldSources = sources,
            fieldMeasurementTimes = times,
        )
        // sequence rises with each publish.
        monitoringRepository.publish(snapshot, processId, ++sequence)
        // Days, hours and minutes in minutes: 1 day, 2 hours and 5 minutes give 1440 + 120 + 5 =
        // 1565.
        val remainingMinutes = configured.lastRTime.let { it.days * 1440 + it.hours * 60 + it.minutes }
        // Widgets get a prediction only when it was predicted and the target is not reached yet.
        WidgetUpdateDispatcher.publish(
            this,
            WidgetSnapshot(
                levelPercent = info.percent,
                status = info.status,
                temperatureTenthsCelsius = info.temperature,
                voltageMillivolts = info.voltage,
                currentMicroAmps = current,
                remainingChargeMicroampHours = chargeCounter,
                predictionMinutes = remainingMinutes
                    .takeIf { configured.whatHappened == BatteryInfo.Prediction.PREDICTED && !configured.targetReached },
                predictionTarget = target,
                targetReached = configured.targetReached,
                observedAtMillis = observedAt,
            ),
            force = false,
        )
        // Widgets that asked for an update before the service ran are drained under the lock and
        // redrawn once, after this snapshot exists.
        val waitingWidgets = synchronized(pendingWidgetIds) { pendingWidgetIds.toIntArray().also { pendingWidgetIds.clear() } }
        if (waitingWidgets.isNotEmpty()) WidgetUpdateDispatcher.refresh(this, waitingWidgets)

        val values = StatusNotificationText.Values(info, configured, current, chargeCounter, since.first, observedAt)
        val content = StatusNotificationText.content(resources, preferences, values)
        val icon = statusIcon(
            StatusNotificationText.iconText(resources, preferences, values),
            charging && preferences.getBoolean("indicate_charging", true),
        )
        // Skipped while stopping, so a removed notification is not posted again.
        if (!stopping) {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, notification(content.title, content.text, content.expanded, icon))
        }

        // Temperature and health are packed into one number: 253 tenths of a degree and health 2
        // give 2532.
        val observed = Triple(info.status, info.percent, info.temperature * 10 + info.health)
        val changed = observed != lastObserved
        lastObserved = observed
        // An alarm failure is logged and does not stop the rescheduling below.
        runCatching {
            alarms.check(
                info,
                TargetAlarmUpdate(info, targets, limitReading),
                NotificationChannels.readAlarmSnapshot(this),
                changed,
            )
        }.onFailure { Log.w(TAG, "Unable to check alarms", it) }

        // Rescheduling is posted to the main thread, where mainHandler's callbacks are managed;
        // the old regular sample is removed first so only one stays pending.
        mainHandler.post {
            mainHandler.removeCallbacks(regularSample)
            if (!stopping) {
                val now = SystemClock.elapsedRealtime()
                mainHandler.postDelayed(regularSample, sampler.nextUpdateDelay(now, now))
                // Reconciled after each observation, so background sampling follows the sampler's
                // latest record time and the current mode.
                backgroundSampling.reconcile()
            }
        }
    }

    private fun logObservation(
        fields: Map<String, Int?>,
        observedAt: Long,
        elapsed: Long,
        current: Long?,
        chargeCounter: Long?,
        info: BatteryInfo,
    ) {
        // A failed open is logged and the observation goes unlogged; logDatabase stays null, so
        // the next observation tries to open it again.
        val database = logDatabase ?: runCatching { LogDatabase(this) }
            .onFailure { Log.e(TAG, "Unable to open the log database", it) }
            .getOrNull()?.also { logDatabase = it } ?: return
        // Broadcast fields without a value are dropped before the record is built.
        val broadcastValues = fields.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        val record = BatteryHistoryObservationKt.batteryHistoryObservation(
            broadcastValues,
            observedAt,
            current,
            chargeCounter,
            info.percent,
        )
        // Only an insert moves the stored resume mark; a duplicate still counts as a database
        // heartbeat, and a failure changes neither.
        when (database.logObservation(record, elapsed, sampler, allowFailureRetry = true, fullHistory = false)) {
            LogResult.Inserted -> {
                store.edit().putLong(KEY_LAST_ELAPSED, elapsed).putInt(KEY_LAST_BOOT, bootCount()).apply()
                healthState = MonitoringHealthState(elapsed, elapsed)
                // History is kept for max_log_age hours; older rows go as new ones come in.
                val maxLogAge = (preferences.getString("max_log_age", null) ?: getString(R.string.default_max_log_age)).toIntOrNull()
                // An age that does not parse as a number turns pruning off.
                if (maxLogAge != null && database.hasLogsOlderThan(maxLogAge)) database.prune(maxLogAge)
            }
            LogResult.Duplicate -> healthState = MonitoringHealthState(elapsed, elapsed)
            else -> Unit
        }
    }

    /**
     * The time and level of the last status change: a status other than the stored one records
     * the change now, at the current level.
     */
    private fun statusSince(info: BatteryInfo, observedAt: Long): Pair<Long, Int> {
        // A missing stored time counts as a change, so the first observation after install stores
        // one.
        if (store.getInt(KEY_LAST_STATUS, -1) != info.status || !store.contains(KEY_LAST_STATUS_TIME)) {
            store.edit()
                .putInt(KEY_LAST_STATUS, info.status)
                .putInt(KEY_LAST_PERCENT, info.percent)
                .putLong(KEY_LAST_STATUS_TIME, observedAt)
                .apply()
            return observedAt to info.percent
        }
        // The stored level falls back to the current level when missing.
        return store.getLong(KEY_LAST_STATUS_TIME, observedAt) to store.getInt(KEY_LAST_PERCENT, info.percent)
    }

    /** The icon text drawn white on a transparent square, with a bar along the bottom while charging. */
    private fun statusIcon(text: String, charging: Boolean): Icon {
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = 72f
        }
        val width = paint.measureText(text)
        // Text wider than the icon is scaled down to fit: a width of 144 gives 72 * 96 / 144 = 48.
        if (width > size) paint.textSize = 72f * size / width
        // The baseline moves up while charging, leaving room for the bar drawn from 86% of the
        // height to the bottom.
        val baseline = if (charging) size * 0.7f else size * 0.75f
        canvas.drawText(text, size / 2f, baseline, paint)
        if (charging) canvas.drawRect(0f, size * 0.86f, size.toFloat(), size.toFloat(), paint)
        return Icon.createWithBitmap(bitmap)
    }

    /**
     * Without an icon the app's drawable is used, as in the placeholder posted by onCreate.
     */
    private fun notification(title: String, text: String, expanded: String?, icon: Icon? = null): Notification {
        return Notification.Builder(this, NotificationChannels.mainChannel.id)
            .apply { if (icon != null) setSmallIcon(icon) else setSmallIcon(R.drawable.ui_battery) }
            .setContentTitle(title)
            .setContentText(text)
            .apply { expanded?.let { style = Notification.BigTextStyle().bigText(it) } }
            .setContentIntent(openAppIntent(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
    }

    /**
     * -1 when the system does not report a boot count, matching the default of the stored boot.
     */
    private fun bootCount(): Int = Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, -1)

    companion object {
        private const val TAG = "BatteryInfoService"
        private const val PREFERENCES = "codes.swistak.batterymonitor_preferences"
        private const val STORE = "sp_store_main"
        private const val KEY_LAST_ELAPSED = "history_last_elapsed"
        private const val KEY_LAST_BOOT = "history_last_boot"
        private const val KEY_LAST_STATUS = "last_status"
        private const val KEY_LAST_PERCENT = "last_percent"
        private const val KEY_LAST_STATUS_TIME = "last_status_time"

        // Shared by startForeground and every later notify, so updates replace the same
        // notification.
        const val NOTIFICATION_ID = 1

        /** Broadcast with a ResultReceiver in EXTRA_RESULT_RECEIVER; a running service answers 1. */
        const val ACTION_DIAGNOSTICS_CHECK = "codes.swistak.batterymonitor.action.MONITORING_DIAGNOSTICS"
        const val EXTRA_RESULT_RECEIVER = "result_receiver"

        /** Broadcast carrying CurrentDemand.toBundle extras; extras without a demand end it. */
        const val ACTION_CURRENT_DEMAND = "codes.swistak.batterymonitor.action.CURRENT_DEMAND"

        /** The one thread for battery processing and log writes. */
        val monitoringPersistence: ExecutorService = Executors.newSingleThreadExecutor()

        /** The monitoring state the screens observe; the service publishes into it. */
        val monitoringRepository = MonitoringRepository()

        // Private and mutable; others see the read-only currentState.
        private val currentStateFlow = MutableStateFlow(MonitoringCurrentState())

        /** Live current samples while a demand is set; connected while the service runs. */
        val currentState: StateFlow<MonitoringCurrentState> = currentStateFlow

        // Set in onCreate and cleared in onDestroy; isRunning reflects only this process.
        @Volatile
        private var instance: BatteryInfoService? = null

        val isRunning: Boolean get() = instance != null

        /** Heartbeats of the battery handling and the last log write, null while not running. */
        @Volatile
        var healthState: MonitoringHealthState? = null
            private set

        /** The predictor's rates for the prediction type and status of the last observation, null while not running. */
        @Volatile
        var predictorRecentState: PredictorRecentState? = null
            private set

        // Guarded by synchronizing on itself; the linked set drops duplicate ids.
        private val pendingWidgetIds = linkedSetOf<Int>()
        // Each sent demand carries the next number in its bundle.
        private var demandSequence = 0L

        /**
         * Starts the service in the foreground; Android may refuse a start from the background,
         * which is logged and reported as false.
         */
        fun startForegroundServiceSafely(context: Context): Boolean = try {
            // Android refuses some background starts; the exception is caught and reported as
            // false.
            ContextCompat.startForegroundService(context, Intent(context, BatteryInfoService::class.java))
            true
        } catch (error: RuntimeException) {
            Log.w(TAG, "Unable to start monitoring", error)
            false
        }

        /** Records the wish and starts or stops the service to match it. */
        fun setMonitoringEnabled(context: Context, enabled: Boolean): Boolean {
            // The save result is returned whatever the start or stop does.
            val saved = MonitoringDesiredState.write(context, enabled)
            if (enabled) {
                startForegroundServiceSafely(context)
            } else {
                context.stopService(Intent(context, BatteryInfoService::class.java))
            }
            return saved
        }

        /**
         * Settings changed: the running service processes its last broadcast again, so its
         * notification shows them, and the widgets are redrawn after it.
         */
        fun reloadSettings(context: Context) {
            // Only a running service that already has a broadcast reprocesses it.
            instance?.let { service -> service.lastExtras?.let { service.submit(it, wakeLock = null) } }
            // Queued on the same single thread after the resubmitted processing, so widgets are
            // redrawn after it.
            monitoringPersistence.execute { WidgetUpdateDispatcher.refresh(context) }
        }

        /** Opens the app where it was left; the status notification and the alarms carry it. */
        internal fun openAppIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, BatteryInfoActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        fun requestDiagnosticsCheck(context: Context, receiver: ResultReceiver) {
            // Restricted to this app's package, which the unexported receiver requires.
            context.sendBroadcast(
                Intent(ACTION_DIAGNOSTICS_CHECK).setPackage(context.packageName)
                    .putExtra(EXTRA_RESULT_RECEIVER, receiver),
            )
        }

        /** Asks the running service for live current at the demand's interval; null ends it. */
        internal fun setCurrentDemand(context: Context, demand: CurrentDemand?) {
            val intent = Intent(ACTION_CURRENT_DEMAND).setPackage(context.packageName)
            // Without a demand the intent has no extras, which the service reads as the end of the
            // demand.
            demand?.let { intent.putExtras(it.toBundle(++demandSequence)) }
            context.sendBroadcast(intent)
        }

        /** Live updates (promoted ongoing notifications) exist from Android 16. */
        fun supportsLiveUpdates(): Boolean = Build.VERSION.SDK_INT >= 36

        fun isLiveUpdateEnabledInSystem(context: Context): Boolean {
            if (!supportsLiveUpdates()) return false
            val manager = context.getSystemService(NotificationManager::class.java) ?: return false
            // The method is looked up by name at run time; a missing method or any failure gives
            // false.
            return runCatching {
                NotificationManager::class.java.getMethod("canPostPromotedNotifications").invoke(manager) as Boolean
            }.getOrDefault(false)
        }

        /**
         * A running service redraws the given widgets at once; otherwise they are drawn from the
         * stored snapshot and again after the started service's first observation.
         */
        fun onWidgetUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
            if (!isRunning) {
                // Ids are queued before the start, so the service's first observation redraws them
                // again.
                synchronized(pendingWidgetIds) { pendingWidgetIds += appWidgetIds.toList() }
                startForegroundServiceSafely(context)
            }
            // Drawn at once in either case, from whatever state is stored.
            WidgetUpdateDispatcher.refresh(context, appWidgetIds)
        }

        fun onWidgetDeleted(appWidgetIds: IntArray) {
            // Deleted widgets leave the queue, so they are not redrawn after the first
            // observation.
            synchronized(pendingWidgetIds) { pendingWidgetIds -= appWidgetIds.toSet() }
        }
    }
}
