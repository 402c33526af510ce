/*
 * Holds a profile's like count and whether the viewer liked it, read from JSON.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

data class ProfileLikes(val count: Long, val viewerLiked: Boolean) {
    companion object {
        /**
         * Throws JSONException if either key is missing or has the wrong type.
         */
        fun read(json: JSONObject): ProfileLikes = ProfileLikes(
            count = json.getLong("count"),
            viewerLiked = json.getBoolean("viewerLiked"),
        )
    }
}
