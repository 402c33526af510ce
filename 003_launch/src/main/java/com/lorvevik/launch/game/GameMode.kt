/*
 * Lists the three game modes, each with a display label.
 */
package com.lorvevik.launch.game

enum class GameMode(val label: String) {
    OFFLINE("Çevrimdışı"),
    MICROSOFT("Microsoft"),
    DEMO("Resmî demo"),
}
