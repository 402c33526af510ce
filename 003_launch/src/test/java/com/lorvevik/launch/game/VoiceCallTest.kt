/*
 * Runs VoiceCall end to end under Robolectric against the stub server. Before each test the
 * singletons are cleared, a fresh user signs up and in, and the call is bound to it. start grants
 * the microphone and runs the foreground service by hand, and await pumps the main looper until
 * the state fits. AnsweringMember plays the invited friend over its own VoiceApi.
 */
package com.lorvevik.launch.game

import android.Manifest
import android.os.Looper
import com.lorvevik.launch.openMailedLink
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SessionVault
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceTarget
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// With Conscrypt as the first provider, the JDK's TLS of the stand-in server can't start.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var me: User
    private lateinit var call: VoiceCall

    @Before
    fun signIn() {
        StubServer.start()
        AndroidKeyStoreProvider.install()
        // The singletons would keep an earlier test's application.
        listOf(VoiceCall::class.java to "instance", AccountApi::class.java to "instance", VoiceForegroundService::class.java to "pending")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        me = signUp(AccountApi.get(app))
        call = VoiceCall.get(app)
        call.bind(me.id, me.nickname) { if (it == me.id) call.callEnd() }
    }

    private fun signUp(api: AccountApi): User = runBlocking {
        val name = "v" + UUID.randomUUID().toString().take(8)
        api.register(name, "$name@example.com", "parola123", "parola123")
        openMailedLink("$name@example.com")
        api.login(name, "parola123", remember = false)
    }

    /** Starts a call and runs its foreground service as Android would. */
    private fun start(target: VoiceTarget, inviteId: String? = null) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call.start(target, inviteId)
        // Robolectric only records started services, so the intent that call.start sent is built
        // into the service here, and its create and start command are run.
        Robolectric.buildService(VoiceForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Runs the main looper, moving the clock by step each time, until the call's state fits. */
    private fun await(step: Long = 0, done: (VoiceCallState) -> Boolean) {
        // Each of up to 1000 rounds gives step milliseconds of looper time plus 10 ms of real
        // sleep for network threads, about ten seconds of real time in all. With a step of 50, the
        // looper moves up to 50 seconds.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (done(call.state.value)) return
            Thread.sleep(10)
        }
        fail(call.state.value.toString())
    }

    @Test
    fun twoMembersConnectThroughTheServerUntilTheCallEnds() {
        // This is a second AccountApi with its own SessionVault rather than the singleton, so the
        // friend's session sits beside the caller's.
        val friendApi = AccountApi(SessionVault(app), "https://account.example")
        val friend = signUp(friendApi)
        start(VoiceTarget.Friend(friend.id, friend.nickname))
        await { it.phase == VoiceCallPhase.IN_ROOM }
        assertEquals(me.nickname, call.state.value.self?.nickname)
        // The friend takes the invitation and answers with the same media, polling as the call does.
        val voice = VoiceApi(friendApi)
        val friendSide = AnsweringMember(voice)
        assertEquals(me.id, friendSide.invite.friend.id)
        // Steps of 50 ms let the delayed polls of both sides run on the paused main looper.
        await(step = 50) { state -> state.peers.singleOrNull()?.let { it.member.nickname == friend.nickname && it.status == VoicePeerStatus.CONNECTED } == true }
        call.callEnd()
        await(step = 50) { it.phase == VoiceCallPhase.IDLE }
        friendSide.hangUp()
        // Once the caller has left, the room lists only the friend.
        assertEquals(listOf(friendSide.memberId), runBlocking { voice.exchange(friendSide.memberId, 0, emptyList()) }.members.map { it.id })
    }

    @Test
    fun noCallWithoutTheMicrophonePermission() {
        call.start(VoiceTarget.Group("g1", "Grup"), null)
        // Equality with a default state that holds only the message shows that nothing else
        // changed.
        assertEquals(VoiceCallState(message = "Görüşme için mikrofon izni gerekiyor."), call.state.value)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun twelveSecondsWithoutAnAnswerEndTheCall() {
        start(VoiceTarget.Group(UUID.randomUUID().toString(), "Grup"))
        await { it.phase == VoiceCallPhase.IN_ROOM }
        // Lets the first exchange come back, so the loop waits on the clock and nothing answers.
        repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The clock jumps twelve seconds at once, past the wait the test is named for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(12))
        await { it.phase == VoiceCallPhase.IDLE }
        assertEquals("Sesli görüşme sunucusu yanıt vermedi.", call.state.value.message)
    }

    @Test
    fun aRefusedJoinEndsTheCallWithTheServersReason() {
        // A random friend id and an invite id that the server does not know.
        start(VoiceTarget.Friend(UUID.randomUUID().toString(), "Biri"), inviteId = "eski-davet")
        await { it.phase == VoiceCallPhase.IDLE }
        assertEquals("Bu davet artık geçerli değil.", call.state.value.message)
    }
}

/** The invited friend's side of a call: takes the one invitation and answers with media of its own, polling as the call does. */
internal class AnsweringMember(voice: VoiceApi) {
    /**
     * single throws unless there is exactly one invitation.
     */
    val invite = runBlocking { voice.invitations() }.single()
    val memberId = UUID.randomUUID().toString()
    private val room = runBlocking { voice.join(invite.friend, memberId, invite.id) }
    private val media = VoiceRtc.open(RuntimeEnvironment.getApplication(), memberId, room.iceServers, { _, _ -> }, {}, {})
    /**
     * Dispatchers.Main runs on the main looper, which Robolectric advances only when the test
     * idles it, so the friend polls only while await runs.
     */
    private val polling = CoroutineScope(Dispatchers.Main).launch {
        var after = 0L
        media.reconcile(room.members)
        while (true) {
            val poll = voice.exchange(memberId, after, media.outgoing())
            media.reconcile(poll.members)
            // after keeps the highest sequence seen, so each exchange asks only for newer signals.
            // For example, after signals 3 and 5, the next call passes 5.
            poll.signals.forEach { media.receive(it); after = maxOf(after, it.sequence) }
            delay(100)
        }
    }

    fun hangUp() {
        // The loop is cancelled before the media closes, so later polls don't feed closed media.
        polling.cancel()
        media.close()
    }
}
