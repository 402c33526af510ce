/*
 * Holds an APK's package, version and signer identity.
 */
package com.lorvevik.launch.data

/** Launcher package identity. */
data class LauncherApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val signers: Set<String>,
) {
    /**
     * True only when the package and the non-empty signer set match the installed ones, the
     * version code and name equal the release's, and the code is strictly higher.
     */
    fun isUpdateTo(installed: LauncherApkIdentity, release: LauncherRelease): Boolean =
        packageName == installed.packageName &&
            versionCode == release.versionCode &&
            versionCode > installed.versionCode &&
            versionName == release.versionName &&
            signers.isNotEmpty() &&
            signers == installed.signers
}
