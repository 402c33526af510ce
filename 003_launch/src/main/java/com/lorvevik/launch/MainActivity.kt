/*
 * Hosts the launcher's Compose UI with two view models. It opens a voice call on the voice screen
 * when an incoming intent carries one, reports user activity to social presence, and keeps the
 * system bars hidden. A call is read from the launch intent on first creation and from every later
 * intent through onNewIntent. Hiding is applied in onCreate and again on resume and on focus gain,
 * because the transient-bar behaviour lets a swipe bring the bars back.
 */
package com.lorvevik.launch

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvevik.launch.game.VoiceForegroundService
import com.lorvevik.launch.ui.JozzApp

/**
 * Başlatıcının tek etkinliği. Voice bildiriminden gelen çağrıyı açar ve
 * sistem çubuklarını gizli tutar.
 */
class MainActivity : ComponentActivity() {
    private val model: LauncherViewModel by viewModels()
    private val updates: LauncherUpdateViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Şeffaf durum çubuğu, koyu gezinti çubuğu.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.rgb(14, 11, 21))
        )
        // Only on a fresh creation: after recreation the activity still holds the same launching
        // intent, so handling it again would reopen a call that was already handled.
        if (savedInstanceState == null) openVoiceNotification(intent)
        setContent {
            JozzApp(model, updates)
        }
        hideSystemBars()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openVoiceNotification(intent)
    }

    /** Voice bildiriminden gelen çağrıyı Voice ekranında açar. */
    private fun openVoiceNotification(intent: Intent?) {
        // When callToOpen returns null the intent carries no call to open, and the method returns
        // without touching the model.
        val callId = VoiceForegroundService.callToOpen(intent) ?: return
        model.openActiveVoice(callId)
    }

    override fun onStart() {
        // Refreshes inactivity each time the activity becomes visible, before the superclass start
        // runs.
        model.socialApi.socialPresence.refreshInactivity()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Clears the appearance handoff and refreshes the device on every resume, including the
        // first one after onCreate.
        model.clearAppearanceHandoff()
        model.refreshDevice()
        hideSystemBars()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key interaction that reaches the activity counts as presence activity.
        model.socialApi.socialPresence.recordInteraction()
    }

    // Fare tekerleği kaydırması onUserInteraction'a ulaşmaz; burada etkinlik sayılır.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only scroll actions are counted. The event is always passed to super, so scrolling still
        // reaches the views.
        if (event.actionMasked == MotionEvent.ACTION_SCROLL) {
            model.socialApi.socialPresence.recordInteraction()
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    /**
     * Tam ekran: durum ve gezinti çubukları gizlenir, kenardan kaydırınca
     * geçici olarak görünür; [onResume]/[onWindowFocusChanged] düzeni
     * tekrar uygular.
     */
    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe from the edge shows the bars only temporarily, so they never stay visible.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }
}
