/*
 * On disposal, reads the latest callback from the State and calls it with false.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ReportProfileDisposeEffect(private val reportProfileOpen: State<(Boolean) -> Unit>) :
    DisposableEffectResult {
    override fun dispose() {
        reportProfileOpen.value(false)
    }
}
