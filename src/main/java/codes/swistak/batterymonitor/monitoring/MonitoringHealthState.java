/*
 * Holds an immutable pair of heartbeat elapsed times, one for the service and one for the
 * database. Equality is by value, so two states with the same readings compare equal, hash alike
 * and print the same text.
 */
package codes.swistak.batterymonitor.monitoring;

public final class MonitoringHealthState {
    public final long serviceHeartbeatElapsedTime;
    public final long databaseHeartbeatElapsedTime;

    public MonitoringHealthState(long serviceHeartbeatElapsedTime, long databaseHeartbeatElapsedTime) {
        this.serviceHeartbeatElapsedTime = serviceHeartbeatElapsedTime;
        this.databaseHeartbeatElapsedTime = databaseHeartbeatElapsedTime;
    }

    public final long getServiceHeartbeatElapsedTime() {
        return this.serviceHeartbeatElapsedTime;
    }

    public final long getDatabaseHeartbeatElapsedTime() {
        return this.databaseHeartbeatElapsedTime;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MonitoringHealthState)) {
            return false;
        }
        MonitoringHealthState state = (MonitoringHealthState) other;
        // Both fields must match. A difference in the service time alone already makes the states
        // unequal.
        if (this.serviceHeartbeatElapsedTime != state.serviceHeartbeatElapsedTime) {
            return false;
        }
        return this.databaseHeartbeatElapsedTime == state.databaseHeartbeatElapsedTime;
    }

    @Override
    public int hashCode() {
        // The hash folds in the service time first with multiplier 31, using the same two fields
        // as equals. This keeps equal states hashing alike.
        return (Long.hashCode(serviceHeartbeatElapsedTime) * 31) + Long.hashCode(databaseHeartbeatElapsedTime);
    }

    @Override
    public String toString() {
        return "MonitoringHealthState(serviceHeartbeatElapsedTime=" + this.serviceHeartbeatElapsedTime + ", databaseHeartbeatElapsedTime=" + this.databaseHeartbeatElapsedTime + ')';
    }
}
