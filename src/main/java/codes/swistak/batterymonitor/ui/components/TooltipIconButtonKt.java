/*
 * Draws an icon button inside a Material 3 TooltipBox that shows the tooltip text in a plain
 * tooltip below the button. TooltipIconButton builds the change bitmask, resolves the defaults for
 * modifier and enabled, and remembers the tooltip state and position provider. It then hands
 * TooltipBox two composable lambdas: tooltipContent, which wraps tooltipText in a PlainTooltip,
 * and iconButtonContent, which draws the IconButton. A click dismisses the tooltip before onClick
 * runs. The restart scope re-invokes TooltipIconButton with the same arguments when recomposition
 * is needed.
 */
package codes.swistak.batterymonitor.ui.components;

import androidx.compose.material3.IconButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.material3.TooltipAnchorPosition;
import androidx.compose.material3.TooltipDefaults;
import androidx.compose.material3.TooltipKt;
import androidx.compose.material3.TooltipScope;
import androidx.compose.material3.TooltipState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.window.PopupPositionProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public abstract class TooltipIconButtonKt {

    /**
     * Each parameter owns a bit slot in $changed, with masks 6, 48, 384, 3072 and 24576 in
     * argument order, and bit 0 is the force flag. In $default, bit 4 marks a defaulted modifier
     * and bit 8 a defaulted enabled.
     */
    public static final void TooltipIconButton(String tooltip, Function0<Unit> onClick, Modifier modifier, boolean enabled, Function2<? super Composer, ? super Integer, Unit> icon, Composer composer, int $changed, int $default) {
        Composer $composer = composer.startRestartGroup(-110192356);
        int dirty = $changed;
        // A slot is compared against the stored value only when the caller left it at zero. 4
        // records a change and 2 records no change.
        if (($changed & 6) == 0) {
            dirty |= $composer.changed(tooltip) ? 4 : 2;
        }
        if (($changed & 48) == 0) {
            dirty |= $composer.changedInstance(onClick) ? 32 : 16;
        }
        int modifierDefault = $default & 4;
        Modifier currentModifier = modifier;
        if (modifierDefault != 0) {
            // A defaulted parameter gets both bits of its slot set. Its low bit then reads as
            // unchanged in the skip test below, since the default never varies.
            dirty |= 384;
        } else if (($changed & 384) == 0) {
            dirty |= $composer.changed(modifier) ? 256 : 128;
        }
        int enabledDefault = $default & 8;
        boolean currentEnabled = enabled;
        if (enabledDefault != 0) {
            dirty |= 3072;
        } else if (($changed & 3072) == 0) {
            dirty |= $composer.changed(enabled) ? 2048 : 1024;
        }
        if (($changed & 24576) == 0) {
            dirty |= $composer.changedInstance(icon) ? 16384 : 8192;
        }
        // 9363 selects the force bit plus the low bit of each slot, and 9362 is the pattern where
        // every slot reads unchanged (2+16+128+1024+8192). The body is skipped only on an exact
        // match with the force bit clear.
        if ($composer.shouldExecute((dirty & 9363) != 9362, dirty & 1)) {
            // Defaults are applied only when the body runs. The restart call passes $default
            // through, so they are applied again on the next run.
            if (modifierDefault != 0) {
                currentModifier = Modifier.Companion;
            }
            if (enabledDefault != 0) {
                currentEnabled = true;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-110192356, dirty, -1, "codes.swistak.batterymonitor.ui.components.TooltipIconButton (TooltipIconButton.kt:37)");
            }
            // The tooltip state is keyed on the text and enabled flag
            $composer.startMovableGroup(1479334314, $composer.joinKey(tooltip, currentEnabled));
            TooltipState state = TooltipKt.rememberTooltipState(false, false, null, $composer, 0, 7);
            $composer.endMovableGroup();
            PopupPositionProvider positionProvider = TooltipDefaults.INSTANCE.rememberTooltipPositionProvider_Hu5FAss(TooltipAnchorPosition.Companion.getBelow_lOKsHw4(), 0.0f, $composer, 384, 2);
            ComposableLambda tooltipLambda = ComposableLambdaKt.rememberComposableLambda(1638277969, true, (Function3) (tooltipScope, innerComposer, innerChanged) -> tooltipContent(tooltip, (TooltipScope) tooltipScope, (Composer) innerComposer, (Integer) innerChanged), $composer, 54);
            // These effectively final copies exist so the lambdas below can capture the resolved
            // modifier and enabled values.
            Modifier buttonModifier = currentModifier;
            boolean buttonEnabled = currentEnabled;
            Function2 buttonContent = (innerComposer, innerChanged) -> iconButtonContent(state, onClick, buttonModifier, buttonEnabled, icon, (Composer) innerComposer, (Integer) innerChanged);
            // dirty << 9 & 0x380000 moves the enabled slot (mask 3072) into the slot of
            // TooltipBox's seventh argument, so TooltipBox sees the same change status for the
            // enabled value passed there.
            TooltipKt.TooltipBox(positionProvider, tooltipLambda, state, null, null, false, currentEnabled, false, ComposableLambdaKt.rememberComposableLambda(-14375367, true, buttonContent, $composer, 54), $composer, dirty << 9 & 0x380000 | 0x6000030, 184);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // When skipped, the previous output is kept as it was.
            $composer.skipToGroupEnd();
        }
        ScopeUpdateScope recomposeScope = $composer.endRestartGroup();
        if (recomposeScope != null) {
            Modifier finalModifier = currentModifier;
            boolean finalEnabled = currentEnabled;
            // $changed | 1 sets the force flag, so a restart is never skipped by the change test.
            recomposeScope.updateScope((innerComposer, force) -> {
                TooltipIconButton(tooltip, onClick, finalModifier, finalEnabled, icon, innerComposer, RecomposeScopeImplKt.updateChangedFlags($changed | 1), $default);
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * Bit 8 of $changed chooses between an equality check and an identity check on the scope. The
     * body runs unless the force bit is clear and the low bits masked by 19 read as the unchanged
     * pattern 18.
     */
    private static Unit tooltipContent(String tooltip, TooltipScope tooltipScope, Composer composer, int $changed) {
        int dirty = $changed;
        if (($changed & 6) == 0) {
            dirty |= (($changed & 8) == 0 ? composer.changed(tooltipScope) : composer.changedInstance(tooltipScope)) ? 4 : 2;
        }
        if (composer.shouldExecute((dirty & 19) != 18, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1638277969, dirty, -1, "codes.swistak.batterymonitor.ui.components.TooltipIconButton.<anonymous> (TooltipIconButton.kt:41)");
            }
            // dirty & 14 forwards the scope's change slot to PlainTooltip, and every other
            // parameter is left at its default.
            TooltipKt.PlainTooltip_gv3ox5I(tooltipScope, null, null, 0.0f, null, 0L, 0L, 0.0f, 0.0f, ComposableLambdaKt.rememberComposableLambda(1681694243, true, (Function2) (innerComposer, innerChanged) -> tooltipText(tooltip, (Composer) innerComposer, (Integer) innerChanged), composer, 54), composer, dirty & 14 | 0x30000000, 255);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    private static Unit tooltipText(String tooltip, Composer composer, int $changed) {
        // Only the force bit and the first slot are tested. A value of 2 means unchanged, and the
        // text is then not redrawn.
        if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1681694243, $changed, -1, "codes.swistak.batterymonitor.ui.components.TooltipIconButton.<anonymous>.<anonymous> (TooltipIconButton.kt:41)");
            }
            // Apart from the text, every Text parameter takes its default, as the 262142 mask
            // indicates.
            TextKt.Text_Nvy7gAk(tooltip, null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    private static Unit iconButtonContent(TooltipState state, Function0<Unit> onClick, Modifier modifier, boolean enabled, Function2<? super Composer, ? super Integer, Unit> icon, Composer composer, int $changed) {
        if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-14375367, $changed, -1, "codes.swistak.batterymonitor.ui.components.TooltipIconButton.<anonymous> (TooltipIconButton.kt:45)");
            }
            // The click lambda is rebuilt only when the tooltip state or onClick changes.
            // Otherwise IconButton receives the same instance on each recomposition.
            boolean changed = composer.changedInstance(state) | composer.changed(onClick);
            Object rememberedClick = composer.rememberedValue();
            if (changed || rememberedClick == Composer.Companion.getEmpty()) {
                rememberedClick = (Function0) () -> dismissAndClick(state, onClick);
                composer.updateRememberedValue(rememberedClick);
            }
            IconButtonKt.IconButton((Function0) rememberedClick, modifier, enabled, null, null, null, icon, composer, 0, 56);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    // Hides the tooltip before forwarding the click
    private static Unit dismissAndClick(TooltipState state, Function0<Unit> onClick) {
        state.dismiss();
        onClick.invoke();
        return Unit.INSTANCE;
    }
}
