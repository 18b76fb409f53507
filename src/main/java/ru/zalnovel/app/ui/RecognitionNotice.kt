/*
 * Pairs a recognition notice type string with an optional user id.
 */
package ru.zalnovel.app.ui

data class RecognitionNotice(val type: String, val userId: Long? = null)
