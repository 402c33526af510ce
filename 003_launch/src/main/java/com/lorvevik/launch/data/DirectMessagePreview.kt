/*
 * A message preview: its text, whether the current user sent it, and when it was created.
 */
package com.lorvevik.launch.data

import java.time.Instant

data class DirectMessagePreview(val text: String, val sentByMe: Boolean, val createdAt: Instant)
