/*
 * Content-type function that maps every item to null, whatever it is.
 */
package com.lorvevik.launch.ui

private object GroupMembersNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
