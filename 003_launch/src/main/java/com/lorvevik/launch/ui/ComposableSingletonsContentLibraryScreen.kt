/*
 * Holds the reusable composable contents for the content library screen: a loading bar, button
 * labels, a no-results message and a delete-confirmation title. Each is a lambda stored once, so
 * callers hand over the same instance on every recomposition. The receiver type decides where each
 * one fits: RowScope suits button-style content slots and LazyItemScope suits lazy list items.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared, capture-free composable contents used by the content library screen.
internal object `ComposableSingletons$ContentLibraryScreenKt` {
    /**
     * No progress value is passed, so the bar is indeterminate and spans the item's full width.
     */
    internal val loadingBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val searchLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Ara",
        )
    }

    /**
     * Same label text as libraryRetryLabel, but kept as a separate instance.
     */
    internal val searchRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Tekrar dene",
        )
    }

    internal val showMoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Daha fazla göster",
        )
    }

    /**
     * The message is fixed text with no parameters.
     */
    internal val noResultsHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Minecraft 1.21.11 için sonuç bulunamadı.",
        )
    }

    internal val libraryRetryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Tekrar dene",
        )
    }

    /**
     * Has no receiver, unlike the others, so it fits slots that take a plain composable, such as a
     * dialog title.
     */
    internal val deleteTitle: @Composable () -> Unit = {
        Text(
            "Kütüphaneden silinsin mi?",
        )
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Sil",
        )
    }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            "İptal",
        )
    }
}
