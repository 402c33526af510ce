/*
 * Runs a Hub API sign-in and writes the outcome into the shared UI state in `mutable`. On success
 * it clears enrollment and local-password state, resets the form to the home screen, and then
 * refreshes the Hub profile. An e-mail enrollment failure keeps the password, switches to the
 * "authme" mode and ends normally. A local-password failure flags the state, and every failure
 * other than enrollment is rethrown to the caller.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.ApiFailure
import kotlinx.coroutines.flow.update

/**
 * Signs in through the Hub API. An e-mail enrollment requirement switches the UI to the
 * enrollment flow; a local password requirement is shown in the state and the failure is rethrown.
 */
internal suspend fun LauncherViewModel.login(identity: String, password: String, remember: Boolean, localPassword: String?) {
    // The trimmed value is sent to the API and also stored as username and enrollment identity, so
    // all of them match.
    val account = identity.trim()
    runCatching { api.login(account, password, remember, localPassword) }
        .onSuccess { user ->
            enrollmentPassword = null
            mutable.update {
                it.copy(
                    user = user,
                    authError = null,
                    authMode = "login",
                    authScreen = "home",
                    notice = null,
                    busy = false,
                    username = "",
                    remember = true,
                    localPasswordRequired = false,
                    enrollmentIdentity = null,
                    enrollmentCodeSent = false,
                )
            }
            // Runs only after the state already holds the signed-in user.
            refreshHubProfile()
        }
        .onFailure { failure ->
            if ((failure as? ApiFailure)?.code == "EMAIL_ENROLLMENT_REQUIRED") {
                // Keeps the entered password for the enrollment flow; a later successful login
                // sets it back to null.
                enrollmentPassword = password
                mutable.update {
                    it.copy(
                        authMode = "authme",
                        username = account,
                        remember = remember,
                        localPasswordRequired = false,
                        enrollmentIdentity = account,
                        enrollmentCodeSent = false,
                    )
                }
                // Skips the rethrow below, so the caller sees the enrollment case as a normal
                // return.
                return@onFailure
            } else if ((failure as? ApiFailure)?.code == "LOCAL_PASSWORD_REQUIRED") {
                mutable.update {
                    it.copy(
                        username = account,
                        remember = remember,
                        localPasswordRequired = true,
                    )
                }
            }
            // Reached for the local-password case after the state update and for every other
            // failure.
            throw failure
        }
}
