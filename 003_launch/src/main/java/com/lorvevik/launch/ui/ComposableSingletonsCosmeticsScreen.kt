/*
 * Holds fixed Turkish UI labels as composable lambdas in object fields. Each is built once, when
 * the object initializes, and can be handed to screens as ready-made slot content. The receiver
 * type sets where each one fits: plain lambdas go in any no-argument slot, LazyItemScope ones go
 * in a lazy list, and RowScope ones go in row-based content.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$CosmeticsScreenKt` {
    internal val collectionTitle: @Composable () -> Unit = {
        Text("Kozmetik koleksiyonu")
    }

    internal val localAccessoriesTitle: @Composable () -> Unit = {
        Text("Yerel aksesuarlar")
    }

    /**
     * Because its receiver is LazyItemScope, it can only be emitted as a lazy list item, where it
     * shows a no-matching-cosmetics message.
     */
    internal val noMatchesHint: @Composable LazyItemScope.() -> Unit = {
        Text("Bu filtrelerle eşleşen kozmetik yok.")
    }

    internal val claimFreeLabel: @Composable RowScope.() -> Unit = {
        Text("Ücretsiz ekle")
    }

    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    /**
     * These three receiverless labels read as filter choices: all, favourites and owned.
     */
    internal val allLabel: @Composable () -> Unit = {
        Text("Tümü")
    }

    internal val favoritesLabel: @Composable () -> Unit = {
        Text("Favoriler")
    }

    internal val ownedLabel: @Composable () -> Unit = {
        Text("Sahip olduklarım")
    }

    internal val buyLabel: @Composable RowScope.() -> Unit = {
        Text("Satın al")
    }

    internal val cancelBuyLabel: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }
}
