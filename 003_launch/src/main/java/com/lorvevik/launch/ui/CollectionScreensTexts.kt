/*
 * Holds two fixed text labels as shared composables that run inside a row.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

val collectionStoreLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Sunucu mağazası")
}

/**
 * Shows the same text as appearanceRetryLambda but is a separate value.
 */
val collectionRetryLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Yeniden dene")
}
