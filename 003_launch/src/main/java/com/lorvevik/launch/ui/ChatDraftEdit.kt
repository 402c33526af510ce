/*
 * Holds a chat draft's text together with its cursor position.
 */
package com.lorvevik.launch.ui

data class ChatDraftEdit(val text: String, val cursor: Int)
