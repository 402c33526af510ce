/*
 * Holds a device-login code, its verification URL and expiry time.
 */
package com.lorvevik.launch.game

data class DeviceLoginPrompt(
    val code: String,
    val verificationUrl: String,
    val expiresAt: Long
)
