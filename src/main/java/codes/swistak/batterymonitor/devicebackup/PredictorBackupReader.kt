/*
 * Reads the predictor state saved on disk, the "predictor" preferences file under the app's data
 * directory, without going through the process's cached preferences. Null when no state of the
 * current version is saved.
 */
package codes.swistak.batterymonitor.devicebackup

import android.util.Xml
import codes.swistak.batterymonitor.monitoring.PredictorStoredState
import java.io.File
import org.xmlpull.v1.XmlPullParser

object PredictorBackupReader {
    fun read(dataDir: File): PredictorStoredState? {
        val file = File(dataDir, "shared_prefs/${PredictorStoredState.PREFERENCES}.xml")
        if (!file.isFile) return null
        // Preference files list each value as <type name="key" value="..."/>.
        val values = mutableMapOf<String, String>()
        file.inputStream().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                parser.getAttributeValue(null, "value")?.let { values[name] = it }
            }
        }
        if (values[PredictorStoredState.KEY_STATE_VERSION]?.toIntOrNull() != PredictorStoredState.STATE_VERSION) return null
        return PredictorStoredState(
            values[PredictorStoredState.KEY_CHARGING_MS]?.toDoubleOrNull() ?: Double.NaN,
            values[PredictorStoredState.KEY_CHARGING_POINTS]?.toIntOrNull() ?: 0,
            values[PredictorStoredState.KEY_DISCHARGING_MS]?.toDoubleOrNull() ?: Double.NaN,
            values[PredictorStoredState.KEY_DISCHARGING_POINTS]?.toIntOrNull() ?: 0,
        )
    }
}
