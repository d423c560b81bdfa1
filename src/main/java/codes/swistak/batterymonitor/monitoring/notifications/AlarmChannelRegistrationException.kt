/*
 * Defines an IllegalStateException subtype that carries a message and an optional cause.
 */
package codes.swistak.batterymonitor.monitoring.notifications

class AlarmChannelRegistrationException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
