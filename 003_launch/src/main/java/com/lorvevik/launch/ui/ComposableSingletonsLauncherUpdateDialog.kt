/*
 * Keeps two full-width indeterminate linear progress bars and one empty composable as lambdas,
 * each created once when the object initializes.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object `ComposableSingletons$LauncherUpdateDialogKt` {
    internal val `lambda$687086549`: @Composable () -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    internal val `lambda$2002962352`: @Composable () -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Emits nothing, so any slot given this lambda renders empty.
     */
    internal val `lambda$_679815867`: @Composable () -> Unit = {
    }
}
