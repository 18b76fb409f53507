/*
 * Runs an anonymous demo in which a guest builds a short lab-test draft, either from the catalog
 * or by photo recognition, and then requests a preview. Every change goes into a StateFlow and is
 * saved through the repository. Most entry points first check allowed(), so they do nothing once a
 * user signs in or a session exists. open loads the catalog and services, gets a guest token
 * through ensureSession and resumes polling if a job id is stored; recognize uploads a photo and
 * then polls; build validates the draft and sends it for preview. The opening and polling flags
 * and the busy field stop overlapping launches from running twice.
 */
package ru.zalnovel.app.ui

import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonPrimitive
import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.GuestDemoDraft
import ru.zalnovel.app.data.api.GuestEntryInput
import ru.zalnovel.app.data.api.GuestPreviewRequest
import ru.zalnovel.app.data.api.ReportDraftEntryDto
import ru.zalnovel.app.data.repository.AppFailure
import ru.zalnovel.app.data.repository.AppRepository

/**
 * All network work is launched in scope, and signedIn is read again on each allowed() check, so
 * guest mode can end between two calls.
 */
class GuestDemoController(
    private val repository: AppRepository,
    private val scope: CoroutineScope,
    private val signedIn: () -> Boolean
) {
    private val mutable = MutableStateFlow(
        GuestDemoUiState(
            // Saved entries are cleaned before they are shown again.
            draft = repository.guestDemoDraft()?.let { draft ->
                draft.copy(entries = draft.entries.map { cleanGuestEntry(it) })
            } ?: GuestDemoDraft()
        )
    )
    /**
     * Each state change builds a new value with copy, so collectors of state only ever see whole
     * snapshots.
     */
    val state: StateFlow<GuestDemoUiState> = mutable.asStateFlow()
    private var opening = false
    private var polling = false

    /**
     * Guest mode holds only while neither the callback nor the repository reports a signed-in
     * user; coroutines check this again after each suspension because either can change
     * mid-request.
     */
    private fun allowed(): Boolean = !signedIn() && !repository.hasSession()

    /**
     * Once the user is signed in the call is ignored without saving, which also affects callers
     * such as continueToAuth and ensureSession; update clears error and warning but leaves notice
     * as it is.
     */
    fun update(draft: GuestDemoDraft) {
        if (!allowed()) return
        // Entries are cleaned before they are stored.
        val safeDraft = draft.copy(entries = draft.entries.map { cleanGuestEntry(it) })
        mutable.value = mutable.value.copy(draft = safeDraft, error = null, warning = null)
        repository.saveGuestDemoDraft(safeDraft)
    }

    fun clearNotice() { mutable.value = mutable.value.copy(notice = null) }
    fun error(message: String) { mutable.value = mutable.value.copy(error = message) }

    fun continueToAuth() {
        // Setting continuation is what later lets onAuthenticated adopt this draft.
        update(mutable.value.draft.copy(continuation = true))
        event("continue")
    }

    fun onAuthenticated(userId: Long) {
        val draft = mutable.value.draft
        // The draft is adopted only if continuation was set and it has not expired; an expiresAt
        // equal to now counts as expired.
        if (!draft.continuation || draft.expiresAt <= System.currentTimeMillis()) return
        // A draft owned by another account is left untouched.
        if (draft.ownerId != null && draft.ownerId != userId) return
        // The preview is dropped so that it is rebuilt under the account, and the draft is saved
        // directly rather than through update, whose allowed() check rejects changes once a
        // session exists.
        val owned = draft.copy(ownerId = userId, preview = null)
        repository.saveGuestDemoDraft(owned)
        mutable.value = mutable.value.copy(draft = owned, error = null, notice = null)
        event("signed_in")
    }

    fun event(name: String) {
        val draft = mutable.value.draft
        // Events go out only with analytics consent and a token; runCatching swallows any failure
        // so analytics never appear as an error.
        if (!draft.analyticsConsent || draft.token.isBlank()) return
        scope.launch { runCatching { repository.guestEvent(draft.token, name) } }
    }

    fun selectImportedDirection(direction: String) {
        val draft = mutable.value.draft
        // Only the signed-in account that owns the imported draft may change it.
        if (!repository.hasSession() || draft.ownerId != repository.currentUserId()) return
        val updated = draft.copy(selectedDirection = direction)
        repository.saveGuestDemoDraft(updated)
        mutable.value = mutable.value.copy(draft = updated)
    }

    fun completeImportedDirection(direction: String) {
        val draft = mutable.value.draft
        // The direction must match the selected one, so a call for a different direction does
        // nothing.
        if (draft.ownerId != repository.currentUserId() || draft.selectedDirection != direction) return
        // For example, with entries in directions a, a and b, completing a leaves one b entry and
        // continuation stays true; completing b after that leaves none and sets continuation to
        // false.
        val remaining = draft.entries.filterNot { it.directionCode == direction }
        val updated = draft.copy(
            entries = remaining,
            preview = null,
            // The draft stays open for continuation only while entries remain.
            continuation = remaining.isNotEmpty(),
            selectedDirection = ""
        )
        repository.saveGuestDemoDraft(updated)
        mutable.value = mutable.value.copy(draft = updated)
    }

    /**
     * Returns the stored token while it is unexpired; otherwise it creates a server session and
     * converts its ISO offset timestamp to epoch milliseconds.
     */
    private suspend fun ensureSession(): String {
        // Callers catch this as an ordinary Exception and show its message.
        if (!allowed()) throw IllegalStateException("Откройте создание полного отчёта в кабинете.")
        val current = mutable.value.draft
        if (current.token.isNotBlank() && current.expiresAt > System.currentTimeMillis()) return current.token
        val created = repository.guestSession()
        val expiresAt = OffsetDateTime.parse(created.expiresAt).toInstant().toEpochMilli()
        update(mutable.value.draft.copy(token = created.token, expiresAt = minOf(current.expiresAt, expiresAt)))
        return created.token
    }

    fun open() {
        if (!allowed() || opening) return
        if (
            mutable.value.draft.ownerId != null ||
            mutable.value.draft.expiresAt <= System.currentTimeMillis()
        ) {
            // Drafts that belong to an account or have expired are not reused in the demo.
            repository.clearGuestDemoDraft()
            mutable.value = GuestDemoUiState()
        }
        // The flag is set before the launch and cleared in finally, so repeated calls during
        // loading are ignored.
        opening = true
        scope.launch {
                try {
                    val analytes = repository.analytes("complex_lab_profile")
                    val services = repository.services()
                    // The user may have signed in while the catalog was loading.
                    if (!allowed()) return@launch
                    mutable.value = mutable.value.copy(catalog = analytes, services = services)
                    ensureSession()
                    event("opened")
                    // A pending recognition job is resumed instead of being started again.
                    if (mutable.value.draft.jobId.isNotBlank()) poll()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    error(error.message ?: "Не удалось открыть демо. Проверьте соединение.")
                } finally {
                    opening = false
                }
            }
    }

    fun availableAnalytes(): List<AnalyteDto> = guestAvailableAnalytes(mutable.value.draft.entries, mutable.value.catalog)

    fun add(item: AnalyteDto) {
        // Adding is blocked while busy or while a recognition job is pending, because a completed
        // job replaces the whole entry list.
        if (!allowed() || mutable.value.busy || mutable.value.draft.jobId.isNotBlank()) return
        val draft = mutable.value.draft
        // The item must still be in the available list, so duplicates and items from a second
        // direction are ignored.
        val catalogItem = availableAnalytes().firstOrNull { it.code == item.code } ?: return
        if (draft.entries.size >= 80) return
        // guestAvailableAnalytes keeps only analytes with a code other than complex_lab_profile,
        // so the fallback first always finds one.
        val direction = guestDirections(draft.entries, mutable.value.catalog).singleOrNull()
            ?: catalogItem.directionCodes.first { it != "complex_lab_profile" }
        val entry = ReportDraftEntryDto(
            catalogItem.code, catalogItem.title, catalogItem.shortTitle, catalogItem.unitTitle,
            "", catalogItem.valueType, catalogItem.inputHint, catalogItem.allowedValues, catalogItem.supportsRange,
            directionCode = direction,
            directionTitle = mutable.value.services.firstOrNull { it.code == direction }?.title.orEmpty()
        )
        update(draft.copy(entries = draft.entries + entry, preview = null))
    }

    /**
     * releaseCapture runs on every path: at once when the call is refused or a job is already
     * pending, otherwise in finally after the upload and polling.
     */
    fun recognize(uri: String, releaseCapture: () -> Unit = {}) {
        if (!allowed() || mutable.value.busy) {
            releaseCapture()
            return
        }
        if (mutable.value.draft.jobId.isNotBlank()) {
            // A job is already running: the capture is released and the existing job is polled.
            releaseCapture()
            scope.launch {
                try { poll() } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { error(error.message.orEmpty()) }
            }
            return
        }
        mutable.value = mutable.value.copy(busy = true, error = null, notice = null, capturing = true)
        scope.launch {
            try {
                val token = ensureSession()
                // A random UUID without dashes gives a 32-character hexadecimal job id.
                val jobId = UUID.randomUUID().toString().replace("-", "")
                // The job id is stored before the upload starts.
                update(mutable.value.draft.copy(jobId = jobId))
                // The upload runs on the IO dispatcher.
                withContext(Dispatchers.IO) { repository.guestRecognize(token, jobId, uri) }
                event("input_started")
                poll()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Only these two rejections clear the job id; other failures keep it, so a later
                // open or recognize polls the same job again.
                if (error is AppFailure.GuestUploadRejected || error is AppFailure.UploadTooLarge) {
                    update(mutable.value.draft.copy(jobId = ""))
                }
                error(error.message ?: "Не удалось отправить фотографию.")
            } finally {
                releaseCapture()
                mutable.value = mutable.value.copy(busy = false, capturing = false)
            }
        }
    }

    /**
     * Checks at most 120 times, 1.5 seconds apart, which is about three minutes; the polling flag
     * keeps it to one loop, and finally always clears busy.
     */
    private suspend fun poll() {
        if (polling || !allowed()) return
        polling = true
        mutable.value = mutable.value.copy(busy = true)
        try {
            repeat(120) {
                // A sign-in during polling ends the loop silently.
                if (!allowed()) return
                val current = mutable.value.draft
                val status = try {
                    repository.guestStatus(current.token, current.jobId)
                } catch (missing: AppFailure.GuestJobMissing) {
                    update(current.copy(jobId = ""))
                    error(missing.message.orEmpty())
                    return
                }
                if (status.status == "failed") {
                    // A failed job is cleared and its error shown.
                    update(current.copy(jobId = ""))
                    error(status.error)
                    return
                }
                if (status.status == "completed") {
                    // Each recognized item takes valueType, allowedValues and supportsRange from
                    // the catalog when it has the code; a JSON primitive value becomes its bare
                    // content, and any other JSON value becomes its text form.
                    val entries = status.items.map { item -> 
                        val catalogItem = mutable.value.catalog.firstOrNull { it.code == item.code }
                        ReportDraftEntryDto(
                            item.code, item.title, catalogItem?.shortTitle.orEmpty(), item.unitTitle,
                            (item.value as? JsonPrimitive)?.content ?: item.value.toString(), catalogItem?.valueType ?: item.valueType,
                            allowedValues = catalogItem?.allowedValues.orEmpty(),
                            supportsRange = catalogItem?.supportsRange ?: item.supportsRange,
                            source = "recognition", recognizedOnly = item.recognizedOnly,
                            directionCode = item.directionCode, directionTitle = item.directionTitle
                        )
                    }
                    // Recognized entries replace the whole list, and update passes them through
                    // cleanGuestEntry.
                    update(current.copy(jobId = "", entries = entries, preview = null))
                    // needsReview decides which of the two notices is shown.
                    mutable.value = mutable.value.copy(
                        notice = if (status.needsReview) ANALYSIS_RECOGNITION_UNCERTAIN_MESSAGE else ANALYSIS_RECOGNITION_REVIEW_MESSAGE
                    )
                    event("reviewed"); return
                }
                delay(1_500)
            }
            // The job id is kept here, so open or recognize can resume polling later.
            error("Распознавание ещё продолжается. Вернитесь позже — повторно отправлять фото не нужно.")
        } finally {
            polling = false
            mutable.value = mutable.value.copy(busy = false)
        }
    }

    fun build(consent: Boolean) {
        if (!allowed() || mutable.value.busy || mutable.value.draft.jobId.isNotBlank()) return
        val draft = mutable.value.draft
        // The checks run in order and stop at the first failure, showing it through error().
        if (!consent) return error("Примите согласие на обработку анализов.")
        if (draft.entries.isEmpty() || draft.entries.any { it.value.isBlank() }) return error("Добавьте показатели и заполните их значения.")
        // Several directions give a warning rather than an error; update clears it on the next
        // edit.
        if (guestDirections(draft.entries, mutable.value.catalog).size > 1) {
            mutable.value = mutable.value.copy(warning = "В кратком отчёте можно оставить только одно направление. Уберите остальные направления.")
            return
        }
        val birth = runCatching {
            // For example, "05.03.1990" splits into day, month and year and gives 1990-03-05;
            // missing parts or an impossible date make runCatching return null.
            val parts = draft.birthDate.split('.')
            LocalDate.of(parts[2].toInt(), parts[1].toInt(), parts[0].toInt())
        }.getOrNull()
        if (birth == null || birth.isAfter(LocalDate.now()) || draft.sex.isBlank()) return error("Укажите пол и дату рождения в формате дд.мм.гггг.")
        if (draft.pregnancyStatus == "yes" && draft.pregnancyTrimester == null) return error("Выберите триместр беременности.")
        scope.launch {
                mutable.value = mutable.value.copy(busy = true, error = null, warning = null)
                try {
                    val token = ensureSession()
                    // birth.toString() sends the ISO form, for example 1990-03-05.
                    val preview = repository.guestPreview(token, GuestPreviewRequest(
                        draft.entries.map { GuestEntryInput(it.code, it.title, it.value, it.unit, it.source, it.recognizedOnly, it.directionCode) },
                        birth.toString(), draft.sex, draft.pregnancyStatus, draft.pregnancyTrimester, true
                    ))
                    // If the user signed in during the request, the preview is thrown away.
                    if (allowed()) {
                        val confirmed = preview.items.map { item ->
                            val original = draft.entries.first { it.code == item.code }
                            // Local fields are kept, and only the unit, value and direction come
                            // from the server's normalized item.
                            original.copy(unit = item.unit, value = item.value, directionCode = item.directionCode, directionTitle = item.directionTitle)
                        }
                        update(mutable.value.draft.copy(entries = confirmed, preview = preview))
                        event("preview_opened")
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    // Preview failures go to warning, not to error.
                    mutable.value = mutable.value.copy(warning = error.message ?: "Не удалось подготовить предварительный разбор.")
                } finally { mutable.value = mutable.value.copy(busy = false) }
            }
    }
}

/**
 * An explicit directionCode wins; otherwise the first catalog direction other than
 * complex_lab_profile is used, and an unknown code gives an empty string.
 */
fun guestEntryDirection(entry: ReportDraftEntryDto, catalog: List<AnalyteDto>): String =
    entry.directionCode.ifBlank {
        catalog.firstOrNull { it.code == entry.code }
            ?.directionCodes
            ?.firstOrNull { it != "complex_lab_profile" }
            .orEmpty()
    }

/**
 * Returns the distinct non-blank directions in the order the entries first use them.
 */
fun guestDirections(
    entries: List<ReportDraftEntryDto>,
    catalog: List<AnalyteDto>
): List<String> = entries
    .map { guestEntryDirection(it, catalog) }
    .filter { it.isNotBlank() }
    .distinct()

fun guestAvailableAnalytes(
    entries: List<ReportDraftEntryDto>,
    catalog: List<AnalyteDto>
): List<AnalyteDto> {
    val directions = guestDirections(entries, catalog)
    // With two or more directions nothing can be added until the draft is reduced to one.
    if (directions.size > 1) return emptyList()
    return catalog.filter { analyte ->
        val codes = analyte.directionCodes
        when {
            // When the draft is empty, any analyte with a real direction is offered; otherwise
            // only analytes that list the draft's single direction are offered, and codes already
            // present are never offered again.
            entries.any { it.code == analyte.code } -> false
            codes.isNullOrEmpty() -> false
            codes.all { it == "complex_lab_profile" } -> false
            entries.isEmpty() -> true
            else -> directions.size == 1 && codes.contains(directions.single())
        }
    }
}

// Keeps the draft only while it is unowned and not yet expired; otherwise starts a fresh one.
fun anonymousGuestDraft(
    draft: GuestDemoDraft,
    now: Long = System.currentTimeMillis()
): GuestDemoDraft = if (draft.ownerId == null && draft.expiresAt > now) draft else GuestDemoDraft()

/**
 * Numeric entries are returned unchanged; hybrid entries are returned unchanged only when their
 * value matches the pattern, for example "<5" or "3,2–4.1".
 */
fun cleanGuestEntry(entry: ReportDraftEntryDto): ReportDraftEntryDto {
    // The pattern accepts an optional comparison sign, an optional minus and a decimal with a dot
    // or comma, optionally followed by a second number after a dash, en dash, em dash or colon.
    val isNumeric = Regex("^[<>≤≥]?\\s*-?\\d+(?:[.,]\\d+)?(?:\\s*[-–—:]\\s*-?\\d+(?:[.,]\\d+)?)?$")
        .matches(entry.value.trim())
    if (entry.valueType == "numeric" || (entry.valueType == "hybrid" && isNumeric)) return entry
    val cleaned = normalizeRecognizedQualitativeValue(entry.value, entry.unit, entry.allowedValues, true)
    // Clearing directionCode makes guestEntryDirection fall back to the catalog for this entry.
    return entry.copy(directionCode = "", value = cleaned)
}
