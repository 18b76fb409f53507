/*
 * Stateless UI helpers that map screen width to layout metrics, decide whether to offer PIN login,
 * validate and price report drafts, build Russian count labels and normalize recognized lab
 * values. The qualitative part works in layers: qualitativeValueKey normalizes text,
 * qualitativeValueKind maps that key to a category, and matchAllowedQualitativeValue and
 * normalizeRecognizedQualitativeValue use both to choose an allowed value or cut off a trailing
 * unit. No function holds state, so they can be called in any order.
 */
package ru.zalnovel.app.ui

import java.util.Locale
import ru.zalnovel.app.data.api.ReferenceZoneDto

/**
 * Bounds are exclusive, so 319 gets Narrow, 359 gets Compact with 16dp padding, 360 gets Compact
 * with 20dp padding, and 600 or more gets Medium.
 */
internal fun adaptiveMetrics(widthDp: Int): AdaptiveMetrics = when {
    widthDp < 320 -> AdaptiveMetrics(AppWidthClass.Narrow, horizontalPaddingDp = 10, minTouchTargetDp = 30, interItemGapDp = 10)
    widthDp < 360 -> AdaptiveMetrics(AppWidthClass.Compact, horizontalPaddingDp = 16, minTouchTargetDp = 34, interItemGapDp = 10)
    widthDp < 600 -> AdaptiveMetrics(AppWidthClass.Compact, horizontalPaddingDp = 20, minTouchTargetDp = 40, interItemGapDp = 12)
    else -> AdaptiveMetrics(AppWidthClass.Medium, horizontalPaddingDp = 24, minTouchTargetDp = 40, interItemGapDp = 12)
}

/**
 * Both sides are trimmed and compared case-insensitively. A null pinEmail never matches, so no PIN
 * is offered.
 */
internal fun shouldOfferPin(
    identifier: String,
    loginMode: String,
    pinEmail: String?,
    pinAvailable: Boolean,
): Boolean = pinAvailable && loginMode == "email" && identifier.trim().equals(pinEmail?.trim(), ignoreCase = true)

/**
 * Consent is flagged only when results exist, so at most one of the two flags is set.
 */
internal fun validateReportDraft(
    hasResults: Boolean,
    healthConsent: Boolean,
): ReportDraftValidation = ReportDraftValidation(
    analysisMissing = !hasResults,
    consentMissing = hasResults && !healthConsent,
)

/**
 * Codes are trimmed, and blanks and duplicates are dropped, so [" A", "A", "", "B"] costs 2. An
 * empty or all-blank list still costs 1.
 */
internal fun reportCreditCost(directionCodes: List<String>): Int =
    directionCodes
        .asSequence()
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
        .count()
        .coerceAtLeast(1)

/**
 * Follows Russian plural forms: 1 and 21 take "отчёт", 2–4 and 22 take "отчёта", and 0, 5 and
 * 11–14 take "отчётов". Negative input shows as 0.
 */
internal fun reportCountLabel(value: Int): String {
    val count = value.coerceAtLeast(0)
    val word = when {
        count % 10 == 1 && count % 100 != 11 -> "отчёт"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "отчёта"
        else -> "отчётов"
    }
    return "$count $word"
}

/**
 * Same plural rules as reportCountLabel, with 1 → "1 показатель" and 12 → "12 показателей".
 */
internal fun analyteCountLabel(value: Int): String {
    val count = value.coerceAtLeast(0)
    val word = when {
        count % 10 == 1 && count % 100 != 11 -> "показатель"
        count % 10 in 2..4 && count % 100 !in 12..14 -> "показателя"
        else -> "показателей"
    }
    return "$count $word"
}

/**
 * A value of 1 or less returns no message text, so only multi-report charges get a warning.
 */
internal fun complexReportChargeMessage(value: Int): String {
    return if (value <= 1) {
        ""
    } else {
        "При создании комплексного лабораторного профиля с основного баланса будет списано ${reportCountLabel(value)}."
    }
}

/**
 * Upload is disabled and its action hidden while recognition runs.
 */
internal fun analysisUploadUiState(isRecognizing: Boolean): AnalysisUploadUiState = AnalysisUploadUiState(
    enabled = !isRecognizing,
    showUploadAction = !isRecognizing,
)

/**
 * Builds a comparison key. For example, "Отрицательно (neg.)" becomes "отрицательно neg", while
 * "(+ +)" becomes "++".
 */
