/*
 * Lists supported hash algorithms with the hex digest length each expects.
 */
package com.lorvevik.launch.data

enum class ContentHash(val algorithm: String, val hexLength: Int) {
    SHA512("SHA-512", 128),
    SHA1("SHA-1", 40);

    /**
     * Needs exactly hexLength hex digits in either case; 40 digits pass SHA1 but fail SHA512.
     */
    fun accepts(value: String): Boolean {
        return value.length == hexLength && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
    }
}
