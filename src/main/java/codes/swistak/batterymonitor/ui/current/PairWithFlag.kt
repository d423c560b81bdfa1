/*
 * Infix helper: value pairWithFlag true yields Pair(value, true).
 */
package codes.swistak.batterymonitor.ui.current

private infix fun <A> A.pairWithFlag(flag: Boolean): Pair<A, Boolean> = this to flag
