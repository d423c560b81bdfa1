/*
 * Holds integer identifiers for view ids as static int fields, so code can find a view by a
 * constant rather than by name. The values rise in name order but leave gaps, for example from
 * battery_level_view at 0x7f090045 to circle_widget_image_view at 0x7f09004f.
 */
package codes.swistak.batterymonitor;

public abstract class R$id
{

    public static int battery_level_view = 0x7f090045;
    public static int circle_widget_image_view = 0x7f09004f;
    public static int fully_charged = 0x7f090065;
    public static int level = 0x7f090075;
    public static int section_container = 0x7f09009e;
    public static int time_remaining = 0x7f0900c2;
    public static int until_what = 0x7f0900cb;
    /**
     * From widget_age at 0x7f0900d5 through widget_trend_summary at 0x7f0900ef, the widget_ ids
     * run without a gap, one per field.
     */
    public static int widget_age = 0x7f0900d5;
    public static int widget_battery_cell = 0x7f0900d6;
    public static int widget_body = 0x7f0900d7;
    public static int widget_border = 0x7f0900d8;
    public static int widget_chart = 0x7f0900d9;
    public static int widget_content = 0x7f0900da;
    public static int widget_customize = 0x7f0900db;
    public static int widget_extra = 0x7f0900dc;
    public static int widget_family_icon = 0x7f0900dd;
    public static int widget_header = 0x7f0900de;
    public static int widget_layout = 0x7f0900df;
    public static int widget_level = 0x7f0900e0;
    /**
     * The four measurement row ids follow name order, not row position, so fourth_row (0x7f0900e2)
     * sits between first_row and second_row, and stepping from first_row by one reaches fourth_row
     * rather than second_row.
     */
    public static int widget_measurement_first_row = 0x7f0900e1;
    public static int widget_measurement_fourth_row = 0x7f0900e2;
    public static int widget_measurement_second_row = 0x7f0900e3;
    public static int widget_measurement_third_row = 0x7f0900e4;
    public static int widget_metric_cell = 0x7f0900e5;
    public static int widget_metric_label = 0x7f0900e6;
    public static int widget_metric_value = 0x7f0900e7;
    public static int widget_prediction = 0x7f0900e8;
    public static int widget_preview_chart_time_axis = 0x7f0900e9;
    public static int widget_preview_chart_y_axis = 0x7f0900ea;
    public static int widget_root = 0x7f0900eb;
    public static int widget_status = 0x7f0900ec;
    public static int widget_surface = 0x7f0900ed;
    public static int widget_title = 0x7f0900ee;
    public static int widget_trend_summary = 0x7f0900ef;
}