internal fun qualitativeValueKey(value: String): String {
    val clean = value
        .trim()
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
    // Drops brackets and whitespace only for the symbol checks below. The word path further down
    // starts again from clean.
    val normalized = clean.replace(Regex("[()\\[\\]{}\\s]+"), "")

    // The different spellings of plus-minus all collapse to one key.
    if (normalized in setOf("±", "+/-", "-/+", "+-", "-+")) return "±"
    val compactPlus = normalized.replace(Regex("\\s+"), "")
    if (compactPlus.matches(Regex("^\\+{1,4}$"))) return compactPlus
    if (normalized == "-") return "-"
    // Dashes become spaces, so "светло-желтый" later reads as "светло желтый".
    val withoutNumericRanges = clean.replace(Regex("[-–—]+"), " ")

    return withoutNumericRanges
        .replace(Regex("[^0-9a-zа-я+]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")
}

/**
 * Returns a category name, or blank when nothing is recognized. Branch order matters because
 * several prefixes overlap.
 */
private fun qualitativeValueKind(value: String): String {
    val key = qualitativeValueKey(value)
    if (key.isBlank()) return ""
    // Plus grades keep their count, so "+++" becomes "plus:+++" and stays distinct from "+".
    if (key.matches(Regex("^\\+{1,4}$"))) return "plus:$key"

    return when {
        key == "±" -> "trace"
        key == "-" || key == "minus" ||
            key.startsWith("отриц") || key.startsWith("отрц") ||
            key.startsWith("negative") || key.startsWith("neg") ||
            key.startsWith("негатив") || key.startsWith("nonreactive") ||
            key.startsWith("non reactive") || key.startsWith("нереактив") ||
            key == "отр" -> "negative"

        key.startsWith("полож") || key.startsWith("positive") ||
            key.startsWith("pos") || key.startsWith("позитив") ||
            key.startsWith("reactive") || key.startsWith("реактив") -> "positive"

        // This is checked before the "обнар" branch, so "не обнаружено" becomes absent, not
        // present.
        key.startsWith("не обнар") || key.startsWith("не выяв") ||
            key.startsWith("не определ") || key.startsWith("отсутств") ||
            key.startsWith("нет") || key.startsWith("not detected") ||
            key.startsWith("nd") -> "absent"

        key == "no growth" || key == "growth absent" -> "absent"
        key.startsWith("обнар") || key.startsWith("выяв") ||
            key.startsWith("определ") || key.startsWith("присутств") ||
            key.startsWith("detected") ||
            key == "growth detected" || key == "growth present" -> "present"

        key.matches(Regex("^(?:смешан\\S* (?:флор\\S*|рост\\S*)|mixed (?:flora|growth))$")) -> "mixed_flora"

        key.startsWith("след") || key.startsWith("trace") -> "trace"
        key == "ед" || key.startsWith("единич") -> "single"
        key in setOf("мало", "немного", "few") || key.startsWith("незнач") -> "few"
        key.startsWith("умер") || key == "moderate" -> "moderate"
        key in setOf("много", "many") || key.startsWith("обиль") || key.startsWith("значитель") -> "many"

        (key.startsWith("слаб") || key.startsWith("сл ")) && key.contains("мут") -> "slightly_cloudy"
        key.startsWith("прозр") || key == "clear" -> "clear"
        key.startsWith("мутн") || key.startsWith("непрозр") || key == "cloudy" -> "cloudy"
        (key.startsWith("соломен") || key.startsWith("солом")) && key.contains("желт") -> "straw_yellow"
        (key.startsWith("светл") || key.startsWith("св ")) && key.contains("желт") -> "light_yellow"
        (key.startsWith("темн") || key.startsWith("тм ")) && key.contains("желт") -> "dark_yellow"
        key.startsWith("желт") -> "yellow"
        key.startsWith("бесцвет") || key == "б цв" || key == "colorless" -> "colorless"
        key.startsWith("друг") || key in setOf("иной", "other") -> "other"
        else -> ""
    }
}

/**
 * An exact key match wins only when exactly one allowed value has that key. Ties fall through to
 * matching by category.
 */
internal fun matchAllowedQualitativeValue(value: String, allowedValues: List<String>): String? {
    allowedValues
        .filter { qualitativeValueKey(it) == qualitativeValueKey(value) }
        .singleOrNull()
        ?.let { return it }

    val sourceKind = qualitativeValueKind(value)
    if (sourceKind.isBlank()) return null

    // Related categories act as fallbacks. For example, "+++" against ["Отрицательно",
    // "Положительно"] has no key match, takes the positive kind and returns "Положительно".
    val preferredKinds = when {
        sourceKind.startsWith("plus:") -> listOf("positive", "present")
        sourceKind == "present" -> listOf("present", "positive")
        sourceKind == "positive" -> listOf("positive", "present")
        sourceKind == "absent" -> listOf("absent", "negative")
        sourceKind == "negative" -> listOf("negative", "absent")
        else -> listOf(sourceKind)
    }
    // Each kind is tried in order, and an ambiguous kind (two allowed values of the same kind) is
    // skipped rather than guessed.
    preferredKinds.forEach { kind ->
        allowedValues
            .filter { qualitativeValueKind(it) == kind }
            .singleOrNull()
            ?.let { return it }
    }
    return null
}

/**
 * Removes spaces and punctuation but keeps "/", and writes the micro sign as "мк". For example,
 * "кл / мкл" becomes "кл/мкл".
 */
private fun qualitativeMeasurementUnitKey(value: String): String =
    value
        .trim()
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace("μ", "мк")
        .replace("µ", "мк")
        .replace(Regex("[\\s.,;:()\\[\\]{}]+"), "")

/**
 * For example, "Качественно." and " QUALITATIVE " both return true.
 */
internal fun isQualitativeUnitLabel(value: String): Boolean {
    val key = qualitativeMeasurementUnitKey(value)
    return key in setOf("качественно", "qualitative")
}

/**
 * A blank key is never a unit. Matching the known-unit list, the built-in pattern (for example "в
 * поле зрения" → "вполезрения") or the fallback is enough.
 */
private fun isQualitativeMeasurementUnit(value: String, knownUnits: List<String>): Boolean {
    val key = qualitativeMeasurementUnitKey(value)
    if (key.isBlank()) return false

    val knownUnitKeys = knownUnits
        .map(::qualitativeMeasurementUnitKey)
        .filter(String::isNotBlank)
        .toSet()
    if (key in knownUnitKeys) return true
    // Keys outside the known unit list still count when they look like "something per something".
    if (!Regex(
            "^(?:(?:в)?пол(?:е|я)зрения|п/?з(?:р)?|hpf|lpf|качественн?о?|qualitative|" +
                "(?:эр(?:итроцит(?:ы|ов)?)?|лейк(?:оцит(?:ы|ов)?)?|" +
                "кл(?:ет(?:ки|ок)?)?|бак(?:тер(?:ии|ий)?)?|" +
                "гриб(?:ы|ов)?|дрожж(?:и|ей)?|копи(?:я|и|й)?|кое|cfu|cells?|" +
                "rbc|wbc|ед|ме|iu)?/(?:мкл|мл|дл|л|мг|г|сут(?:ки)?|hpf|lpf))$",
            RegexOption.IGNORE_CASE,
        ).matches(key)
    ) {
        // Takes two short tokens around a slash, such as "x10^9/л". This key keeps inner spaces,
        // so "ед / мл" still passes.
        val dimensionRegex = Regex("^[0-9a-zа-я^*×+_-]{1,12}\\s*/\\s*[0-9a-zа-я^*×+_-]{1,12}$", RegexOption.IGNORE_CASE)
        val dimensionKey = value
            .trim()
            .lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace("μ", "мк")
            .replace("µ", "мк")
            .replace(Regex("[.,;:()\\[\\]{}]+"), "")
        if (!dimensionRegex.matches(dimensionKey)) return false
    }
    return true
}

/**
 * Separates a qualitative result from a unit glued onto it. The whole compacted text comes back
 * when no split qualifies.
 */
internal fun normalizeRecognizedQualitativeValue(
    value: String,
    unit: String = "",
    allowedValues: List<String> = emptyList(),
    verbalResult: Boolean = false,
): String {
    // Runs of whitespace collapse to one space, so split positions line up with single spaces.
    val compact = value.trim().replace(Regex("\\s+"), " ")
    if (compact.isBlank()) return ""

    val allowedKeys = allowedValues
        .map(::qualitativeValueKey)
        .filter(String::isNotBlank)
        .toSet()

    // Try each whitespace split: keep the head when it is a qualitative value and the tail is a unit.
    for (match in Regex("\\s+").findAll(compact)) {
        // Splits are tried left to right, so the shortest head that qualifies wins. For example,
        // "отрицательно в поле зрения" returns "отрицательно".
        val index = match.range.first
        val candidate = compact.substring(0, index).trimEnd(' ', ';', ',')
        val unitCandidate = compact.substring(index).trimStart(' ', ';', ',')
        // With verbalResult, any non-blank head is accepted, and only the tail has to look like a
        // unit. A blank unit argument adds no known key.
        if (
            candidate.isNotBlank() &&
            (
                verbalResult ||
                    qualitativeValueKind(candidate).isNotBlank() ||
                    qualitativeValueKey(candidate) in allowedKeys
                ) &&
            isQualitativeMeasurementUnit(unitCandidate, listOf(unit))
        ) {
            return candidate
        }
    }

    return compact
}

/**
 * Accepts one number or a range, with an optional leading comparator. "<5", "-1,5" and "3.5–7"
 * match, but "5 мг" does not.
 */
internal fun isHybridRecognitionFreeValue(value: String): Boolean {
    val normalized = value.trim()
    return Regex(
        "^[<>≤≥]?\\s*-?\\d+(?:[,.]\\d+)?" +
            "(?:\\s*[-–—:]\\s*-?\\d+(?:[,.]\\d+)?)?$",
    ).matches(normalized)
}

/**
 * A scale needs exactly 3 or 5 zones, and at least one of them must be coded optimal with color
 * green.
 */
internal fun hasReferenceZoneScale(zones: List<ReferenceZoneDto>): Boolean =
    (zones.size == 3 || zones.size == 5) &&
        zones.any { it.zoneCode == "optimal" && it.colorCode == "green" }

/**
 * The pregnancy status defaults to "no" only when that context exists. Otherwise it stays unset.
 */
internal fun resetReportDraftState(defaultServiceCode: String, pregnancyContextAvailable: Boolean = false): ReportDraftResetState = ReportDraftResetState(
    serviceCode = defaultServiceCode,
    pregnancyStatus = if (pregnancyContextAvailable) "no" else "",
)
