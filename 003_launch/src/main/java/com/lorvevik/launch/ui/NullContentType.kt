/*
 * Content type function that returns null for every item.
 */
package com.lorvevik.launch.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
