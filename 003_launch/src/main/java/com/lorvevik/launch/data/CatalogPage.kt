/*
 * Pairs a list of catalog projects with an optional offset for the next page.
 */
package com.lorvevik.launch.data

data class CatalogPage(
    val projects: List<CatalogProject>,
    val nextOffset: Int?,
)
