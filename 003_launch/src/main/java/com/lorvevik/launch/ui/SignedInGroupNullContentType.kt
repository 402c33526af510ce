/*
 * Content-type function that returns null for every group passed in.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialGroup

private object SignedInGroupNullContentType : (SocialGroup) -> Nothing? {
    override fun invoke(value: SocialGroup): Nothing? = null
}
