/*
 * A key function that maps any item to null.
 */
package com.lorvevik.launch.ui

private object NullKeyFunction : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
