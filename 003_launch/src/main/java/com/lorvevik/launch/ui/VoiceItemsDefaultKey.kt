/*
 * A function object that ignores its argument and always returns null.
 */
package com.lorvevik.launch.ui

private object VoiceItemsDefaultKey : (Any?) -> Any? { override fun invoke(value: Any?): Any? = null }
