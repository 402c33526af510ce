/*
 * A queued social message whose request id defaults to a fresh random UUID for each instance.
 */
package com.lorvevik.launch.ui

import java.util.UUID

internal data class PendingSocialMessage(val text: String, val requestId: String = UUID.randomUUID().toString())
