/*
 * Comparator wrapper that gives ordering priority to the supplied comparator.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMember

// Falls back to a case-insensitive nickname order when the base comparator ties.
internal class GroupMembersNicknameComparator<T>(
    private val base: java.util.Comparator<T>,
) : Comparator<T> {
    /**
     * Both values are cast to SocialMember, so T must be a member at runtime. For example, "ali"
     * and "Ali" tie, and 0 is returned.
     */
    override fun compare(first: T, second: T): Int = base.compare(first, second).takeIf { it != 0 } ?: compareValues(
        (first as SocialMember).nickname.lowercase(),
        (second as SocialMember).nickname.lowercase(),
    )
}
