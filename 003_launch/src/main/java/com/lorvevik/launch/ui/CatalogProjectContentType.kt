/*
 * Turns a content-type function for each project into a lookup by index over a fixed project list.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CatalogProject

class CatalogProjectContentType(
    private val contentType: (CatalogProject) -> Any?,
    private val items: List<CatalogProject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
