/*
 * Serves charging-limit state to other processes through this provider's call method, and its
 * companion gives clients a read helper plus Bundle encoding and decoding of ChargingLimitState.
 * onCreate posts its setup to the main looper: it initializes PrivilegedAccess, copies the
 * preference into PrivilegedAccess.isEnabled, sets ready, and then notifies observers of the
 * provider URI whenever the preference or the access state changes. Until ready is set, call
 * answers with an unavailable state and does not touch the reader. Reads are refused on the main
 * thread, both here and in the client helper.
 */
package codes.swistak.batterymonitor.monitoring.charginglimit

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import codes.swistak.batterymonitor.privileged.PrivilegedAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop

class ChargingLimitContentProvider : ContentProvider() {
    @Volatile
    private var ready = false
    private val preferences: SharedPreferences by lazy { requireNotNull(context).getSharedPreferences("codes.swistak.batterymonitor_preferences", Context.MODE_PRIVATE) }
    /**
     * The privileged check is passed as a lambda, so it is evaluated whenever the reader invokes
     * it rather than once when the reader is built.
     */
    private val reader: DeviceChargingLimitProvider by lazy { DeviceChargingLimitProvider(requireNotNull(context)) { preferences.getBoolean("use_privileged_access", false) && PrivilegedAccess.isEnabled } }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps
     * collection on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // A null key means the preferences were cleared
        if (key == null || key == "use_privileged_access") { syncAccess(); notifyAccessChanged() }
    }

    override fun onCreate(): Boolean {
        // Order matters here: the listener is registered before syncAccess so no preference change
        // is missed, and syncAccess runs before ready so the first served read already sees the
        // stored preference.
        Handler(Looper.getMainLooper()).post {
            PrivilegedAccess.initialize(requireNotNull(context))
            preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
            syncAccess()
            ready = true
            // drop(1) skips the first emission, because the notifyAccessChanged call on the next
            // line already covers the initial state.
            scope.launch { PrivilegedAccess.accessChanges.drop(1).collect { notifyAccessChanged() } }
            notifyAccessChanged()
        }
        return true
    }

    private fun syncAccess() { PrivilegedAccess.isEnabled = preferences.getBoolean("use_privileged_access", false) }
    private fun notifyAccessChanged() { requireNotNull(context).contentResolver.notifyChange(uri(requireNotNull(context)), null) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        require(method == "read") { "Unknown charging-limit operation" }
        // Any call made on the main thread fails with IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "Charging-limit reads require a worker" }
        return if (ready) reader.readState().toBundle() else unavailable().toBundle()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

    companion object {
        fun uri(context: Context): Uri = Uri.parse("content://${context.packageName}.charging-limit")
        fun read(context: Context): ChargingLimitState {
            check(Looper.myLooper() != Looper.getMainLooper()) { "Charging-limit reads require a worker" }
            return try {
                // Each of these cases yields unavailable(): a null client when no provider is
                // found, a null Bundle, and any exception thrown, including one raised when the
                // unstable client's provider dies. use closes the client afterwards.
                context.contentResolver.acquireUnstableContentProviderClient(uri(context))?.use { it.call("read", null, null).fromBundle() } ?: unavailable()
            } catch (_: Exception) { unavailable() }
        }
        fun unavailable() = ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.READ_FAILED)
        // The variant is encoded by which key is present: "unavailable", "noFixed", or neither for
        // Fixed.
        fun ChargingLimitState.toBundle() = Bundle().apply {
            when (this@toBundle) {
                is ChargingLimitState.Fixed -> { putInt("configured", configuredPercent); putInt("effective", effectivePercent); putString("evidence", evidence.kind.name); putStringArray("sources", evidence.sources.map { it.name }.toTypedArray()) }
                is ChargingLimitState.NoFixedLimit -> { putString("noFixed", kind.name); putString("evidence", evidence.kind.name); putStringArray("sources", evidence.sources.map { it.name }.toTypedArray()) }
                is ChargingLimitState.Unavailable -> { putString("unavailable", reason.name); putString("adapter", adapterId); putString("detail", detail) }
            }
        }
        fun Bundle?.fromBundle(): ChargingLimitState {
            this ?: return unavailable()
            // The unavailable case is checked first because that Bundle has no evidence keys. An
            // unknown enum name makes valueOf throw, and read then catches it.
            getString("unavailable")?.let { return ChargingLimitState.Unavailable(ChargingLimitUnavailableReason.valueOf(it), getString("adapter"), getString("detail")) }
            val evidence = ChargingLimitEvidence(ChargingLimitEvidenceKind.valueOf(requireNotNull(getString("evidence"))), requireNotNull(getStringArray("sources")).map { ReadSource.valueOf(it) }.toSet())
            getString("noFixed")?.let { return ChargingLimitState.NoFixedLimit(NoFixedLimitKind.valueOf(it), evidence) }
            // getInt returns 0 for a missing key, and a Fixed state that fails isValid becomes
            // unavailable().
            return ChargingLimitState.Fixed(getInt("configured"), getInt("effective"), evidence).takeIf { it.isValid } ?: unavailable()
        }
    }
}
