/*
 * Cuts the six faces of a box-shaped part out of a skin atlas, with the top and bottom faces in a
 * strip above the four side faces.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

/** Skin atlas'ındaki kutu biçimli bir alan; ölçüler 64 piksel genişlikli atlasa göredir. */
internal data class SkinRegion(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val depth: Int,
) {
    /** Alanın istenen yüzünü, skin genişliğine göre ölçekleyerek keser. */
    fun face(skin: Bitmap, side: Face): Bitmap {
        // Scale from the 64-pixel base layout: for a 128-wide skin, unit is 2, so x=8 becomes
        // pixel 16.
        val unit = skin.width / 64
        return when (side) {
            // Side faces start one depth below the region's top, and run left, front, right, back
            // along x.
            Face.LEFT -> skin.faceCrop(unit, x, y + depth, depth, height)
            Face.FRONT -> skin.faceCrop(unit, x + depth, y + depth, width, height)
            Face.RIGHT -> skin.faceCrop(unit, x + depth + width, y + depth, depth, height)
            Face.BACK -> skin.faceCrop(unit, x + depth * 2 + width, y + depth, width, height)
            Face.TOP -> skin.faceCrop(unit, x + depth, y, width, depth)
            Face.BOTTOM -> skin.faceCrop(unit, x + depth + width, y, width, depth)
        }
    }

    /**
     * Converts atlas units to pixels; createBitmap throws if the scaled rectangle leaves the
     * bitmap.
     */
    private fun Bitmap.faceCrop(unit: Int, left: Int, top: Int, w: Int, h: Int): Bitmap =
        Bitmap.createBitmap(this, left * unit, top * unit, w * unit, h * unit)
}
