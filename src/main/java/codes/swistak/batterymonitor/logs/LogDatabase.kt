/*
 * Keeps battery log rows in a local SQLite database and, for every change, appends a revision that
 * records the time span it touched, so exporters can tell whether their copy is stale. Each write
 * (observations, boots, imports, deletions, pruning) changes logs and adds its history_changes row
 * in one transaction, and listeners are notified by broadcast only after the commit. Reads stream
 * rows lazily from a cursor into a caller's transform. openDBs opens the readable and writable
 * handles before each operation, and closeDatabaseHandles clears them so that the retry helper can
 * reopen after an SQLite failure.
 */
package codes.swistak.batterymonitor.logs

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.Closeable
import codes.swistak.batterymonitor.monitoring.batteryvoltage.BatteryVoltageValidator
import codes.swistak.batterymonitor.widgets.WidgetSettingsReceiver
import kotlin.math.max
import kotlin.math.min

class LogDatabase(context: Context?) : Closeable {
    /**
     * A null context leaves this null, and historyChanged then sends no notifications.
     */
    private val appContext = context?.applicationContext
    /**
     * Both handles may be null or closed at any time; every public method calls openDBs or
     * requireDatabases before use.
     */
    private var rdb: SQLiteDatabase? = null
    private var wdb: SQLiteDatabase? = null
    private val mSQLOpenHelper: SQLOpenHelper = SQLOpenHelper(context)

    init {
        openDBs()
    }

    fun deleteHistory(range: HistoryRangeState?) {
        openDBs()
        val wdb = checkNotNull(this.wdb) { "Log database is unavailable" }
        wdb.beginTransaction()
        val deleted = try {
            // A null range uses the filter "1", which matches every row, so the whole log is
            // deleted.
            val filter = if (range != null) "time >= ? AND time ${range.endOperator} ?" else "1"
            val args = range?.let { arrayOf(it.start.toString(), it.end.toString()) }
            // The span is read before deleting because afterwards the rows are gone. It is null
            // when no matching row has a time, and the revision then covers the whole timeline.
            val affected = wdb.affectedTimes(filter, args)
            val deletedRows = wdb.delete("logs", filter, args)
            if (deletedRows > 0) wdb.recordHistoryChange(affected?.first ?: Long.MIN_VALUE, affected?.last ?: Long.MAX_VALUE)
            wdb.setTransactionSuccessful()
            deletedRows
        } finally {
            wdb.endTransaction()
        }
        // Listeners are notified after endTransaction, so they never see uncommitted data.
        if (deleted > 0) historyChanged(discardCandidates = true)
    }

