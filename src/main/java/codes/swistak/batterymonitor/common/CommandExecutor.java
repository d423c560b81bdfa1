/*
 * Runs shell commands given as strings and returns their output. Implementers must supply run,
 * while runRaw and isValid fall back to defaults unless overridden.
 */
package codes.swistak.batterymonitor.common;

import org.jetbrains.annotations.NotNull;

/**
 * Abstraction over shell command execution.
 */
public interface CommandExecutor {
    /**
     * Executes the provided {@code command}.
     *
     * @param command command to execute
     * @return output of the command
     */
    String run(String command);

    /** Executes an already quoted command; by default this delegates to {@link #run(String)}. */
    default String runRaw(@NotNull String command) {
        return run(command);
    }

    /**
     * Indicates whether the executor is currently usable.
     *
     * @return {@code true} if commands can be executed successfully, {@code false} otherwise
     */
    default boolean isValid() {
        // An implementation that does not override this is always reported usable.
        return true;
    }
}
