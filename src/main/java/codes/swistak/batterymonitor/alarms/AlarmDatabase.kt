/*
 * Stores battery alarm rules and their sound settings in a local SQLite database, with one table
 * of alarm rows and one of sound settings keyed by type and alarm id. Every public change goes
 * through withTransaction, which opens the handles if needed, runs the block on the writable
 * handle and commits only if the block returns. Many changes re-read the stored rules first and
 * compare the caller's expected state with what is stored. On a mismatch they throw a conflict
 * exception, so stale edits roll back instead of overwriting newer data.
 */
package codes.swistak.batterymonitor.alarms

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.provider.Settings

/**
 * Opens the handles straight away; each later call reopens them through openDBs if they were
 * closed.
 */
class AlarmDatabase(context: Context) {
    private val mSQLOpenHelper = SQLOpenHelper(context)
    private var wdb: SQLiteDatabase? = null
    private var rdb: SQLiteDatabase? = null

    init {
        openDBs()
    }

    /**
     * Reopens only handles that are null or closed, so repeated calls are cheap. A failure leaves
     * a handle null, and withTransaction then reports it through checkNotNull.
     */
    private fun openDBs() {
        if (rdb == null || !rdb!!.isOpen) rdb = try {
            mSQLOpenHelper.readableDatabase
        } catch (_: SQLiteException) {
            null
        }
        if (wdb != null && wdb!!.isOpen) return
        try {
            wdb = mSQLOpenHelper.writableDatabase
        } catch (_: SQLiteException) {
            rdb = null
        }
    }

    fun close() {
        rdb?.close()
        wdb?.close()
    }

    /**
     * Reads rules and settings inside one transaction, so both come from the same stored state.
     */
    val snapshot: AlarmSnapshot get() = withTransaction { db -> db.readSnapshot(db.readAlarmRules()) }

