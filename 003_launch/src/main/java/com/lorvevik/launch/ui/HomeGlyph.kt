/*
 * Names the glyphs a home button can pass to HomeIcon.
 */
package com.lorvevik.launch.ui

internal enum class HomeGlyph {
    REWARDS,
    FRIENDS,
    COIN,
    ADD,
    PLAY,
    MODS,
    SHADERS,
    SETTINGS,
    INBOX,
    EVENT,
    INVENTORY,
    SHOP,
}
