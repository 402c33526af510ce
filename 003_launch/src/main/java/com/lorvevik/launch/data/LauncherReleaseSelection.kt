package com.lorvevik.launch.data

/** Release entries for the installed package and the offered update. */
data class LauncherReleaseSelection(
    val installedNotes: LauncherRelease?,
    val available: LauncherRelease?,
)
