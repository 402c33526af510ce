/*
 * Composable pair of controls for one group. Open writes the group's conversation into shared
 * state through SetConversationAction, and Edit selects the group through ManageGroupAction.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.SocialGroup

internal class GroupButtons(
    private val group: SocialGroup,
    private val conversation: MutableState<SocialConversation?>,
    private val manageGroup: MutableState<SocialGroup?>,
) {
    @Composable
	operator fun invoke() {
		// Remembered per group, so the same callback instance is reused across recompositions
		// until the group changes.
		val onSelect = remember(group) {
            SetConversationAction(group, conversation)
        }
		PixelButton(onSelect) {
			Text("Open")
		}
		val onManage = remember(group) {
            ManageGroupAction(group, manageGroup)
        }
		TextButton(onManage) { Text("Edit") }
	}
}
