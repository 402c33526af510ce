/*
 * Sets how many numbered slots each wardrobe kind has.
 */
package com.lorvevik.launch.data

const val WARDROBE_SLOT_COUNT = 16
