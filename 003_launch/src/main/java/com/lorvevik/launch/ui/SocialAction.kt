/*
 * Runs one social action at a time on the given scope, and exposes busy and error as Compose state
 * for the UI to observe.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvevik.launch.data.ApiFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sosyal işlemleri çalıştırır: aynı anda tek işlem yürür (çift basışı engeller),
 * hata kullanıcıya gösterilecek mesaja çevrilir; 404 için isteğe bağlı özel
 * mesaj kullanılır.
 */
internal class SocialAction(private val scope: CoroutineScope) {
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun run(notFoundMessage: String? = null, action: suspend () -> Unit) {
        // Busy is set before launch, so a second tap arriving before the coroutine starts is
        // dropped too.
        if (busy) return
        busy = true
        // Clears the previous message so a retry never shows a stale error.
        error = null
        scope.launch {
            try {
                action()
            } catch (error: Exception) {
                this@SocialAction.error =
                    if (error is ApiFailure && error.status == 404 && notFoundMessage != null) {
                        notFoundMessage
                    } else {
                        socialMessage(error)
                    }
            } finally {
                // Runs after success, failure or cancellation, so busy always returns to false.
                busy = false
            }
        }
    }
}
