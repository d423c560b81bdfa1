/*
 * An IllegalStateException subtype with no fields or constructors of its own; only its type tells
 * it apart.
 */
package codes.swistak.batterymonitor.alarms;

public final class AlarmConflictException extends IllegalStateException {
}
