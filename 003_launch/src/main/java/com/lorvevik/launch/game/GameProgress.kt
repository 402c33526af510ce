/*
 * Carries a progress report: stage, an optional fraction and detail text.
 */
package com.lorvevik.launch.game

data class GameProgress(
    val stage: String,
    val fraction: Float? = null,
    val detail: String = "",
)
