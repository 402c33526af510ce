/*
 * Groups a user with their friend and group lists in one file-private value.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialGroup
import com.lorvevik.launch.data.User

internal data class SocialDirectory(
    val user: User,
    val friends: List<SocialFriend>,
    val groups: List<SocialGroup>
)
