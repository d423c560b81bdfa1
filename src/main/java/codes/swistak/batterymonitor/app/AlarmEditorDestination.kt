/*
 * Where navigation goes once the alarm editor is left: a section of the main activity, or the
 * extras of an intent that arrived while the editor was open.
 */
package codes.swistak.batterymonitor.app

enum class AlarmEditorDestination {
    SECTION,
    INTENT,
}
