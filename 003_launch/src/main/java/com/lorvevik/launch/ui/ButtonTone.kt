/*
 * Three button tones, and the companion adds colour-named aliases for the same entries.
 */
package com.lorvevik.launch.ui

enum class ButtonTone {
    PRIMARY,
    OUTLINED,
    TONAL;

    companion object {
        val GREEN = PRIMARY
        val STONE = OUTLINED
        val PURPLE = TONAL
    }
}
