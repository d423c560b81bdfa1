/*
 * Wraps another CommandExecutor so that commands reach it only through a permission check.
 * Validity needs both the allowed supplier and the delegate to agree. Each run or runRaw call
 * hands PrivilegedAccessKt.whilePrivilegedAccessAllowed a condition that re-reads isValid,
 * together with the delegate call to perform.
 */
package codes.swistak.batterymonitor.privileged;

import codes.swistak.batterymonitor.common.CommandExecutor;

import kotlin.jvm.functions.Function0;

public final class GuardedPrivilegedCommandExecutor implements CommandExecutor {
	public final CommandExecutor delegate;
	public final Function0<Boolean> allowed;

	public GuardedPrivilegedCommandExecutor(CommandExecutor delegate, Function0<Boolean> allowed) {
		this.delegate = delegate;
		this.allowed = allowed;
	}

	public boolean isValid() {
		// allowed is invoked on every check and evaluated first, so the delegate's isValid is not
		// consulted when access is disallowed.
		return (boolean) this.allowed.invoke().booleanValue() && this.delegate.isValid();
	}

	public String run(String command) {
		// The condition is a lambda rather than a precomputed boolean, so isValid is read afresh
		// whenever the helper evaluates it.
		Function0<Boolean> function0 = () -> run$lambda$0(this);
		return (String) PrivilegedAccessKt.whilePrivilegedAccessAllowed(function0, () -> run$lambda$1(this, command));
	}

	public String runRaw(String command) {
		Function0<Boolean> function0 = () -> runRaw$lambda$2(this);
		return (String) PrivilegedAccessKt.whilePrivilegedAccessAllowed(function0, () -> runRaw$lambda$3(this, command));
	}

	private static final boolean run$lambda$0(GuardedPrivilegedCommandExecutor executor) {
		return executor.isValid();
	}

	private static final String run$lambda$1(GuardedPrivilegedCommandExecutor executor, String command) {
		return executor.delegate.run(command);
	}

	private static final boolean runRaw$lambda$2(GuardedPrivilegedCommandExecutor executor) {
		return executor.isValid();
	}

	private static final String runRaw$lambda$3(GuardedPrivilegedCommandExecutor executor, String command) {
		return executor.delegate.runRaw(command);
	}
}
