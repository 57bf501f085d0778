/*
 * Holds six composable lambdas, each built once into a static field by composableLambdaInstance
 * under a fixed integer key. Five take a RowScope and draw a single Text label; the sixth draws
 * PaymentScreen with a sample OrderInfo. Every lambda follows the same steps: it records source
 * information, asks the composer whether it must run, opens a trace event if tracing is on, draws
 * its content, and closes the trace event. When the composer allows a skip, the lambda jumps to
 * the end of its group instead. Callers reach the lambdas only through the getters on INSTANCE.
 */
package com.evdanex.roadtravel.basiclibrary.payment.ui.screens;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Shared composable lambdas used by PaymentScreen: button labels and the preview content.
 */
public final class ComposableSingletons$PaymentScreenKt {
    /**
     * The lambdas are static fields, so every getter call through this instance returns the same
     * objects, built once when the class loads.
     */
    public static final ComposableSingletons$PaymentScreenKt INSTANCE = new ComposableSingletons$PaymentScreenKt();

    // "Done" button label
    private static Function3<RowScope, Composer, Integer, Unit> doneButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(1413280240,
            false, (Function3<RowScope, Composer, Integer, Unit>) (rowScope, composer, changedBoxed) -> {
        // The change mask arrives boxed as an Integer and is unboxed here, so a null would throw
        // before anything is drawn.
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C298@11745L10:PaymentScreen.kt#r8eh2w");
        // The composer may skip only when bits 0x10 and 0x01 give exactly 16. For example, changed
        // = 16 gives 16 & 0x11 = 16, so the first argument is false and a skip is allowed, while
        // changed = 17 gives 17, which forces the body to run.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            // Start and end are each guarded by their own check, so a trace event is only opened
            // and closed while tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1413280240, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$1413280240.<anonymous> (PaymentScreen.kt:298)");
            }
            // The label is the only real input; every other argument is null, zero or false, and
            // the composer is passed through so the Text joins this group.
            TextKt.Text__4IGK_g("\u5b8c\u6210", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skipping keeps what this group drew last time and moves past it without running the
            // body.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    // "Cancel" button label
    private static Function3<RowScope, Composer, Integer, Unit> cancelButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-1934599074,
            false, (Function3<RowScope, Composer, Integer, Unit>) (rowScope, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C346@13198L10:PaymentScreen.kt#r8eh2w");
        // Uses the same skip rule as the other labels, based on bits 0x10 and 0x01 of the mask.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1934599074, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$-1934599074.<anonymous> (PaymentScreen.kt:346)");
            }
            TextKt.Text__4IGK_g("\u53d6\u6d88", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Skips in the same way as the other labels, keeping the earlier output.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    // "Retry" button label
    private static Function3<RowScope, Composer, Integer, Unit> retryButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(1641709600,
            false, (Function3<RowScope, Composer, Integer, Unit>) (rowScope, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C348@13284L10:PaymentScreen.kt#r8eh2w");
        // Runs or skips under the same rule as the other labels.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1641709600, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$1641709600.<anonymous> (PaymentScreen.kt:348)");
            }
            TextKt.Text__4IGK_g("\u91cd\u8bd5", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    // "Back" button label
    private static Function3<RowScope, Composer, Integer, Unit> backButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-898214484,
            false, (Function3<RowScope, Composer, Integer, Unit>) (rowScope, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C385@14400L10:PaymentScreen.kt#r8eh2w");
        // Runs or skips under the same rule as the other labels.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-898214484, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$-898214484.<anonymous> (PaymentScreen.kt:385)");
            }
            TextKt.Text__4IGK_g("\u8fd4\u56de", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    // "Pay again" button label
    private static Function3<RowScope, Composer, Integer, Unit> payAgainButtonContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-39415570,
            false, (Function3<RowScope, Composer, Integer, Unit>) (rowScope, composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C387@14486L12:PaymentScreen.kt#r8eh2w");
        // Runs or skips under the same rule as the other labels.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-39415570, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$-39415570.<anonymous> (PaymentScreen.kt:387)");
            }
            TextKt.Text__4IGK_g("\u91cd\u65b0\u652f\u4ed8", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 131070);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    // Preview content: payment screen with a sample order
    private static Function2<Composer, Integer, Unit> previewContent = (Function2) ComposableLambdaKt.composableLambdaInstance(383624596,
            false, (Function2<Composer, Integer, Unit>) (composer, changedBoxed) -> {
        int changed = (int) changedBoxed;
        ComposerKt.sourceInformation(composer, "C423@15413L327:PaymentScreen.kt#r8eh2w");
        // This lambda takes no RowScope, so its mask is read with 3 instead of 0x11. For example,
        // changed = 2 gives 2 and allows a skip, while changed = 0 gives 0 and runs the body.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(383624596, changed, -1,
                        "com.evdanex.roadtravel.basiclibrary.payment.ui.screens.ComposableSingletons$PaymentScreenKt.lambda$383624596.<anonymous> (PaymentScreen.kt:423)");
            }
            // Draws the screen with a fixed order id, a title, a description and an amount of
            // 99.99. The other PaymentScreen arguments are passed as null, with the trailing ints
            // 0 and 29.
            PaymentScreenKt.PaymentScreen(null,
                    new OrderInfo("ORDER_123456789", "\u6d4b\u8bd5\u5546\u54c1",
                    "\u8fd9\u662f\u4e00\u4e2a\u6d4b\u8bd5\u5546\u54c1", 99.99), null, null, null, composer, 0, 29);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Getter names carry the key, with an underscore in place of the minus sign: _1934599074
     * returns the lambda keyed -1934599074.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1934599074$app_release() {
        return cancelButtonContent;
    }

    /**
     * Returns the lambda keyed -39415570; the leading underscore again stands for the minus sign.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_39415570$app_release() {
        return payAgainButtonContent;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_898214484$app_release() {
        return backButtonContent;
    }

    /**
     * Keys without an underscore are positive: this returns the lambda keyed 1413280240.
     */
    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1413280240$app_release() {
        return doneButtonContent;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$1641709600$app_release() {
        return retryButtonContent;
    }

    /**
     * The only getter that returns a Function2, since the preview lambda takes no RowScope.
     */
    public final Function2<Composer, Integer, Unit> getLambda$383624596$app_release() {
        return previewContent;
    }
}
