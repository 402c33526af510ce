package com.lorvevik.launch.data

/** A catalog file together with its content kind. */
data class CatalogDownload(
    val kind: ContentKind,
    val file: CatalogFile,
)
