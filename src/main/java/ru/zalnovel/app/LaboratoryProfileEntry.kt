/*
 * One profile row holding name, value, reference text and zone code.
 */
package ru.zalnovel.app

data class LaboratoryProfileEntry(
    val name: String,
    val value: String,
    val reference: String,
    val zoneCode: String,
)
