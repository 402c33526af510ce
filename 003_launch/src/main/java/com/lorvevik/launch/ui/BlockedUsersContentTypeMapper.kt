/*
 * Maps a list index to the content type of its blocked peer; an index outside the list throws.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialPeer

class BlockedUsersContentTypeMapper(
    private val contentType: (item: SocialPeer) -> Any?,
    private val items: List<SocialPeer>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
