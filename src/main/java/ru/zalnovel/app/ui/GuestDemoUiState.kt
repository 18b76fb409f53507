/*
 * Holds one snapshot of the guest demo screen state: the draft, the catalog and service lists, and
 * flags and messages that default to false or null.
 */
package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.GuestDemoDraft
import ru.zalnovel.app.data.api.ServiceDto

data class GuestDemoUiState(
    val draft: GuestDemoDraft = GuestDemoDraft(),
    val catalog: List<AnalyteDto> = emptyList(),
    val services: List<ServiceDto> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val recognizing: Boolean = false,
    val submissionError: String? = null,
    val warning: String? = null,
    val capturing: Boolean = false
)
