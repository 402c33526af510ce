/*
 * Shows one friend row in a group's invite list. The friend is looked up by index and shown by
 * nickname. AddMemberButtonContent gets the API, the group, the shared members state and the roster
 * so it can act on that friend.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialGroup
import com.lorvevik.launch.data.SocialMember

internal class GroupFriendItem(
    private val items: List<SocialFriend>,
    private val action: SocialAction,
    private val notice: MutableState<String?>,
    private val api: SocialApi,
    private val group: SocialGroup,
    private val members: MutableState<List<SocialMember>>,
    private val roster: List<SocialMember>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val friend = items[index]
        // Passing null leaves friend rows without a subtitle, unlike member rows.
        SocialListRow(friend.nickname, null) {
            AddMemberButtonContent(
                action = action,
                notice = notice,
                api = api,
                group = group,
                friend = friend,
                members = members,
                roster = roster,
            )()
        }
    }
}
