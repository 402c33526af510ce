/*
 * Reports content library failures as an IOException carrying only a message.
 */
package com.lorvevik.launch.data

import java.io.IOException

class ContentLibraryException(message: String) : IOException(message)
