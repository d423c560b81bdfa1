/*
 * Holds integer identifiers for color resources as static fields, so callers can name a color by a
 * constant. The values rise with the names in ASCII order, so helpWindowBackground comes before
 * help_accent, but they are not consecutive: for example, accent is 0x7f060019 and button_color is
 * 0x7f060028.
 */
package codes.swistak.batterymonitor;

public abstract class R$color
{

    public static int accent = 0x7f060019;
    public static int button_color = 0x7f060028;
    public static int dc_bright_light_blue = 0x7f06002d;
    public static int dc_dark_blueviolet = 0x7f06002e;
    public static int dc_light2_blue = 0x7f06002f;
    public static int dc_lighter_blue = 0x7f060030;
    public static int dc_sat_light_blue = 0x7f060031;
    public static int helpWindowBackground = 0x7f06003a;
    public static int help_accent = 0x7f06003b;
    public static int primary_text = 0x7f060050;
    public static int secondary_text = 0x7f060057;
    public static int settings_accent = 0x7f06005c;
    public static int status_bar = 0x7f06005d;
    public static int widgetTextColor = 0x7f060068;
    public static int windowBackground = 0x7f060069;
}
