package com.lorvevik.launch.data

/**
 * Sunucudan dönen hata: HTTP durumu, ileti ve isteğe bağlı hata kodu.
 */
class ApiFailure(
    val status: Int,
    override val message: String,
    val code: String? = null
) : Exception(message)
