/*
 * Forwards the value to the submit callback, suspending until that callback returns.
 */
package com.lorvevik.launch.ui

private suspend fun socialInputSubmit(
    submit: suspend (String) -> Unit,
    value: String
) {
    submit(value)
}
