package com.lorvevik.launch.data

/** Installed launcher identity and whether the install was an update. */
data class InstalledLauncher(
    val identity: LauncherApkIdentity,
    val wasUpdated: Boolean,
)
