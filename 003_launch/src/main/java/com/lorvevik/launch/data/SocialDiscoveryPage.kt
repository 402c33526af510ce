/*
 * One page of found users; nextCursor continues the search, null when there are no more.
 */
package com.lorvevik.launch.data

data class SocialDiscoveryPage(
    val users: List<SocialDiscoveryUser>,
    val nextCursor: String?,
)
