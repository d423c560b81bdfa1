/*
 * Parses a device-data backup JSON document in one streaming pass into a PreparedDeviceDataBackup.
 * read wraps the input in BoundedJsonTokens and walks the top-level object. It streams the logs
 * array into a binary file through readLogs_gIAlu_s and writeRecord, and collects predictor values
 * through readFields and readScalar before handing them to the importers. Problems in logs,
 * lastLogExportTime and predictor are kept as failed Result values. Bad structure, duplicate
 * fields, trailing content or a bad version abort the whole read and delete the log file.
 */
package codes.swistak.batterymonitor.devicebackup;

import android.util.JsonReader;
import android.util.JsonToken;

import codes.swistak.batterymonitor.logs.LogRecord;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONTokener;

public final class DeviceBackupReader {

    public static final DeviceBackupReader INSTANCE = new DeviceBackupReader();
    /**
     * Only these names are read from each history entry; readFields skips any other key in an
     * entry.
     */
    public static final Set<String> logKeys = SetsKt.setOf(
            "status",
            "charge",
            "time",
            "temperature",
            "voltage",
            "currentMicroAmps",
            "remainingChargeMicroampHours"
    );
    /**
     * The backup names known to Version1DeviceDataImporter plus stateVersion, which is read here
     * so it can be passed separately to the version 2 restore.
     */
    public static final Set<String> predictorKeys = SetsKt.plus(
            Version1DeviceDataImporter.INSTANCE.getPredictorPreferenceKeysByBackupKey().keySet(),
            "stateVersion"
    );

    /**
     * Provides the set of BatteryLog JSON field names allowed in a device backup.
     *
     * @return set of allowed log field keys
     */
    public final Set<String> getLogKeys() {
        return logKeys;
    }

