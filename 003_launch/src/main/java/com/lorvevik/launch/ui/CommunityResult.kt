/*
 * Represents a result as exactly one of three cases.
 */
package com.lorvevik.launch.ui

/** Loading / failure / ready state. */
sealed interface CommunityResult<out T> {
    /**
     * Typed Nothing, so with out T it fits any CommunityResult type.
     */
    data object Loading : CommunityResult<Nothing>
    data class Ready<T>(val value: T) : CommunityResult<T>
    data class Failed(val cause: Exception) : CommunityResult<Nothing>
}
