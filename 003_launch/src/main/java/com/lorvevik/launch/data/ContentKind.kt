/*
 * Maps each content type to its target folder, file extension and MIME type.
 */
package com.lorvevik.launch.data

enum class ContentKind(
    val folder: String,
    val extension: String,
    val mimeType: String,
) {
    MODS("mods", ".jar", "application/java-archive"),
    SHADERS("shaders", ".zip", "application/zip"),
}
