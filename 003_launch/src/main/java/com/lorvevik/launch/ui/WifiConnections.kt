/*
 * Tracks which connection handles are currently reported available, so callers can tell whether at
 * least one remains.
 */
package com.lorvevik.launch.ui

class WifiConnections {
    private val handles = mutableSetOf<Long>()

    // Returns whether any tracked connection is still available.
    fun update(handle: Long, available: Boolean): Boolean {
        // Repeated available reports keep one entry, so a single unavailable report drops the
        // handle, and unknown handles are ignored.
        if (available) handles += handle else handles -= handle
        return handles.isNotEmpty()
    }
}
