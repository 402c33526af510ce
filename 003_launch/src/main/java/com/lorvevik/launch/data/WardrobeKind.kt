/*
 * Classifies a skin by width: exactly 64 pixels is NORMAL, and any other width is HD.
 */
package com.lorvevik.launch.data

enum class WardrobeKind(val label: String) {
    NORMAL("Normal"),
    HD("HD");

    companion object {
        fun from(png: SkinPng) = if (png.width == 64) NORMAL else HD
    }
}
