/*
 * Renders one friend row of a lazy list by index, with no secondary line. The detail area goes to
 * FriendDetailContent. It receives the group, the possibly null api, the shared members and notice
 * states, and the roster. Every row therefore writes to the same member list and notice message.
 * The caller must size the list from items, because rows index it directly.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialGroup
import com.lorvevik.launch.data.SocialMember

private class FriendsGroupItemContent(
    private val items: List<SocialFriend>,
    private val action: SocialAction,
    private val notice: MutableState<String?>,
    private val api: SocialApi?,
    private val group: SocialGroup,
    private val members: MutableState<List<SocialMember>>,
    private val roster: List<SocialMember>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the count passed to the list must equal
        // items.size.
        val friend = items[index]
        SocialListRow(
            title = friend.nickname,
            secondary = null,
            detail = {
                FriendDetailContent(
                    action,
                    notice,
                    api,
                    group,
                    friend,
                    members,
                    roster,
                )
            },
        )
    }
}
