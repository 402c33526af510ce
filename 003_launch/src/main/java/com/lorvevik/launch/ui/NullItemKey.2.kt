/*
 * Key function that returns null for every item it receives.
 */
package com.lorvevik.launch.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
