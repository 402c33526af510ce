/*
 * Holds fixed, shared composable lambdas that each draw one text label for a wardrobe slot screen,
 * so they are created once and reused instead of rebuilt on every recomposition. The RowScope ones
 * fit row content slots; the others take no receiver.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The opt-in allows the internal composableLambdaInstance call, and the suppression covers the
 * unchecked casts to the function types.
 */
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$WardrobeSlotsScreenKt` {
    /**
     * The first argument is the lambda's key. The cast
     * exposes the RowScope, Composer, Int arity that row content slots call.
     */
    internal val importPngLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        646632287, false,
        @Composable { _: RowScope ->
            Text(text = "PNG içe aktar")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val clearSlotLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1291251316, false,
        @Composable { _: RowScope ->
            Text(text = "Yuvayı boşalt")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Has no RowScope receiver, so it casts to Function2 instead of Function3.
     */
    internal val favoritesOnlyLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1116050579, false,
        @Composable {
            Text(text = "Yalnız favoriler")
        },
    ) as Function2<Composer, Int, Unit>

    internal val cancelClearLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1979869842, false,
        @Composable { _: RowScope ->
            Text(text = "Vazgeç")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val confirmClearLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2128536481, false,
        @Composable { _: RowScope ->
            Text(text = "Yuvayı boşalt")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val clearSlotTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -661554759, false,
        @Composable {
            // Asks whether the skin in the slot should be removed.
            Text(text = "Yuvadaki skin kaldırılsın mı?")
        },
    ) as Function2<Composer, Int, Unit>

    internal val clearSlotMessage: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1022014470, false,
        @Composable {
            // Tells the user that only the wardrobe copy is deleted and that the imported source
            // file stays on the device.
            Text(text = "Gardıroptaki kopya silinir. İçe aktardığın kaynak dosya cihazında kalır.")
        },
    ) as Function2<Composer, Int, Unit>
}
