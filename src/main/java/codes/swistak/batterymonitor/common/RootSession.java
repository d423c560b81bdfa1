/*
 * Models a privileged session with a lifecycle: callers acquire it and check the result, run
 * commands through execute, then release it with close.
 */
package codes.swistak.batterymonitor.common;

public interface RootSession {
    /**
     * Acquires or reuses a privileged session.
     *
     * @return true when the session is usable
     */
    boolean acquire();

    /**
     * Executes a single command in the current session.
     *
     * @param command command to execute
     * @return result of the command
     */
    RootCommandResult execute(String command);

    /** Releases the session. */
    void close();
}
