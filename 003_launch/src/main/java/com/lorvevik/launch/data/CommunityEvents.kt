/*
 * Fetches the community event schedule with one HTTP GET and bridges OkHttp's callback to a
 * suspend function. The coroutine's outcome depends on the response. A network error, a non-2xx
 * status, a body that is too large, or an exception from readCommunityEvents resumes it with an
 * exception, while a parse result resumes it normally. All instances share one client that does
 * not follow redirects.
 *
 * Parses a JSON feed into a schedule of live and upcoming community events, and any malformed
 * entry rejects the whole document. readCommunityEvents checks the ok flag, reads the live array,
 * then reads the upcoming array and drops ids that are already live. readEvents validates each
 * entry, builds absolute urls from its slug, removes duplicate ids and sorts by start time.
 */
package com.lorvevik.launch.data

import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Topluluk etkinlik takvimini sunucudan okur; yanıt gövdesi 256 KiB ile sınırlıdır.
 */
class CommunityEvents(
    private val calls: Call.Factory = client,
) {
    suspend fun schedule(): CommunityEventSchedule = suspendCancellableCoroutine { cont ->
        val request = Request.Builder()
            .url(CommunityCalendarFeedUrl)
            .header("Accept", "application/json")
            .build()
        val call = calls.newCall(request)
        // This is registered before enqueue, so cancelling the coroutine at any point also cancels
        // the network call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // runCatching turns any throw into a failed resume, so nothing escapes on OkHttp's
                // callback thread.
                cont.resumeWith(runCatching {
                    response.use {
                        if (!it.isSuccessful) throw IOException("Etkinlik takvimi HTTP ${it.code}")
                        val source = it.body.source()
                        // request(262,145) is true only if at least that many bytes are available.
                        // A body of exactly 256 KiB passes, and anything larger fails before the
                        // body is read.
                        if (source.request(256L * 1024 + 1)) throw IOException("Etkinlik takvimi çok büyük.")
                        readCommunityEvents(source.readUtf8())
                    }
                })
            }
        })
    }

    private companion object {
        /**
         * Because redirects are disabled, a 3xx reply is not successful and fails in onResponse.
         * The 15-second callTimeout covers the whole call.
         */
        val client: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}

const val CommunityCalendarFeedUrl = "https://events.example/api/v1/etkinlikler?limit=20"

const val CommunityCalendarUrl = "https://events.example/etkinlikler"

fun readCommunityEvents(source: String): CommunityEventSchedule {
    val root = JSONObject(source)

    // A missing ok key makes get throw, and any value other than true fails the require.
    require(root.get("ok") == true)

    val live = root.readEvents(
        arrayKey = "live",
        state = "live",
    )

    val liveEventIds = live
        .map(CommunityEvent::id)
        .toSet()

    // An id listed in both arrays is kept only as live, so id 7 in both arrays shows up once,
    // under live.
    val upcoming = root.readEvents(
        arrayKey = "upcoming",
        state = "upcoming",
    ).filterNot { event -> event.id in liveEventIds }

    return CommunityEventSchedule(
        live = live,
        upcoming = upcoming,
    )
}

private fun JSONObject.readEvents(
    arrayKey: String,
    state: String,
): List<CommunityEvent> {
    val array = getJSONArray(arrayKey)
    val events = (0 until array.length()).map { index ->
        val value = array.getJSONObject(index)
        val id = value.eventInteger("id")
        val slug = value.get("slug") as String
        val path = "/etkinlik/$slug"
        val startsAt = value.eventInteger("startsAt")
        val endsAt = value.eventInteger("endsAt")

        // Each entry's state must match the array it came from, and endsAt must be strictly after
        // startsAt, so zero-length events are rejected.
        require(
            id > 0 &&
                startsAt > 0 &&
                endsAt > startsAt &&
                value.get("state") == state,
        )
        // The url field must equal the relative path built from the slug.
        require(
            EventSlug.matches(slug) &&
                value.get("url") == path,
        )

        val title = value.get("title") as String
        require(title.isNotBlank())

        val typeLabel = value.get("typeLabel") as String
        require(typeLabel.isNotBlank())

        CommunityEvent(
            id = id,
            title = title,
            type = typeLabel,
            startsAt = Instant.ofEpochMilli(startsAt),
            endsAt = Instant.ofEpochMilli(endsAt),
            server = (value.opt("server") as? String)
                ?.takeIf(String::isNotBlank),
            url = "https://events.example$path",
        )
    }

    // distinctBy keeps the first entry for each id in array order, and sorting happens after that.
    return events
        .distinctBy(CommunityEvent::id)
        .sortedBy(CommunityEvent::startsAt)
}

private fun JSONObject.eventInteger(key: String): Long {
    // A fractional number or a quoted numeral is rejected.
    return when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Geçersiz etkinlik alanı $key")
    }
}

/**
 * Lowercase alphanumeric groups joined by single hyphens, so "spring-fest-2" matches but "a--b",
 * "-a" and "Fest" do not.
 */
private val EventSlug = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")
