/*
 * Holds a community load result and an attempt counter in Compose state, so composables reading
 * them recompose on change.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

internal class CommunityFeed<T> {
    private val resultState = mutableStateOf<CommunityResult<T>>(CommunityResult.Loading)
    private val attemptState = mutableIntStateOf(0)

    var result: CommunityResult<T>
        get() = resultState.value
        set(value) { resultState.value = value }
    var attempt: Int
        get() = attemptState.intValue
        private set(value) { attemptState.intValue = value }

    /**
     * Incrementing attempt lets observers restart loading even when result was already Loading.
     */
    fun reload() {
        result = CommunityResult.Loading
        attempt += 1
    }
}
