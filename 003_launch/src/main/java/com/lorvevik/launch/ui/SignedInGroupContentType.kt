/*
 * Maps a list index to its group's content type through the given per-group function.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialGroup

private class SignedInGroupContentType(
    private val contentType: (SocialGroup) -> Any?,
    private val items: List<SocialGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
