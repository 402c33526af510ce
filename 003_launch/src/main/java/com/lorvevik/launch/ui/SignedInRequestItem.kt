/*
 * Renders one friend-request row. The request at the index is classed as incoming or sent and
 * shown with its nickname and a matching caption. It is then handed to the request controls with
 * the incoming flag, the social API, the directory lock and the directory and error states.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.FriendshipStatus
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import kotlinx.coroutines.sync.Mutex

@Composable
private fun LazyItemScope.SignedInRequestItem(
    index: Int,
    items: List<SocialFriend>,
    accountApi: AccountApi,
    profile: MutableState<SocialProfile?>,
    action: SocialAction?,
    directoryLock: Mutex,
    socialApi: SocialApi,
    directory: MutableState<SocialDirectory?>,
    directoryError: MutableState<String?>,
    blockFriend: MutableState<SocialFriend?>
) {
    val request = items[index]
    // Only INCOMING counts as incoming, so every other status gets the "Gönderilen istek" caption
    // and the sent-request controls.
    val incoming = request.status == FriendshipStatus.INCOMING
    // Keyed on the request, so the profile action is rebuilt only when this row's request changes.
    val onOpenProfile = remember(request) {
        RequestProfileAction(request, profile)
    }

    SocialPlayerListRow(
        accountApi = accountApi,
        userId = request.userId,
        nickname = request.nickname,
        meta = if (incoming) "Gelen istek" else "Gönderilen istek",
        onOpenProfile = onOpenProfile
    ) {
        SignedInRequestContent(
            incoming = incoming,
            action = action,
            directoryLock = directoryLock,
            socialApi = socialApi,
            request = request,
            directory = directory,
            directoryError = directoryError,
            blockFriend = blockFriend
        )
    }
}
