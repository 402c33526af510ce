/*
 * Sends the source composable's root position to its backdrop after each positioning and draws
 * through drawSource, so samples can use the captured content.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.requireLayoutCoordinates

internal class GlassSourceNode(
    private var backdrop: GlassBackdrop,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    fun updateBackdrop(newBackdrop: GlassBackdrop) {
        // The old backdrop is cleared so its samples stop drawing. The last position is copied
        // over so the new backdrop has one before the next positioning callback.
        val currentSourceInRoot = backdrop.sourceInRoot
        backdrop.clearSource()
        backdrop = newBackdrop
        newBackdrop.sourceInRoot = currentSourceInRoot
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        backdrop.sourceInRoot = requireLayoutCoordinates().positionInRoot()
    }

    override fun onDetach() {
        backdrop.clearSource()
    }

    override fun ContentDrawScope.draw() {
        backdrop.drawSource(this)
    }
}
