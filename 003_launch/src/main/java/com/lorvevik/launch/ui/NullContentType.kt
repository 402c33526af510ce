/*
 * Content type function that returns null for every item.
 */
package com.lorvevik.launch.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
