/*
 * Maps a list index to the content type of its discovery user; an index outside the list throws.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialDiscoveryUser

class DiscoveryResultsContentTypeMapper(
    private val contentType: (item: SocialDiscoveryUser) -> Any?,
    private val items: List<SocialDiscoveryUser>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
