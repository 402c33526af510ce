/*
 * Tests the friends screen with several accounts acting at once. player creates verified accounts
 * through raw HTTP calls to the account host that StubServer answers. befriend links two of those
 * accounts, and signedIn drives the app's login form as the player under test. Other players
 * change server state over HTTP while the screen is open. Each test waits for the screen to show
 * the change, then reads the server back through the same http helper. Nicknames and group names
 * carry run, so accounts made in one test don't collide with those of another.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialDiscoveryUser
import com.lorvevik.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The friends screen's jobs, driven as the signed-in user with other players acting over HTTP. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1800dp")
class FriendsScreenTest {
    /**
     * A number from 0 to 99999 taken from the clock per test instance, appended to every nickname
     * and group name made here.
     */
    private val run = System.nanoTime() % 100_000

    init {
        // Started when each test instance is built, before any player is registered.
        StubServer.start()
    }

    /** A verified player on the stand-in server with a session of their own. */
    class Player(val nick: String, val token: String, val id: String) {
        /**
         * Sends this player's access token as a bearer header. A non-success status fails the
         * test.
         */
        fun call(method: String, path: String, body: String? = null): JSONObject = http(method, path, body, token)
    }

    /**
     * Passes this instance's run, so all players in one test share the same suffix.
     */
    private fun player(name: String) = player(name, run)

    /** The app signed in as [me], on the friends screen. */
    private fun friendsScreen(me: Player) = signedIn(me).apply {
        click("Arkadaşlar")
        // Waiting for the status line makes sure the screen has loaded before the test acts.
        waitUntil("the friends screen") { shows("Durumun · Çevrimiçi") }
    }

    /**
     * True when the first text containing first comes before the first text containing second. A
     * missing text gives index -1, which counts as coming before any text that is found.
     */
    private fun LauncherScreen.before(first: String, second: String) = texts().indexOfFirst { first in it } < texts().indexOfFirst { second in it }

    @Test
    fun listsFriendsOnlineFirstAndFollowsTheServer() {
        val me = player("ben")
        val away = player("aa")
        val online = player("zz")
        befriend(me, away)
        befriend(me, online)
        // Only zz sends a heartbeat, so it is the online friend. By name alone aa would sort
        // first, so the order checked below comes from presence.
        online.call("POST", "/v1/social/presence/heartbeat", "{}")
        val screen = friendsScreen(me)
        screen.waitUntil("both friends") { screen.shows(away.nick) && screen.shows(online.nick) }
        assertTrue(screen.before(online.nick, away.nick))
        // The friendship is ended from the other side. Only the screen's periodic reload can pick
        // that up, hence the 30-second wait.
        away.call("DELETE", "/v1/social/friends/${me.id}")
        screen.waitUntil("the periodic reload", 30_000) { !screen.shows(away.nick) }
    }

    @Test
    fun findsPlayersByNameLoadsMoreAndSendsARequest() {
        val me = player("ara")
        val other = player("bul")
        // Twenty-one old-style accounts share the searched prefix. The test expects them to span
        // two pages, with all 21 request buttons shown after the second.
        repeat(21) { StubServer.addAuthMeAccount("eski${run}_$it", "yerel") }
        val screen = friendsScreen(me)
        screen.click("Arkadaş ekle")
        screen.type("Kullanıcı adı ara", "eski${run}_")
        screen.waitUntil("the first page") { screen.shows("Daha fazla göster") }
        screen.click("Daha fazla göster")
        screen.waitUntil("the second page") { screen.texts().count { it == "İstek gönder" } == 21 }
        // The search field is found by its current text, the prefix typed earlier, and its
        // contents are replaced with the other player's nickname.
        screen.type("eski${run}_", other.nick)
        screen.waitUntil("the player") { screen.shows("İstek gönder") }
        screen.click("İstek gönder")
        screen.waitUntil("the notice") { screen.shows("${other.nick} için arkadaşlık isteği gönderildi.") }
        // Seen from the receiver's side, the request sent from the screen is listed as incoming.
        assertEquals("incoming", other.call("GET", "/v1/social/friends").getJSONArray("friends").getJSONObject(0).getString("status"))
    }

    @Test
    fun acceptsARequestAndCancelsOneToAnOlderAccount() {
        val me = player("kabul")
        val asker = player("soran")
        // One request comes to me. The other goes from me to an account made with
        // addAuthMeAccount, with an inviteKey equal to its name, and the screen lists it as
        // waiting for a launcher sign-in.
        asker.call("POST", "/v1/social/friends/request", """{"nickname":"${me.nick}"}""")
        StubServer.addAuthMeAccount("eski$run", "yerel")
        me.call("POST", "/v1/social/friends/request", """{"nickname":"eski$run","inviteKey":"eski$run"}""")
        val screen = friendsScreen(me)
        screen.click("İstekler")
        screen.waitUntil("both requests") { screen.shows("Gelen istek") && screen.shows("Launcher girişi bekleniyor") }
        screen.click("Kabul et")
        screen.waitUntil("the accepted request") { !screen.shows("Gelen istek") }
        screen.click("İptal et")
        screen.waitUntil("the cancelled request") { !screen.shows("Launcher girişi bekleniyor") }
        // Accepting turns the asker's entry to accepted, and cancelling leaves my deferred
        // requests empty.
        assertEquals("accepted", asker.call("GET", "/v1/social/friends").getJSONArray("friends").getJSONObject(0).getString("status"))
        assertEquals(0, me.call("GET", "/v1/social/friends/deferred").getJSONArray("requests").length())
    }

    @Test
    fun blocksAFoundPlayerAndUnblocksThem() {
        val me = player("engel")
        val other = player("rahatsiz")
        val screen = friendsScreen(me)
        screen.click("Arkadaş ekle")
        screen.type("Kullanıcı adı ara", other.nick)
        screen.waitUntil("the player") { screen.shows("İstek gönder") }
        // Blocking asks for confirmation with a button of the same label, hence the doubled click.
        // Unblocking below works the same way.
        screen.click("Engelle")
        screen.click("Engelle")
        screen.click("← Sosyal")
        screen.click("Engellenenler")
        screen.waitUntil("the blocked list") { screen.shows(other.nick) }
        // The server's block list now holds the found player's id as its first entry.
        assertEquals(other.id, me.call("GET", "/v1/social/blocks").getJSONArray("blocked").getJSONObject(0).getString("userId"))
        screen.click("Engeli kaldır")
        screen.click("Engeli kaldır")
        screen.waitUntil("the empty list") { screen.shows("Engellediğin kullanıcı yok.") }
    }

    @Test
    fun createsAGroupAddsAndRemovesAFriendAndLeavesIt() {
        val me = player("kurucu")
        val friend = player("uye")
        befriend(me, friend)
        val screen = friendsScreen(me)
        screen.click("Grup oluştur")
        screen.type("Grup adı", "Kale$run")
        screen.click("Oluştur")
        screen.waitUntil("the group panel") { screen.shows("Gruba arkadaş ekle") && screen.shows(friend.nick) }
        // The button waits while the group's creation still reloads the directory.
        screen.waitUntil("the new member") {
            // Clicks only while an add button is present, and keeps polling until the notice that
            // no friend is left to add appears.
            if ("Ekle" in screen.texts()) screen.click("Ekle")
            screen.shows("Eklenebilecek arkadaş yok.")
        }
        // In the member list the owner's row comes before the added friend's.
        assertTrue(screen.texts().let { it.indexOf("Grup sahibi · Sen") < it.indexOf(friend.nick) })
        val group = me.call("GET", "/v1/social/groups").getJSONArray("groups").getJSONObject(0).getString("id")
        // Read as the friend: the group has two members, the owner and the friend.
        assertEquals(2, friend.call("GET", "/v1/social/groups/$group/members").getJSONArray("members").length())
        // Removing a member asks for confirmation with a button of the same label.
        screen.click("Çıkar")
        screen.click("Çıkar")
        screen.waitUntil("the friend back among the addable") { "Ekle" in screen.texts() }
        screen.click("Gruptan ayrıl")
        screen.waitUntil("the tabs") { !screen.shows("Gruba arkadaş ekle") }
        // After leaving, the server lists no groups for me.
        assertEquals(0, me.call("GET", "/v1/social/groups").getJSONArray("groups").length())
    }

    @Test
    fun opensAFriendsProfileLikesItAndLeavesAVisit() {
        val me = player("gezen")
        val friend = player("profil")
        befriend(me, friend)
        val screen = friendsScreen(me)
        screen.waitUntil("the friend") { screen.shows(friend.nick) }
        // Reduced motion is switched on before the card opens, in line with the other screen tests
        // that animate without end.
        screen.model.reducedMotion(true)
        screen.click(friend.nick)
        screen.waitUntil("the card") { screen.shows("Doğrulanmış launcher hesabı") && screen.shows("0 beğeni") }
        screen.click("Beğen")
        screen.waitUntil("the like") { screen.shows("1 beğeni") }
        // Opening the card records a visit, so the friend's own details list me as the first
        // recent visitor.
        val details = friend.call("GET", "/v1/social/profile/me/details").getJSONObject("player").getJSONObject("details")
        assertEquals(me.nick, details.getJSONArray("recentVisitors").getJSONObject(0).getString("nickname"))
        screen.click("Kapat")
        screen.click("Aramalar")
        // The "Aramalar" control moves the shell to the voice route.
        assertEquals("voice", screen.model.state.value.route)
    }

    @Test
    fun refusesUnknownNamesBlockedPlayersAndRemovalsByMembers() {
        val me = player("hata")
        val blocked = player("engelli")
        val owner = player("sahip")
        me.call("PUT", "/v1/social/blocks/${blocked.id}")
        befriend(owner, me)
        befriend(owner, blocked)
        val group = owner.call("POST", "/v1/social/groups", """{"name":"Grup"}""").getJSONObject("group").getString("id")
        owner.call("POST", "/v1/social/groups/$group/members", """{"userId":"${me.id}"}""")
        owner.call("POST", "/v1/social/groups/$group/members", """{"userId":"${blocked.id}"}""")
        val screen = friendsScreen(me)
        screen.click("Arkadaş ekle")
        screen.type("Kullanıcı adı ara", "yok$run")
        screen.waitUntil("no result") { screen.shows("Ekleyebileceğin kullanıcı bulunamadı.") }
        screen.type("yok$run", blocked.nick)
        screen.waitUntil("the blocked player") { screen.shows("İstek gönder") }
        screen.click("İstek gönder")
        screen.waitUntil("the refusal") { screen.shows("Engellediğin bir oyuncuya istek gönderemezsin. Önce engeli kaldır.") }
        // Direct API calls check the server's statuses outside the screen: 404 for a nickname no
        // account has, and 403 when a member who does not own the group removes another member.
        val api = SocialApi(AccountApi.get(RuntimeEnvironment.getApplication()))
        val unknown = assertThrows(ApiFailure::class.java) { runBlocking { api.requestFriend(SocialDiscoveryUser("yok$run", null, null)) } }
        assertEquals(404, unknown.status)
        assertEquals(403, assertThrows(ApiFailure::class.java) { runBlocking { api.removeMember(group, blocked.id) } }.status)
    }

    companion object {
        /**
         * Registers an account through the HTTP API, verifies it through the mailed link, and logs
         * in. It keeps the access token and user id from the login response.
         */
        fun player(name: String, run: Long): Player {
            val nick = "$name$run"
            http("POST", "/v1/auth/register", """{"nickname":"$nick","email":"$nick@mail.example","password":"gizli-Sifre1","passwordConfirmation":"gizli-Sifre1"}""")
            openMailedLink("$nick@mail.example")
            val login = http("POST", "/v1/auth/login", """{"identity":"$nick","password":"gizli-Sifre1"}""")
            return Player(nick, login.getString("accessToken"), login.getJSONObject("user").getString("id"))
        }

        /**
         * a sends a request by b's nickname, and b accepts it by a's id; both calls must succeed.
         */
        fun befriend(a: Player, b: Player) {
            a.call("POST", "/v1/social/friends/request", """{"nickname":"${b.nick}"}""")
            b.call("POST", "/v1/social/friends/${a.id}/accept")
        }

        /** The app signed in as [me], in the shell. */
        fun signedIn(me: Player) = LauncherScreen().apply {
            type("Oyuncu adı veya e-posta", me.nick)
            type("Şifre", "gizli-Sifre1")
            click("Giriş yap")
            waitUntil("the shell") { model.state.value.user != null }
        }

        fun http(method: String, path: String, body: String? = null, token: String? = null): JSONObject {
            // Every request goes to the account.example host. A call with no body sends an empty
            // one unless it is a GET, because OkHttp refuses a GET with a body and requires one
            // for methods such as POST and PUT.
            val request = Request.Builder().url("https://account.example$path")
                .method(method, body?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            token?.let { request.header("Authorization", "Bearer $it") }
            // Uses a new client for each call; use closes the response once its body has been
            // read.
            OkHttpClient().newCall(request.build()).execute().use { response ->
                val text = response.body.string()
                // A failing status stops the test with the method, path, code and response body in
                // the message.
                check(response.isSuccessful) { "$method $path: ${response.code} $text" }
                // An empty body parses as an empty object, so callers such as befriend can ignore
                // the result.
                return JSONObject(text.ifEmpty { "{}" })
            }
        }
    }
}
