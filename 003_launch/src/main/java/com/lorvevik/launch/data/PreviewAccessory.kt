/*
 * Enumerates two preview accessory values, GLASSES and CROWN.
 */
package com.lorvevik.launch.data

enum class PreviewAccessory { GLASSES, CROWN }
