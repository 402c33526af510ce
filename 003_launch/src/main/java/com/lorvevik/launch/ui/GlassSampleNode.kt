/*
 * Tracks the composable's position in root coordinates and passes it to the backdrop on every
 * draw, so the blurred source appears behind its content.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireLayoutCoordinates

internal class GlassSampleNode(
    var backdrop: GlassBackdrop,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    private var sampleInRoot = Offset.Unspecified

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        val nextSampleInRoot = requireLayoutCoordinates().positionInRoot()
        // Draw is invalidated only on a real move, since draw is what hands the position over.
        if (sampleInRoot != nextSampleInRoot) {
            sampleInRoot = nextSampleInRoot
            invalidateDraw()
        }
    }

    override fun onDetach() {
        // Unspecified makes drawSample skip the blur until the node is positioned again.
        sampleInRoot = Offset.Unspecified
    }

    override fun ContentDrawScope.draw() {
        backdrop.drawSample(this, sampleInRoot)
    }
}
