/*
 * Holds one launcher release entry and turns it into JSON.
 */
package com.lorvevik.launch.data

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class LauncherRelease(
    val versionCode: Long,
    val versionName: String,
    val publishedAt: Instant,
    val notes: List<String>,
    val url: String,
    val size: Long,
    val sha256: String,
) {
    /**
     * publishedAt becomes the ISO-8601 text from Instant.toString() and notes become a JSON array.
     * The other fields go under their property names.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("publishedAt", publishedAt.toString())
            .put("notes", JSONArray(notes))
            .put("url", url)
            .put("size", size)
            .put("sha256", sha256)
}
