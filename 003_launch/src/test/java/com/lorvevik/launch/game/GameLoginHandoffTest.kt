/*
 * Checks that the login handoff sends nothing back in three cases: a client sends a wrong token,
 * it sends a length byte that disagrees with the 140-byte challenge, or the signer returns a proof
 * that is not a token.
 */
package com.lorvevik.launch.game

import java.io.DataInputStream
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameLoginHandoffTest {
    private val challenge = "c".repeat(140)

    @After
    fun stop() = GameLoginHandoff.stop()

    /** What the game login mod does with the launcher's "port:token": one exchange, 43 bytes back. */
    private fun exchange(handoff: String, token: String = handoff.substringAfter(':'), length: Int = challenge.length): String {
        Socket("127.0.0.1", handoff.substringBefore(':').toInt()).use { socket ->
            socket.soTimeout = 5_000
            socket.getOutputStream().write(token.toByteArray() + byteArrayOf(length.toByte()) + challenge.toByteArray())
            // readBytes reads until the handoff closes the socket, so an empty string means it
            // closed without answering.
            return DataInputStream(socket.getInputStream()).readBytes().toString(Charsets.US_ASCII)
        }
    }

    @Test
    fun refusesAWrongTokenABadLengthAndAProofThatIsNoToken() {
        val handoff = GameLoginHandoff.start { if (it.length == 140) "not a token" else "q".repeat(43) }!!
        assertEquals("", exchange(handoff, token = "x".repeat(43)))
        assertEquals("", exchange(handoff, length = 127))
        assertEquals("", exchange(handoff))
    }
}
