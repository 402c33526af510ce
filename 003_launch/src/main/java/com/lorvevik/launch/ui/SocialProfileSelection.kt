/*
 * Holds a chosen social profile, which always has a nickname but may lack a user id.
 */
package com.lorvevik.launch.ui

data class SocialProfileSelection(val userId: String?, val nickname: String)