    fun logBoot(bootTime: Long): LogResult = logWithRetry("Logging boot completion") { (_, wdb) ->
        val cv = ContentValues().apply {
            // A negative status marks a boot row; decodeStatus returns negative values unchanged,
            // so it never reads as a battery state.
            put("status", -1)
            putNull("charge")
            put("time", bootTime)
            putNull("temperature")
            putNull("voltage")
            putNull("current")
            putNull("remaining_charge_uah")
        }
        wdb.beginTransaction()
        try {
            wdb.insertOrThrow("logs", null, cv)
            val time = cv.getAsLong("time")
            wdb.recordHistoryChange(time, time)
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
        LogResult.Inserted
    }.also {
        // The notification runs outside the retried block, so a retry cannot send it twice.
        if (it == LogResult.Inserted) historyChanged(discardCandidates = true)
    }

    fun logObservation(
        record: LogRecord,
        observedAt: Long,
        sampler: BatteryHistorySampler,
        allowFailureRetry: Boolean,
        fullHistory: Boolean,
    ): LogResult? {
        // When allowFailureRetry is false, a failed write is not retried.
        var eventInserted = false
        return logWithRetry("Logging battery observation", allowFailureRetry) { (_, wdb) ->
            wdb.beginTransaction()
            try {
                // The latest row is chosen by _id, that is insertion order, not by time. Only its
                // status and charge are filled in for the sampler to compare.
                val lastRecord = wdb.rawQuery("SELECT status, charge FROM logs ORDER BY _id DESC LIMIT 1", null).use { cursor ->
                    if (cursor.moveToFirst()) LogRecord(cursor.getInt(0), cursor.getNullableInt(1), 0L, null, null) else null
                }
                // A null age from the sampler means the observation adds nothing. The transaction
                // still commits with no insert, and Duplicate is returned.
                val result = sampler.statusAge(lastRecord, record, observedAt, fullHistory)
                    ?.let { statusAge ->
                        val (batteryState, pluggedState) = decodeStatus(record.status)
                        // The observed status is re-encoded with the sampler's age in the hundreds
                        // place. For example, status 21 with age 1 becomes 1 + 2·10 + 1·100 = 121.
                        val status = encodeStatus(batteryState, pluggedState, statusAge)
                        // This is set inside the retried block, so the value from the last attempt
                        // decides whether widget candidates are discarded.
                        eventInserted = statusAge == 0 && historyEventCode(status) != null
                        val cv = ContentValues().apply {
                            put("status", status)
                            putNullable("charge", record.charge)
                            put("time", record.time)
                            putNullable("temperature", record.temperature)
                            putNullable("voltage", record.voltage)
                            putNullable("current", record.currentMicroAmps)
                            putNullable("remaining_charge_uah", record.remainingChargeMicroampHours)
                        }
                        wdb.insertOrThrow("logs", null, cv)
                        wdb.recordHistoryChange(record.time, record.time)
                        LogResult.Inserted
                    } ?: LogResult.Duplicate
                wdb.setTransactionSuccessful()
                result
            } finally {
                wdb.endTransaction()
            }
        }.also {
            if (it == LogResult.Inserted) {
                // The sampler hears of the insert only after the commit succeeded, never for
                // Duplicate or Failed.
                sampler.inserted(observedAt)
                historyChanged(discardCandidates = eventInserted)
            }
        }
    }

    /**
     * The read and the write probe reuse the retry path, so an unusable handle gets one reopen
     * before Failed is reported.
     */
    fun checkHealth(): LogResult = logWithRetry("Checking log database health") { (rdb, wdb) ->
        rdb.rawQuery("SELECT 1 FROM logs LIMIT 1", null).use { it.moveToFirst() }
        val probeTable = "diagnostics_write_probe"
        // The transaction is never marked successful, so the probe write is rolled back.
        wdb.beginTransaction()
        try {
            wdb.execSQL("CREATE TABLE IF NOT EXISTS $probeTable (value INTEGER NOT NULL)")
            wdb.execSQL("INSERT INTO $probeTable (value) VALUES (1)")
        } finally {
            // inTransaction is checked because a failed execSQL can leave no open transaction to
            // end.
            if (wdb.inTransaction()) wdb.endTransaction()
        }
        LogResult.Inserted
    }

    fun prune(thresholdInHours: Int) {
        // 1000 * 60 * 60 stays in Int (3 600 000) before being multiplied by a Long, so large hour
        // counts do not overflow. For 24 hours, 86 400 000 ms are subtracted.
        val thresholdInMillis = System.currentTimeMillis() - 1000 * 60 * 60 * thresholdInHours.toLong()
        openDBs()
        try {
            val wdb = checkNotNull(this.wdb)
            wdb.beginTransaction()
            val deleted = try {
                val filter = "time < ?"
                val args = arrayOf(thresholdInMillis.toString())
                val affected = wdb.affectedTimes(filter, args)
                val deletedRows = wdb.delete("logs", filter, args)
                // The revision is recorded in the same transaction as the delete, so an export
                // never sees rows vanish without a revision.
                if (deletedRows > 0) wdb.recordHistoryChange(affected?.first ?: Long.MIN_VALUE, affected?.last ?: Long.MAX_VALUE)
                wdb.setTransactionSuccessful()
                deletedRows
            } finally {
                wdb.endTransaction()
            }
            // The default discardCandidates=false is used here, so pruning sends only the
            // broadcast.
            if (deleted > 0) historyChanged()
        } catch (e: Exception) {
            Log.e("LogDatabase", "Pruning old logs failed", e)
        }
    }

    /**
     * The block runs at most twice, and once when retry is false. After the first SQLiteException
     * the handles are closed, and the second attempt reopens them through requireDatabases. The
     * second failure is returned with the first one attached as suppressed. Any other
     * RuntimeException is not retried and is returned as Failed at once.
     */
    private inline fun logWithRetry(operation: String, retry: Boolean = true, block: (Pair<SQLiteDatabase, SQLiteDatabase>) -> LogResult): LogResult {
        var previousFailure: SQLiteException? = null
        for (attempt in 0..1) {
            try {
                return block(requireDatabases())
            } catch (error: SQLiteException) {
                if (attempt == 0 && retry) {
                    Log.w("LogDatabase", "$operation failed; reopening the database and retrying once", error)
                    closeDatabaseHandles()
                    previousFailure = error
                } else {
                    previousFailure?.let { error.addSuppressed(it) }
                    Log.e("LogDatabase", "$operation failed after retry", error)
                    return LogResult.Failed(error)
                }
            } catch (error: RuntimeException) {
                Log.e("LogDatabase", "$operation failed", error)
                return LogResult.Failed(error)
            }
        }
        // Each loop pass returns, so this line only satisfies the compiler's need for a final
        // expression.
        error("Unreachable")
    }

    fun retainedHistoryRange(): HistoryRangeState? {
        openDBs()
        val db = checkNotNull(rdb) { "Log database is unavailable" }
        // Rows with negative times are ignored. Both subselects are null together when none
        // remain, which makes the result null. The start is capped one below Long.MAX_VALUE.
        return db.rawQuery(
            "SELECT (SELECT time FROM logs WHERE time >= 0 ORDER BY time ASC, _id ASC LIMIT 1)," +
                " (SELECT time FROM logs WHERE time >= 0 ORDER BY time DESC, _id DESC LIMIT 1)",
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null
            else HistoryRangeState(
                cursor.getLong(0).coerceAtMost(Long.MAX_VALUE - 1),
                historyExclusiveEnd(cursor.getLong(1)),
            )
        }
    }

    fun historyDuration(historyRecord: HistoryRecord): Long? {
        val record = historyRecord.record
        val (batteryState, _, statusAge) = decodeStatus(record.status)
        // An age of 2 never yields a duration.
        if (statusAge == 2) return null
        // An entry in state 5, or a fresh entry in state 0, is measured from the last fresh state
        // 2. A fresh state 2 is measured from the last fresh state 0. For example, a status of 5
        // at time 10 000 with an earlier row of status 12 at 4 000 (12 % 10 = 2, below 100 so age
        // 0) gives 6 000.
        val previousState = when {
            batteryState == 5 || (batteryState == 0 && statusAge == 0) -> 2
            batteryState == 2 && statusAge == 0 -> 0
            else -> return null
        }
        openDBs()
        val db = checkNotNull(rdb)
        // Latest earlier entry with a fresh status (age 0) in the looked-up state.
        return db.rawQuery(
            "SELECT time FROM logs WHERE (time < ? OR (time = ? AND _id < ?)) AND status >= 0 AND status < 100 AND status % 10 = CAST(? AS INTEGER) ORDER BY time DESC, _id DESC LIMIT 1",
            arrayOf(
                record.time.toString(),
                record.time.toString(),
                historyRecord.id.toString(),
                previousState.toString(),
            ),
        ).use { cursor ->
            if (cursor.moveToFirst()) record.time - cursor.getLong(0) else null
        }
    }

    fun hasLogsOlderThan(thresholdInHours: Int): Boolean {
        val thresholdInMillis = System.currentTimeMillis() - 1000 * 60 * 60 * thresholdInHours.toLong()
        openDBs()
        return try {
            // A missing read handle or a query error both yield false.
            rdb?.rawQuery("SELECT 1 FROM logs WHERE time < ? LIMIT 1", arrayOf(thresholdInMillis.toString()))?.use(Cursor::moveToFirst) ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun <T> readHistory(query: HistoryQuery, transform: (Sequence<HistoryRecord>) -> T): T {
        openDBs()
        val db = checkNotNull(rdb) { "Log database is unavailable" }
        // The cursor's columns must be in the order _id, status, charge, time, temperature,
        // voltage, current, remaining_charge_uah; readExportRecords selects them that way.
        val cursor = db.rawQuery(query.sql, query.args)
        // The sequence pulls rows only as transform iterates. It can be walked once, and it is
        // invalid after this method returns because the cursor is closed then.
        val records = sequence {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val status = cursor.getInt(1)
                val charge = cursor.getNullableInt(2)
                val time = cursor.getLong(3)
                val temperature = cursor.getNullableInt(4)
                // Voltages that the validator rejects become null instead of being dropped, so the
                // row is still returned.
                val voltage = cursor.getNullableInt(5)?.takeIf(BatteryVoltageValidator::isValidBroadcastMillivolts)
                val current = cursor.getNullableLong(6)
                val remainingCharge = cursor.getNullableLong(7)
                yield(HistoryRecord(
                    id,
                    LogRecord(status, charge, time, temperature, voltage, current, remainingCharge),
                ))
            }
        }
        return cursor.use { transform(records) }
    }

    /**
     * The version number drives onUpgrade; raising it requires a matching step there.
     */
    private class SQLOpenHelper(context: Context?): SQLiteOpenHelper(context, "logs.db", null, 7) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY," +
                "status INTEGER," +
                "charge INTEGER," +
                "time INTEGER," +
                "temperature INTEGER," +
                "voltage INTEGER," +
                "\"current\" INTEGER," +
                "remaining_charge_uah INTEGER);")
            createHistoryChanges(db)
        }

        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            if (!db.isReadOnly) {
                // The index is created on every writable open, so databases made by any schema
                // version get it.
                db.execSQL("CREATE INDEX IF NOT EXISTS logs_time_id ON logs(time, _id)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            when {
               // Databases older than version 3 lose all logs; newer ones are migrated step by
               // step and keep their rows.
               oldVersion < 3 -> {
                    db.execSQL("DROP TABLE IF EXISTS logs")
                    onCreate(db)
               } else -> {
                   if (oldVersion < 4) {
                       db.execSQL("ALTER TABLE logs ADD COLUMN temperature INTEGER;")
                       db.execSQL("ALTER TABLE logs ADD COLUMN voltage INTEGER;")
                   }
                   // current is quoted because it is an SQL keyword (as in CURRENT_TIME).
                   if (oldVersion < 5) db.execSQL("ALTER TABLE logs ADD COLUMN \"current\" INTEGER;")
                   if (oldVersion < 6) db.execSQL("ALTER TABLE logs ADD COLUMN remaining_charge_uah INTEGER;")
                   if (oldVersion < 7) createHistoryChanges(db)
               }
            }
        }

