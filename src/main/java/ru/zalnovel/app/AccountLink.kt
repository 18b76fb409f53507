/*
 * Kinds of account link, each carrying the token taken from it.
 */
package ru.zalnovel.app

internal sealed interface AccountLink {
    val token: String

    data class VerifyEmail(override val token: String) : AccountLink

    data class ResetPassword(override val token: String) : AccountLink
}
