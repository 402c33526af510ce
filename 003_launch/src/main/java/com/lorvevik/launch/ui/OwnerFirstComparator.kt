/*
 * Orders members by the isOwner flag alone, reversing Boolean's usual false-before-true order.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMember

// Sorts owners before the other members.
internal class OwnerFirstComparator : Comparator<SocialMember> {
    override fun compare(a: SocialMember, b: SocialMember): Int {
        // Equal flags give zero, so a stable sort keeps their original relative order.
        return compareValues(b.isOwner, a.isOwner)
    }
}
