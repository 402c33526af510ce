/*
 * Models each state of a launcher update as one closed set, so a Kotlin when over it must cover
 * every case. Most states carry the release concerned, and OpenInstaller also holds the apk file.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.LauncherRelease

import java.io.File

sealed interface LauncherUpdateState {
    data object Hidden : LauncherUpdateState
    data object Checking : LauncherUpdateState
    data object Current : LauncherUpdateState
    data class Available(val release: LauncherRelease) : LauncherUpdateState
    data class Preparing(val release: LauncherRelease) : LauncherUpdateState
    data class Downloading(val release: LauncherRelease, val bytes: Long) : LauncherUpdateState
    /**
     * status defaults to null, so Ready can be built from a release alone.
     */
    data class Ready(val release: LauncherRelease, val status: String? = null) : LauncherUpdateState
    data class OpenInstaller(val release: LauncherRelease, val apk: File) : LauncherUpdateState
    data class Installing(val release: LauncherRelease) : LauncherUpdateState
    /**
     * next is nullable and separate from release.
     */
    data class Installed(val release: LauncherRelease, val next: LauncherRelease?) : LauncherUpdateState
    /**
     * release defaults to null, so a failure can be reported with only a message.
     */
    data class Failed(val message: String, val release: LauncherRelease? = null) : LauncherUpdateState
}
