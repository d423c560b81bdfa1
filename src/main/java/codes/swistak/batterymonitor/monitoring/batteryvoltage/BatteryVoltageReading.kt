/*
 * Holds one battery voltage reading in millivolts, together with its source and a detail string,
 * and compares readings by value across all three fields.
 */
package codes.swistak.batterymonitor.monitoring.batteryvoltage

internal class BatteryVoltageReading(
    val millivolts: Int,
    val source: BatteryVoltageSource,
    val sourceDetail: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BatteryVoltageReading) return false

        if (millivolts != other.millivolts) return false
        if (source != other.source) return false
        if (sourceDetail != other.sourceDetail) return false

        return true
    }

    /**
     * Folds the fields in the same order that equals compares them, so readings that are equal
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = millivolts.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + sourceDetail.hashCode()
        return result
    }

    override fun toString(): String {
        return "BatteryVoltageReading(" +
            "millivolts=$millivolts, source=$source, sourceDetail=$sourceDetail" +
            ")"
    }

}
