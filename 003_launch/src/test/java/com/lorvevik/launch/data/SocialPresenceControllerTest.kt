/*
 * Drives the presence controller with a settable clock to show that autoIdle turns on exactly
 * SocialIdleAfterMillis after the last interaction, and off again at the next one.
 */
package com.lorvevik.launch.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SocialPresenceControllerTest {
    @Test
    fun goesIdleFiveMinutesAfterTheLastInputAndWakesOnTheNext() {
        var now = 1_000L
        val presence = SocialPresenceController { now }
        presence.recordInteraction()
        now += SocialIdleAfterMillis - 1
        presence.refreshInactivity()
        assertFalse(presence.autoIdle.value)
        now += 1
        presence.refreshInactivity()
        assertTrue(presence.autoIdle.value)
        presence.recordInteraction()
        assertFalse(presence.autoIdle.value)
    }
}
