/*
 * Holds integer identifiers for four theme styles, numbered consecutively from 0x7f110162.
 */
package codes.swistak.batterymonitor;

public abstract class R$style
{

    public static int bi_compose_theme = 0x7f110162;
    public static int bi_help_theme = 0x7f110163;
    public static int bi_main_theme = 0x7f110164;
    public static int bi_settings_theme = 0x7f110165;
}
