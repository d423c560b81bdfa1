/*
 * Mutable holder pairing a ChartState with a ComposeMarker. Both fields are public and start null
 * until set, and the accessors add no checks.
 */
package com.github.mikephil.charting.compose;

public final class ChartSlot {
    public ChartState state;
    public ComposeMarker marker;

    public final ChartState getState() {
        return state;
    }

    public final void setState(final ChartState newState) {
        state = newState;
    }

    public final ComposeMarker getMarker() {
        return marker;
    }

    public final void setMarker(final ComposeMarker newMarker) {
        marker = newMarker;
    }

}
