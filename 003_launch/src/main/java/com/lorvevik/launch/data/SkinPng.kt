/*
 * The skin codec: reads a skin PNG with a size cap and checks its signature and dimensions (64×32
 * or 64×64 for a normal skin, 128×128 or 256×256 for HD), and decodes it to a bitmap. Every
 * refusal is an InvalidSkinException whose message can be shown. The pixel helpers work on ARGB
 * arrays one skin wide, and the I/O helpers read with a cap and replace a file in one move.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** The most a skin PNG may hold, whatever its source. */
internal const val MAX_SKIN_PNG_BYTES = 512 * 1024

private val pngSignature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
private val skinSizes = setOf(64 to 32, 64 to 64, 128 to 128, 256 to 256)

class SkinPng(val bytes: ByteArray, val width: Int, val height: Int)

fun readSkinPng(input: InputStream, limit: Int = MAX_SKIN_PNG_BYTES): SkinPng {
    val bytes = input.readBounded(limit + 1)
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
        ?.let { if (it.height == 32) legacySkin(it) else it }
        ?: throw InvalidSkinException("Skin PNG okunamadı.")

/**
 * A 64×32 skin in the 64×64 layout, as the game reads one: the top half as it is, the left leg and
 * arm mirrored from the right ones (each face flipped, the two side faces swapped), the overlays
 * that the old layout lacks transparent.
 */
private fun legacySkin(old: Bitmap): Bitmap {
    val pixels = IntArray(64 * 64)
    old.getPixels(pixels, 0, 64, 0, 0, 64, 32)
    for ((fromX, toX) in listOf(0 to 16, 40 to 32)) for (v in 0 until 16) for (u in 0 until 16) {
        val face = if (v >= 4 && u / 4 % 2 == 0) 2 - u / 4 else u / 4
        pixels[(48 + v) * 64 + toX + u] = pixels[(16 + v) * 64 + fromX + face * 4 + 3 - u % 4]
    }
    return skinBitmap(pixels, 64)
}

/** Reads to the end of the stream, but never more than limit bytes. */
fun InputStream.readBounded(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (out.size() < limit) {
        val read = read(buffer, 0, minOf(buffer.size, limit - out.size()))
        if (read < 0) break
        out.write(buffer, 0, read)
    }
    return out.toByteArray()
}

/** Writes beside the file and moves the result over it, so readers see the old or the new file whole. */
fun File.writeAtomically(write: (OutputStream) -> Unit) {
    val directory = Files.createDirectories(absoluteFile.parentFile.toPath())
    val temporary = Files.createTempFile(directory, ".$name-", ".tmp")
    try {
        Files.newOutputStream(temporary).use(write)
        Files.move(temporary, toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        Files.deleteIfExists(temporary)
    }
}

fun skinPixels(skin: Bitmap): IntArray =
    IntArray(skin.width * skin.height).also { skin.getPixels(it, 0, skin.width, 0, 0, skin.width, skin.height) }

/** The height follows from the array, so 64×32 skins come back as they went in. */
fun skinBitmap(pixels: IntArray, width: Int): Bitmap =
    Bitmap.createBitmap(pixels, width, pixels.size / width, Bitmap.Config.ARGB_8888)

/** Mixes two fifths of the tint into every visible pixel, keeping its alpha and shading. */
fun tintSkinPixels(pixels: IntArray, tint: SkinTint) {
    for (i in pixels.indices) {
        val pixel = pixels[i]
        if (pixel ushr 24 == 0) continue
        var mixed = pixel and 0xFF000000.toInt()
        for (shift in 0..16 step 8) {
            val channel = pixel shr shift and 0xFF
            mixed = mixed or ((channel + ((tint.argb shr shift and 0xFF) - channel) * 2 / 5) shl shift)
        }
        pixels[i] = mixed
    }
}

/** Keeps one pixel of every square block, giving a skin 64 pixels wide. */
fun IntArray.downsampleSkinPixels(width: Int): IntArray {
    val step = width / 64
    val height = size / width / step
    return IntArray(64 * height) { this[(it / 64 * step) * width + it % 64 * step] }
}

/**
 * Paints the accessories on the head's outer layer, in the 64-pixel skin grid scaled to the width:
 * glasses across the eye row of its front face, a crown as a pointed band around its top.
 */
fun drawAccessories(pixels: IntArray, accessories: Set<PreviewAccessory>, width: Int) {
    val scale = width / 64
    fun paint(x: Int, y: Int, argb: Int) {
        for (dy in 0 until scale) for (dx in 0 until scale) pixels[(y * scale + dy) * width + x * scale + dx] = argb
    }
    if (PreviewAccessory.GLASSES in accessories) for (x in 40..47) paint(x, 12, 0xFF1B1B22.toInt())
    if (PreviewAccessory.CROWN in accessories) for (x in 32..63) {
        paint(x, 9, 0xFFFFC83D.toInt())
        if (x % 2 == 0) paint(x, 8, 0xFFFFC83D.toInt())
    }
}
