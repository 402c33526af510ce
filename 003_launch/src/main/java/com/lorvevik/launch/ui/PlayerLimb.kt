/*
 * Lists the four limbs a player model part can belong to.
 */
package com.lorvevik.launch.ui

enum class PlayerLimb { LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG }
