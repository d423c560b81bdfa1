/*
 * Persists the latest widget snapshot as one file in the app's files directory, using AtomicFile
 * and WidgetSnapshotCodec. Both methods are synchronized on the singleton, so within one process a
 * read never overlaps a write. A write either replaces the whole file or leaves the previous one
 * in place.
 */
package codes.swistak.batterymonitor.widgets;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class WidgetSnapshotStore {
    public static final WidgetSnapshotStore INSTANCE = new WidgetSnapshotStore();

    public final AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), "widget_snapshot.bin"));
    }

    public final synchronized WidgetSnapshot read(Context context) {
        // A missing file, an I/O error and bytes the codec rejects all give null, so callers
        // cannot tell an absent snapshot from a damaged one.
        try {
            FileInputStream fileInputStream = file(context).openRead();
            try {
                return WidgetSnapshotCodec.INSTANCE.decode(ByteStreamsKt.readBytes(fileInputStream));
            } finally {
                CloseableKt.closeFinally(fileInputStream, null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public final synchronized boolean write(Context context, WidgetSnapshot snapshot) {
        AtomicFile atomicFile = file(context);
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = atomicFile.startWrite();
        } catch (Exception e) {
            Log.w("WidgetSnapshot", "Unable to open snapshot", e);
            return false;
        }

        try {
            fileOutputStream.write(WidgetSnapshotCodec.INSTANCE.encode(snapshot));
            atomicFile.finishWrite(fileOutputStream);
            return true;
        } catch (Exception e) {
            // failWrite discards the partial new file, so the previous snapshot stays readable.
            atomicFile.failWrite(fileOutputStream);
            Log.w("WidgetSnapshot", "Unable to save snapshot", e);
            return false;
        }
    }
}
