/*
 * The colours a local skin can be tinted with; argb is the colour mixed in and shown in the picker.
 */
package com.lorvevik.launch.data

enum class SkinTint(val argb: Int) {
    RED(0xFFD93A3A.toInt()),
    GOLD(0xFFE8B020.toInt()),
    GREEN(0xFF3DAA4F.toInt()),
    BLUE(0xFF3A72D9.toInt()),
    PURPLE(0xFF8E4AD0.toInt()),
}
