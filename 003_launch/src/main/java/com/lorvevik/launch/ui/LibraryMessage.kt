package com.lorvevik.launch.ui

/** Library status text, optionally flagged as an error. */
data class LibraryMessage(
    val text: String,
    val error: Boolean = false,
)
