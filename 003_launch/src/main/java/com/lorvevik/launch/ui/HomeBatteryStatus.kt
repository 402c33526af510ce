/*
 * Battery percentage, which may be null, plus a charging flag.
 */
package com.lorvevik.launch.ui

internal data class HomeBatteryStatus(
    val percent: Int?,
    val charging: Boolean,
)
