/*
 * Storage error that carries a user-facing message and wraps the underlying cause.
 */
package com.lorvevik.launch.data

class SessionStorageFailure(message: String, cause: Throwable? = null) : Exception(message, cause)
