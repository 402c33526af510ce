/*
 * Adapts a per-member content-type function to an index-based lambda by reading the member at each
 * index.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMember

private class GroupMembersContentTypeProvider(
    private val contentType: (SocialMember) -> Any?,
    private val items: List<SocialMember>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
