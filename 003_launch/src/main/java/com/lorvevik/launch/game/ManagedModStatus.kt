/*
 * Pairs two flags: whether something is installed and whether it is initialized.
 */
package com.lorvevik.launch.game

data class ManagedModStatus(
    val installed: Boolean,
    val initialized: Boolean,
)
