/*
 * Turns one axis-aligned box into textured faces for drawing: an inner shell from the base skin
 * region and a slightly larger outer shell from the overlay region. It also reports how far a
 * point lies outside the box on X or Y.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import kotlin.math.abs

internal class BodyBox(
    private val min: ModelPoint,
    private val max: ModelPoint,
    skin: Bitmap,
    base: SkinRegion,
    overlay: SkinRegion,
    inflation: Float = 0.25f,
) {
    /**
     * Each side grows by the inflation, so the default makes the overlay shell 0.5 larger on every
     * axis.
     */
    val faces: List<TexturedFace> = makeFaces(min, max, skin, base) +
        makeFaces(
            ModelPoint(min.x - inflation, min.y - inflation, min.z - inflation),
            ModelPoint(max.x + inflation, max.y + inflation, max.z + inflation),
            skin,
            overlay,
        )

    /**
     * Zero inside the range; e.g. min.x 0, max.x 4 and x 6 clamps to 4, giving 2.
     */
    fun distanceAlongX(x: Float): Float = abs(x - x.coerceIn(min.x, max.x))

    fun distanceAlongY(y: Float): Float = abs(y - y.coerceIn(min.y, max.y))

    private fun makeFaces(
        min: ModelPoint,
        max: ModelPoint,
        skin: Bitmap,
        region: SkinRegion,
    ): List<TexturedFace> {
        val corners = listOf(
            ModelPoint(min.x, max.y, min.z), ModelPoint(max.x, max.y, min.z),
            ModelPoint(max.x, min.y, min.z), ModelPoint(min.x, min.y, min.z),
            ModelPoint(min.x, max.y, max.z), ModelPoint(max.x, max.y, max.z),
            ModelPoint(max.x, min.y, max.z), ModelPoint(min.x, min.y, max.z),
        )
        return Face.entries.map { face ->
            TexturedFace(
                face,
                face.corners.map { corners[it] },
                region.face(skin, face),
            )
        }
    }
}
