/*
 * Carries device memory sizes in MiB, heap limits and a launch flag.
 */
package com.lorvevik.launch

data class DeviceMemory(
    val totalMiB: Long = 0L,
    val availableMiB: Long = 0L,
    val maximumHeapMiB: Int = 512,
    val suggestedHeapMiB: Int = 512,
    val canLaunch: Boolean = false,
)
