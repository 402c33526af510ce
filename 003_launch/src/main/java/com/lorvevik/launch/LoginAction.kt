/*
 * Signs a user in with a trimmed identity, turning two failure codes into auth page state, and on
 * success resets auth, voice and error state, then refreshes the hub profile.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.ApiFailure

import kotlinx.coroutines.flow.update

internal class LoginAction(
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
                    viewModel.mutable.update { it.copy(authPanel = "authme", loginIdentity = id, rememberLogin = remember, needsLocalPassword = false, pendingConfirmationEmail = id, enrollmentRequired = true) }
                    return
                }
                "LOCAL_PASSWORD_REQUIRED" -> viewModel.mutable.update {
                    it.copy(
                        rememberLogin = remember,
                        loginIdentity = id,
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
                authPanel = "login",
                route = "home",
                error = false,
                busy = false,
                loginIdentity = "",
                rememberLogin = remember,
                needsLocalPassword = false,
                pendingConfirmationEmail = null,
                enrollmentRequired = false,
                enrollmentNickname = null,
                voiceTarget = null,
                voiceReturnRoute = null,
            )
        }
        viewModel.refreshHubProfile()
    }
}
