/*
 * Adapts a per-item content-type function into an index lookup; an index outside items makes the
 * list access throw.
 */
package com.lorvevik.launch.ui

// Maps a lazy list index to the content type of the item at that position.
class CosmeticsItemContentTypeAt(val contentType: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      return contentType.invoke(items[index])
    }
  }
