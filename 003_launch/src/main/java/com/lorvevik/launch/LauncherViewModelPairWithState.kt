/*
 * Nests a user pair with a session state into the shape that syncAppearance destructures.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.WardrobeSessionState

internal fun pairWithState(
    pair: Pair<String?, Boolean>,
    state: WardrobeSessionState,
): Pair<Pair<String?, Boolean>, WardrobeSessionState> = pair to state
