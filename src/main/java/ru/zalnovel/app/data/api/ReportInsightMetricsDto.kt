/*
 * Holds report insight counts decoded from JSON with snake_case keys; every field has a default,
 * so missing keys decode as schema version 1 and zero counts.
 */
package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Counts are Long, so values beyond Int range decode without overflow.
 */
@Serializable
data class ReportInsightMetricsDto(
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    @SerialName("dynamics_change_count")
    val dynamicsChangeCount: Long = 0,
    @SerialName("relationship_count")
    val relationshipCount: Long = 0,
    @SerialName("influence_factor_count")
    val influenceFactorCount: Long = 0,
    @SerialName("context_detail_count")
    val contextDetailCount: Long = 0,
    @SerialName("medical_information_fragment_count")
    val medicalInformationFragmentCount: Long = 0,
    @SerialName("medical_context_word_count")
    val medicalContextWordCount: Long = 0,
)
