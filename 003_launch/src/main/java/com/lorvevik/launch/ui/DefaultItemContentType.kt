/*
 * A content-type function that returns null for any item it is given.
 */
package com.lorvevik.launch.ui

object DefaultItemContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
