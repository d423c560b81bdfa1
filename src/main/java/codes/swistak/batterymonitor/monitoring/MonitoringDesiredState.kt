/*
 * Persists whether monitoring should run as a 13-byte record (magic, version, flag, boot count) in
 * an AtomicFile in the no-backup directory. resolve checks that record against the current boot
 * count and recomputes it after a reboot, while update writes an explicit or initial value. Both
 * work inside locked, which serializes threads in this process with @Synchronized and processes
 * with a file lock, and both broadcast ACTION_DESIRED_CHANGED after the file changes. Older shared
 * preferences are read for migration and kept mirrored with the saved value.
 */
package codes.swistak.batterymonitor.monitoring

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AtomicFile
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile

/** Durable record of whether monitoring should run, tied to the current boot. */
internal object MonitoringDesiredState {
    private const val FILE = "monitoring_desired_state"
    private const val LOCK_FILE = "monitoring_desired_state.lock"
    private const val MAGIC = 0x424D4453
    /**
     * decode rejects any other version, so such files read as absent.
     */
    private const val VERSION = 2

    const val ACTION_DESIRED_CHANGED = "codes.swistak.batterymonitor.MONITORING_DESIRED_CHANGED"

    /**
     * bootCount is -1 when the system setting is unavailable.
     */
    data class Session(val desired: Boolean, val bootCount: Int)

    fun read(context: Context): Boolean = resolve(context)

    fun afterSystemEvent(context: Context, action: String?): Boolean = resolve(context, action)

    /**
     * Returns the stored flag when the record belongs to this boot; with an unknown boot count
     * (-1), BOOT_COMPLETED still forces a recompute because boots cannot be told apart. Any
     * failure logs and returns false.
     */
    fun resolve(context: Context, action: String? = null): Boolean =
        try {
            val currentBootCount = bootCount(context)
            var changed = false
            val result = locked(context) { file ->
                val current = readFile(file)
                if (
                    current?.bootCount == currentBootCount &&
                    (currentBootCount >= 0 || action != Intent.ACTION_BOOT_COMPLETED)
                ) {
                    return@locked current.desired
                }

                val autostart = readAutostart(context)
                // Prefer the stored flag; with no record, fall back to the legacy preferences.
                val legacyIntent = current?.desired ?: readLegacy(context, autostart)
                // Stored (true, 5) read on boot 6 is treated as a reboot whatever the action;
                // package replacement without a record computes and stores; any other case returns
                // a value without writing, leaving migration for later.
                val desired = when {
                    current != null ||
                        action == Intent.ACTION_BOOT_COMPLETED -> shouldStartMonitoringAfterSystemEvent(
                        Intent.ACTION_BOOT_COMPLETED,
                        autostart,
                        legacyIntent,
                    )
                    action == Intent.ACTION_MY_PACKAGE_REPLACED -> shouldStartMonitoringAfterSystemEvent(
                        action,
                        autostart,
                        legacyIntent,
                    )
                    else -> return@locked autostart != "never" && legacyIntent
                }

                store(file, Session(desired, currentBootCount))
                changed = true
                desired
            }
            /**
             * Broadcast after the file lock is released.
             */
            if (changed) {
                notifyChanged(context)
            }
            result
        } catch (e: Exception) {
            Log.w("MonitoringDesiredState", "Unable to reconcile monitoring state", e)
            false
        }

    fun initialize(context: Context): Boolean = update(context, null)

    fun write(context: Context, desired: Boolean): Boolean = update(context, desired)

    private fun update(context: Context, requested: Boolean?): Boolean =
        try {
            val currentBootCount = bootCount(context)
            var changed = false
            locked(context) { file ->
                val current = readFile(file)
                // With no record but legacy data present, only the legacy value is mirrored; no
                // file is written and no broadcast is sent.
                if (requested == null && current == null) {
                    val legacyStore = context.getSharedPreferences("sp_store", Context.MODE_PRIVATE)
                    val mirrorPreferences = context.getSharedPreferences(
                        "sp_store_main",
                        Context.MODE_PRIVATE,
                    )
                    if (
                        legacyStore.contains("serviceDesired") ||
                        mirrorPreferences.getBoolean(
                            "service_desired_migrated_to_sp_main",
                            false,
                        )
                    ) {
                        mirror(context, readLegacy(context, readAutostart(context)))
                        return@locked
                    }
                }

                // Precedence: explicit value, then the stored value (re-evaluated as after a boot
                // if from an older boot), then any autostart setting other than "never".
                val desired = requested ?: current?.let {
                    if (it.bootCount == currentBootCount) it.desired else {
                        shouldStartMonitoringAfterSystemEvent(
                            Intent.ACTION_BOOT_COMPLETED,
                            readAutostart(context),
                            it.desired,
                        )
                    }
                } ?: (readAutostart(context) != "never")

                val session = Session(desired, currentBootCount)
                // Data class equality skips the rewrite and broadcast when nothing changed; the
                // mirror still runs.
                if (current != session) {
                    store(file, session)
                    changed = true
                }

                // Keep the legacy preference in sync with the saved state.
                mirror(context, desired)
            }
            if (changed) {
                notifyChanged(context)
            }
            true
        } catch (e: Exception) {
            Log.e("MonitoringDesiredState", "Unable to save monitoring state", e)
            false
        }

