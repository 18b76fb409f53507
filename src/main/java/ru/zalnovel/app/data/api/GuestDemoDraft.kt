package ru.zalnovel.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The guest demo as stored on the device. A new draft lives for a day; the guest session's own
 * expiry may only shorten that. birth_date is typed dd.mm.yyyy; owner_id is set once an account
 * takes the demo entries over.
 */
@Serializable
data class GuestDemoDraft(
    val entries: List<ReportDraftEntryDto> = emptyList(),
    val sex: String = "Женский",
    @SerialName("birth_date") val birthDate: String = "",
    @SerialName("pregnancy_status") val pregnancyStatus: String = "",
    @SerialName("pregnancy_trimester") val pregnancyTrimester: Int? = null,
    @SerialName("analytics_consent") val analyticsConsent: Boolean = false,
    val token: String = "",
    @SerialName("expires_at") val expiresAt: Long = System.currentTimeMillis() + 86_400_000L,
    @SerialName("job_id") val jobId: String = "",
    val preview: GuestPreviewDto? = null,
    val continuation: Boolean = false,
    @SerialName("owner_id") val ownerId: Long? = null,
    @SerialName("selected_direction") val selectedDirection: String = "",
)
