/*
 * IllegalArgumentException variant that always carries both a message and the exception raised
 * during rollback.
 */
package codes.swistak.batterymonitor.logs;

import java.util.Objects;

public final class LogExportRecoveryException extends IllegalArgumentException {
    public LogExportRecoveryException(String rolledBackMessage, Exception rollbackException) {
        super(rolledBackMessage, rollbackException);
        // Null arguments fail with NullPointerException after the superclass is built.
        Objects.requireNonNull(rolledBackMessage);
        Objects.requireNonNull(rollbackException);
    }
}
