/*
 * Checks a Hub texture descriptor's URL and model, giving a URL with a slim flag or null.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

/** A validated Hub texture descriptor (see [HubProfile]). Built only through
 *  [read], so anything holding one has already been matched against the pattern. */
internal data class HubTexture(val url: String, val slim: Boolean) {
    companion object {
        /** Accept only a Mojang texture URL with a known model, or nothing. */
        fun read(descriptor: JSONObject?): HubTexture? {
            descriptor ?: return null
            // matches needs the whole string to fit the pattern, so a trailing path or query
            // fails.
            val url = descriptor.optString("url").takeIf(mojangTexture::matches) ?: return null
            // Any model other than classic or slim, including none, rejects the whole descriptor
            // instead of defaulting.
            val model = when (descriptor.optString("model")) {
                "classic", "slim" -> descriptor.optString("model")
                else -> return null
            }
            return HubTexture(url = url, slim = model == "slim")
        }
    }
}
