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
    internal val `lambda$170965298`: @Composable () -> Unit = {
        Text("Kozmetik koleksiyonu")
    }

    internal val `lambda$_946014231`: @Composable () -> Unit = {
        Text("Yerel aksesuarlar")
    }

    /**
     * Because its receiver is LazyItemScope, it can only be emitted as a lazy list item, where it
     * shows a no-matching-cosmetics message.
     */
    internal val `lambda$_1666640803`: @Composable LazyItemScope.() -> Unit = {
        Text("Bu filtrelerle eşleşen kozmetik yok.")
    }

    internal val `lambda$_1400724547`: @Composable RowScope.() -> Unit = {
        Text("Ücretsiz ekle")
    }

    internal val `lambda$_311318923`: @Composable RowScope.() -> Unit = {
        Text("Yenile")
    }

    /**
     * These three receiverless labels read as filter choices: all, favourites and owned.
     */
    internal val `lambda$_893421029`: @Composable () -> Unit = {
        Text("Tümü")
    }

    internal val `lambda$_1199055558`: @Composable () -> Unit = {
        Text("Favoriler")
    }

    internal val `lambda$_2053697729`: @Composable () -> Unit = {
        Text("Sahip olduklarım")
    }

    internal val `lambda$205505859`: @Composable RowScope.() -> Unit = {
        Text("Satın al")
    }

    internal val `lambda$1000291472`: @Composable RowScope.() -> Unit = {
        Text("Vazgeç")
    }
}
