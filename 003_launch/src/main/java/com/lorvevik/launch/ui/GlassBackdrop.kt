/*
 * Captures a source composable's drawing into one graphics layer and keeps a blurred view of it in
 * a second layer that draws the first through a blur effect. Sample composables then draw that
 * blurred layer behind their own content, shifted by the gap between the two root positions. The
 * source position and availability flag are snapshot state, so sample draws that read them are
 * redrawn when they change. Samples show nothing until drawSource has run. Below API S no layers
 * exist and both modifiers return their receiver unchanged.
 */
package com.lorvevik.launch.ui

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.unit.dp

class GlassBackdrop(
    private val source: GraphicsLayer? = null,
    private val blurred: GraphicsLayer? = null,
) {
    /**
     * Snapshot state so sample draws that read the source position are redrawn when the source
     * moves.
     */
    private val sourceInRootState = mutableStateOf(Offset.Unspecified)
    var sourceInRoot: Offset
        get() = sourceInRootState.value
        set(value) {
            sourceInRootState.value = value
        }
    private var hasSource by mutableStateOf(false)
    /**
     * NaN differs from every value, so the first drawSource always installs a blur effect.
     */
    private var blurRadius = Float.NaN
    /**
     * Built once. The blurred layer records only a drawLayer of the source layer and is
     * re-recorded only when the sizes no longer match.
     */
    private val drawRecordedSource: DrawScope.() -> Unit = { source?.let { drawLayer(it) } }

    val isSupported: Boolean get() = source != null

    fun clearSource() {
        sourceInRoot = Offset.Unspecified
        hasSource = false
    }

    fun drawSource(scope: ContentDrawScope) {
        val source = source
        val blurred = blurred
        // Without layers, on a software canvas, or at zero size, the content is drawn directly and
        // samples are told to skip the blur.
        if (
            source == null ||
            blurred == null ||
            !scope.drawContext.canvas.nativeCanvas.isHardwareAccelerated ||
            scope.size.width <= 0f ||
            scope.size.height <= 0f
        ) {
            hasSource = false
            scope.drawContent()
            return
        }

        with(scope) { source.record { scope.drawContent() } }
        if (blurred.size != source.size) {
            blurred.record(scope, scope.layoutDirection, source.size, drawRecordedSource)
        }
        // Converts an 8dp blur sigma into the radius the platform blur expects.
        val rawRadius = (with(scope) { 8.dp.toPx() } - 0.5f).coerceAtLeast(0.01f)
        // For example, at density 2, 8dp is 16px, so rawRadius is 15.5 and layerRadius is about
        // 26.85. The effect is rebuilt only when this value changes.
        val layerRadius = rawRadius / 0.57735f
        if (blurRadius != layerRadius) {
            blurred.renderEffect = BlurEffect(layerRadius, layerRadius, TileMode.Clamp)
            blurRadius = layerRadius
        }
        // The captured content is drawn back so the source itself stays visible.
        scope.drawLayer(source)
        hasSource = true
    }

    fun drawSample(scope: ContentDrawScope, sampleInRoot: Offset) {
        val blurred = blurred
        val currentSourceInRoot = sourceInRoot
        if (
            blurred != null &&
            hasSource &&
            currentSourceInRoot.isSpecified &&
            sampleInRoot.isSpecified &&
            scope.drawContext.canvas.nativeCanvas.isHardwareAccelerated
        ) {
            // Shifts the blurred source so it lines up with this sample's position.
            val sampleOffset = currentSourceInRoot - sampleInRoot
            // The default clip is the sample's own bounds. With the source at (0,0) and the sample
            // at (40,100), the offset is (-40,-100), so the source point (40,100) lands at the
            // sample's origin.
            scope.clipRect {
                drawContext.transform.translate(sampleOffset.x, sampleOffset.y)
                try {
                    drawLayer(blurred)
                } finally {
                    // Restored in finally so the content drawn afterwards is never left shifted.
                    drawContext.transform.translate(-sampleOffset.x, -sampleOffset.y)
                }
            }
        }
        // Content always draws on top of the blur, even when the blur is skipped.
        scope.drawContent()
    }
}

@Composable
fun rememberGlassBackdrop(): GlassBackdrop {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return remember { GlassBackdrop() }

    val source = rememberGraphicsLayer()
    val blurred = rememberGraphicsLayer()
    return remember(source, blurred) { GlassBackdrop(source, blurred) }
}

fun Modifier.glassBackdropSource(backdrop: GlassBackdrop): Modifier =
    if (backdrop.isSupported) graphicsLayer().then(GlassSourceElement(backdrop)) else this

fun Modifier.glassBackdropSample(backdrop: GlassBackdrop): Modifier =
    if (backdrop.isSupported) then(GlassSampleElement(backdrop)) else this
