/*
 * Supplies a content type function that returns null for every value it receives.
 */
package com.lorvevik.launch.ui

private object SignedInFriendsContentType13 : Function1<Any, Any?> {
    override fun invoke(value: Any): Any? = null
}
