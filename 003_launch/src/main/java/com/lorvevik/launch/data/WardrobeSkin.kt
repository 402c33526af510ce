/*
 * Records a skin's pixel width and height and whether it is marked as a favorite.
 */
package com.lorvevik.launch.data

data class WardrobeSkin(
    val width: Int,
    val height: Int,
    val favorite: Boolean = false,
)
