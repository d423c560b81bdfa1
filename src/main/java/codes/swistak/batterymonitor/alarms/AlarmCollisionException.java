/*
 * Carries the LogicalAlarm that an alarm collided with, so the catcher can inspect the alarm
 * already present.
 */
package codes.swistak.batterymonitor.alarms;

public final class AlarmCollisionException extends IllegalStateException {

    public final LogicalAlarm existing;

    public AlarmCollisionException(LogicalAlarm existing) {
        super();

        // A null existing throws NullPointerException here, so the field is never null.
        existing.getClass();
        this.existing = existing;
    }

    public final LogicalAlarm getExisting() {
        return this.existing;
    }
}
