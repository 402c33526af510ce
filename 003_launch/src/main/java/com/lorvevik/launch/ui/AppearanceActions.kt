/*
 * Holds Compose-observable busy, status and error state for one appearance change at a time. run
 * launches the change in the given scope, turns known failures into fixed messages, and calls
 * onChanged only after a success.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvevik.launch.data.InvalidSkinException
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppearanceActions(
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set
    var error by mutableStateOf(false)
        private set

    fun showError(message: String) {
        status = message
        error = true
    }

    fun run(success: String, change: suspend () -> Unit) {
        // A call made while a change is running is dropped, not queued.
        if (busy) return
        busy = true
        // Clears the previous outcome so a stale message never shows during the new change.
        status = null
        error = false
        scope.launch {
            try {
                change()
            } catch (exception: InvalidSkinException) {
                // Uses the exception's own message, or the fallback when that message is null.
                showError(exception.message ?: "Skin okunamadı.")
                return@launch
            } catch (_: IOException) {
                showError("Görünüm kaydedilemedi. Dosyayı ve cihaz depolamasını kontrol et.")
                return@launch
            } catch (_: SecurityException) {
                showError("Dosyaya erişilemedi. Dosyayı yeniden seç.")
                return@launch
            } catch (exception: Exception) {
                // Any other failure is shown too instead of ending the app; a cancellation goes on.
                if (exception is CancellationException) throw exception
                showError("Görünüm değiştirilemedi.")
                return@launch
            } finally {
                busy = false
            }
            // This line is reached only when change finished without throwing.
            status = success
            onChanged()
        }
    }
}
