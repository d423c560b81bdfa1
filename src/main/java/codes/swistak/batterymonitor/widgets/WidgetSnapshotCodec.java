/*
 * Converts a WidgetSnapshot to and from a fixed big-endian byte layout. encode writes a version
 * int of 1 and then the fields in a set order, with each nullable field preceded by a boolean
 * presence flag. decode reads them back in exactly that order and rejects anything that does not
 * parse fully or fails a range check. The two methods must change together, because reordering,
 * adding or retyping a field breaks stored data, which decode may then reject.
 */
package codes.swistak.batterymonitor.widgets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;

public final class WidgetSnapshotCodec {
    public static final WidgetSnapshotCodec INSTANCE = new WidgetSnapshotCodec();

    /**
     * Without the optional values the layout is 4 + 4 + 4 + 4 + five 1-byte flags + 1 + 8 + 1 = 31
     * bytes. With all of them present, another 4 + 8 + 8 + 4 + 4 = 28 bytes give 59, well under
     * decode's 128-byte cap.
     */
    public final byte[] encode(WidgetSnapshot snapshot) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        try {
            // Format version
            dataOutputStream.writeInt(1);
            dataOutputStream.writeInt(snapshot.getLevelPercent());
            dataOutputStream.writeInt(snapshot.getStatus());
            dataOutputStream.writeInt(snapshot.getTemperatureTenthsCelsius());
            // Optional values are prefixed with a presence flag
            dataOutputStream.writeBoolean(snapshot.getVoltageMillivolts() != null);
            if (snapshot.getVoltageMillivolts() != null) {
                dataOutputStream.writeInt(snapshot.getVoltageMillivolts().intValue());
            }
            dataOutputStream.writeBoolean(snapshot.getCurrentMicroAmps() != null);
            if (snapshot.getCurrentMicroAmps() != null) {
                dataOutputStream.writeLong(snapshot.getCurrentMicroAmps().longValue());
            }
            dataOutputStream.writeBoolean(snapshot.getRemainingChargeMicroampHours() != null);
            if (snapshot.getRemainingChargeMicroampHours() != null) {
                dataOutputStream.writeLong(snapshot.getRemainingChargeMicroampHours().longValue());
            }
            dataOutputStream.writeBoolean(snapshot.getPredictionMinutes() != null);
            if (snapshot.getPredictionMinutes() != null) {
                dataOutputStream.writeInt(snapshot.getPredictionMinutes().intValue());
            }
            dataOutputStream.writeBoolean(snapshot.getPredictionTarget() != null);
            if (snapshot.getPredictionTarget() != null) {
                dataOutputStream.writeInt(snapshot.getPredictionTarget().intValue());
            }
            dataOutputStream.writeBoolean(snapshot.getTargetReached());
            dataOutputStream.writeLong(snapshot.getObservedAtMillis());
            dataOutputStream.writeBoolean(snapshot.getMonitoringEnabled());
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            CloseableKt.closeFinally(dataOutputStream, e);
            throw e;
        }
        CloseableKt.closeFinally(dataOutputStream, null);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        return bytes;
    }

    public final WidgetSnapshot decode(byte[] bytes) {
        // Oversized input is refused before any parsing. A valid snapshot is at most 59 bytes, so
        // this bounds the work done on a damaged file.
        if (bytes.length > 128) {
            return null;
        }

        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes));

            try {
                // Only format version 1 is accepted; any other leading int returns null.
                if (dataInputStream.readInt() != 1) {
                    return null;
                }

                // Java evaluates arguments left to right, so each flag is read just before its
                // optional value, mirroring encode's order exactly.
                WidgetSnapshot snapshot = new WidgetSnapshot(
                        dataInputStream.readInt(),
                        dataInputStream.readInt(),
                        dataInputStream.readInt(),
                        dataInputStream.readBoolean() ? Integer.valueOf(dataInputStream.readInt()) : null,
                        dataInputStream.readBoolean() ? Long.valueOf(dataInputStream.readLong()) : null,
                        dataInputStream.readBoolean() ? Long.valueOf(dataInputStream.readLong()) : null,
                        dataInputStream.readBoolean() ? Integer.valueOf(dataInputStream.readInt()) : null,
                        dataInputStream.readBoolean() ? Integer.valueOf(dataInputStream.readInt()) : null,
                        dataInputStream.readBoolean(),
                        dataInputStream.readLong(),
                        dataInputStream.readBoolean()
                );

                // Leftover bytes mean the layout did not match, so the data is rejected. Too few
                // bytes throw EOFException instead, which is caught below.
                if (dataInputStream.available() != 0) {
                    return null;
                }

                // The level and prediction target must lie between 0 and 100 inclusive, the
                // observation time must be positive, and prediction minutes must not be negative.
                // For example, a level of 101 or an observedAt of 0 returns null. Status,
                // temperature, voltage and current are not checked.
                boolean validLevel = snapshot.getLevelPercent() >= 0 && snapshot.getLevelPercent() < 101;
                boolean validObservedAt = snapshot.getObservedAtMillis() > 0;
                boolean validPredictionMinutes = snapshot.getPredictionMinutes() == null || snapshot.getPredictionMinutes().intValue() >= 0;
                boolean validPredictionTarget = snapshot.getPredictionTarget() == null ||
                        (snapshot.getPredictionTarget().intValue() >= 0 && snapshot.getPredictionTarget().intValue() < 101);

                if (!validLevel || !validObservedAt || !validPredictionMinutes || !validPredictionTarget) {
                    return null;
                }

                return snapshot;
            } finally {
                CloseableKt.closeFinally(dataInputStream, null);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