    private fun bootCount(context: Context): Int =
        Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    private fun store(file: AtomicFile, session: Session) {
        val stream = file.startWrite()
        try {
            stream.write(encode(session))
            // Flush to disk before finishWrite commits the file, so the committed record is
            // durable.
            stream.fd.sync()
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
        // Reread to confirm the commit; a mismatch throws, and the caller logs it and returns
        // false.
        if (readFile(file) != session) {
            throw IOException("Monitoring state was not committed")
        }
    }

    /**
     * Mirror failures are only logged and never fail the caller.
     */
    private fun mirror(context: Context, desired: Boolean) {
        try {
            val committed = context.getSharedPreferences(
                "sp_store_main",
                Context.MODE_PRIVATE,
            ).edit()
                .putBoolean("serviceDesired", desired)
                .putBoolean("service_desired_migrated_to_sp_main", true)
                .commit()
            if (!committed) {
                Log.w("MonitoringDesiredState", "Monitoring state saved; legacy preference mirror failed")
            }
        } catch (e: Exception) {
            Log.w("MonitoringDesiredState", "Monitoring state saved; legacy preference mirror failed", e)
        }
    }

    private fun notifyChanged(context: Context) {
        try {
            // setPackage limits the broadcast to this app.
            context.sendBroadcast(Intent(ACTION_DESIRED_CHANGED).setPackage(context.packageName))
        } catch (e: RuntimeException) {
            Log.w("MonitoringDesiredState", "Unable to notify monitoring state consumers", e)
        }
    }

    @Synchronized
    private fun <T> locked(context: Context, block: (AtomicFile) -> T): T {
        RandomAccessFile(File(context.noBackupFilesDir, LOCK_FILE), "rw").use { lockFile ->
            lockFile.channel.lock().use {
                return block(AtomicFile(File(context.noBackupFilesDir, FILE)))
            }
        }
    }

    /**
     * A missing file is silently null; unreadable or corrupt data is logged and also treated as
     * absent.
     */
    private fun readFile(file: AtomicFile): Session? = try {
        file.openRead().use { stream ->
            // One byte beyond the encoded size, so longer files are rejected by decode.
            val data = ByteArray(14)
            var length = 0
            while (length < data.size) {
                val read = stream.read(data, length, data.size - length)
                if (read == -1) {
                    break
                }
                length += read
            }
            // A 13-byte file decodes; a longer one fills all 14 bytes and decode returns null.
            decode(data.copyOf(length))
        }
    } catch (_: FileNotFoundException) {
        null
    } catch (e: Exception) {
        Log.w("MonitoringDesiredState", "Ignoring invalid monitoring state", e)
        null
    }

    private fun readAutostart(context: Context): String? =
        context.getSharedPreferences(
            "codes.swistak.batterymonitor_preferences",
            Context.MODE_PRIVATE,
        ).getString("autostart", "auto")

    private fun readLegacy(context: Context, autostart: String?): Boolean {
        val mirrorPreferences = context.getSharedPreferences(
            "sp_store_main",
            Context.MODE_PRIVATE,
        )
        val legacyStore = context.getSharedPreferences("sp_store", Context.MODE_PRIVATE)
        return legacyDesired(
            migrated = mirrorPreferences.getBoolean(
                "service_desired_migrated_to_sp_main",
                false,
            ),
            serviceDesired = mirrorPreferences.getBoolean("serviceDesired", false),
            autostart = autostart,
            legacyStoreDesired = legacyStore.getBoolean("serviceDesired", false),
        )
    }

    /**
     * Once the migrated flag is set, the mirrored value wins; before that, autostart "always" or
     * the old store's flag means true.
     */
    internal fun legacyDesired(
        migrated: Boolean,
        serviceDesired: Boolean,
        autostart: String?,
        legacyStoreDesired: Boolean,
    ): Boolean = if (migrated) {
        serviceDesired
    } else {
        autostart == "always" || legacyStoreDesired
    }

    /**
     * Big-endian layout: 4-byte magic, 4-byte version, 1-byte flag, 4-byte boot count, 13 bytes in
     * all.
     */
    internal fun encode(session: Session): ByteArray {
        val bytes = ByteArrayOutputStream(13)
        DataOutputStream(bytes).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(VERSION)
            out.writeBoolean(session.desired)
            out.writeInt(session.bootCount)
        }
        return bytes.toByteArray()
    }

    internal fun decode(bytes: ByteArray): Session? {
        if (bytes.size != 13) {
            return null
        }
        return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            if (input.readInt() != MAGIC || input.readInt() != VERSION) {
                return null
            }
            // Only 0 or 1 is accepted as the flag; any other byte rejects the record.
            val desired = when (input.readUnsignedByte()) {
                0 -> false
                1 -> true
                else -> return null
            }
            Session(desired, input.readInt())
        }
    }
}
