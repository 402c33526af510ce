/*
 * Renders one row of a lazy group-member list by index. It reads the member, builds a secondary
 * line from owner, self and presence tags, and passes the detail area to RemoveMemberButton.
 * That call shares the removal state and action, so every row edits the same pending removal.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialFriend
import com.lorvevik.launch.data.SocialMember

internal class GroupMembersItemContent(
    private val items: List<SocialMember>,
    private val userId: String,
    private val acceptedFriends: Map<String, SocialFriend>,
    private val isOwner: Boolean,
    private val removal: MutableState<SocialMember?>,
    private val action: SocialAction,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Tags that apply are joined with " · ". For example, the owner viewing their own row gets
        // "Grup sahibi · Sen". No tags gives null, not an empty string. Presence shows only for
        // accepted friends.
        SocialListRow(
            title = member.nickname,
            secondary = listOfNotNull(
                "Grup sahibi".takeIf { member.isOwner },
                "Sen".takeIf { member.userId == userId },
                member.presence.label.takeIf { member.userId in acceptedFriends },
            ).joinToString(" · ").ifEmpty { null },
        ) {
            RemoveMemberButton(
                isOwner,
                member,
                userId,
                removal,
                action,
            )()
        }
    }
}
