/*
 * Turns an item-based content type function into an index-based one, so an index outside items
 * throws.
 */
package com.lorvevik.launch.ui

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
