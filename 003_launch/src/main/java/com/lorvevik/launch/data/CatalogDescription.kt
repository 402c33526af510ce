package com.lorvevik.launch.data

/**
 * A description in Turkish.
 *
 * [translated] is true when [text] was written by the translation model
 * rather than taken as it was given.
 */
data class CatalogDescription(
    val text: String,
    val translated: Boolean = false,
)
