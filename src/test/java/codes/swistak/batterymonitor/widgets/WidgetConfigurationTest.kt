/*
 * Checks the widget configuration value without Android. Its pipe-separated encoding must
 * round-trip through decode, and decode must return null when one field is malformed or out of
 * range. toggleMetric and moveMetric must keep the metric selection between two and four entries,
 * and hand back the very same instance when they refuse a change.
 */
package codes.swistak.batterymonitor.widgets

import codes.swistak.batterymonitor.logs.HistoryMetric
import codes.swistak.batterymonitor.ui.theme.Brightness
import codes.swistak.batterymonitor.ui.theme.ColorSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class WidgetConfigurationTest {
    @Test
    fun encodedConfigurationDecodesToTheSameSettings() {
        val configuration = WidgetConfiguration(
            brightness = Brightness.TrueBlack,
            colorSource = ColorSource.BatteryBlue,
            temperatureUnit = "fahrenheit",
            backgroundOpacityPercent = 0,
            statusExtra = WidgetStatusExtra.NONE,
            tapAction = WidgetTapAction.HISTORY,
            trendHours = 168,
            showYAxisLabels = false,
            trendMetric = HistoryMetric.POWER,
        ).moveMetric(WidgetMetric.TEMPERATURE, 3).toggleMetric(WidgetMetric.VOLTAGE)
        // the swap keeps the middle entries in place, and a deselected metric keeps its slot
        assertEquals(
            listOf(WidgetMetric.REMAINING_CHARGE, WidgetMetric.CURRENT, WidgetMetric.TEMPERATURE),
            configuration.metrics,
        )
        assertEquals(configuration, WidgetConfiguration.decode(configuration.encode()))
        assertEquals(WidgetConfiguration(), WidgetConfiguration.decode(WidgetConfiguration().encode()))
    }

    @Test
    fun malformedOrInvalidEncodingsDecodeToNull() {
        // Each case below starts from the default encoding, split on '|', and replaces one field
        // by its index, so a null result can only come from that field. The second case instead
        // drops the last field, so it checks the field count.
        val fields = WidgetConfiguration().encode().split('|')
        fun with(index: Int, value: String) = fields.toMutableList().also { it[index] = value }.joinToString("|")
        // Every entry is an encoding the decoder must refuse; the encoding is also assertNull's
        // message, so a failing case names itself.
        listOf(
            with(0, "4"),
            fields.dropLast(1).joinToString("|"),
            with(4, "101"),
            with(5, "VOLTAGE,VOLTAGE"),
            with(5, "VOLTAGE"),
            with(6, "LEVEL"),
            with(8, "48"),
            with(9, "yes"),
            with(10, "TEMPERATURE,VOLTAGE,CURRENT,CURRENT"),
        ).forEach { assertNull(it, WidgetConfiguration.decode(it)) }
    }

    @Test
    fun metricSelectionStaysBetweenTwoAndFour() {
        // Deselecting temperature and voltage from the default leaves current and remaining
        // charge, which is the two-metric minimum.
        val two = WidgetConfiguration()
            .toggleMetric(WidgetMetric.TEMPERATURE)
            .toggleMetric(WidgetMetric.VOLTAGE)
        assertEquals(listOf(WidgetMetric.CURRENT, WidgetMetric.REMAINING_CHARGE), two.metrics)
        // At the minimum a deselect is refused, and assertSame demands the same instance back, not
        // an equal copy; the move to position 2 is refused in the same way.
        assertSame(two, two.toggleMetric(WidgetMetric.CURRENT))
        assertSame(two, two.moveMetric(WidgetMetric.CURRENT, 2))
        // Selecting both again reaches the four-metric maximum.
        assertEquals(4, two.toggleMetric(WidgetMetric.TEMPERATURE).toggleMetric(WidgetMetric.VOLTAGE).metrics.size)
    }
}
