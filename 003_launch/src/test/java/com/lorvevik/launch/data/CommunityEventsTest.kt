/*
 * Checks the community events feed without Robolectric, against StubServer: the parsed schedule
 * sorts events into live and upcoming by their times, with event pages on the events host. A
 * second test fetches the raw feed, confirms that it parses as served, then checks that
 * readCommunityEvents throws IllegalArgumentException for each of four single-field edits.
 */
package com.lorvevik.launch.data

import com.lorvevik.stubs.server.StubServer
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CommunityEventsTest {
    @Before
    fun start() = StubServer.start()

    @Test
    fun readsLiveAndUpcomingEventsWithPagesOnTheFeedsHost() = runBlocking {
        val schedule = CommunityEvents().schedule()
        val now = Instant.now()
        // Upcoming events must exist and all start after now; live events must span now, starting
        // at or before it and ending after it.
        assertTrue(schedule.upcoming.isNotEmpty() && schedule.upcoming.all { it.startsAt > now })
        assertTrue(schedule.live.all { it.startsAt <= now && it.endsAt > now })
        assertTrue((schedule.live + schedule.upcoming).all { it.url.startsWith("https://events.example/etkinlik/") && it.type.isNotBlank() })
    }

    @Test
    fun refusesAFeedThatIsNotValid() {
        val feed = OkHttpClient().newCall(Request.Builder().url(CommunityCalendarFeedUrl).build()).execute().body.string()
        // The unedited feed must parse, so each failure below comes from its edit alone.
        readCommunityEvents(feed)
        // Each replace must actually find its text; otherwise the edited feed equals the valid
        // one, it parses, and assertThrows fails.
        for (broken in listOf(
            feed.replace("\"ok\":true", "\"ok\":false"),
            feed.replace("\"state\":\"upcoming\"", "\"state\":\"live\""),
            feed.replace("\"url\":\"/etkinlik/", "\"url\":\"/etkinlikler/"),
            feed.replace("\"typeLabel\":\"Turnuva\"", "\"typeLabel\":\" \""),
        )) assertThrows(IllegalArgumentException::class.java) { readCommunityEvents(broken) }
    }
}
