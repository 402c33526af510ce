/*
 * Lists the library tabs; only the catalog tabs carry a source, and INSTALLED leaves it null.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CatalogSource

internal enum class LibraryTab(val label: String, val source: CatalogSource? = null) {
    INSTALLED(label = "Yüklü"),
    MODRINTH(label = "Modrinth", source = CatalogSource.MODRINTH),
    CURSEFORGE(label = "CurseForge", source = CatalogSource.CURSEFORGE),
}
