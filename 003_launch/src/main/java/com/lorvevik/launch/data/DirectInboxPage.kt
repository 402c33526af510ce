/*
 * One direct-inbox page for an account: rows ready to show, plus conversations not yet turned into
 * rows.
 */
package com.lorvevik.launch.data

data class DirectInboxPage(
    val accountId: String,
    val rows: List<DirectInboxRow>,
    val remaining: List<SocialConversation>,
)
