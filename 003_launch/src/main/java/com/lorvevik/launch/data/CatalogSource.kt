/*
 * Lists the catalog services, each carrying the title shown for it.
 */
package com.lorvevik.launch.data

enum class CatalogSource(val title: String) {
    MODRINTH("Modrinth"),
    CURSEFORGE("CurseForge"),
}
