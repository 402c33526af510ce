/*
 * Names a downloadable catalog file with its URL and the verification to apply.
 */
package com.lorvevik.launch.data

import okhttp3.HttpUrl

data class CatalogFile(
    val name: String,
    val url: HttpUrl,
    val verification: DownloadVerification,
)
