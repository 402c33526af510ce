/*
 * Perspective camera orbiting the model origin at a fixed distance, oriented by yaw and pitch in
 * degrees. Project writes a point's screen x and y into a float array at index and index + 1.
 */
package com.lorvevik.launch.ui

import kotlin.math.cos
import kotlin.math.sin

internal class PreviewCamera(
    yaw: Float,
    pitch: Float,
    private val width: Float,
    private val height: Float,
) {
    private val headYaw = Math.toRadians(yaw.toDouble())
    private val headPitch = Math.toRadians(pitch.toDouble())
    private val yawSin = sin(headYaw).toFloat()
    private val yawCos = cos(headYaw).toFloat()
    private val pitchSin = sin(headPitch).toFloat()
    private val pitchCos = cos(headPitch).toFloat()
    /**
     * Unit vector from the origin toward the eye. For example, yaw 0 and pitch 0 give toEye
     * (0,0,1), right (1,0,0) and up (0,1,0).
     */
    private val toEye = ModelPoint(
        yawSin * pitchCos,
        pitchSin,
        yawCos * pitchCos,
    )
    private val right = ModelPoint(yawCos, 0f, -yawSin)
    private val up = ModelPoint(
        -yawSin * pitchSin,
        pitchCos,
        -yawCos * pitchSin,
    )

    // Fixed eye distance from the model origin; the focal length scales the
    // projection to the smaller of the two view dimensions.
    private val distance = 54f
    private val focal = minOf(width / 22f, height / 37f) * distance
    val eye = toEye * distance

    fun project(point: ModelPoint, output: FloatArray, index: Int) {
        val depth = distance - point.dot(toEye)
        val scale = focal / depth
        output[index] = width / 2f + point.dot(right) * scale
        // Screen y grows downward, so the up component is subtracted from the centre.
        output[index + 1] = height / 2f - point.dot(up) * scale
    }
}
