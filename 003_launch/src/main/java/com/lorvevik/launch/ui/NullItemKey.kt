/*
 * A key function that ignores its item and always returns null.
 */
package com.lorvevik.launch.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
