/*
 * One page of messages together with a nullable nextBefore cursor value.
 */
package com.lorvevik.launch.data

data class SocialMessagePage(
    val messages: List<SocialMessage>,
    val nextBefore: Long?
)
