package ru.zalnovel.app.ui

import ru.zalnovel.app.data.api.AnalyteDto
import ru.zalnovel.app.data.api.GuestDemoDraft
import ru.zalnovel.app.data.api.ReportDraftEntryDto

/**
 * A blank directionCode falls back to the catalog's first direction that is not
 * complex_lab_profile; an unknown code yields "".
 */
fun guestEntryDirection(entry: ReportDraftEntryDto, catalog: List<AnalyteDto>): String =
    entry.directionCode.ifBlank {
        catalog.firstOrNull { it.code == entry.code }
            ?.directionCodes
            ?.firstOrNull { it != "complex_lab_profile" }
            .orEmpty()
    }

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
    // Entries spanning more than one direction leave nothing addable, so the picker offers an
    // empty list.
    if (directions.size > 1) return emptyList()
    return catalog.filter { analyte ->
        val codes = analyte.directionCodes
        when {
            // Codes already in the draft are never offered twice.
            entries.any { it.code == analyte.code } -> false
            codes.isNullOrEmpty() -> false
            // An analyte tagged only with complex_lab_profile has no usable direction and is never
            // offered.
            codes.all { it == "complex_lab_profile" } -> false
            // An empty draft has no direction yet, so any analyte with a usable direction
            // qualifies.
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

fun cleanGuestEntry(entry: ReportDraftEntryDto): ReportDraftEntryDto {
    val isNumeric = Regex("^[<>≤≥]?\\s*-?\\d+(?:[.,]\\d+)?(?:\\s*[-–—:]\\s*-?\\d+(?:[.,]\\d+)?)?$")
        .matches(entry.value.trim())
    // Numeric entries, and hybrid ones whose value parses as a number or range such as "<5" or
    // "3,5–7", pass through unchanged.
    if (entry.valueType == "numeric" || (entry.valueType == "hybrid" && isNumeric)) return entry
    val cleaned = normalizeRecognizedQualitativeValue(entry.value, entry.unit, entry.allowedValues, true)
    // Qualitative values lose their direction so it is re-derived from the catalog.
    return entry.copy(directionCode = "", value = cleaned)
}
