/*
 * Turns a list index into the key of the discovery user stored at that index.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialDiscoveryUser

class DiscoveryResultsKeyMapper(
    private val key: (item: SocialDiscoveryUser) -> Any,
    private val items: List<SocialDiscoveryUser>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
