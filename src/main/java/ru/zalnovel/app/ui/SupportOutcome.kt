/*
 * Pairs a support result message with a failure flag and a revision number.
 */
package ru.zalnovel.app.ui

data class SupportOutcome(val message: String, val failed: Boolean, val revision: Long)
