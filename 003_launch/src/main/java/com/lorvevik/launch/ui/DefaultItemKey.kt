/*
 * Item-key function that ignores its argument and always returns null.
 */
package com.lorvevik.launch.ui

object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(value: Any) = null
}
