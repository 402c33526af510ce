/*
 * Maps a list index to its group's key through the given per-group function.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialGroup

private class SignedInGroupKey(
    private val key: (SocialGroup) -> Any,
    private val items: List<SocialGroup>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
