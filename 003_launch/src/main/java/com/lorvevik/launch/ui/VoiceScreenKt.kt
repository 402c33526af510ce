/*
 * Renders a voice call screen driven by a VoiceCall, whose state flow decides which controls
 * appear for each call phase. With a target it offers one call or join button, and with no target
 * (or pendingGroup set) it lists incoming invitations instead. Every start goes through join,
 * which checks API level, phase and lifecycle, then either starts the call or parks the consent
 * and asks for the microphone permission. The launcher callback then resumes that parked consent.
 * A local error message takes priority over the call's own message at the bottom of the list.
 */
package com.lorvevik.launch.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoicePeerStatus

/**
 * Sesli görüşme ekranı. [target] verildiyse ona arama / katılma tuşu,
 * verilmediyse gelen çağrıların listesi gösterilir.
 */
@Composable
fun VoiceScreen(
  voiceCall: VoiceCall,
  target: VoiceTarget?,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  val state by voiceCall.state.collectAsState()

  // Null means invitations are still being checked. An empty list shows the "no incoming calls"
  // text instead.
  var waiting by remember { mutableStateOf<List<VoiceInvitation>?>(null) }
  var waitingError by remember { mutableStateOf<String?>(null) }
  var errorMsg by remember { mutableStateOf<String?>(null) }
  var pendingGroup by remember { mutableStateOf(false) }
  // Holds the consent between launching the permission request and its result, since the callback
  // has no other way to know what to start.
  var pendingConsent by remember { mutableStateOf<VoiceConsent?>(null) }

  // Calls need API 31 (S) or higher. Below that, join returns at once and every start button is
  // disabled.
  val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  val resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
  val hasMicrophone = context.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
  // True when at least one peer is connected. This picks the in-room status text.
  val connected = state.peers.any { it.status == VoicePeerStatus.CONNECTED }

  // Mikrofon izni gelince bekleyen onayla görüşme başlar.
  val permissionLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      val consent = pendingConsent
      // Cleared before branching, so a consent starts at most one call. A result that arrives with
      // nothing pending is ignored.
      pendingConsent = null
      if (consent == null) return@rememberLauncherForActivityResult
      // A missing RECORD_AUDIO key counts as denied, the same as false.
      if (grants[Manifest.permission.RECORD_AUDIO] == true) {
        voiceCall.startCall(consent, title = declaredIdentity(context))
      } else {
        errorMsg = voicePermissionError()
      }
    }

  // İzin zaten varsa görüşmeyi hemen başlatır, yoksa önce izin ister.
  fun join(consent: VoiceConsent) {
    // Ignores taps unless the call is idle, so tapping again while joining cannot start a second
    // call.
    if (!supported || state.phase != VoiceCallPhase.IDLE) return
    // A non-null result from voiceCallError for the current lifecycle state is shown as the error
    // and stops the start.
    val blocked = voiceCallError(lifecycle.currentState)
    if (blocked != null) {
      errorMsg = blocked
      return
    }
    // Drops any earlier error so a retry that gets further does not keep showing it.
    errorMsg = null
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      voiceCall.startCall(consent, title = declaredIdentity(context))
    } else {
      // Stored before launch because the result callback reads it.
      pendingConsent = consent
      permissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
    }
  }

  Column(
    modifier = modifier.fillMaxSize().screenFrame().windowInsetsPadding(WindowInsets.systemBars)
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // In every phase except IN_ROOM, the call is stopped before leaving, so joining or leaving is
    // not left running off screen.
    OutlinedButton(
      onClick = {
        when (state.phase) {
          // Oda açıkken geri tuşu ekranı bırakır, odayı değil — odayı kapatmak
          // yalnız aşağıdaki "Bitir" tuşunun işi; karışmasın diye.
          VoiceCallPhase.IN_ROOM -> onBack()
          else -> {
            voiceCall.stop()
            onBack()
          }
        }
      },
      modifier = Modifier.size(44.dp).handSm(),
      shape = LauncherButtonShape,
    ) { Text(text = "←") }

    LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The header prefers the call's own target label, then the incoming-calls heading, then
        // the passed target's label, and finally empty text.
        item { Text(text = state.target?.label ?: if (pendingGroup) "Gelen çağrılar" else target?.label ?: "", style = MaterialTheme.typography.headlineSmall) }

        when (state.phase) {
          VoiceCallPhase.IDLE -> if (pendingGroup || target == null) {
            // Shows one placeholder row while the list is null or empty. A waitingError replaces
            // either text.
            if (waiting == null || waiting.orEmpty().isEmpty()) {
              item { Text(text = waitingError ?: if (waiting == null) "Çağrılar kontrol ediliyor…" else "Gelen çağrı yok.") }
            }
            // Rows are keyed by invitation id so they keep their identity when the list changes.
            // Each row joins with no target and that invitation, and is enabled only for
            // voiceReady invitations.
            items(waiting.orEmpty(), key = { it.id }) { invite ->
              OutlinedButton(
                  onClick = { join(VoiceConsent(null, invite)) },
                  enabled = invite.voiceReady && supported && resumed && hasMicrophone,
                  modifier = Modifier.fillMaxWidth().handSm(),
                  shape = LauncherButtonShape,
              ) { Text(text = if (invite.voiceReady) "${invite.title} — Katıl" else "${invite.title} — bu oda kapalı") }
            }
          } else {
            // The consent carries the target and no invitation. A Friend target is labelled as a
            // call, and any other target as joining the group's voice.
            item {
              Button(
                  onClick = { join(VoiceConsent(target, null)) },
                  enabled = supported && resumed && hasMicrophone,
                  shape = LauncherButtonShape,
              ) { Text(text = if (target is VoiceTarget.Friend) "Ara" else "Grup sesine katıl") }
            }
          }
          VoiceCallPhase.JOINING -> item {
            Text(text = "Görüşme açılıyor…")
            OutlinedButton(
                onClick = voiceCall::stop,
                shape = LauncherButtonShape,
            ) { Text(text = "İptal") }
          }
          VoiceCallPhase.IN_ROOM -> item {
            Text(
                text =
                    when {
                      connected -> "Görüşme açık."
                      // Order matters: for example, one connected peer and one failed peer still
                      // reads as open, because connected is checked first.
                      state.peers.any { it.status == VoicePeerStatus.FAILED } -> "Bağlantı kurulamadı."
                      state.peers.isEmpty() -> "Yanıt bekleniyor…"
                      else -> "Karşı tarafa bağlanılıyor…"
                    }
            )
            // The end button shows for as long as the room is open, since back leaves it open.
            OutlinedButton(
                onClick = voiceCall::stop,
                shape = LauncherButtonShape,
            ) { Text(text = "Bitir") }
          }
          VoiceCallPhase.LEAVING -> item { Text(text = "Görüşme kapanıyor…") }
        }

        // A local error such as a permission or lifecycle message hides state.message until join
        // clears it.
        when (val msg = errorMsg ?: state.message) {
          null -> {}
          else -> item { Text(text = msg, color = MaterialTheme.colorScheme.error) }
        }
      }
  }
}
