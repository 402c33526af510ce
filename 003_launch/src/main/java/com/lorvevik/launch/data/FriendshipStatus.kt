/*
 * Three states a friendship can be in: incoming, outgoing or accepted.
 */
package com.lorvevik.launch.data

/** Where a friendship stands. */
enum class FriendshipStatus {
    /** A request arrived and is waiting on us. */
    INCOMING,

    /** We sent one. */
    OUTGOING,

    ACCEPTED,
}
