/*
 * Adapts a per-item key function into an index lookup; an index outside items throws.
 */
package com.lorvevik.launch.ui

// Maps a lazy list index to the key of the item at that position.
class CosmeticsItemKeyAt(val key: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
      return key.invoke(items[index])
    }
  }
