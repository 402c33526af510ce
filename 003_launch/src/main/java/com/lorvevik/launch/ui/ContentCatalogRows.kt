/*
 * Fixed Turkish export and delete labels, as composable content for row-scoped slots.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val exportLabel: @Composable RowScope.() -> Unit = {
    Text("Dışa aktar")
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Sil")
}
