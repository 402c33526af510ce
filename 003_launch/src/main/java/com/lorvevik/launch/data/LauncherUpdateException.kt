/*
 * IOException subtype thrown when a launcher APK fails its size or hash checks.
 */
package com.lorvevik.launch.data

import java.io.IOException

internal class LauncherUpdateException(message: String) : IOException(message)
