/*
 * Holds the app's fixed spacing scale as Dp values, stored as raw floats, with a singleton whose
 * getters return the same static fields.
 */
package codes.swistak.batterymonitor.ui.theme;

import androidx.compose.ui.unit.Dp;

public final class BatterySpacing {
    public static final BatterySpacing INSTANCE = new BatterySpacing();

    /**
     * The steps run 4, 8, 12, 16, 20, 24, 32 and 48 dp. Callers get dp units, not pixels, so the
     * density conversion happens wherever a value is used.
     */
    public static final float xs = Dp.constructor_impl(4);
    public static final float sm = Dp.constructor_impl(8);
    public static final float md = Dp.constructor_impl(12);
    public static final float normal = Dp.constructor_impl(16);
    public static final float content = Dp.constructor_impl(20);
    public static final float lg = Dp.constructor_impl(24);
    public static final float xl = Dp.constructor_impl(32);
    public static final float touch = Dp.constructor_impl(48);

    /**
     * Each getter only returns its static field, so changing a value above changes both ways of
     * reading it.
     */
    public final float getXs_D9Ej5fM() {
        return xs;
    }

    public final float getSm_D9Ej5fM() {
        return sm;
    }

    public final float getMd_D9Ej5fM() {
        return md;
    }

    public final float getNormal_D9Ej5fM() {
        return normal;
    }

    public final float getContent_D9Ej5fM() {
        return content;
    }

    public final float getLg_D9Ej5fM() {
        return lg;
    }

    public final float getXl_D9Ej5fM() {
        return xl;
    }

    public final float getTouch_D9Ej5fM() {
        return touch;
    }
}
