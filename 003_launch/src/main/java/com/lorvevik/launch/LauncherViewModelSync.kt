/*
 * Unpacks the nested user and session pair and, inside withOptionalGameAppearance, passes the user
 * id and its verification flag to wardrobeAppearanceSync.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.WardrobeSessionState

// Publishes the appearance only while the session is bound to the signed-in user's account.
internal suspend fun LauncherViewModel.syncAppearance(pair: Pair<Pair<String?, Boolean>, WardrobeSessionState?>) {
        val (userState, sessionState) = pair
        val (userId, rankVerified) = userState
        // A null user id or a null session skips publishing; for example, user "42" needs the
        // session account key "account:42".
        if (userId != null && sessionState?.account?.key == "account:${userId}") {
            withOptionalGameAppearance {
                wardrobeAppearanceSync.publish(userId, rankVerified)
            }
        }
    }
