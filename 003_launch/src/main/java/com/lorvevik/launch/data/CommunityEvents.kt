/*
 * Fetches the community event schedule with one HTTP GET and bridges OkHttp's callback to a
 * suspend function. The coroutine's outcome depends on the response. A network error, a non-2xx
 * status, a body that is too large, or an exception from readCommunityEvents resumes it with an
 * exception, while a parse result resumes it normally. All instances share one client that does
 * not follow redirects.
 */
package com.lorvevik.launch.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Topluluk etkinlik takvimini sunucudan okur; yanıt gövdesi 256 KiB ile sınırlıdır.
 */
class CommunityEvents(
    private val calls: Call.Factory = client,
) {
    suspend fun schedule(): CommunityEventSchedule = suspendCancellableCoroutine { cont ->
        val request = Request.Builder()
            .url("https://events.example/api/v1/etkinlikler?limit=20")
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
