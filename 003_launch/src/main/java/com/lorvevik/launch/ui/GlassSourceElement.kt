/*
 * Modifier element that creates a GlassSourceNode and, on update, hands the node the new backdrop
 * through updateBackdrop.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.node.ModifierNodeElement

internal data class GlassSourceElement(
    val backdrop: GlassBackdrop,
) : ModifierNodeElement<GlassSourceNode>() {
    override fun create(): GlassSourceNode = GlassSourceNode(backdrop)

    override fun update(node: GlassSourceNode) {
        node.updateBackdrop(backdrop)
    }
}
