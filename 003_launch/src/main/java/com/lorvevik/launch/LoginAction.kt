/*
 * Signs a user in with a trimmed identity, turning two failure codes into auth page state, and on
 * success resets auth, voice and error state, then refreshes the hub profile.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.ApiFailure

import kotlinx.coroutines.flow.update

private class LoginAction(
    private val identity: String,
    private val viewModel: LauncherViewModel,
    private val password: String,
    private val remember: Boolean,
    private val localPassword: String,
) {
    suspend fun perform() {
        val id = identity.trim()
        val user = try {
            viewModel.api.login(id, password, remember, localPassword)
        } catch (failure: ApiFailure) {
            when (failure.code) {
                "EMAIL_ENROLLMENT_REQUIRED" -> {
                    // Enrollment keeps the password for the next step and returns without
                    // rethrowing, so the caller sees no failure.
                    viewModel.enrollmentPassword = password
                    viewModel.mutable.update { it.copy(authPage = "authme", authName = id, authRemember = remember, needsLocalPassword = false, recoveryEmail = id, sessionExpired = false) }
                    return
                }
                "LOCAL_PASSWORD_REQUIRED" -> viewModel.mutable.update {
                    it.copy(
                        authRemember = remember,
                        authName = id,
                        needsLocalPassword = true,
                    )
                }
            }
            throw failure
        }
        // Success drops the stashed enrollment password and stops reconnect-triggered restore
        // retries.
        viewModel.enrollmentPassword = null
        viewModel.retryRestoreOnReconnect = false
        viewModel.voicePageSource = null
        viewModel.mutable.update {
            it.copy(
                user = user,
                authPage = "login",
                page = "home",
                error = null,
                busy = false,
                authName = "",
                authRemember = remember,
                needsLocalPassword = false,
                recoveryEmail = null,
                sessionExpired = false,
                voicePage = null,
                voiceStatus = null,
            )
        }
        viewModel.refreshHubProfile()
    }
}
