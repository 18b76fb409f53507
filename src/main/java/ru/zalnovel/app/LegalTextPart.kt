/*
 * A piece of legal text with an optional document path, null by default.
 */
package ru.zalnovel.app

data class LegalTextPart(val text: String, val documentPath: String? = null)