        private fun createHistoryChanges(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE history_changes (revision INTEGER PRIMARY KEY, first_time INTEGER NOT NULL, last_time INTEGER NOT NULL)")
        }
    }

    fun <T> readLogRecords(transform: (Sequence<LogRecord>) -> T): T =
        readExportRecords(null, null, null) { records -> transform(records.map { it.record }) }

    fun <T> readExportRecords(
        afterTime: Long?,
        throughTime: Long?,
        afterId: Long?,
        transform: (Sequence<HistoryRecord>) -> T,
    ): T {
        val selectedColumns = "_id, status, charge, time, temperature, voltage, current, remaining_charge_uah"
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        // With afterId this works as a cursor over (time, _id). For example, afterTime 500 and
        // afterId 9 bind [500, 500, 9] and return rows with time > 500, or time 500 and _id > 9,
        // in the same order as the ORDER BY.
        afterTime?.let { after ->
            clauses.add(if (afterId == null) "time > ?" else "(time > ? OR (time = ? AND _id > ?))")
            args.add(after.toString())
            if (afterId != null) args.addAll(listOf(after.toString(), afterId.toString()))
        }
        throughTime?.let {
            // throughTime is inclusive, whereas afterTime is exclusive.
            clauses.add("time <= ?")
            args.add(it.toString())
        }
        val where = if (clauses.isEmpty()) "" else " WHERE ${clauses.joinToString(" AND ")}"
        return readHistory(HistoryQuery("SELECT $selectedColumns FROM logs$where ORDER BY time ASC, _id ASC", args.toTypedArray()), transform)
    }

    fun replaceAllLogs(records: Sequence<LogRecord>) = writeLogs(records, replaceExisting = true)

    fun addLogs(records: Sequence<LogRecord>) = writeLogs(records, replaceExisting = false)

    private fun SQLiteDatabase.affectedTimes(filter: String? = null, args: Array<String>? = null): LongRange? {
        // Rows with a null time are excluded so that the returned span is numeric.
        val where = " WHERE time IS NOT NULL" + filter?.let { " AND ($it)" }.orEmpty()
        val query = "SELECT (SELECT time FROM logs$where ORDER BY time ASC, _id ASC LIMIT 1)," +
            " (SELECT time FROM logs$where ORDER BY time DESC, _id DESC LIMIT 1)"
        // The filter appears in both subselects, so its arguments are bound twice; for example,
        // [s, e] becomes [s, e, s, e].
        return rawQuery(query, args?.let { it + it }).use { cursor ->
            cursor.moveToFirst()
            if (cursor.isNull(0)) null else cursor.getLong(0)..cursor.getLong(1)
        }
    }

    /**
     * The flag is true when exportedRevision is null, is newer than the table's latest revision
     * (revisions reset), is older than oldest − 1 (the revisions right after it were trimmed), or
     * when any later revision overlaps [start, exportThrough]. For example, with oldest 5, an
     * export at 3 is stale; an export at 4 still has revision 5 present, so only overlap decides.
     */
    fun historyChanges(exportedRevision: Long?, requestedRange: HistoryRangeState?): HistoryChanges {
        openDBs()
        val db = checkNotNull(rdb)
        return db.rawQuery(
            "SELECT MIN(revision), MAX(revision), MAX(CASE WHEN revision > ? AND first_time <= ? AND last_time >= ? THEN 1 ELSE 0 END) FROM history_changes",
            arrayOf(
                (exportedRevision ?: -1).toString(),
                requestedRange?.exportThrough?.toString() ?: Long.MAX_VALUE.toString(),
                requestedRange?.start?.toString() ?: Long.MIN_VALUE.toString(),
            ),
        ).use { cursor ->
            cursor.moveToFirst()
            // An empty table reports revision 0 for both.
            val oldest = if (cursor.isNull(0)) 0L else cursor.getLong(0)
            val current = if (cursor.isNull(1)) 0L else cursor.getLong(1)
            val intersects = cursor.getInt(2) != 0
            HistoryChanges(
                current,
                exportedRevision == null || exportedRevision > current ||
                    exportedRevision < oldest - 1 || intersects,
            )
        }
    }

    private fun SQLiteDatabase.recordHistoryChange(changedFirst: Long, changedLast: Long) {
        // revision is the row id of the INTEGER PRIMARY KEY, so revisions increase with each
        // insert.
        val revision = insertOrThrow("history_changes", null, ContentValues().apply {
            put("first_time", changedFirst)
            put("last_time", changedLast)
        })
        // Only the latest 128 revisions are kept.
        delete(
            "history_changes",
            "revision <= ?",
            arrayOf((revision - 128L).toString()),
        )
    }

    private fun writeLogs(records: Sequence<LogRecord>, replaceExisting: Boolean) {
        openDBs()
        val wdb = checkNotNull(this.wdb) { "Log database is unavailable" }
        wdb.beginTransaction()
        var changed = false
        try {
            // The span of the old rows is read before they are deleted, and the inserted rows'
            // times widen it.
            val affected = if (replaceExisting) wdb.affectedTimes() else null
            val deleted = if (replaceExisting) wdb.delete("logs", "1", null) else 0
            // The start values MAX and MIN let the first min and max take the record's time.
            var changedFirst = affected?.first ?: Long.MAX_VALUE
            var changedLast = affected?.last ?: Long.MIN_VALUE
            var inserted = false
            // All records go into one transaction, so an exception from any insert rolls back the
            // delete and every insert.
            records.forEach { record ->
                wdb.insertOrThrow("logs", null, ContentValues().apply {
                    put("status", record.status)
                    putNullable("charge", record.charge)
                    put("time", record.time)
                    putNullable("temperature", record.temperature)
                    putNullable("voltage", record.voltage)
                    putNullable("current", record.currentMicroAmps)
                    putNullable("remaining_charge_uah", record.remainingChargeMicroampHours)
                }).also { id ->
                    if (id < 0) throw IllegalStateException("Could not restore log entry")
                    changedFirst = min(changedFirst, record.time)
                    changedLast = max(changedLast, record.time)
                    inserted = true
                }
            }
            changed = deleted > 0 || inserted
            if (changed) {
                // If rows were deleted but none had a time and nothing was inserted, the whole
                // timeline is marked changed.
                if (!inserted && affected == null)
                    wdb.recordHistoryChange(Long.MIN_VALUE, Long.MAX_VALUE)
                else
                    wdb.recordHistoryChange(
                        changedFirst,
                        changedLast,
                    )
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
        if (changed) historyChanged(discardCandidates = true)
    }

    private fun historyChanged(discardCandidates: Boolean = false) {
        // Notification errors are logged, not thrown, because the data is already committed.
        val context = appContext ?: return
        try {
            context.sendBroadcast(
                Intent("codes.swistak.batterymonitor.HISTORY_CHANGED").setPackage(context.packageName)
            )
            if (discardCandidates) WidgetSettingsReceiver.historyChanged(context)
        } catch (error: RuntimeException) {
            Log.w("LogDatabase", "Unable to notify history consumers", error)
        }
    }

    private fun openDBs() {
        // Each handle is reopened only when missing or closed. A failed open leaves it null and is
        // logged; callers check for null afterwards.
        if (rdb == null || rdb?.isOpen != true) {
            try {
                rdb = mSQLOpenHelper.readableDatabase
            } catch (error: SQLiteException) {
                rdb = null
                Log.e("LogDatabase", "Unable to open the log database for reading", error)
            }
        }
        if (wdb == null || wdb?.isOpen != true) {
            try {
                wdb = mSQLOpenHelper.writableDatabase
            } catch (error: SQLiteException) {
                wdb = null
                Log.e("LogDatabase", "Unable to open the log database for writing", error)
            }
        }
    }

    private fun closeDatabaseHandles() {
        val readable = rdb
        val writable = wdb
        // The fields are cleared before closing, so the next openDBs reopens rather than reusing a
        // closed handle.
        rdb = null
        wdb = null
        // distinct() makes sure a single close happens when both fields hold the same database
        // object.
        listOf(readable, writable).distinct().forEach { database ->
            try {
                database?.close()
            } catch (error: RuntimeException) {
                val label = when (database) {
                    readable -> "readable"
                    else -> "writable"
                }
                Log.w("LogDatabase", "Unable to close the $label log database handle", error)
            }
        }
    }

    private fun requireDatabases(): Pair<SQLiteDatabase, SQLiteDatabase> {
        openDBs()
        // An SQLiteException, not a generic error, is thrown so that logWithRetry treats an
        // unavailable database as worth one retry.
        val readable = rdb
            ?: throw SQLiteException("Log database is unavailable for reading")
        val writable = wdb
            ?: throw SQLiteException("Log database is unavailable for writing")
        return readable to writable
    }

    /**
     * A later call to any method reopens the handles through openDBs.
     */
    override fun close() = closeDatabaseHandles()

    private fun Cursor.getNullableInt(column: Int): Int? = if (isNull(column)) null else getInt(column)
    private fun ContentValues.putNullable(column: String, value: Int?) = value?.let { put(column, it) } ?: putNull(column)
    private fun Cursor.getNullableLong(column: Int): Long? = if (isNull(column)) null else getLong(column)
    private fun ContentValues.putNullable(column: String, value: Long?) = value?.let { put(column, it) } ?: putNull(column)

    companion object {
        // A status packs the ones digit, the tens digit and the status age in hundreds; negative statuses are kept as they are.
        fun decodeStatus(status: Int): IntArray {
            if (status < 0) return intArrayOf(status, 0, 0)
            // For example, 121 decodes to [1, 2, 1], and -1 decodes to [-1, 0, 0].
            return intArrayOf(status % 10, status / 10 % 10, status / 100)
        }

        // This inverts decodeStatus only when batteryState and pluggedState are 0 to 9.
        internal fun encodeStatus(batteryState: Int, pluggedState: Int, statusAge: Int): Int =
            batteryState + pluggedState * 10 + statusAge * 100
    }
}
