/*
 * Renders the deferred friend request at the given index as a player row with a fixed waiting
 * status text. The profile action and the row actions get the caller's mutable states for the
 * profile, the directory, the deferred requests and their errors, along with both APIs, the social
 * action and the mutex. Those states are therefore shared with the rest of the screen rather than
 * held by this class.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi
import kotlinx.coroutines.sync.Mutex

private class SignedInFriendsRequestContent12(
    private val items: List<DeferredFriendRequest>,
    private val accountApi: AccountApi,
    private val profile: MutableState<ProfileRequest?>,
    private val action: SocialAction,
    private val directoryLock: Mutex,
    private val socialApi: SocialApi,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val request = items[index]
        // Deferred requests have no user id yet and show no presence
        SocialPlayerListRow(
            accountApi = accountApi,
            avatarId = null,
            nickname = request.nickname,
            status = "Launcher girişi bekleniyor",
            openProfile = remember(request) { FriendRequestProfileAction(request, profile) },
            actions = DeferredRequestActions(
                action = action,
                directoryLock = directoryLock,
                socialApi = socialApi,
                request = request,
                directory = directory,
                directoryError = directoryError,
                deferred = deferred,
                deferredError = deferredError
            )
        )
    }
}
