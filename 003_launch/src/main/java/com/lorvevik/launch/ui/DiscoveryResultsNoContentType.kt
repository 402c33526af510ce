/*
 * Returns null for any discovery user, so all results share one content type.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialDiscoveryUser

// Default content type of the discovery result items.
object DiscoveryResultsNoContentType : (SocialDiscoveryUser) -> Any? {
    override fun invoke(item: SocialDiscoveryUser): Any? = null
}
