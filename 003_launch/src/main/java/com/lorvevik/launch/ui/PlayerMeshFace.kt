/*
 * Pairs a mesh face's model points with its texture and optional limb.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap

data class PlayerMeshFace(
    val points: List<ModelPoint>,
    val texture: Bitmap,
    val limb: PlayerLimb?,
)
