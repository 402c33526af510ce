/*
 * Builds the equip button's row content, with the remove label when the item is worn and the equip
 * label otherwise.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun cardEquipLabel(worn: Boolean): @Composable RowScope.() -> Unit = {
    Text(text = if (worn) "Çıkar" else "Kuşan")
}
