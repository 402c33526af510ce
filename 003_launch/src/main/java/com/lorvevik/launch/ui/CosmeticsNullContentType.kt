/*
 * Supplies a content-type function that gives every lazy list item the same type.
 */
package com.lorvevik.launch.ui

// Default content type for lazy list items: always null.
object CosmeticsNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Nothing? {
      return null
    }
  }
