/*
 * Runs a loopback-only TCP listener that gives a local client a proof from `issueProof` once the
 * client sends a random session token and a login challenge. `start` binds the socket, closes any
 * earlier listener and returns "port:token" for the caller to pass on. One coroutine then accepts
 * connections one at a time. It runs until `stop`, a newer `start` or the eight-hour expiry clears
 * the shared `active` reference and closes the socket.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.ApiFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object GameLoginHandoff {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val random = SecureRandom()
    private val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    /**
     * A proof is written only if it has exactly 43 URL-safe Base64 characters, the unpadded length
     * of 32 encoded bytes.
     */
    private val token = Regex("[A-Za-z0-9_-]{43}")
    /**
     * Holds the one live listener; the loop compares against it by identity, so a replaced or
     * stopped socket stops serving.
     */
    private val active = AtomicReference<ServerSocket?>()
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms.
     */
    private const val lifetimeMs = 8L * 60L * 60L * 1000L

    fun stop() {
        active.getAndSet(null)?.let { runCatching { it.close() } }
    }

    fun start(issueProof: suspend (String) -> String): String? {
        val socket = try {
            // Port 0 lets the system choose a free port.
            ServerSocket(0, 4, loopback)
        } catch (_: IOException) {
            return null
        }
        // Set before the coroutine starts, so the accept loop's identity check sees this socket
        // from its first pass.
        active.getAndSet(socket)?.let { runCatching { it.close() } }
        val sessionTokenBytes = ByteArray(32).also(random::nextBytes)
        val sessionToken = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(sessionTokenBytes)
        // The encoded token is 43 ASCII bytes, so a client must send exactly 43 bytes before
        // anything else.
        val expected = sessionToken.toByteArray(Charsets.US_ASCII)
        scope.launch {
            // The listener closes itself once its lifetime is over.
            val expiry = launch {
                delay(lifetimeMs)
                // Closes the socket only if it is still active; if `stop` or a newer `start` has
                // already swapped it out, that caller has closed it.
                if (active.compareAndSet(socket, null)) socket.close()
            }
            val attempts = ArrayDeque<Long>()
            try {
                socket.use {
                    while (active.get() === socket) {
                        val connection = try {
                            socket.accept()
                        } catch (_: IOException) {
                            // Closing the socket from `stop` or the expiry makes `accept` throw,
                            // which ends the loop.
                            break
                        }
                        connection.use { stream: Socket ->
                            stream.soTimeout = 700
                            try {
                                // A client sends the session token, a length byte and the challenge.
                                val input = DataInputStream(stream.getInputStream())
                                val received = ByteArray(expected.size)
                                input.readFully(received)
                                // Compares in constant time and closes without replying on a
                                // mismatch.
                                if (!MessageDigest.isEqual(expected, received)) return@use
                                val challengeLength = input.readUnsignedByte()
                                // Lengths outside 128 to 156 bytes close the connection without
                                // reading the challenge.
                                if (challengeLength !in 128..156) return@use
                                val challengeBytes = ByteArray(challengeLength)
                                input.readFully(challengeBytes)
                                val challenge = challengeBytes.toString(Charsets.US_ASCII)
                                // At most 10 proofs are issued within one minute.
                                val now = System.nanoTime()
                                // Sliding window: timestamps a minute old or older are dropped.
                                // For example, with 10 entries whose oldest is 61 s old, one is
                                // removed and this request goes ahead.
                                while (
                                    attempts.isNotEmpty() &&
                                    now - attempts.first() >= TimeUnit.MINUTES.toNanos(1)
                                ) {
                                    attempts.removeFirst()
                                }
                                // Only connections with a valid token and name length count toward
                                // the limit.
                                if (attempts.size >= 10 || active.get() !== socket) return@use
                                attempts.addLast(now)
                                // Runs on the accept coroutine, so other clients wait in the
                                // backlog until it returns.
                                val proof = issueProof(challenge)
                                if (active.get() === socket && proof.matches(token)) {
                                    stream.getOutputStream().write(proof.toByteArray(Charsets.US_ASCII))
                                }
                            } catch (_: ApiFailure) {
                                // A failed request only drops this connection.
                            } catch (_: IOException) {
                                // A failed or slow client only drops this connection.
                            }
                        }
                    }
                }
            } finally {
                // Stops the expiry timer and clears `active` only if it still points at this
                // socket.
                expiry.cancel()
                active.compareAndSet(socket, null)
            }
        }
        // Returns null only when the socket cannot be bound.
        return "${socket.localPort}:$sessionToken"
    }
}
