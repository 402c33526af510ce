/*
 * Records consent for a voice target, with an invite id that may be null.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.VoiceTarget

data class VoiceConsent(val target: VoiceTarget, val inviteId: String?)
