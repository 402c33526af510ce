/*
 * A 3D point with component-wise subtraction, uniform scaling and a dot product that sums the
 * component products.
 */
package com.lorvevik.launch.ui

data class ModelPoint(val x: Float, val y: Float, val z: Float) {
    operator fun minus(other: ModelPoint) = ModelPoint(x - other.x, y - other.y, z - other.z)

    operator fun times(scale: Float) = ModelPoint(x * scale, y * scale, z * scale)

    infix fun dot(other: ModelPoint) = x * other.x + y * other.y + z * other.z
}