    /**
     * Reads a JSON device backup from the given reader, validates and normalizes predictor entries, writes log records to the provided file, and returns a prepared backup object.
     *
     * @param reader the source JSON character stream containing the backup document
     * @param logFile destination file for serialized log records; will be deleted if parsing fails
     * @return a PreparedDeviceDataBackup containing the version and the results for logs, last export time and predictor data
     * @throws IOException if an I/O error occurs while reading the input stream or writing log data
     * @throws JSONException if the input is not valid JSON for the expected backup format
     */
    public final PreparedDeviceDataBackup read(
            @NotNull Reader reader,
            @NotNull File logFile
    ) throws IOException, JSONException {
        // The bounded wrapper sits under JsonReader, so its size and nesting limits cover every
        // character the parser consumes, including values that are later skipped.
        try (JsonReader json = new JsonReader(new BoundedJsonTokens(reader))) {
            json.beginObject();
            // Only the four known top-level names are tracked for duplicates; unknown names may
            // repeat and are skipped.
            Set<String> names = new LinkedHashSet<>();
            // logsFile and predictor stay null when their field is absent or JSON null, while
            // lastExport stays null only when its field is absent.
            Result<PreparedBackupLogs> logsFile = null;
            int version = 0;
            Result<Long> lastExport = null;
            Map<String, Object> predictor = null;
            while (json.hasNext()) {
                String name = json.nextName();
                switch (name) {
                    case "version", "logs", "lastLogExportTime", "predictor" -> {
                        if (!names.add(name)) {
                            throw new IllegalArgumentException("Duplicate device backup field");
                        }
                    }
                }
                switch (name) {
                    case "version" -> {
                        Object value = readScalar(json);
                        // readScalar yields an Integer only for an integral literal that fits in
                        // an int. So 2 gives version 2, while 2.0, a string or an oversized number
                        // leaves 0 and is rejected below.
                        version = value instanceof Integer i ? i : 0;
                    }
                    case "logs" -> {
                        if (json.peek() == JsonToken.NULL) json.nextNull();
                        else {
                            logsFile = readLogs_gIAlu_s(json, logFile);
                        }
                    }
                    case "lastLogExportTime" -> {
                        Object value = readScalar(json);
                        // Failure is assumed first and replaced only for a finite whole number.
                        // For example, 1.5 fails because 1.5 differs from 1, and 1e19 fails
                        // because longValue saturates. A literal parsing to infinity fails the
                        // bound check, and a string or null fails because it is not a Number.
                        lastExport = BackupResults.failure(new IllegalArgumentException("Invalid last log export time"));
                        if (value instanceof Number n && Math.abs(n.doubleValue()) <= Double.MAX_VALUE && n.doubleValue() == n.longValue()) {
                            lastExport = BackupResults.success(Long.valueOf(n.longValue()));
                        }
                    }
                    case "predictor" -> {
                        if (json.peek() == JsonToken.NULL) json.nextNull();
                        else predictor = readFields(json, predictorKeys);
                    }
                    default -> json.skipValue();
                }
            }
            json.endObject();
            // Anything after the top-level object's closing brace, such as a second object,
            // rejects the whole backup.
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Unexpected content after device backup");
            }
            // The version is checked only after the whole document has been read, so the log file
            // may already be written; the catch below deletes it when this throws.
            if (version < 1) {
                throw new IllegalArgumentException("Unsupported device-specific data backup version");
            }
            Result<byte[]> storedPredictor = null;
            if (predictor != null) {
                Result<byte[]> restored;
                try {
                    // Null-valued keys are dropped before the version 1 restore, while
                    // stateVersion is taken from the unfiltered map and may be null.
                    Map<String, Object> present = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> entry : predictor.entrySet()) {
                        if (entry.getValue() != null) {
                            present.put(entry.getKey(), entry.getValue());
                        }
                    }
                    restored = BackupResults.success(Version2DeviceDataImporter.INSTANCE.restorePredictor(
                            Version1DeviceDataImporter.INSTANCE.restorePredictor(present), version, predictor.get("stateVersion")));
                } catch (Throwable e) {
                    restored = BackupResults.failure(e);
                }
                storedPredictor = restored;
            }
            return new PreparedDeviceDataBackup(version, logsFile, lastExport, storedPredictor
            );
        } catch (Exception e) {
            // Every exception leaving the parse removes the log file, whether partly or fully
            // written, before the exception is rethrown.
            logFile.delete();
            throw e;
        }
    }

    /**
     * Parse a JSON array of BatteryLog objects from the given reader and write restored LogRecord entries to the provided log file.
     *
     * The method reads each JSON object into a map, restores LogRecord instances via Version2DeviceDataImporter.restoreLog,
     * and writes each restored record to a binary array file. If any entry restoration fails, processing continues to skip
     * subsequent entries and the first encountered IllegalArgumentException is returned as a failure (and the log file is deleted).
     *
     * @param logFile the file to which restored LogRecord data will be written
     * @return PreparedBackupLogs containing the log file, the count of records written, and the file size on success; otherwise a failure Result whose exception is the first IllegalArgumentException encountered during entry processing
     */
    public final Result<PreparedBackupLogs> readLogs_gIAlu_s(
            @NotNull JsonReader json,
            @NotNull File logFile
    ) throws IOException, JSONException {
        // The reader must be positioned at an array. The output file is created or truncated even
        // when the array is empty, which gives zero records and length 0.
        json.beginArray();
        int records = 0;
        IllegalArgumentException failure = null;
        try (DataOutputStream file = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(logFile), 8192))) {
            while (json.hasNext()) {
                // After the first bad entry the loop keeps consuming and discarding elements, so
                // endArray still succeeds and the top-level parse can continue.
                if (failure == null) {
                    if (json.peek() != JsonToken.BEGIN_OBJECT) {
                        json.skipValue();
                        failure = new IllegalArgumentException("Invalid history record");
                    } else {
                        // Errors from readFields, such as a duplicate key in an entry, are not
                        // caught here; they leave through read, which deletes the file.
                        Map<String, Object> fields = INSTANCE.readFields(json, getLogKeys());
                        LogRecord record;
                        try {
                            record = Version2DeviceDataImporter.INSTANCE.restoreLog(fields);
                        } catch (IllegalArgumentException e) {
                            failure = e;
                            continue;
                        }
                        writeRecord(file, record);
                        records++;
                    }
                } else json.skipValue();
            }
        }
        // The stream is closed by try-with-resources before endArray and before any delete, so
        // buffered bytes are flushed and the length below covers every written record.
        json.endArray();
        if (failure != null) {
            logFile.delete();
            Result<PreparedBackupLogs> logss = BackupResults.failure(failure);
            return logss;
        }
        // Success reports the record count and byte size. For example, two records with every
        // field present give 2 records and 82 bytes.
        Result<PreparedBackupLogs> logss = BackupResults.success(new PreparedBackupLogs(logFile, records, logFile.length()));
        return logss;
    }

    /**
     * Reads a JSON object's key/value pairs from the reader into a map, ignoring keys not present in allowedKeys and rejecting duplicate keys.
     *
     * @param json the JsonReader positioned at the start of a JSON object to read
     * @param allowedKeys the set of field names that should be accepted; keys not in this set are skipped
     * @return a read-only map containing the allowed keys mapped to their scalar values
     * @throws IOException if an I/O error occurs while reading the stream
     * @throws JSONException if the JSON is malformed
     */
    public final Map<String, Object> readFields(
            @NotNull JsonReader json,
            @NotNull Set<String> allowedKeys
    ) throws IOException, JSONException {
        // Values are stored exactly as readScalar returns them, so nested objects, arrays, strings
        // and booleans appear as Unit rather than being rejected.
        Map<String, Object> data = MapsKt.createMapBuilder();
        json.beginObject();
        while (json.hasNext()) {
            String name = json.nextName();
            // Keys outside allowedKeys are skipped without a duplicate check, while a repeated
            // allowed key is passed to m with a duplicate-field message.
            if (allowedKeys.contains(name)) {
                if (data.containsKey(name)) throw new IllegalArgumentException("Duplicate device backup field");
                data.put(name, INSTANCE.readScalar(json));
            } else json.skipValue();
        }
        json.endObject();
        return MapsKt.build(data);
    }

    /**
     * Reads the next JSON token as a scalar value and converts it to a Java object when supported.
     *
     * @param json the JsonReader positioned at the value to read
     * @return a Java object representing the parsed scalar: `null` for JSON null, a parsed number for numeric tokens, or `Unit` for any other, skipped token type
     * @throws IOException if an I/O or parsing error occurs while reading the token
     * @throws JSONException if the token cannot be parsed into a valid JSON value
     */
    public final Object readScalar(
            @NotNull JsonReader json
    ) throws IOException, JSONException {
        JsonToken token = json.peek();
        if (token == null) {
            json.skipValue();
            return Unit.INSTANCE;
        }
        return switch (token) {
            case NULL -> {
                json.nextNull();
                yield null;
            }
            // nextString returns the number's literal text, which JSONTokener turns into an
            // Integer, Long or Double depending on its form, so callers test the resulting type.
            case NUMBER -> new JSONTokener(json.nextString()).nextValue();
            default -> {
                json.skipValue();
                yield Unit.INSTANCE;
            }
        };
    }

    /**
     * Writes one record in a fixed binary layout: a presence byte, then status, charge, time,
     * temperature, voltage, current and remaining charge, with absent values left out entirely.
     */
    public final void writeRecord(
            @NotNull DataOutputStream out,
            @NotNull LogRecord record
    ) throws IOException {
        // Each set bit marks a missing field: bit 0 charge, 1 temperature, 2 voltage, 3 current, 4
        // remaining. A record with no temperature and no remaining charge gives 2 | 16 = 18.
        int missing = 0;
        if (record.getCharge() == null) missing |= 1;
        if (record.getTemperature() == null) missing |= 1 << 1;
        if (record.getVoltage() == null) missing |= 1 << 2;
        if (record.getCurrentMicroAmps() == null) missing |= 1 << 3;
        if (record.getRemainingChargeMicroampHours() == null) missing |= 1 << 4;
        out.writeByte(missing);
        // Status and time are always written, and the other fields follow only when present, in
        // this fixed order. A record with only status and time takes 1 + 4 + 8 = 13 bytes, and a
        // full one takes 41.
        out.writeInt(record.getStatus());
        var charge = record.getCharge();
        if (charge != null) out.writeInt(charge);
        out.writeLong(record.getTime());
        var temperature = record.getTemperature();
        if (temperature != null) out.writeInt(temperature);
        var voltage = record.getVoltage();
        if (voltage != null) out.writeInt(voltage);
        var current = record.getCurrentMicroAmps();
        if (current != null) out.writeLong(current);
        var remaining = record.getRemainingChargeMicroampHours();
        if (remaining != null) out.writeLong(remaining);
    }

}
