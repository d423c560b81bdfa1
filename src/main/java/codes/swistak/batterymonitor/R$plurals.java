/*
 * Holds integer identifiers for plural string resources as static fields, numbered consecutively
 * from 0x7f0e0000 to 0x7f0e000d in name order. The hour and minute counts come in separate long,
 * medium and short forms, and each form has its own id.
 */
package codes.swistak.batterymonitor;

public abstract class R$plurals
{

    public static int alarms_active_count = 0x7f0e0000;
    public static int charging_diagnostics_snapshot_count = 0x7f0e0001;
    public static int n_days = 0x7f0e0002;
    public static int n_hours = 0x7f0e0003;
    public static int n_hours_long = 0x7f0e0004;
    public static int n_hours_medium = 0x7f0e0005;
    public static int n_hours_short = 0x7f0e0006;
    public static int n_minutes_long = 0x7f0e0007;
    public static int n_minutes_medium = 0x7f0e0008;
    public static int n_minutes_short = 0x7f0e0009;
    public static int notification_status_duration_hours = 0x7f0e000a;
    public static int notification_until_drained_days = 0x7f0e000b;
    public static int notification_until_drained_hours = 0x7f0e000c;
    public static int notification_until_drained_minutes = 0x7f0e000d;
}
