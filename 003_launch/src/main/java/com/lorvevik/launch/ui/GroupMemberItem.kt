/*
 * Shows one row of a group's member list. The member is looked up by index in items, and the row
 * gets a subtitle built from owner and self tags. Removal controls go to GroupMemberRowActions,
 * which receives the shared removal state.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialMember

private class GroupMemberItem(
    private val items: List<SocialMember>,
    private val userId: String,
    private val acceptedFriends: Map<String, *>,
    private val isOwner: Boolean,
    private val removal: MutableState<String?>,
    private val action: SocialAction,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Tags are joined with a middle dot, so an owner viewing their own row gets "Grup sahibi ·
        // Sen". With neither tag, the empty join becomes null and the row has no subtitle.
        val status = listOfNotNull(
            "Grup sahibi".takeIf { member.isOwner },
            "Sen".takeIf { member.userId == userId },
        ).joinToString(" · ").ifBlank { null }
        SocialListRow(
            title = member.nickname,
            subtitle = status,
            // Presence is only shown for accepted friends.
            presence = if (acceptedFriends.containsKey(member.userId)) member.presence else null,
        ) {
            GroupMemberRowActions(
                canRemove = isOwner,
                member = member,
                userId = userId,
                removal = removal,
                action = action,
            )
        }
    }
}
