/*
 * Own profile takes priority, then lookup by user id; the nickname is used only when no user id is
 * set.
 */
package com.lorvevik.launch.ui

import android.net.Uri

/** Social profile target; identifiers are URL-encoded when the path is built. */
internal data class ProfileTarget(
    val userId: String?,
    val nickname: String,
    val own: Boolean = false,
) {
    fun path(): String = when {
        own -> "/v1/social/profile/me"
        userId != null -> "/v1/social/profile?userId=${Uri.encode(userId)}"
        else -> "/v1/social/profile?nickname=${Uri.encode(nickname)}"
    }
}
