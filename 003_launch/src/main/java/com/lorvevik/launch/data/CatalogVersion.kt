/*
 * Describes one version of a project: its file, loaders and channel, with optional project id,
 * game version and required dependencies.
 */
package com.lorvevik.launch.data

data class CatalogVersion(
    val id: String,
    val label: String,
    val channel: String,
    val loaders: List<String>,
    val file: CatalogFile,
    val projectId: String? = null,
    val gameVersion: String? = null,
    val requiredDependencies: List<CatalogDependency>? = null,
)
