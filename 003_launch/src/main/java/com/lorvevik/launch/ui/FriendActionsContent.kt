/*
 * Renders the buttons for one friend request: an accept button for incoming requests only, then a
 * remove control with a block callback. Accept and remove each run through action.run while
 * holding directoryLock, call the API with the friend's userId, then reload directory so it
 * matches the server. All buttons are disabled while action.busy is true.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialPeer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
internal fun FriendActionsContent(
    incoming: Boolean,
    action: SocialAction,
    directoryLock: Mutex,
    api: SocialApi,
    friend: SocialFriend,
    directory: MutableState<SocialDirectory?>,
    directoryError: MutableState<String?>,
    blockFriend: MutableState<SocialPeer?>,
) {
    // Only incoming requests can be accepted.
    if (incoming) {
        PixelButton(
            onClick = {
                action.run {
                    // Holding directoryLock over both the API call and the reload keeps another
                    // accept or remove from running between the change and the refresh of
                    // directory.
                    directoryLock.withLock {
                        api.acceptFriend(friend.userId)
                        reloadDirectory(api, directory, directoryError)
                    }
                }
            },
            enabled = !action.busy,
            tone = ButtonTone.TONAL,
            content = {
                Text(
                    text = "Kabul et",
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            },
        )
    }
    // Both labels lead to the same removeFriend call, so rejecting and cancelling differ only in
    // wording.
    val text: String = if (incoming) "Reddet" else "İptal et"
    FriendActions(
        text,
        !action.busy,
        {
            action.run {
                directoryLock.withLock {
                    api.removeFriend(friend.userId)
                    reloadDirectory(api, directory, directoryError)
                }
            }
        },
        {
            // Blocking makes no API call here; it only records a SocialPeer built from the
            // friend's userId and nickname in blockFriend.
            blockFriend.value = SocialPeer(
                friend.userId,
                friend.nickname,
            )
        },
    )
}
