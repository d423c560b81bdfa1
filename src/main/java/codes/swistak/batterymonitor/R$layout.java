/*
 * Holds integer identifiers for layout resources as static fields. The ids run consecutively from
 * 0x7f0c001c, skip 0x7f0c0020 after compose_section_container, and then jump to 0x7f0c002f. Most
 * layouts come in a content or widget form paired with a _preview form.
 */
package codes.swistak.batterymonitor;

public abstract class R$layout
{

    public static int battery_widget = 0x7f0c001c;
    public static int circle_app_widget = 0x7f0c001d;
    public static int circle_widget_preview = 0x7f0c001e;
    public static int compose_section_container = 0x7f0c001f;
    public static int full_app_widget = 0x7f0c0021;
    public static int full_widget_preview = 0x7f0c0022;
    public static int widget_measurement_compact_item = 0x7f0c002f;
    public static int widget_measurement_item = 0x7f0c0030;
    public static int widget_measurements_content = 0x7f0c0031;
    public static int widget_measurements_preview = 0x7f0c0032;
    public static int widget_status_content = 0x7f0c0033;
    public static int widget_status_preview = 0x7f0c0034;
    public static int widget_trend_content = 0x7f0c0035;
    public static int widget_trend_preview = 0x7f0c0036;
}
