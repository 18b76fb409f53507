/*
 * A zone's code, label and tone, each kept as plain strings.
 */
package ru.zalnovel.app

data class LaboratoryProfileZone(
    val code: String,
    val label: String,
    val tone: String,
)
