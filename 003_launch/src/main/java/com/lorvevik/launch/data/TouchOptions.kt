/*
 * Holds the touch-control preferences, turns them to and from JSON text, and pushes them into
 * JozzControls. fromJson parses stored text, uses the constructor's defaults for any missing key,
 * and clamps the numbers through bounded. applyToEngine clamps again before configuring, so both
 * paths keep values in range.
 */
package com.lorvevik.launch.data

import android.content.Context
import net.kdt.pojavlaunch.JozzControls
import org.json.JSONObject

data class TouchOptions(
    val joystick: Boolean = false,
    val size: Int = 100,
    val opacity: Int = 65,
    val sensitivity: Int = 100,
    val deadzone: Int = 15,
    val fixedJoystick: Boolean = true,
    val sprintLock: Boolean = true,
    val autoChatKeyboard: Boolean = true,
    val dragWithKeyboard: Boolean = true
) {
    /**
     * Only the four numeric fields are clamped, and the booleans are copied unchanged. For
     * example, size 200 becomes 140 and deadzone 0 becomes 5.
     */
    fun bounded() = copy(
        size = size.coerceIn(60, 140),
        opacity = opacity.coerceIn(20, 100),
        sensitivity = sensitivity.coerceIn(25, 200),
        deadzone = deadzone.coerceIn(5, 50)
    )

    fun toJson(): String = JSONObject()
        .put("joystick", joystick)
        .put("size", size)
        .put("opacity", opacity)
        .put("sensitivity", sensitivity)
        .put("deadzone", deadzone)
        .put("fixedJoystick", fixedJoystick)
        .put("sprintLock", sprintLock)
        .put("autoChatKeyboard", autoChatKeyboard)
        .put("dragWithKeyboard", dragWithKeyboard)
        .toString()

    /**
     * Works from a clamped copy, so an instance built directly with out-of-range numbers still
     * reaches the engine within bounds.
     */
    fun applyToEngine(context: Context) {
        val options = bounded()
        JozzControls.configure(context, options.joystick, options.size, options.opacity, options.sensitivity, options.deadzone, options.fixedJoystick, options.sprintLock, options.autoChatKeyboard, options.dragWithKeyboard)
    }

    companion object {
        /**
         * Null input is parsed as an empty object, so every default applies. Text that is not a
         * JSON object throws, and runCatching turns that into a default instance.
         */
        fun fromJson(raw: String?): TouchOptions = runCatching {
            val json = JSONObject(raw ?: "{}")
            TouchOptions(
                joystick = json.optBoolean("joystick", false),
                size = json.optInt("size", 100),
                opacity = json.optInt("opacity", 65),
                sensitivity = json.optInt("sensitivity", 100),
                deadzone = json.optInt("deadzone", 15),
                fixedJoystick = json.optBoolean("fixedJoystick", true),
                sprintLock = json.optBoolean("sprintLock", true),
                autoChatKeyboard = json.optBoolean("autoChatKeyboard", true),
                dragWithKeyboard = json.optBoolean("dragWithKeyboard", true)
            ).bounded()
        }.getOrDefault(TouchOptions())
    }
}
