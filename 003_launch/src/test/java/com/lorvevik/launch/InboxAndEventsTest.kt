/*
 * Robolectric tests of the inbox, the direct chat, the system tab and the events calendar, run
 * against StubServer with players made by FriendsScreenTest's helpers. A test creates its players
 * with this instance's run suffix and sets up friendships or requests by calling the server
 * directly as those players. It then signs one player in and drives the screen. What the other
 * player does afterwards, such as a reply or a voice call, reaches the screen only through the
 * app's own refreshing, so those waits are long.
 */
package com.lorvevik.launch

import com.lorvevik.launch.FriendsScreenTest.Companion.befriend
import com.lorvevik.launch.FriendsScreenTest.Companion.player
import com.lorvevik.launch.FriendsScreenTest.Companion.signedIn
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.CommunityCalendarUrl
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialConversation
import com.lorvevik.launch.data.WebsiteNotificationsUrl
import com.lorvevik.launch.ui.ChatDate
import com.lorvevik.stubs.server.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The inbox (direct chats and the system tab), the chat and the events calendar, from their controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1800dp")
class InboxAndEventsTest {
    /**
     * This suffix is in the range 0 to 99 999 and goes into every nickname, so players from
     * different test instances do not clash on the same server.
     */
    private val run = System.nanoTime() % 100_000

    init {
        // The server is started in the initializer because player calls it before any
        // LauncherScreen exists.
        StubServer.start()
    }

    /**
     * Returns the data of the next activity Robolectric recorded as started. Each call consumes
     * one.
     */
    private fun openedUrl() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString

    @Test
    fun listsChatsLoadsMoreAndChatsWithAFriend() {
        val me = player("okur", run)
        // Nine friends make the inbox paged, so the "show more chats" button has to appear and
        // then disappear once all nine are listed.
        val friends = (1..9).map { player("dost${it}_", run).also { friend -> befriend(me, friend) } }
        // The first friend writes before sign-in, so the message is already there on the first
        // page.
        friends[0].call("POST", "/v1/social/friends/${me.id}/messages", """{"text":"Selam","requestId":"r1"}""")
        val screen = signedIn(me)
        screen.click("Gelen kutusu")
        screen.waitUntil("the first page") { screen.shows("Selam") && screen.shows("Daha fazla sohbet göster") }
        screen.click("Daha fazla sohbet göster")
        screen.waitUntil("every chat") { friends.all { screen.shows(it.nick) } && !screen.shows("Daha fazla sohbet göster") }
        screen.click(friends[0].nick)
        screen.waitUntil("the chat") { "Selam" in screen.texts() && screen.shows(ChatDate.format(LocalDate.now())) }
        // A 2001-character text is not accepted by the field, so none of it shows.
        screen.type("Mesaj yaz", "x".repeat(2001))
        assertFalse(screen.shows("xxx"))
        screen.type("Mesaj yaz", "Merhaba")
        screen.click("Emoji")
        screen.click("👍")
        screen.click("Gönder")
        // The emoji is appended to the typed text. The wait also requires the sending indicator to
        // be gone.
        screen.waitUntil("the sent message") { "Merhaba👍" in screen.texts() && !screen.shows("Gönderiliyor") }
        // Reading the conversation from the friend's side confirms that the exact text is the
        // first stored message.
        assertEquals("Merhaba👍", friends[0].call("GET", "/v1/social/friends/${me.id}/messages").getJSONArray("messages").getJSONObject(0).getString("text"))
        friends[0].call("POST", "/v1/social/friends/${me.id}/messages", """{"text":"Nasılsın","requestId":"r2"}""")
        friends[0].call("POST", "/v1/social/voice/join", """{"kind":"direct","targetId":"${me.id}","memberId":"ses$run"}""")
        // The longer timeout is needed because both the reply and the call notice reach the screen
        // only by refreshing.
        screen.waitUntil("the polled reply and call", 20_000) { "Nasılsın" in screen.texts() && screen.shows("${friends[0].nick} sesli sohbet başlattı") }
    }

    @Test
    fun refusesEmptyAndTooLongMessages() {
        val me = player("yazan", run)
        val friend = player("okuyan", run)
        befriend(me, friend)
        signedIn(me)
        val api = SocialApi(AccountApi.get(RuntimeEnvironment.getApplication()))
        val chat = SocialConversation(friend.id, friend.nick, false)
        // Blank and over-long texts are sent straight through SocialApi, bypassing the field's
        // limit. The server must answer each one with status 400.
        for (text in listOf(" ", "x".repeat(2001)))
            assertEquals(400, assertThrows(ApiFailure::class.java) { runBlocking { api.sendMessage(chat, text, "r-$text") } }.status)
    }

    @Test
    fun systemTabShowsRequestsReleaseNotesAndLinks() {
        val me = player("sistem", run)
        val asker = player("isteyen", run)
        // A friend request from another player, sent before sign-in, must appear on the system
        // tab.
        asker.call("POST", "/v1/social/friends/request", """{"nickname":"${me.nick}"}""")
        val screen = signedIn(me)
        screen.click("Gelen kutusu")
        screen.click("Sistem")
        // A "• " on screen marks at least one release-note entry.
        screen.waitUntil("the request and the notes") { screen.shows(asker.nick) && screen.shows("• ") }
        screen.click("Bildirim ayarlarını aç")
        assertEquals(WebsiteNotificationsUrl, openedUrl())
        screen.click("İstekleri yönet")
        assertEquals("friends", screen.model.state.value.route)
    }

    @Test
    fun showsLiveAndUpcomingEventsFilteredAndOpensThem() {
        val screen = signedIn(player("etkinlik", run))
        screen.click("Etkinlikler")
        screen.waitUntil("the calendar") { screen.shows("Yaklaşanlar") }
        screen.click("Canlı")
        // The live filter hides the upcoming section, and the upcoming filter below brings it
        // back.
        assertFalse(screen.shows("Yaklaşanlar"))
        screen.click("Takvimi yenile")
        screen.click("Etkinlik takvimini web sitesinde aç")
        assertEquals(CommunityCalendarUrl, openedUrl())
        screen.click("Yaklaşan")
        screen.waitUntil("the upcoming events") { screen.shows("Yaklaşanlar") }
        screen.click("Etkinliği web sitesinde aç")
        // The event button must open a link under the events site's event path.
        assertTrue(openedUrl()!!.startsWith("https://events.example/etkinlik/"))
    }
}
