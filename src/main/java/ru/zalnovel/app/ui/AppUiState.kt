/*
 * Holds the app's whole screen state as one immutable value. It covers startup and busy flags,
 * sign-in and PIN stages, the loaded user, reports, services and analytes, report drafting and
 * file recognition, and pending messages, notices and outcomes. As a data class, a changed state
 * is made with copy and compared by value.
 */
package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.LoyaltyLedgerDto
import ru.zalnovel.app.data.api.ParseFilesResponse
import ru.zalnovel.app.data.api.ReportDraftDto
import ru.zalnovel.app.data.api.ReportDto
import ru.zalnovel.app.data.api.ServiceDto
import ru.zalnovel.app.data.api.UserDto

/**
 * The defaults describe the state before startup finishes: booting is true, every other flag is
 * false, lists are empty and each nullable field is null, so AppUiState() with no arguments gives
 * that starting point.
 */
data class AppUiState(
    val booting: Boolean = true,
    val busy: Boolean = false,
    val authenticated: Boolean = false,
    val pinAvailable: Boolean = false,
    val pinGate: Boolean = false,
    val pinSetupPrompt: Boolean = false,
    val pinEmail: String? = null,
    val user: UserDto? = null,
    val reports: List<ReportDto> = emptyList(),
    val selectedReport: ReportDto? = null,
    val services: List<ServiceDto> = emptyList(),
    val analytes: List<AnalyteDto> = emptyList(),
    val generatingReport: Boolean = false,
    val parsingFiles: Boolean = false,
    val reportVisual: ReportVisual? = null,
    val loyaltyLedger: LoyaltyLedgerDto? = null,
    val message: String? = null,
    val reportNotices: List<ReportNotice> = emptyList(),
    val recognitionNotice: RecognitionNotice? = null,
    val reportDraft: ReportDraftDto? = null,
    val recognitionResult: ParseFilesResponse? = null,
    val reportDraftResetId: Long? = null,
    val emailVerificationRequired: Boolean = false,
    val pinError: String? = null,
    val authError: String? = null,
    val accountLinkOutcome: AccountLinkOutcome? = null,
    val accountLinkRequestKey: String? = null,
    val supportOutcome: SupportOutcome? = null,
)
