/*
 * A function object that always returns null, whatever value it receives.
 */
package com.lorvevik.launch.ui

private object VoiceItemsDefaultContentType : (Any?) -> Any? { override fun invoke(value: Any?): Any? = null }
