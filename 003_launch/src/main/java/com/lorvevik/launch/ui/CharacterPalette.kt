/*
 * Holds four colours for drawing a character, each with a fixed opaque default that callers can
 * override by name.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.graphics.Color

private data class CharacterPalette(
    val face: Color = Color(0xFFE0A777),
    val hair: Color = Color(0xFF3D2C4B),
    val shirt: Color = Color(0xFF60449E),
    val pants: Color = Color(0xFF30344E),
)
