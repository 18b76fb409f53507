/*
 * Wraps a content URI as an OkHttp request body that copies the file to the sink in 8192-byte
 * chunks and stops with an IOException once the running total passes maxBytes.
 */
package ru.zalnovel.app.data.repository

import android.content.ContentResolver
import android.net.Uri

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/** Стримит файл из content URI, не загружая его в память целиком перед отправкой. */
internal class FilePartRequestBody(
    private val type: MediaType,
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val maxBytes: Long,
) : RequestBody() {
    override fun contentType(): MediaType = type
    /**
     * Returns -1, meaning unknown length, when the resolver yields no descriptor.
     */
    override fun contentLength(): Long =
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L

    override fun writeTo(sink: BufferedSink) {
        val input = resolver.openInputStream(uri) ?: throw IOException("Не удалось открыть файл")
        input.use {
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before writing, so with maxBytes 10000 the second 8192-byte read
                // brings the total to 16384 and throws before that chunk is sent.
                if (total > maxBytes) {
                    throw IOException("Размер фотографии превышает лимит")
                }
                sink.write(buffer, 0, read)
            }
        }
    }
}
