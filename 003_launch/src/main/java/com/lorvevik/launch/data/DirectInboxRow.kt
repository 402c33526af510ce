/*
 * Pairs a conversation with an optional message preview, which is null when there is none to show.
 */
package com.lorvevik.launch.data

data class DirectInboxRow(
    val conversation: SocialConversation,
    val preview: DirectMessagePreview?,
)
