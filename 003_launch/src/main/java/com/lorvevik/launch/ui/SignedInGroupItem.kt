/*
 * Renders one group row in a lazy list. It looks up the group by index and labels it "Grup sahibi"
 * when the signed-in user owns it, or "Üye" otherwise. It then fills the row with that group's
 * content.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialGroup

@Composable
internal fun LazyItemScope.SignedInGroupItem(
    index: Int,
    items: List<SocialGroup>,
    directory: SocialDirectory,
    conversation: MutableState<SocialConversation?>,
    manageGroup: MutableState<SocialGroup?>
) {
    val group = items[index]
    val role = if (group.ownerId == directory.user.id) "Grup sahibi" else "Üye"

    SocialListRow(
        group.name,
        role
    ) {
        GroupActionButtons(
            group = group,
            conversation = conversation,
            manageGroup = manageGroup
        )()
    }
}
