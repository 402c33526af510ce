/*
 * Holds fixed text labels as shared top-level composables for reuse.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val appearanceRetryLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Yeniden dene")
}

/**
 * Unlike the other two, it has no RowScope receiver, so it fits slots outside a row.
 */
val appearanceSkinSettingsLambda: @Composable () -> Unit = {
    Text(text = "Skin ayarları")
}

val appearanceOkLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Tamam")
}
