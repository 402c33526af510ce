/*
 * Click callback that stores the given group in the shared manageGroup state when it is pressed.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialGroup

internal class ManageGroupAction(
    private val group: SocialGroup,
    private val manageGroup: MutableState<SocialGroup?>,
) : () -> Unit {
    override fun invoke() {
        manageGroup.value = group
    }
}
