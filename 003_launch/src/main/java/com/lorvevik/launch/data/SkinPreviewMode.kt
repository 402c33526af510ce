/*
 * How an HD skin is previewed: at its own size, or as the 64-pixel copy the game gets.
 */
package com.lorvevik.launch.data

enum class SkinPreviewMode { NORMAL, HD }
