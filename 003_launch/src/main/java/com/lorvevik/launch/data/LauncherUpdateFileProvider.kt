/*
 * FileProvider subclass that adds no behavior of its own.
 */
package com.lorvevik.launch.data

import androidx.core.content.FileProvider

internal class LauncherUpdateFileProvider : FileProvider()
