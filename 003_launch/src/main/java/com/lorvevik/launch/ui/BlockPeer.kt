/*
 * Blocks a peer by passing every argument unchanged to block, which receives the directory lock,
 * API, directory state and blocksRefresh state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialPeer
import kotlinx.coroutines.sync.Mutex

private suspend fun blockPeer(
    directoryLock: Mutex,
    api: SocialApi,
    directory: MutableState<SocialDirectory?>,
    blocksRefresh: MutableIntState,
    peer: SocialPeer,
) = block(directoryLock, api, directory, blocksRefresh, peer)
