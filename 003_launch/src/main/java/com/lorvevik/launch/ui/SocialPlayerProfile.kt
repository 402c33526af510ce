/*
 * Chooses which account endpoint to read a profile from, then parses its "player" object; the
 * social endpoint is also the fallback for a 404.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.PlayerProfilesApi
import org.json.JSONObject

/** Loads a player profile, either from the social profile endpoint or from the player profiles API. */
internal suspend fun fetchPlayerProfile(
    avatar: Boolean,
    api: AccountApi,
    target: ProfileTarget
): PlayerProfile {
    val json = if (avatar) {
        api.socialPlayerProfile(target.path())
    } else try {
        PlayerProfilesApi(api).details(target.userId, target.nickname, target.own)
    } catch (failure: ApiFailure) {
        // Only a 404 falls back; any other ApiFailure status propagates unchanged.
        if (failure.status != 404) throw failure
        // Not found in the player profiles API: fall back to the social profile endpoint.
        api.socialPlayerProfile(target.path())
    }
    // Both responses must hold a "player" object, or getJSONObject throws JSONException.
    return PlayerProfile.read(json.getJSONObject("player"))
}
