/*
 * Renders the social group at the given index as a list row, with the group name as title and the
 * user's role as detail. The conversation and group-management states pass through to the row
 * actions unchanged.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialGroup

private class SignedInFriendsGroupContent16(
    private val items: List<SocialGroup>,
    private val data: SocialDirectory,
    private val conversation: MutableState<Conversation?>,
    private val manageGroup: MutableState<SocialGroup?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        SocialListRow(
            title = group.name,
            detail = if (group.ownerId == data.user.id) "Grup sahibi" else "Üye",
            actions = GroupActions(conversation, group, manageGroup)
        )
    }
}
