/*
 * Retries session restore only while retryRestoreOnReconnect is set.
 */
package com.lorvevik.launch

private class RetrySessionRestoreAction(private val viewModel: LauncherViewModel) {
    suspend fun perform() {
        if (viewModel.retryRestoreOnReconnect) viewModel.retrySessionRestore()
    }
}
