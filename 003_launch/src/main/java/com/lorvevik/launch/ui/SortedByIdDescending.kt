/*
 * Comparing b against a reverses natural id order, so larger ids sort first.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.SocialMessage

/** Orders messages by id, highest id first. */
class SortedByIdDescending : Comparator<SocialMessage> {
    override fun compare(a: SocialMessage, b: SocialMessage): Int = b.id.compareTo(a.id)
}
