/*
 * Turns a raw URL into an email-verification or password-reset link, or null: it checks scheme,
 * host and user info, then takes the token parameter, then picks the kind by path.
 */
package ru.zalnovel.app

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal fun parseAccountLink(
    rawUrl: String?,
    expectedHost: String
): AccountLink? {
    if (rawUrl.isNullOrBlank() || expectedHost.isBlank()) return null

    val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return null

    // Only https links to the expected host without user info are accepted.
    if (!uri.scheme.equals("https", ignoreCase = true)) return null
    // A URI with no host gives null here, which never matches the non-blank expectedHost.
    if (!uri.host.equals(expectedHost, ignoreCase = true)) return null
    if (uri.rawUserInfo != null) return null

    val tokenValue =
        uri.rawQuery
            ?.split('&')
            ?.firstNotNullOfOrNull { parameter ->
                val parts = parameter.split('=', limit = 2)
                // Only the first token parameter counts; "token" with no "=" decodes to empty and
                // is rejected below.
                if (parts.firstOrNull() != "token") return@firstNotNullOfOrNull null
                URLDecoder.decode(parts.getOrElse(1) { "" }, StandardCharsets.UTF_8.name())
            }
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 4096 }
            ?: return null

    // Both the .html and bare paths map to the same kind.
    return when (uri.path ?: return null) {
        "/verify-email.html",
        "/verify-email" -> AccountLink.VerifyEmail(tokenValue)

        "/reset-password.html",
        "/reset-password" -> AccountLink.ResetPassword(tokenValue)

        else -> null
    }
}
