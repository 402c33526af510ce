/*
 * Session tokens. The remembered flag decides whether SessionVault persists the session or clears
 * storage.
 */
package com.lorvevik.launch.data

data class Session(
  val accessToken: String,
  val refreshToken: String,
  val remembered: Boolean,
  val refreshRetryId: String? = null,
)
