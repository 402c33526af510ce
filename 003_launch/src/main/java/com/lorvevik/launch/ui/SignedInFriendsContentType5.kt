/*
 * Content type function returning null for any value it gets.
 */
package com.lorvevik.launch.ui

private object SignedInFriendsContentType5 : Function1<Any, Any?> {
    override fun invoke(value: Any): Any? = null
}
