package com.lorvevik.launch.data

import okhttp3.HttpUrl

/** Catalog identity of an installed library file. */
data class InstalledCatalogMetadata(
    val source: CatalogSource,
    val projectId: String,
    val title: String,
    val version: String,
    val iconUrl: HttpUrl?,
)
