/*
 * Shows a remove button for one member only when all ownership checks allow it. Clicking records
 * the member in shared removal state through a remembered RemoveMemberAction.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.SocialMember

internal class RemoveMemberButton(
    private val isOwner: Boolean,
    private val member: SocialMember,
    private val userId: String?,
    private val removal: MutableState<SocialMember?>,
    private val action: SocialAction
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only the group owner may remove other, non-owner members
        when {
            // All three checks must hold. The last one hides the button on any row whose member id
            // equals userId.
            isOwner && !member.isOwner && member.userId != userId -> {
                // The handler is remembered per removal state and member, so recompositions reuse
                // the same instance.
                TextButton(
                    onClick = remember(removal, member) { RemoveMemberAction(member, removal) },
                    enabled = !action.busy
                ) {
                    Text("Çıkar")
                }
            }
        }
    }
}
