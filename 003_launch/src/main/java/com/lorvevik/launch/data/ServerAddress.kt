/*
 * Validates a user-typed server address and splits it into a lowercased host and a port, which
 * defaults to 25565. Any invalid input throws with a Turkish message, so callers get either a
 * usable pair or an exception.
 */
package com.lorvevik.launch.data

import java.net.Inet6Address
import java.net.InetAddress

object ServerAddress {
    fun parse(raw: String): Pair<String, Int> {
        val value = raw.trim()
        // After trimming, whitespace or control characters anywhere inside are rejected, as is
        // anything longer than 300 characters.
        if (value.isEmpty() || value.length > 300 || value.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7f }) {
            throw IllegalArgumentException("Geçerli bir sunucu adresi yaz.")
        }
        var port = 25565
        // In the bracketed form, "[::1]:25570" yields host "::1" and port 25570. The content must
        // contain a colon, use only hex digits, colons, dots or %, and resolve to an Inet6Address.
        val host = if (value.startsWith("[")) {
            val end = value.indexOf(']')
            require(end > 1 && ':' in value.substring(1, end)) { "IPv6 adresini [adres]:port biçiminde yaz." }
            value.substring(1, end).also {
                require(it.matches(Regex("""[A-Fa-f0-9:.%]+"""))) { "Geçersiz IPv6 adresi." }
                require(runCatching { InetAddress.getByName(it) is Inet6Address }.getOrDefault(false)) { "Geçersiz IPv6 adresi." }
            }.also {
                val suffix = value.substring(end + 1)
                require(suffix.isEmpty() || suffix.startsWith(":")) { "Geçersiz sunucu adresi." }
                if (suffix.isNotEmpty()) port = suffix.drop(1).toIntOrNull() ?: error("Port sayı olmalı.")
            }
        } else {
            val parts = value.split(':')
            require(parts.size <= 2) { "IPv6 adresini köşeli parantez içinde yaz." }
            parts[0].also { require(it.length <= 253) { "Geçerli bir sunucu adresi yaz." }
                it.split('.').forEach { label -> require(label.length in 1..63 && label.matches(Regex("""[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?"""))) { "Geçerli bir sunucu adresi yaz." } }
                if (it.matches(Regex("""[0-9.]+""")) && '.' in it) require(it.split('.').size == 4 && it.split('.').all { octet -> octet.toIntOrNull() in 0..255 }) { "Geçersiz IPv4 adresi." }
            }.also { if (parts.size != 1) port = parts[1].toIntOrNull() ?: error("Port sayı olmalı.") }
        }
        // Applies to both branches, so "host:0" or "[::1]:70000" is rejected here.
        require(port in 1..65535) { "Port 1–65535 arasında olmalı." }
        return host.lowercase() to port
    }
}
