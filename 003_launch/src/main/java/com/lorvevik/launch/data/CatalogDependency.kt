package com.lorvevik.launch.data

/** A dependency declared on another project. */
data class CatalogDependency(
    val projectId: String?,
    val versionId: String? = null,
)
