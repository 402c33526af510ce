/*
 * Lists the six cube faces, each pairing a unit normal along one axis with four of the eight
 * corner indices 0 to 7.
 */
package com.lorvevik.launch.ui

internal enum class Face(val normal: ModelPoint, vararg val corners: Int) {
    FRONT(ModelPoint(0f, 0f, 1f), 4, 5, 6, 7),
    BACK(ModelPoint(0f, 0f, -1f), 1, 0, 3, 2),
    LEFT(ModelPoint(-1f, 0f, 0f), 0, 4, 7, 3),
    RIGHT(ModelPoint(1f, 0f, 0f), 5, 1, 2, 6),
    TOP(ModelPoint(0f, 1f, 0f), 0, 1, 5, 4),
    BOTTOM(ModelPoint(0f, -1f, 0f), 7, 6, 2, 3)
}
