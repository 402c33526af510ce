/*
 * Draws one deferred friend request as a row of a lazy list, picked out by its index. The row
 * shows the request's nickname and a fixed subtitle with no avatar player. A click is passed to
 * FriendRequestAction, which is given the profile state. The row's details go to
 * FriendRequestDetails, which gets the directory lock, the API and the directory and
 * deferred-request states with their error states, all passed through unchanged from the
 * constructor.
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

/**
 * One instance serves every index of the same items list; action may be null.
 */
class FriendRequestItem(
    private val items: List<DeferredFriendRequest>,
    private val accountApi: AccountApi,
    private val profileDelegate: MutableState<SocialProfile>,
    private val action: SocialAction?,
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val directoryDelegate: MutableState<SocialDirectory>,
    private val directoryErrorDelegate: MutableState<String>,
    private val deferredDelegate: MutableState<List<DeferredFriendRequest>>,
    private val deferredErrorDelegate: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    /**
     * Because the type is an extension function type, the LazyItemScope receiver arrives as the
     * first parameter.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val request = items[index]
        // onClick is remembered with request as its key, so the same FriendRequestAction is reused
        // across recompositions until the request at this index changes.
        SocialPlayerListRow(
            accountApi = accountApi,
            avatarPlayerUuid = null,
            title = request.nickname,
            subtitle = "Launcher girişi bekleniyor",
            onClick = remember(request) { FriendRequestAction(request, profileDelegate = profileDelegate) },
            details = {
                FriendRequestDetails(
                    action = action,
                    directoryLock = directoryLock,
                    api = api,
                    request = request,
                    directoryDelegate = directoryDelegate,
                    directoryErrorDelegate = directoryErrorDelegate,
                    deferredDelegate = deferredDelegate,
                    deferredErrorDelegate = deferredErrorDelegate,
                )
            },
        )
    }
}
