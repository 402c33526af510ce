/*
 * Adapts a per-member key function to the index-based key lambda that lazy lists expect.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMember

private class GroupMembersKeyProvider(
    private val key: (SocialMember) -> String,
    private val items: List<SocialMember>,
) : Function1<Int, Any> {
    /**
     * The index must be within items. If it is not, the list lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
