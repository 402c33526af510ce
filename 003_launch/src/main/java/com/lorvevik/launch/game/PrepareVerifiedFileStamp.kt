/*
 * Adapts the installer's fileStamp method into a plain function from File to FileStamp.
 */
package com.lorvevik.launch.game

internal class PrepareVerifiedFileStamp(
    private val installer: GameInstaller
) : (java.io.File) -> FileStamp {
    override fun invoke(file: java.io.File): FileStamp {
        return installer.fileStamp(file)
    }
}
