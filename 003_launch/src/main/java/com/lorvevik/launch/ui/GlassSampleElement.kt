/*
 * Modifier element that creates a GlassSampleNode and points an existing node at the new backdrop
 * on update.
 */
package com.lorvevik.launch.ui

import androidx.compose.ui.node.ModifierNodeElement

internal data class GlassSampleElement(
    val backdrop: GlassBackdrop,
) : ModifierNodeElement<GlassSampleNode>() {
    override fun create(): GlassSampleNode = GlassSampleNode(backdrop)

    override fun update(node: GlassSampleNode) {
        node.backdrop = backdrop
    }
}
