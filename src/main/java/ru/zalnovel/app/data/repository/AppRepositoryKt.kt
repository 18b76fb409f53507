package ru.zalnovel.app.data.repository

import android.net.Uri

/** Форма слова «минута», согласованная с числом. */
private fun minuteWord(value: Long): String {
    val word = when {
        value % 10L == 1L && value % 100L != 11L -> "минуту"
        value % 10L in 2..4 && value % 100L !in 12..14 -> "минуты"
        else -> "минут"
    }
    return word
}

fun rateLimitPublicMessage(detail: String?, retryAfterSeconds: Long?): String {
    val safeDetail = detail?.trim()?.takeIf { it.isNotEmpty() } ?: "Слишком много попыток."
    if (retryAfterSeconds == null || retryAfterSeconds <= 0L) return safeDetail
    // If the server text already names a wait in minutes, it is returned unchanged to avoid a
    // second hint.
    if (safeDetail.contains(Regex("Попробуйте через \\d+ минут(?:у|ы)?\\.?\$"))) return safeDetail
    // Rounds up to whole minutes, at least one: 61 seconds gives 2, 30 seconds gives 1.
    val minutes = ((retryAfterSeconds + 59L) / 60L).coerceAtLeast(1L)
    val base = safeDetail
        .replace(Regex("\\s*Попробуйте позже\\.?\$"), "")
        .trim()
        .trimEnd('.', ' ')
        .ifEmpty { "Слишком много попыток" }
    return "$base. Попробуйте через $minutes ${minuteWord(minutes)}."
}

internal fun AppRepository.exceedsTotalBytes(fileUris: List<String>, maxBytes: Long): Boolean {
    var total = 0L
    for (raw in fileUris) {
        val remaining = maxBytes - total
        // Files whose size cannot be read are skipped and count as zero.
        val size = uriSizeUpTo(Uri.parse(raw), remaining) ?: continue
        if (uploadTotalWouldExceedLimit(total, size, maxBytes)) return true
        total += size
    }
    return false
}

fun optionalFormValue(value: String): String? = value.trim().takeIf { it.isNotEmpty() }

fun uploadTotalWouldExceedLimit(currentBytes: Long, nextFileBytes: Long, maxBytes: Long): Boolean =
    currentBytes > maxBytes || nextFileBytes > maxBytes - currentBytes
