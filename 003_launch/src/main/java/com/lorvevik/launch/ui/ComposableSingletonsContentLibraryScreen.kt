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
    internal val `lambda$-1180008139`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }

    internal val `lambda$1920419825`: @Composable RowScope.() -> Unit = {
        Text(
            "Ara",
        )
    }

    /**
     * Same label text as the value at 42, but kept as a separate instance.
     */
    internal val `lambda$-1086469998`: @Composable RowScope.() -> Unit = {
        Text(
            "Tekrar dene",
        )
    }

    internal val `lambda$-1768004869`: @Composable RowScope.() -> Unit = {
        Text(
            "Daha fazla göster",
        )
    }

    /**
     * The message is fixed text with no parameters.
     */
    internal val `lambda$1597396396`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Minecraft 1.21.11 için sonuç bulunamadı.",
        )
    }

    internal val `lambda$189879925`: @Composable RowScope.() -> Unit = {
        Text(
            "Tekrar dene",
        )
    }

    /**
     * Has no receiver, unlike the others, so it fits slots that take a plain composable, such as a
     * dialog title.
     */
    internal val `lambda$-2027387849`: @Composable () -> Unit = {
        Text(
            "Kütüphaneden silinsin mi?",
        )
    }

    internal val `lambda$554952527`: @Composable RowScope.() -> Unit = {
        Text(
            "Sil",
        )
    }

    internal val `lambda$1347911970`: @Composable RowScope.() -> Unit = {
        Text(
            "İptal",
        )
    }
}
