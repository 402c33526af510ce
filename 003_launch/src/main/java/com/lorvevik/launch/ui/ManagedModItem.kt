/*
 * Renders one managed mod row by index and looks up its status by mod id, which is null when the
 * map has no entry. A shader error disables the row and forces it unselected whatever
 * shadersSelected holds; with no error, selection follows that shared flag.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.game.ManagedModStatus
import com.lorvevik.launch.game.ManagedMods

class ManagedModItem(
    private val items: List<ManagedMods.CatalogMod>,
    private val shaderError: String?,
    private val managedStatuses: MutableState<Map<String, ManagedModStatus>>,
    private val shadersSelected: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val mod = items[index]
        ManagedModRow(
            mod = mod,
            status = managedStatuses.value[mod.id],
            shadersSelected = shadersSelected.value && shaderError == null,
            shadersSupported = shaderError == null,
        )
    }
}
