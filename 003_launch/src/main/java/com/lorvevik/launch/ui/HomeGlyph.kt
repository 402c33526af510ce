/*
 * Names the glyphs a home button can pass to HomeIcon.
 */
package com.lorvevik.launch.ui

enum class HomeGlyph {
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
