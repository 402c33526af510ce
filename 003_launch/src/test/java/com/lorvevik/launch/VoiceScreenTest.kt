/*
 * Drives voice calls end to end through the launcher's UI, with a second account on the server
 * taking the other side of each call. Each test builds a LauncherScreen, creates members with
 * member(), signs one in through the login form and then clicks labelled controls while polling
 * the shared call state. Robolectric shadows stand in for Android at three points: they answer
 * permission requests, queue started services and record notifications. runService() takes the
 * queued service and plays it forward, so every call start in a test must be followed by one
 * runService() call to get the call's notification.
 */
package com.lorvevik.launch

import android.Manifest
import android.content.pm.PackageManager
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SessionVault
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.launch.game.AnsweringMember
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoiceForegroundService
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Voice calls from the voice screen, the incoming strip and the call drawer, with a second member on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class VoiceScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var screen: LauncherScreen
    /**
     * A getter, so each read, including those inside waitUntil lambdas, sees the call's current
     * state rather than a copy taken once.
     */
    private val call get() = screen.model.voiceCall.state.value

    /** A member signed up, verified and signed in on an account client of their own. */
    private fun member(): Pair<User, VoiceApi> = runBlocking {
        // Every member gets a client of its own, so the second member's session is separate from
        // the one the UI signs in with.
        val api = AccountApi(SessionVault(app), "https://account.example")
        val name = "v" + UUID.randomUUID().toString().take(8)
        api.register(name, "$name@example.com", "parola123", "parola123")
        openMailedLink("$name@example.com")
        // remember = false keeps the session from being stored for a later start; the returned
        // VoiceApi shares this client's session.
        api.login(name, "parola123", remember = false) to VoiceApi(api)
    }

    private fun signIn(nick: String) {
        screen.type("Oyuncu adı veya e-posta", nick)
        screen.type("Şifre", "parola123")
        screen.click("Giriş yap")
        // Signing in is finished only once the model holds a user; the screen may still be
        // settling at that point.
        screen.waitUntil("the shell") { screen.model.state.value.user != null }
    }

    /**
     * Runs the call's foreground service as Android would; returns its notification's tap intent,
     * or null when the call had already ended and the service stopped without one.
     */
    private fun runService() = Robolectric.buildService(VoiceForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        .let { service -> shadowOf(service.get()).lastForegroundNotification?.let { shadowOf(it.contentIntent).savedIntent } }

    @Test
    fun callsAFriendAfterTheMicrophoneIsAllowedTalksInTheDrawerAndReturnsFromTheNotification() {
        screen = LauncherScreen()
        val me = member().first.nickname
        val (friend, voice) = member()
        signIn(me)
        screen.model.openVoice(VoiceTarget.Friend(friend.id, friend.nickname))
        screen.settle()
        screen.click("Ara")
        // "Ara" must first ask for both permissions at once, and in this order.
        val asked = shadowOf(screen.activity.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Denying both permissions must show the refusal and must not start the call's service,
        // which the next line checks.
        screen.activity.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        screen.waitUntil("the refusal") { screen.shows("Mikrofon izni verilmedi.") }
        assertNull(shadowOf(app).nextStartedService)

        // Only the microphone is granted, so this click starts the call without asking again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.click("Ara")
        screen.click("İptal")
        screen.waitUntil("the cancelled call") { call.phase == VoiceCallPhase.IDLE }
        // Drops any service start left by the cancelled call, so that runService picks up the one
        // queued by the next "Ara".
        shadowOf(app).clearStartedServices()
        screen.click("Ara")
        // The call is live here, so the service has to post a notification; its tap intent is kept
        // to be replayed later.
        val opener = runService()!!
        screen.waitUntil("the room") { screen.shows("Yanıt bekleniyor…") }

        // The friend answers the invitation with media of their own, polling as the call does.
        val friendSide = AnsweringMember(voice)
        screen.waitUntil("the answer") { screen.shows("Görüşme açık.") }

        screen.click("Katılımcıları göster")
        // The drawer lists the signed-in user with the "(sen)" suffix and the friend by nickname.
        assertTrue(screen.shows("$me (sen)") && screen.shows(friend.nickname))
        screen.click("Mikrofonu sessize al")
        screen.click("Görüşme sesini kapat")
        assertTrue(call.muted && call.deafened)
        screen.click("Ses ayarları")
        assertTrue(screen.shows("Mikrofon") && screen.shows("Ses çıkışı"))
        screen.click("Kapat")
        assertTrue(!screen.shows("Ses çıkışı") && screen.shows("Katılımcıları gizle"))

        screen.click("JozzLaunch")
        // Delivering the notification's intent to the running activity must bring the route back
        // to "voice" after navigating away.
        screen.activity.newIntent(opener)
        screen.settle()
        assertEquals("voice", screen.model.state.value.route)
        screen.click("Görüşmeden ayrıl")
        screen.waitUntil("the end of the call") { call.phase == VoiceCallPhase.IDLE && screen.shows("Ara") }
        // The friend side is hung up only after the user has left, so the user's own leave is what
        // ends the call in the UI.
        friendSide.hangUp()
    }

    @Test
    fun answersAnIncomingCallFromTheStripAfterAStaleInvitationIsRefused() {
        screen = LauncherScreen()
        val me = member().first
        val (friend, voice) = member()
        // From the friend's side, the signed-in user is the callee.
        val callee = VoiceTarget.Friend(me.id, me.nickname)
        // The friend's call "eski" starts before sign-in, so the strip has to show the invitation
        // as soon as the shell loads.
        runBlocking { voice.join(callee, "eski", null) }
        // Granting both permissions up front means joining never stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        signIn(me.nickname)
        screen.waitUntil("the strip") { screen.shows("${friend.nickname} seni arıyor") }
        screen.click("Gelen çağrılar")
        screen.waitUntil("the invitation") { screen.shows("1 gelen çağrı") }

        // The friend hangs up and calls again before the user answers the first call.
        runBlocking { voice.leave("eski"); voice.join(callee, "yeni", null) }
        // This join still targets "eski", which the friend has left, so the call must fall back to
        // IDLE with the stale-invitation message.
        screen.click("Üyeye katıl")
        runService()
        screen.waitUntil("the new invitation") { call.phase == VoiceCallPhase.IDLE && screen.shows("Üyeye katıl") }
        assertTrue(screen.shows("Bu davet artık geçerli değil."))
        // The second attempt picks up the current invitation "yeni" and reaches the room with the
        // friend as its target.
        screen.click("Üyeye katıl")
        runService()
        screen.waitUntil("the room") { call.phase == VoiceCallPhase.IN_ROOM }
        assertEquals(friend.nickname, call.target?.label)
        screen.click("Aramayı iptal et")
        screen.waitUntil("the end of the call") { call.phase == VoiceCallPhase.IDLE }
    }
}
