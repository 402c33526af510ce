/*
 * Exposes the installer's fileStamp lookup as a function value taking a File.
 */
package com.lorvevik.launch.game

internal class WithVerifiedFileStamp(
    private val installer: GameInstaller
) : (java.io.File) -> FileStamp {
    override fun invoke(file: java.io.File): FileStamp {
        return installer.fileStamp(file)
    }
}
