/*
 * Pairs a side and its model points with a bitmap, and exposes the bitmap's corners in texture
 * space.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

internal class TexturedFace(
    val side: Face,
    val points: List<ModelPoint>,
    val bitmap: Bitmap,
) {
    /**
     * Width and height become floats to fill the corner array; a 64x32 bitmap gives 0,0 64,0 64,32
     * 0,32.
     */
    private val w = bitmap.width.toFloat()
    private val h = bitmap.height.toFloat()
    /** The bitmap's corners in texture space, clockwise from the top left. */
    val textureCorners = floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h)
}
