/*
 * A single shared function that returns null for any item passed in.
 */
package com.lorvevik.launch.ui

object VoiceParticipantsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
