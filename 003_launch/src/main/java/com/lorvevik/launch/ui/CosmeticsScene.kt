/*
 * Builds a small 3D scene of a player model and optional cosmetics as coloured or textured quads,
 * then paints it into a Compose DrawScope. character, cosmetic and the individual builders append
 * faces to the shared surfaces list, so they must run before draw. draw never clears that list, so
 * each call paints everything added so far. Model y grows downward. draw turns each face by the
 * constructor's yaw, projects it orthographically, sorts by depth, drops faces turned away, and
 * fills or bitmap-maps the rest.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

internal class CosmeticsScene(private val yaw: Float) {
    /**
     * Every face added by the builders, in model coordinates; draw reads it but never changes it.
     */
    private val surfaces = mutableListOf<SurfaceFace>()

    fun character(mesh: List<PlayerMeshFace>, dance: Float) {
        for (face in mesh) {
            val limb = face.limb
            // Each limb rotates in the x-y plane about its pivot: arms by 0.85 and legs by 0.34
            // times dance radians, with opposite signs per side.
            val pose = when (limb) {
                PlayerLimb.LEFT_ARM -> pose(-6f, 9f, -dance * 0.85f)
                PlayerLimb.RIGHT_ARM -> pose(6f, 9f, dance * 0.85f)
                PlayerLimb.LEFT_LEG -> pose(-2f, 20f, -dance * 0.34f)
                PlayerLimb.RIGHT_LEG -> pose(2f, 20f, dance * 0.34f)
                null -> null
            }
            // Mesh y is flipped around 16 into this scene's downward y axis; with dance at 0 no
            // rotation is applied.
            val corners = face.points.map { point ->
                ModelPoint(point.x, 16f - point.y, point.z).let { vertex ->
                    if (dance != 0f && pose != null) pose(vertex) else vertex
                }
            }
            // The white colour only matters when face.texture is null, since textured faces are
            // drawn from the bitmap alone.
            surfaces += SurfaceFace(corners, Color.White, face.texture)
        }
    }

    fun cosmetic(id: String, texture: Bitmap?, motion: Float) {
        // Unknown ids add nothing; motion is used only by the fox.
        when (id) {
            "cape_midnight" -> cape(texture)
            "headphones_echo" -> headphones()
            "wings_dusk" -> wings()
            "pet_amethyst_fox" -> fox(motion)
            "tail_comet" -> tail()
        }
    }

    /** Cape hanging behind the back, slanting further back towards its lower edge. */
    fun cape(texture: Bitmap?) {
        // Each corner moves back in z by 0.12 per unit below y 8, so the top edge stays put and
        // the edge at y 24 moves 1.92.
        block(-5f, 8f, -3.15f, 10f, 16f, 0.85f, Color(0xFF302552), texture) { vertex ->
            vertex.copy(z = vertex.z - ((vertex.y - 8f) * 0.12f))
        }
    }

    /** Band over the crown with a speaker pod on each side. */
    fun headphones() {
        val steel = Color(0xFFC88970)
        val plate = Color(0xFF42D6C8)
        val glass = Color(0xFF193946)
        block(-4.35f, -1.45f, -0.75f, 8.7f, 1.15f, 1.7f, steel)
        for (side in listOf(-1f, 1f)) {
            // The pods span -5.25..-3.95 and 3.95..5.25, mirrored about x 0.
            val x = if (side < 0) -5.25f else 3.95f
            block(if (side < 0) -4.7f else 3.85f, -0.7f, -0.75f, 0.85f, 4.15f, 1.7f, steel)
            block(x, 2.4f, -1.65f, 1.3f, 3.7f, 3.4f, plate)
            // The glass sits 0.17 lower in z than the plate and inset 0.15 from its left edge.
            block(x + 0.15f, 3.3f, -1.82f, 1.05f, 1.55f, 0.20f, glass)
        }
    }

    /**
     * Feathered wings behind the shoulders: a tilted root bar per side and five feather rows,
     * each row tilted about its own pivot.
     */
    fun wings() {
        for (side in listOf(-1f, 1f)) {
            val rootX = if (side < 0) -17f else 3f
            val root = Color(0xFF8F63D7)
            // The root bar spans x -17..-3 or 3..17 and tilts by -0.36·side radians about (3·side,
            // 9).
            block(rootX, 8.25f, -4.8f, 14f, 2.30f, 1.30f, root,
                transform = pose(3f * side, 9f, -0.36f * side))
            for (row in 0 until 5) {
                // Each row steps 2.5 outward, starts 0.84 lower in y and is 1.45 shorter: row 0 is
                // 9.6 long, row 4 is 3.8.
                val offset = row * 2.5f
                val x = if (side < 0) -5.7f - offset else 3.2f + offset
                val top = 10.2f - 0.84f * row
                val length = 9.6f - 1.45f * row
                // The mix fraction runs 0, 0.2, 0.4, 0.6, 0.8, so the second colour is never
                // reached fully.
                val color = Color(0xFF6F50AB).mixed(Color(0xFFAD82ED), row / 5f)
                // The pivot is at the feather's horizontal middle on its top edge.
                val transform = pose(1.25f + x, top, 0.2f * side)
                block(x, top, -4.65f, 2.45f, length, 1.15f, color, transform = transform)
                // The tip covers the last 1.7 units down to top + length and is slightly thicker
                // in z, enclosing the feather's end.
                block(x, length + top - 1.7f, -4.71f, 2.5f, 1.7f, 1.27f, Color(0xFFCBB5F3), transform = transform)
            }
        }
    }

    /** Comet tail of five blocks trailing back from the lower back. */
    fun tail() {
        val colors = listOf(0xFF1F727B, 0xFF38A89F, 0xFF66C1AD, 0xFFE4B77A, 0xFFF2DF91).map(::Color)
        for (i in colors.indices) {
            // Each block shifts 0.76 in x and 1.8 back in z; y follows a sine, e.g. i = 2 gives 17
            // + 3.5·sin 1.48 ≈ 20.5.
            block(1.5f + i * 0.76f, 17f + sin(i * 0.74f) * 3.5f, -3.8f - i * 1.8f, 2.7f, 2.6f, 2.35f, colors[i])
        }
    }

    /** Small fox pet beside the player, bobbing with [bounce]. */
    fun fox(bounce: Float) {
        val fur = Color(0xFFA470D2)
        val cream = Color(0xFFE5CEEE)
        val dark = Color(0xFF584277)
        // Every part is offset from this y, so bounce 1 shifts the whole pet by 0.65.
        val y = 24f + bounce * 0.65f
        block(10.4f, y, -2f, 6f, 4.5f, 4.1f, fur)
        block(11.4f, y - 2.3f, 1.5f, 4.65f, 4.25f, 4.3f, fur)
        block(12f, y + 0.05f, 5.65f, 3.3f, 1.5f, 0.85f, cream)
        block(13.15f, y + 0.7f, 6.44f, 0.8f, 0.67f, 0.16f, dark)
        // Paired parts repeat at both x positions; the inner loop adds two z positions per x, four
        // blocks in all.
        for (x in listOf(11.85f, 14.58f)) {
            block(x, y - 4.35f, 2.25f, 1.05f, 2.6f, 1.3f, dark)
            block(x, y - 0.86f, 5.71f, 0.72f, 0.68f, 0.10f, Color(0xFF2D1E43))
            for (z in listOf(-1.4f, 0.8f)) block(x, y + 4f, z, 1.15f, 3.1f, 1.15f, dark)
        }
        block(14.5f, y + 0.8f, -5f, 2.4f, 2.4f, 3.4f, fur)
        block(14.5f, y + 0.55f, -6.7f, 2.4f, 2.4f, 1.8f, cream)
    }

    /**
     * Rotates about the pivot in the x-y plane and keeps z; angle π/2 maps (pivotX+1, pivotY) to
     * (pivotX, pivotY+1).
     */
    private fun pose(pivotX: Float, pivotY: Float, angle: Float): (ModelPoint) -> ModelPoint = { vertex ->
        val dx = vertex.x - pivotX
        val dy = vertex.y - pivotY
        ModelPoint(pivotX + cos(angle) * dx - sin(angle) * dy, pivotY + sin(angle) * dx + cos(angle) * dy, vertex.z)
    }

    private fun block(
        x: Float, y: Float, z: Float, width: Float, height: Float, depth: Float,
        color: Color, texture: Bitmap? = null, transform: (ModelPoint) -> ModelPoint = { it },
    ) {
        val x2 = x + width
        val y2 = y + height
        val z2 = z + depth
        // Corners 0-3 lie on plane z and 4-7 on z + depth; all eight are transformed before faces
        // are built, so shared corners stay joined.
        val raw = listOf(
            ModelPoint(x, y, z), ModelPoint(x2, y, z), ModelPoint(x2, y2, z), ModelPoint(x, y2, z),
            ModelPoint(x, y, z2), ModelPoint(x2, y, z2), ModelPoint(x2, y2, z2), ModelPoint(x, y2, z2),
        ).map(transform)
        fun face(a: Int, b: Int, c: Int, d: Int, shade: Float, image: Bitmap? = null) {
            // Negative shade mixes towards black and positive towards white, by its absolute
            // value.
            surfaces += SurfaceFace(listOf(raw[a], raw[b], raw[c], raw[d]), color.mixed(if (shade < 0f) Color.Black else Color.White, abs(shade)), image)
        }
        // Index order fixes each quad's winding, used by draw's cull test, and its corner order,
        // used for bitmap mapping; only the two z-facing sides get the texture.
        face(1, 0, 3, 2, -0.17f, texture)
        face(4, 5, 6, 7, 0f, texture)
        face(0, 4, 7, 3, -0.18f)
        face(5, 1, 2, 6, -0.30f)
        face(0, 1, 5, 4, 0.17f)
        face(7, 6, 2, 3, -0.35f)
    }

    fun draw(scope: DrawScope, fitModel: Boolean = false) {
        if (surfaces.isEmpty() || scope.size.minDimension <= 0f) return
        // Filtering is off, so mapped bitmaps keep hard pixel edges.
        val paint = Paint().apply { isFilterBitmap = false }
        val sin = sin(yaw)
        val cos = cos(yaw)
        // Rotation works on copies, so surfaces keeps model coordinates for the next draw.
        val rotated = surfaces.map { surface -> surface.copy(corners = surface.corners.map { rotate(cos, sin, it) }) }
        var centerX = 0f
        var centerY = 16f
        val scale = if (fitModel) {
            val visible = rotated.flatMap { it.corners }
            val modelMinX = visible.minOf { it.x }
            val modelMaxX = visible.maxOf { it.x }
            val modelMinY = visible.minOf { it.y }
            val modelMaxY = visible.maxOf { it.y }
            centerX = (modelMinX + modelMaxX) / 2f
            centerY = (modelMinY + modelMaxY) / 2f
            // Fit mode centres on the rotated bounding box and fills 87% of the tighter axis;
            // extents below 1 count as 1, so a flat model never divides by zero.
            min(scope.size.width / (modelMaxX - modelMinX).coerceAtLeast(1f), scope.size.height / (modelMaxY - modelMinY).coerceAtLeast(1f)) * 0.87f
        } else {
            // Otherwise the view centres on (0, 16) and fits a 42 by 37 unit area.
            minOf(scope.size.width / 42f, scope.size.height / 37f)
        }
        // Painter's order: faces further back are drawn first.
        for (surface in rotated.sortedBy { face -> face.corners.map { it.z }.average() }) {
            // Projection is orthographic, so depth only orders faces and never shrinks them.
            val corner = surface.corners.map { project(scope, centerX, scale, centerY, it) }
            val p0 = corner[0]
            val p1 = corner[1]
            val p2 = corner[2]
            val p3 = corner[3]
            // Skip faces turned away from the viewer.
            if ((p1.x - p0.x) * (p2.y - p0.y) - (p1.y - p0.y) * (p2.x - p0.x) <= 0f) continue
            val texture = surface.texture
            if (texture == null) {
                val path = Path().apply {
                    moveTo(p0.x, p0.y); lineTo(p1.x, p1.y); lineTo(p2.x, p2.y); lineTo(p3.x, p3.y); close()
                }
                scope.drawPath(path, surface.color)
            } else {
                val w = texture.width.toFloat()
                val h = texture.height.toFloat()
                val matrix = Matrix()
                // Maps bitmap corners (0,0), (w,0), (w,h) and (0,h) onto p0..p3, so the image
                // follows corner order.
                matrix.setPolyToPoly(
                    floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h), 0,
                    floatArrayOf(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y, p3.x, p3.y), 0, 4,
                )
                scope.drawContext.canvas.nativeCanvas.drawBitmap(texture, matrix, paint)
            }
        }
    }

    private fun rotate(cos: Float, sin: Float, vertex: ModelPoint): ModelPoint {
        // Turns about the y axis by yaw, then a fixed 0.19 tilt mixes depth into y and y into
        // depth; at yaw 0, (0, 0, 10) becomes (0, 1.9, 10).
        val depth = vertex.z * cos - vertex.x * sin
        return ModelPoint(vertex.x * cos + vertex.z * sin, vertex.y + depth * 0.19f, depth - vertex.y * 0.19f)
    }

    /**
     * The chosen centre lands at the canvas middle; y is not flipped, matching the scene's
     * downward y.
     */
    private fun project(scope: DrawScope, centerX: Float, scale: Float, centerY: Float, vertex: ModelPoint) = vertex.copy(
        x = scope.size.width / 2f + (vertex.x - centerX) * scale,
        y = scope.size.height / 2f + (vertex.y - centerY) * scale,
    )
}
