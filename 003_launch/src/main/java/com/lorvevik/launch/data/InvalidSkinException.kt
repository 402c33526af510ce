package com.lorvevik.launch.data

import java.io.IOException

/** Raised when a skin fails validation. */
class InvalidSkinException(message: String) : IOException(message)
