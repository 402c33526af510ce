/*
 * Builds a blocky character model from a skin bitmap and paints it onto a Canvas with a per-face
 * perspective texture mapping. Each BodyBox pairs a base region with an outer-layer region. Boxes
 * are grouped in three rows (head, upper body, legs). `mesh` flattens these rows into tagged
 * faces. `draw` sorts rows and boxes far to near, skips faces turned away from the camera, and
 * maps each face's texture corners onto its projected screen corners.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

internal class CharacterRenderer(
    skin: Bitmap,
    slim: Boolean
) {
    private val torso = SkinRegion(16, 16, 8, 12, 4)
    private val rightArm = SkinRegion(40, 16, if (slim) 3 else 4, 12, 4)
    private val leftArm = rightArm.copy(32, 48)
    private val rightLeg = rightArm.copy(0, 16, 4)
    private val leftLeg = rightLeg.copy(16, 48)
    private val shoulder = 4.5f
    /**
     * Outer edge of each arm box: shoulder plus the arm region's width, so the arm spans outward
     * from x = 4.5 on each side.
     */
    private val armEdge = shoulder + rightArm.width
    /**
     * Head spans y 8..16, torso −4..8, legs −16..−4. The leg boxes sit 0.5 apart around x = 0.
     */
    private val rows = listOf(
        listOf(
            BodyBox(
                ModelPoint(-4f, 8f, -4f),
                ModelPoint(4f, 16f, 4f),
                skin,
                head,
                hat,
                0.5f
            )
        ),
        listOf(
            BodyBox(ModelPoint(-4f, -4f, -2f), ModelPoint(4f, 8f, 2f), skin, torso, torso.copy(16, 32)),
            BodyBox(ModelPoint(-armEdge, -4f, -2f), ModelPoint(-shoulder, 8f, 2f), skin, rightArm, rightArm.copy(40, 32)),
            BodyBox(ModelPoint(shoulder, -4f, -2f), ModelPoint(armEdge, 8f, 2f), skin, leftArm, leftArm.copy(48))
        ),
        listOf(
            BodyBox(ModelPoint(-4.25f, -16f, -2f), ModelPoint(-0.25f, -4f, 2f), skin, rightLeg, rightLeg.copy(0, 32)),
            BodyBox(ModelPoint(0.25f, -16f, -2f), ModelPoint(4.25f, -4f, 2f), skin, leftLeg, leftLeg.copy(0))
        )
    )

    /**
     * With headOnly only the first row is kept. Limb tags depend only on row and position within
     * the row, so reordering boxes changes the tags.
     */
    fun mesh(headOnly: Boolean): List<PlayerMeshFace> = (if (headOnly) rows.take(1) else rows)
        .flatMapIndexed { row, boxes ->
            boxes.flatMapIndexed { index, box ->
                val limb = when (row) {
                    1 -> when (index) {
                        1 -> PlayerLimb.LEFT_ARM
                        2 -> PlayerLimb.RIGHT_ARM
                        else -> null
                    }
                    2 -> if (index == 0) PlayerLimb.LEFT_LEG else PlayerLimb.RIGHT_LEG
                    else -> null
                }
                // Faces of head and torso boxes carry a null limb.
                box.faces.map { PlayerMeshFace(it.points, it.bitmap, limb) }
            }
        }

    /**
     * matrix, paint and projected are reused across every face and call, so draw must not run
     * concurrently on one renderer.
     */
    private val matrix = Matrix()
    /**
     * Filtering off keeps skin texels hard-edged when scaled.
     */
    private val paint = Paint().apply { isFilterBitmap = false }
    /**
     * Holds four projected corners as x,y pairs.
     */
    private val projected = FloatArray(8)

    // Farthest rows and boxes are painted first.
    fun draw(canvas: Canvas, view: PreviewCamera) = rows
        .sortedByDescending { boxes -> boxes.maxOf { depth(it, view) } }
        .forEach { boxes ->
            boxes.sortedByDescending { depth(it, view) }.forEach { box ->
                box.faces.forEach { face ->
                    // Skip faces turned away from the camera.
                    if ((view.eye - face.points.first()).dot(face.side.normal) <= 0.01f) return@forEach
                    // Corner i is written at offsets 2i and 2i+1.
                    face.points.forEachIndexed { index, point -> view.project(point, projected, index * 2) }
                    // setPolyToPoly returns false when no matrix fits the four point pairs, and
                    // the face is then skipped.
                    if (matrix.setPolyToPoly(face.textureCorners, 0, projected, 0, 4)) {
                        canvas.drawBitmap(face.bitmap, matrix, paint)
                    }
                }
            }
        }

    /**
     * Uses the squared distance to a box's farthest corner. Squaring keeps the ordering without a
     * square root.
     */
    private fun depth(box: BodyBox, view: PreviewCamera): Float =
        box.faces.flatMap { it.points }.maxOf { point -> (view.eye - point).let { it.dot(it) } }

}
