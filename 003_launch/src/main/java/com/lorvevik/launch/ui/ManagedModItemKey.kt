/*
 * Turns a key function for each mod into a lookup by index over a fixed mod list.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.game.ManagedMods

class ManagedModItemKey(
    private val key: (ManagedMods.CatalogMod) -> Any,
    private val items: List<ManagedMods.CatalogMod>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
