/*
 * Casts both items to SocialFriend, so other element types throw ClassCastException; friends with
 * equal offline status compare as zero, so a stable sort keeps their order.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPresence

// Sorts friends who are not offline ahead of offline ones.
internal class FriendsByPresenceComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return java.lang.Boolean.compare((a as SocialFriend).presence === SocialPresence.OFFLINE, (b as SocialFriend).presence === SocialPresence.OFFLINE)
    }

}
