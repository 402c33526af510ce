/*
 * Wraps a version list with a flag for whether downloading is allowed, true by default.
 */
package com.lorvevik.launch.data

data class CatalogVersions(
    val versions: List<CatalogVersion>,
    val canDownload: Boolean = true,
)
