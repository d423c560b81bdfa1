/*
 * Shows a dialog for editing one whole number within min..max on a step grid, written and read in
 * the device's first configured locale. The field's text is the only editable state, and
 * parseLocalizedInt re-checks it on every recomposition. Its result drives both the confirm action
 * and the error display. onConfirm receives only a value that passed every check, whether
 * triggered by the button or the keyboard's Done key.
 */
package codes.swistak.batterymonitor.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import codes.swistak.batterymonitor.ui.theme.BatterySpacing
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParsePosition
import java.util.Locale

@Composable
fun NumericValueDialog(
    title: String,
    unit: String,
    value: Int,
    min: Int,
    max: Int,
    step: Int,
    confirmText: String,
    dismissText: String,
    errorText: (NumericInputError) -> String,
    onConfirm: (Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    header: String? = null,
    label: String = title,
    supportingText: String? = null,
) {
    val locale = LocalConfiguration.current.locales[0]
    // Grouping is turned off so the initial text, such as 1500 rather than 1,500, is something
    // parseLocalizedInt accepts, since its parser also disables grouping.
    val integerFormat = NumberFormat.getIntegerInstance(locale).apply {
        isGroupingUsed = false
    }
    // Keying on value and locale tag resets the text to the newly formatted value whenever either
    // changes. Otherwise the saved text survives recreation of the composition.
    var text by rememberSaveable(value, locale.toLanguageTag()) {
        mutableStateOf(integerFormat.format(value))
    }
    // Recomputed from the current text on each recomposition, so parsedValue is non-null only
    // while the input is fully valid.
    val parseResult = parseLocalizedInt(text, locale, min, max, step)
    val parsedValue = (parseResult as? NumericInputResult.Valid)?.value
    // When this returns false, no dialog is drawn, although the text state above has already been
    // remembered.
    if (!applicationDialogsAllowed()) return
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.imePadding(),
        confirmButton = {
            TextButton(
                enabled = parsedValue != null,
                onClick = { parsedValue?.let(onConfirm) },
            ) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissText) }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(BatterySpacing.sm),
            ) {
                // A blank header is treated the same as a missing one.
                header?.takeIf { it.isNotBlank() }?.let { Text(it) }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(label) },
                    suffix = if (unit.isNotEmpty()) {
                        { Text(unit) }
                    } else {
                        // A null suffix leaves the slot empty instead of showing an empty text.
                        null
                    },
                    supportingText = {
                        when {
                            // A caller-supplied supporting text takes priority, so the error
                            // message is hidden then, though isError still marks the field.
                            supportingText != null -> Text(supportingText)
                            parseResult is NumericInputResult.Error -> Text(errorText(parseResult.reason))
                        }
                    },
                    isError = parseResult is NumericInputResult.Error,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { parsedValue?.let(onConfirm) },
                    ),
                    singleLine = true,
                )
            }
        },
        properties = DialogProperties(decorFitsSystemWindows = false),
    )
}

fun parseLocalizedInt(
    rawInput: String,
    locale: Locale,
    min: Int,
    max: Int,
    step: Int,
): NumericInputResult {
    // Throws IllegalArgumentException if the range is inverted or the step is not positive.
    require(min <= max && step > 0)
    val input = rawInput.trim()
    if (input.isEmpty()) return NumericInputResult.Error(NumericInputError.Empty)

    val format = NumberFormat.getNumberInstance(locale) as DecimalFormat
    format.isParseBigDecimal = true
    format.isGroupingUsed = false
    // Only whole numbers are accepted, so any decimal separator makes the input invalid.
    val decimalSeparator = format.decimalFormatSymbols.decimalSeparator
    // In a comma-decimal locale, for example, "12,0" is rejected here before parsing starts.
    if (decimalSeparator.toString() in input) {
        return NumericInputResult.Error(NumericInputError.Invalid)
    }

    val position = ParsePosition(0)
    // Parsing into BigDecimal keeps large inputs exact instead of rounding them through a double.
    val parsed = format.parse(input, position) as? BigDecimal
        ?: return NumericInputResult.Error(NumericInputError.Invalid)
    // Rejects trailing text. For "12abc", parsing stops at index 2, which is not 5.
    if (position.index != input.length) return NumericInputResult.Error(NumericInputError.Invalid)
    val value = try {
        // Inputs outside the Int range, such as 3000000000, end up as Invalid rather than
        // OutOfRange.
        parsed.intValueExact()
    } catch (_: ArithmeticException) {
        return NumericInputResult.Error(NumericInputError.Invalid)
    }
    // The range is checked before the step, so a value that is both out of range and off-grid
    // reports OutOfRange.
    if (value !in min..max) return NumericInputResult.Error(NumericInputError.OutOfRange)
    // Widening to Long keeps value - min from overflowing, for example when min is Int.MIN_VALUE.
    // With min 10 and step 5, 23 gives 13 % 5 = 3, which is WrongStep, while 25 gives 0.
    if ((value.toLong() - min) % step != 0L) {
        return NumericInputResult.Error(NumericInputError.WrongStep)
    }
    return NumericInputResult.Valid(value)
}
