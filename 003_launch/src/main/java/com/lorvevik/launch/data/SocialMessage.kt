/*
 * Chat message record. senderNickname may be null, and systemEvent defaults to null.
 */
package com.lorvevik.launch.data

data class SocialMessage(
  val id: Long,
  val senderId: String,
  val senderNickname: String?,
  val text: String,
  val createdAt: Long,
  val systemEvent: SocialSystemEvent? = null,
)
