/*
 * A single shared function that returns null for every item.
 */
package com.lorvevik.launch.ui

object VoiceScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
