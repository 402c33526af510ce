/*
 * The skin codec: reads a skin PNG with a size cap and checks its signature and dimensions (64×32
 * or 64×64 for a normal skin, 128×128 or 256×256 for HD), and decodes it to a bitmap. Every
 * refusal is an InvalidSkinException whose message can be shown.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.nio.ByteBuffer

/** The most a skin PNG may hold, whatever its source. */
internal const val MAX_SKIN_PNG_BYTES = 512 * 1024

private val pngSignature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
private val skinSizes = setOf(64 to 32, 64 to 64, 128 to 128, 256 to 256)

class SkinPng(val bytes: ByteArray, val width: Int, val height: Int)

fun readSkinPng(input: InputStream, limit: Int = MAX_SKIN_PNG_BYTES): SkinPng {
    val bytes = input.readNBytes(limit + 1)
    if (bytes.size > limit) throw InvalidSkinException("Skin dosyası çok büyük.")
    // The IHDR chunk follows the signature: length, "IHDR", then width and height.
    if (bytes.size < 24 || !bytes.copyOf(8).contentEquals(pngSignature) || String(bytes, 12, 4, Charsets.US_ASCII) != "IHDR") {
        throw InvalidSkinException("Seçilen dosya PNG değil.")
    }
    val header = ByteBuffer.wrap(bytes, 16, 8)
    val size = header.int to header.int
    if (size !in skinSizes) throw InvalidSkinException("Skin 64×32, 64×64, 128×128 veya 256×256 PNG olmalı.")
    return SkinPng(bytes, size.first, size.second)
}

fun InputStream.readSkinPng(): SkinPng = readSkinPng(this)

fun decodeSkin(png: SkinPng): Bitmap =
    BitmapFactory.decodeByteArray(png.bytes, 0, png.bytes.size)?.takeIf { it.width == png.width && it.height == png.height }
        ?: throw InvalidSkinException("Skin PNG okunamadı.")
