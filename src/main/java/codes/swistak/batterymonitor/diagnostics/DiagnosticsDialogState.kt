/*
 * Holds Compose-observable state for the diagnostics dialogs: which dialog is open, the chosen
 * condition index from 0 to 4, and whether a capture is running.
 */
package codes.swistak.batterymonitor.diagnostics

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import codes.swistak.batterymonitor.monitoring.charginglimit.ChargingDiagnosticCondition

class DiagnosticsDialogState {
	var dialog by mutableStateOf<DiagnosticsDialog?>(null)
	var selectedCondition by mutableStateOf<Int?>(null)
	var capturing by mutableStateOf(false)

	/**
	 * An unknown name closes the dialog, and a selection outside 0 to 4 is cleared.
	 */
	fun restore(name: String?, selection: Int?) {
		dialog = DiagnosticsDialog.entries.find { it.name == name }
		selectedCondition = selection?.takeIf { it in 0..4 }
	}

	fun open(value: DiagnosticsDialog) {
		// A dialog that is already showing is never replaced.
		if (dialog != null) return
		selectedCondition = null
		dialog = value
	}

	fun dismiss() {
		dialog = null
	}

	fun confirmCondition(): ChargingDiagnosticCondition? {
		if (dialog != DiagnosticsDialog.CHARGING_CONDITION) return null
		return when (selectedCondition) {
			0 -> ChargingDiagnosticCondition.Off
			// Index 1 switches to the fixed-limit dialog without dismissing, so it returns null; a
			// null selection also returns null and keeps the dialog open.
			1 -> {
				dialog = DiagnosticsDialog.FIXED_CHARGING_LIMIT
				null
			}
			2 -> ChargingDiagnosticCondition.Adaptive
			3 -> ChargingDiagnosticCondition.Scheduled
			4 -> ChargingDiagnosticCondition.Other
			else -> null
		}?.also {
			dismiss()
		}
	}

	/**
	 * Returns false while a capture is already running, so no second capture starts.
	 */
	fun beginCapture(): Boolean {
		if (capturing) return false
		capturing = true
		return true
	}

	fun finishCapture() {
		capturing = false
	}
}
