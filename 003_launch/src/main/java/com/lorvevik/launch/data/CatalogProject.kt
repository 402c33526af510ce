/*
 * Describes a catalog project; downloads default to allowed and the icon to absent.
 */
package com.lorvevik.launch.data

import okhttp3.HttpUrl

data class CatalogProject(
    val id: String,
    val title: String,
    val description: String,
    val author: String,
    val canDownload: Boolean = true,
    val iconUrl: HttpUrl? = null,
)