    /**
     * Splits the settings rows into shared settings keyed by type string and per-alarm settings
     * keyed by alarm id.
     */
    private fun SQLiteDatabase.readSnapshot(rules: List<AlarmRule>): AlarmSnapshot {
        val shared = mutableMapOf<String, AlarmConfiguration>()
        val custom = mutableMapOf<Int, AlarmConfiguration>()
        query(
            "alarm_sound_settings",
            arrayOf("type", "alarm_id", "playback", "volume_category", "channel_id"),
            null,
            null,
            null,
            null,
            null,
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getInt(c.getColumnIndexOrThrow("alarm_id"))
                val configuration = c.readConfiguration()
                // alarm_id 0 holds the settings shared by all alarms of a type
                if (id == 0) shared[c.getString(c.getColumnIndexOrThrow("type"))] =
                    configuration
                else custom[id] = configuration
            }
        }
        return AlarmSnapshot(rules, shared, custom)
    }

    /**
     * The stored shared row must equal expected, with null meaning no row. An updated value equal
     * to the default AlarmConfiguration() deletes the row, so defaults are stored as the row's
     * absence.
     */
    fun saveSharedSettings(
        type: String,
        expected: AlarmConfiguration?,
        updated: AlarmConfiguration,
    ) = withTransaction { db ->
        require(type in SUPPORTED_TYPES)
        if (db.readSettings(type, 0) != expected) throw AlarmConflictException()
        db.writeSettings(type, 0, updated.takeIf { it != AlarmConfiguration() })
    }

    /**
     * A null updated value deletes the alarm's own row, so the shared settings for its type apply
     * again.
     */
    fun saveCustomSettings(
        alarm: LogicalAlarm,
        expected: AlarmConfiguration?,
        updated: AlarmConfiguration?,
    ) = transaction { db, rules ->
        require(alarm.thresholdKey != null)
        requireAlarmMembers(rules, alarm.members)
        if (db.readSettings(alarm.type, alarm.id) != expected) throw AlarmConflictException()
        db.writeSettings(alarm.type, alarm.id, updated)
    }

    private fun SQLiteDatabase.readSettings(type: String, id: Int) =
        query(
            "alarm_sound_settings",
            arrayOf("playback", "volume_category", "channel_id"),
            "type = ? AND alarm_id = ?",
            arrayOf(type, id.toString()),
            null,
            null,
            null,
        ).use { c -> if (c.moveToFirst()) c.readConfiguration() else null }

    /**
     * Unknown or null enum names fall back to ONCE and NOTIFICATIONS instead of failing, and
     * channel_id may stay null.
     */
    private fun Cursor.readConfiguration() = AlarmConfiguration(
        sound = AlarmSoundSettings(
            playback = AlarmPlayback.entries.firstOrNull { it.name == getString(getColumnIndexOrThrow("playback")) }
                ?: AlarmPlayback.ONCE,
            volumeCategory = AlarmVolumeCategory.entries.firstOrNull { it.name == getString(getColumnIndexOrThrow("volume_category")) }
                ?: AlarmVolumeCategory.NOTIFICATIONS,
        ),
        channelId = getString(getColumnIndexOrThrow("channel_id")),
    )

    /**
     * A null configuration deletes the row. Otherwise replaceOrThrow overwrites any row with the
     * same (type, alarm_id) primary key.
     */
    private fun SQLiteDatabase.writeSettings(
        type: String,
        id: Int,
        configuration: AlarmConfiguration?,
    ) {
        if (configuration == null) {
            delete(
                "alarm_sound_settings",
                "type = ? AND alarm_id = ?",
                arrayOf(type, id.toString()),
            )
            return
        }
        replaceOrThrow(
            "alarm_sound_settings",
            null,
            ContentValues().apply {
                put("type", type)
                put("alarm_id", id)
                put("playback", configuration.sound.playback.name)
                put("volume_category", configuration.sound.volumeCategory.name)
                put("channel_id", configuration.channelId)
            },
        )
    }

    /**
     * Rules come back in ascending id order. A null type or threshold becomes an empty string.
     */
    private fun SQLiteDatabase.readAlarmRules() = rawQuery("SELECT * FROM alarms ORDER BY _id ASC", null).use { c ->
        buildList {
            while (c.moveToNext()) {
                add(
                    AlarmRule(
                        id = c.getInt(c.getColumnIndexOrThrow("_id")),
                        enabled =
                            c.getInt(
                                c.getColumnIndexOrThrow("enabled"),
                            ) == 1,
                        type = c.getString(c.getColumnIndexOrThrow("type")).orEmpty(),
                        threshold = c.getString(c.getColumnIndexOrThrow("threshold")).orEmpty(),
                    ),
                )
            }
        }
    }

    /**
     * Returns the id of the affected alarm. With no members a new row is inserted and its id
     * returned. Otherwise every member gets the new threshold and the smallest member id is
     * returned, so members 7 and 4 give 4.
     */
    fun saveThreshold(type: String, value: String, members: List<AlarmRule>) = transaction<Int> { db, rules ->
        val definition = ALARM_TYPES.single { it.type == type }
        val bounds = definition.bounds
        // The value must parse as an integer inside the type's bounds. "abc" gives null, null ==
        // true is false, and require throws.
        require(bounds != null && value.toIntOrNull()?.let { it in bounds } == true)
        require(members.all { it.type == type && validStoredAlarm(it) })
        if (members.isNotEmpty()) requireAlarmMembers(rules, members)
        // Refuses a threshold that another alarm of this type already uses, leaving the members'
        // own ids out of the check.
        thresholdCollision(rules, type, value, members.map { it.id })?.let { throw AlarmCollisionException(it) }
        // addAlarm writes through the same wdb handle, so the insert belongs to this transaction.
        // The -1 it returns on failure makes check throw and roll back.
        if (members.isEmpty()) addAlarm(true, type, value).also { check(it >= 0) }
        else {
            db.updateMembers(members, ContentValues().apply { put("threshold", value) })
            members.minOf { it.id }
        }
    }

    /**
     * An empty member list is allowed only to enable a type without bounds. It creates that type's
     * single row, which has an empty threshold.
     */
    fun setLogicalEnabled(type: String, members: List<AlarmRule>, enabled: Boolean) = transaction { db, rules ->
        if (members.isEmpty()) {
            require(ALARM_TYPES.any { it.type == type && it.bounds == null } && enabled)
            // A second row for a type without bounds counts as a conflict.
            if (rules.any { it.type == type }) throw AlarmConflictException()
            check(addAlarm(true, type, "") >= 0)
            return@transaction
        }
        require(members.all { it.type == type })
        requireAlarmMembers(rules, members)
        db.updateMembers(members, ContentValues().apply { put("enabled", if (enabled) 1 else 0) })
    }

    fun deleteLogicalAlarm(members: List<AlarmRule>) = transaction { db, rules ->
        requireAlarmMembers(rules, members)
        // The row count must match the member count. If one row was already gone, check throws and
        // nothing is deleted.
        check(db.delete("alarms", memberSelection(members), null) == members.size)
        val alarm = LogicalAlarm(members)
        // Only alarms with a threshold key have their own settings row, which is removed along
        // with them.
        if (alarm.thresholdKey != null) db.writeSettings(alarm.type, alarm.id, null)
    }

    /**
     * Throws when fewer or more rows change than were given, which rolls back the whole
     * transaction.
     */
    private fun SQLiteDatabase.updateMembers(members: List<AlarmRule>, values: ContentValues) =
        check(update("alarms", values, memberSelection(members), null) == members.size)

    /**
     * Builds an inline id list, so members 3 and 5 give "_id IN (3,5)".
     */
    private fun memberSelection(members: List<AlarmRule>) =
        members.joinToString(",", "_id IN (", ")") { it.id.toString() }

    /**
     * Hands the block the rules as read inside the transaction, so its checks see the same state
     * it writes.
     */
    private fun <T> transaction(block: (SQLiteDatabase, List<AlarmRule>) -> T) = withTransaction { db ->
        block(db, db.readAlarmRules())
    }

    /**
     * beginTransactionNonExclusive lets readers keep reading while the write is open.
     */
    private fun <T> withTransaction(block: (SQLiteDatabase) -> T): T {
        openDBs()
        val db = checkNotNull(wdb) { "Could not write alarms" }
        db.beginTransactionNonExclusive()
        try {
            // Success is marked only after the block returns. Any exception skips it, and
            // endTransaction then rolls everything back.
            return block(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces every alarm and setting in one transaction and reports failure as false instead of
     * throwing. A null expected value skips the stale-snapshot check.
     */
    fun replaceAllAlarms(
        records: List<AlarmRecord>,
        sharedSettings: Map<String, AlarmSoundSettings>,
        customSettings: Map<AlarmThresholdKey, AlarmSoundSettings>,
        channelIds: AlarmRestoreChannelIds,
        expected: AlarmSnapshot?,
    ): Boolean = try {
        transaction { db, existingRules ->
            val snapshot = db.readSnapshot(existingRules)
            if (expected != null && snapshot != expected) throw AlarmConflictException()
            require(sharedSettings.keys.all { it in SUPPORTED_TYPES })
            db.delete("alarm_sound_settings", null, null)
            db.delete("alarms", null, null)
            // Restored rows get fresh autoincrement ids and fixed default ringtone, vibrate and
            // lights values.
            records.forEach { (enabled, type, threshold) ->
                db.insertOrThrow(
                    "alarms",
                    null,
                    ContentValues().apply {
                        put("enabled", if (enabled) 1 else 0)
                        put("type", type)
                        put("threshold", threshold)
                        put("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                        put("vibrate", 0)
                        put("lights", 1)
                    },
                )
            }

            // Keeps the old shared channel only when the volume category is unchanged. An explicit
            // restored channel id takes precedence over it.
            SUPPORTED_TYPES.forEach { type ->
                val sound = sharedSettings[type] ?: AlarmSoundSettings()
                val current = snapshot.shared[type]
                val currentChannelId =
                    current
                        ?.takeIf { it.sound.volumeCategory == sound.volumeCategory }
                        ?.channelId
                val configuration =
                    AlarmConfiguration(
                        sound,
                        channelIds.shared[type] ?: currentChannelId,
                    )
                // Default configurations are left unwritten, matching saveSharedSettings.
                if (configuration != AlarmConfiguration()) db.writeSettings(type, 0, configuration)
            }
            if (customSettings.isNotEmpty()) {
                // Ids change on reinsertion, so each threshold key is mapped through the old ids
                // to find the old channel and through the new ids to find the row to write.
                val oldIds = logicalThresholdIds(existingRules)
                val newIds = logicalThresholdIds(db.readAlarmRules())
                customSettings.forEach { (key, sound) ->
                    val alarmId = requireNotNull(newIds[key])
                    val currentChannelId =
                        oldIds[key]
                            ?.let(snapshot.custom::get)
                            ?.takeIf { it.sound.volumeCategory == sound.volumeCategory }
                            ?.channelId
                    db.writeSettings(
                        key.type,
                        alarmId,
                        AlarmConfiguration(
                            sound,
                            channelIds.custom[key] ?: currentChannelId,
                        ),
                    )
                }
            }
        }
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Maps each threshold key to its alarm's id. toMap keeps the last id if a key repeats.
     */
    private fun logicalThresholdIds(rules: List<AlarmRule>) = projectAlarms(rules)
        .types
        .flatMap(AlarmTypeRows::alarms)
        .mapNotNull { alarm -> alarm.thresholdKey?.let { it to alarm.id } }
        .toMap()

    /**
     * Returns the new row id, or -1 if the insert fails or throws.
     */
    fun addAlarm(
        enabled: Boolean = true,
        type: String = "fully_charged",
        threshold: String = "",
        ringtone: String = Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
        vibrate: Boolean = false,
        lights: Boolean = true,
    ): Int {
        openDBs()
        return try {
            val values = ContentValues()
            values.put("enabled", if (enabled) 1 else 0)
            values.put("type", type)
            values.put("threshold", threshold)
            values.put("ringtone", ringtone)
            values.put("vibrate", if (vibrate) 1 else 0)
            values.put("lights", if (lights) 1 else 0)
            wdb!!.insert("alarms", null, values).toInt()
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * The version number passed here decides when onUpgrade runs.
     */
    private class SQLOpenHelper(context: Context) : SQLiteOpenHelper(context, "alarms.db", null, 6) {
        override fun onCreate(db: SQLiteDatabase) {
            createAlarmTable(db)
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS alarm_sound_settings (
                    type TEXT NOT NULL,
                    alarm_id INTEGER NOT NULL,
                    playback TEXT NOT NULL,
                    volume_category TEXT NOT NULL,
                    channel_id TEXT,
                    PRIMARY KEY (type, alarm_id)
                )""",
            )
        }

        private fun createAlarmTable(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE alarms (
                    _id INTEGER PRIMARY KEY AUTOINCREMENT,
                    enabled INTEGER,
                    type STRING,
                    threshold STRING,
                    ringtone STRING,
                    vibrate INTEGER,
                    lights INTEGER
                )""",
            )
        }

        // Rebuilds the alarms table, filling columns missing from older schemas with defaults
        override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {
            // The old table is renamed rather than dropped, so its rows can be copied into the new
            // table before it is removed.
            db.execSQL("ALTER TABLE alarms RENAME TO legacy_alarms")
            onCreate(db)
            val columns = listOf(
                "_id",
                "enabled",
                "type",
                "threshold",
                "ringtone",
                "vibrate",
                "lights",
            )
            // A LIMIT 0 query reads only the old table's column names.
            val existingColumns =
                db.rawQuery("SELECT * FROM legacy_alarms LIMIT 0", null).use { it.columnNames.toSet() }
            val defaults = mapOf("ringtone" to "NULL", "vibrate" to "0", "lights" to "1")
            // Fills columns missing from the old table with literal defaults, for example "_id,
            // enabled, type, threshold, ringtone, vibrate, 1" when lights is absent. _id, enabled,
            // type and threshold have no default, so getValue throws if one of them is missing.
            val selectedColumns = columns.joinToString { column ->
                if (column in existingColumns) column else defaults.getValue(column)
            }
            // Copying _id keeps the old ids, so settings rows keyed by alarm id still match their
            // alarms.
            db.execSQL(
                "INSERT INTO alarms (${columns.joinToString()}) " +
                    "SELECT $selectedColumns FROM legacy_alarms",
            )
            db.execSQL("DROP TABLE legacy_alarms")
        }
    }

    companion object {
        /**
         * The set of valid type strings, used to check the type keys of shared settings.
         */
        val SUPPORTED_TYPES = ALARM_TYPES.map(AlarmTypeDefinition::type).toSet()
    }
}
