/*
 * Holds two fixed text labels as shared composables that run inside a row.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a top-level val, each lambda is created once and reused on every recomposition.
 */
val contentCatalogExportLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Dışa aktar")
}

val contentCatalogDeleteLambda: @Composable RowScope.() -> Unit = {
    Text(text = "Sil")
}
