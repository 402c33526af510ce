/*
 * Fetches one page of catalog search results for a source, kind, query and offset, always passing
 * the same fixed version string.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CatalogClient
import com.lorvevik.launch.data.CatalogPage
import com.lorvevik.launch.data.CatalogSource
import com.lorvevik.launch.data.ContentKind

internal suspend fun searchCatalogPage(
    catalog: CatalogClient,
    source: CatalogSource,
    kind: ContentKind,
    requestedQuery: String,
    requestedOffset: Int
): CatalogPage = catalog.search(source, kind, "1.21.11", requestedQuery, requestedOffset)
