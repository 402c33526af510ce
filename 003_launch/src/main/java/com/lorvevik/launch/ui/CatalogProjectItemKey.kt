/*
 * Turns a key function for each project into a lookup by index over a fixed project list.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CatalogProject

class CatalogProjectItemKey(
    private val key: (CatalogProject) -> Any,
    private val items: List<CatalogProject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
