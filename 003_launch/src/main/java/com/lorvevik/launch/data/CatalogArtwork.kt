/*
 * Points to catalog artwork: its source, optional icon URL, optional project id and title.
 */
package com.lorvevik.launch.data

import okhttp3.HttpUrl

data class CatalogArtwork(
    val source: CatalogSource,
    val url: HttpUrl?,
    val projectId: String? = null,
    val title: String = "",
)
