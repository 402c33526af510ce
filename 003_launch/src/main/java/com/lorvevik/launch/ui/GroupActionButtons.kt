/*
 * Shows a group's two actions. Mesaj opens a conversation for the group and Üyeler selects the
 * group, each by writing a shared state holder.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialGroup

internal class GroupActionButtons(
    private val conversation: MutableState<SocialConversation?>,
    private val group: SocialGroup,
    private val manageGroup: MutableState<SocialGroup?>,
) {
    @Composable
    operator fun invoke() {
        PixelButton({ conversation.value = SocialConversation(group.id, group.name, true) }) { Text("Mesaj") }
        // Only this handler is remembered, keyed on group; the Mesaj lambda is recreated on each
        // composition.
        TextButton(remember(group) { { manageGroup.value = group } }) { Text("Üyeler") }
    }
}
