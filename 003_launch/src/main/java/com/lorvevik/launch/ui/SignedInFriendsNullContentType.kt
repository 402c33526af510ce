/*
 * Ignores the item passed in; the null result makes all rows interchangeable for reuse.
 */
package com.lorvevik.launch.ui

// Content type for the friend rows; every row shares the same (null) type.
internal object SignedInFriendsNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? {
        return null
    }
}
